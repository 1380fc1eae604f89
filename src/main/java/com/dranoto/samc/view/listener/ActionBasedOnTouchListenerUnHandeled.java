/*
 * Pushes the shared ViewTouchAction with each touch event and its view, like
 * ActionBasedOnTouchListener.
 */
package com.dranoto.samc.view.listener;

import android.view.MotionEvent;
import android.view.View;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewTouchAction;

public class ActionBasedOnTouchListenerUnHandeled implements View.OnTouchListener {

    private ViewTouchAction action;

    public ActionBasedOnTouchListenerUnHandeled(ViewTouchAction action) {
        this.action = action;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        action.setView(view);
        action.setMotionEvent(motionEvent);
        Action.INVOKER.push(view.getContext(), action);
        // Returning false leaves the event unconsumed, so the view can still handle it after the
        // action is pushed.
        return false;
    }
}
