/*
 * This is the state used once a track has been chosen. Whenever switchFrom is called on it,
 * playback is stopped first and then the inherited switchFrom runs.
 */
package com.dranoto.samc.music.activity.state;

import android.content.Context;

import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcMusicUtil;

public class MusicActivitySelectedState extends MusicActivityState {
    @Override
    public void switchFrom(Context context, Object from) {
        MusicActivity musicActivity = ContextUtil.toMusicActivity(context);
        SamcMusicUtil.stopMusicPlay(musicActivity);
        super.switchFrom(context, from);
    }
}
