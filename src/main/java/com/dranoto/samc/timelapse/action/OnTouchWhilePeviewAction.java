/*
 * Pauses the timelapse preview when a touch starts on the view; moves and releases are ignored, so
 * each gesture pauses only once.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;
import android.view.MotionEvent;

import com.dranoto.samc.action.ViewTouchAction;

public class OnTouchWhilePeviewAction extends ViewTouchAction {
    private static final String TAG = "com.dranoto.samc.editor.action.OnTouchWhilePeviewAction";
    @Override
    public void execute(Context context) {
        MotionEvent event = getMotionEvent();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        	PlayPauseAction.onPausePlay(context);
    }
}
