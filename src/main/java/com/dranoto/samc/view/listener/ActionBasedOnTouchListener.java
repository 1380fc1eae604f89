/*
 * Passes each touch event and its view to the shared ViewTouchAction and pushes it.
 */
package com.dranoto.samc.view.listener;

import android.view.MotionEvent;
import android.view.View;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewTouchAction;

public class ActionBasedOnTouchListener implements View.OnTouchListener {

    private ViewTouchAction action;

    public ActionBasedOnTouchListener(ViewTouchAction action) {
        this.action = action;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        action.setView(view);
        action.setMotionEvent(motionEvent);
        Action.INVOKER.push(view.getContext(), action);
        // Returning true consumes the event, so the view's own touch handling does not see it.
        return true;
    }
}
