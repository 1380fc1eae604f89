/*
 * Pushes the shared ViewAction when the timeline scrolls, together with the timeline and the
 * dragged pointer.
 */
package com.dranoto.samc.view.listener;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.view.TimelineView;

public class ActionBasedOnScrollChangeListener implements TimelineView.OnScrollChangeListener {

    private ViewAction action;

    public ActionBasedOnScrollChangeListener(ViewAction action) {
        this.action = action;
    }

    @Override
    public void onScrollChanged(TimelineView timelineView, Pointer dragged) {
        action.setView(timelineView);
        action.setPointer(dragged);
        Action.INVOKER.push(timelineView.getContext(), action);
    }
}
