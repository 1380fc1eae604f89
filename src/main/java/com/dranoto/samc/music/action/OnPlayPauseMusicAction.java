/*
 * Starts or pauses music playback from a play/pause checkbox. The checkbox's checked state at the
 * moment this runs decides which one happens.
 */
package com.dranoto.samc.music.action;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcMusicUtil;

public class OnPlayPauseMusicAction extends ViewAction {
    private static final String TAG = "com.dranoto.samc.music.action.OnPlayPauseMusicAction";

    @Override
    public void execute(Context context) {
        // The view attached to this action must be a CheckBox; any other view type makes this cast
        // throw ClassCastException.
        CheckBox playPauseButton = (CheckBox) getView();
        MusicActivity musicActivity = ContextUtil.toMusicActivity(context);
        // Checked means play was requested, unchecked means pause was requested.
        if (playPauseButton.isChecked()) {
            Log.i(TAG, "PlayPauseAction play");
            SamcMusicUtil.startMusicPlay(musicActivity);
        } else {
            Log.i(TAG, "PlayPauseAction pause");
            SamcMusicUtil.pauseMusicPlay(musicActivity);
        }
    }

}
