/*
 * Hands each drag event and its view to the shared DragAction. Whatever ActionDragEvent.INVOKER
 * returns becomes the result of onDrag.
 */
package com.dranoto.samc.view.listener;

import android.view.DragEvent;
import android.view.View;

import com.dranoto.samc.action.ActionDragEvent;
import com.dranoto.samc.action.DragAction;

public class ActionBasedOnDragListener implements View.OnDragListener {

    DragAction action;

    public ActionBasedOnDragListener(DragAction action) {
        this.action = action;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        action.setView(view);
        action.setDragEvent(event);

        return ActionDragEvent.INVOKER.push(view.getContext(), action);
    }
}
