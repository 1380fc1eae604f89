/*
 * Adds a weakly held MotionEvent to ViewAction for touch-driven commands; setMotionEvent must run
 * before getMotionEvent, which returns null after collection.
 */
package com.dranoto.samc.action;

import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public abstract class ViewTouchAction extends ViewAction {

    private WeakReference<MotionEvent> motionEvent;

    public void setMotionEvent(MotionEvent motionEvent) {
        this.motionEvent = new WeakReference<>(motionEvent);
    }

    public MotionEvent getMotionEvent() {
        return motionEvent.get();
    }
}
