/*
 * Starts or pauses the music preview according to the music play check box, and pauses a running
 * timelapse preview before the music starts.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnPlayPauseMusicAction extends ViewAction {

	private static String TAG = "com.dranoto.samc.editor.action.OnPlayPauseMusicAction";
	
	@Override
	public void execute(Context context) {
		CheckBox checkPlay = (CheckBox) getView();
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		
		if (checkPlay.isChecked()) {
			Log.i(TAG, "PlayPauseAction play");
			// Together with onStartPlay, which pauses music when a preview starts, this keeps
			// music preview and timelapse preview from playing at the same time.
			if (activity.getCurrentState().getStateEnum() == ActivityStateConstant.TimelapseState.PLAY_PREVIEW)
				PlayPauseAction.onPausePlay(context);

			SamcUtil.startPlayMusic(activity);
		} else {
			Log.i(TAG, "PlayPauseAction pause");
			SamcUtil.pauseMusicPlay(activity);
		}
	}

}
