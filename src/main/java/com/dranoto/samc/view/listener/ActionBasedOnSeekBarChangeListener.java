/*
 * Pushes the shared ViewAction on every seek bar progress change, with the progress as the music
 * mix value.
 */
package com.dranoto.samc.view.listener;

import android.widget.SeekBar;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;

public class ActionBasedOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    @SuppressWarnings("unused")
    private static final String TAG = "com.dranoto.samc.view.listener.ActionBasedOnSeekBarChangedListener";

    private ViewAction          action;

    public ActionBasedOnSeekBarChangeListener(ViewAction action) {
        this.action = action;
    }

    /**
     * The fromUser flag is ignored, so changes made by code are pushed just like ones made by a
     * user.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int curPos, boolean b) {
        action.setView(seekBar);
        action.setMusicMixProgress(curPos);
        Action.INVOKER.push(seekBar.getContext(), action);
    }

    /**
     * Touch start and stop produce no action; only progress changes do.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
