/*
 * When the trim bar is released, playback jumps to the position this view action reports and is
 * paused there. The play/pause checkbox is then unchecked so it matches the paused player.
 */
package com.dranoto.samc.music.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcMusicUtil;

public class OnAudioTrimBarAction extends ViewAction {
    @Override
    public void execute(Context context) {
        MusicActivity musicActivity = ContextUtil.toMusicActivity(context);
        SamcMusicUtil.seekMusicPlay(musicActivity, getMusicCurPosition());
        SamcMusicUtil.pauseMusicPlay(musicActivity);
        getPlayPauseButton().setChecked(false);
    }

}
