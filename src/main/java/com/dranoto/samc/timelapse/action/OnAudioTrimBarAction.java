/*
 * Handles a move of the audio trim bar by seeking the music to the bar's current position and
 * leaving it paused, with the music play/pause button unchecked to match.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnAudioTrimBarAction extends ViewAction {

	@Override
	public void execute(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		SamcUtil.seekMusicPlay(activity, getMusicCurPosition());
		SamcUtil.pauseMusicPlay(activity);
		activity.getPlayPauseMusicButton().setChecked(false);
	}

}
