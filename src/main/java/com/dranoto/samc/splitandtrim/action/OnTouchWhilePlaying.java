/*
 * Pauses the split-and-trim preview when the view is touched, reacting only to the first finger
 * down so one drag pauses once.
 */
package com.dranoto.samc.splitandtrim.action;

import android.content.Context;
import android.view.MotionEvent;

import com.dranoto.samc.action.ViewTouchAction;

public class OnTouchWhilePlaying extends ViewTouchAction {
    @Override
    public void execute(Context context) {
        if (getMotionEvent().getActionMasked() == MotionEvent.ACTION_DOWN) {
            OnPlayPauseAction.onPausePlay(context);
        }
    }
}
