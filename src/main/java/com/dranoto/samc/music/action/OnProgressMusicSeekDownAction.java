/*
 * Moves the player to the position reported by the view action. Unlike the trim-bar action, it
 * does not also pause playback or reset the checkbox.
 */
package com.dranoto.samc.music.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcMusicUtil;

public class OnProgressMusicSeekDownAction extends ViewAction {
    @Override
    public void execute(Context context) {
        MusicActivity musicActivity = ContextUtil.toMusicActivity(context);
        SamcMusicUtil.seekMusicPlay(musicActivity, getMusicCurPosition());
    }

}
