/*
 * Toggles preview playback from the play/pause check box: checked starts playback, unchecked
 * pauses it. Both static paths disable the button and the surface view, and the progress update
 * action enables them again. Pause switches the state to DEFAULT before pausing the engine. Start
 * switches to PLAY_PREVIEW before starting playback.
 */
package com.dranoto.samc.timeremap.action;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcScopeConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnPlayPauseAction extends ViewAction implements SamcScopeConstant{
	private static final String TAG = "com.dranoto.samc.editor.action.PlayPauseAction";

	@Override
	public void execute(Context context) {

		if(((CheckBox)getView()).isChecked()){
			onStartPlay(context);
		}else{
			onPausePlay(context);
		}
	}
	
	/**
	 * Public and static so that the back and touch actions can reuse the same pause sequence.
	 */
	public static void onPausePlay(Context context)
	{
		Log.i(TAG, "PlayPauseAction pause");
		TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
		SamcApplication application = ContextUtil.toSamcApplication(context);
		
		activity.switchState(context,ActivityStateConstant.TimeRemapState.DEFAULT);

		// disable these so that user can't click again
		activity.getButtonPlayPause().setEnabled(false);
		activity.getSurfaceView().setEnabled(false);

		application.pauseEngine();
	}
	
	public static void onStartPlay(Context context)
	{
		Log.i(TAG, "PlayPauseAction play");
		TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
		
		// disable these so that user can't click again
		activity.getButtonPlayPause().setEnabled(false);
		activity.getSurfaceView().setEnabled(false);

		// The state must be PLAY_PREVIEW before playback begins, because the progress updates move
		// the pointer only in that state.
		activity.switchState(context,ActivityStateConstant.TimeRemapState.PLAY_PREVIEW);

		SamcUtil.playPreviewForSpeed(context);
		
		VideoItem videoItem = activity.getSamcApplication().getCurrentProject().getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
		// The jerky-segment warning appears at most once while the activity flag stays set;
		// nothing here clears it.
		if(SamcUtil.isCurrentPointerOnJerkySegment(context, videoItem, activity.getViewSpeedSegment().getCurrentPositionPointer()) && !activity.isAlreadyShowingJerkyToast)
		{
			SamcUtil.showingJerkyPreviewToast(context);
			activity.isAlreadyShowingJerkyToast = true;
		}
	}
}
