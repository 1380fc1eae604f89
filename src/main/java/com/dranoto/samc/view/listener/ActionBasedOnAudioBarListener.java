/*
 * Sends each audio trim bar move into the action pipeline. The one shared ViewAction gets the new
 * music position and is pushed through Action.INVOKER.
 */
package com.dranoto.samc.view.listener;

import android.content.Context;
import android.widget.CheckBox;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.view.AudioTrimBar;

public class ActionBasedOnAudioBarListener implements AudioTrimBar.OnAudioTrimBarListner {

    private ViewAction action;

    public ActionBasedOnAudioBarListener(ViewAction action) {
        this.action = action;
    }

    @Override
    public void OnAudioTrimBarMoved(Context context, int curPos) {
        action.setMusicCurPosition(curPos);
        Action.INVOKER.push(context, action);
    }

    /**
     * Stores the play/pause checkbox on the shared action so later pushes can reach it.
     */
    public void setPlayPauseButton(CheckBox box) {
        action.setPlayPauseButton(box);
    }
}
