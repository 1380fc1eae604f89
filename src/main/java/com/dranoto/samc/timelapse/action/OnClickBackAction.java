/*
 * Handles the back control: during preview playback it only pauses the preview, and otherwise it
 * pauses the music and finishes the timelapse activity.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnClickBackAction extends ViewAction {

	@Override
	public void execute(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		// Because of this branch, the first back press during a preview stops playback and a
		// second press leaves.
		if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.TimelapseState.PLAY_PREVIEW)) {
			PlayPauseAction.onPausePlay(context);
		} else{
			SamcUtil.pauseMusicPlay(activity);
			activity.finish();
		}
	}
	
}
