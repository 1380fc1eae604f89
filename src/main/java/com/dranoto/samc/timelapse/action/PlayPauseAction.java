/*
 * Starts or pauses the timelapse preview according to the play/pause check box, and both methods
 * are also called directly by other actions. Each method switches the activity state first and
 * then disables the play button and surface. The controls are re-enabled only when
 * OnProgressUpdatePreviewAction, attached to playPreview, reports that the preview finished,
 * stopped or returned status -4.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;
import android.widget.CheckBox;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.ItemStore;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.SimpleTrimVideoView;
import com.dranoto.samc.view.listener.ActionBasedOnProgressUpdateListener;

public class PlayPauseAction extends ViewAction {
	private static final String TAG = "com.dranoto.samc.timelapse.action.PlayPauseAction";

	@Override
	public void execute(Context context) {
		CheckBox checkPlay = (CheckBox) getView();
		if (checkPlay.isChecked())
			onStartPlay(context);
		else
			onPausePlay(context);

	}

	public static void onPausePlay(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		SamcApplication app = ContextUtil.toSamcApplication(context);
		// Switches to DEFAULT before pausing the engine, so the progress callback's PLAY_PREVIEW
		// check does not run the switch a second time.
		activity.switchState(context, ActivityStateConstant.TimelapseState.DEFAULT);
		activity.getButtonPlayPause().setEnabled(false);
		activity.getSurfaceView().setEnabled(false);
		app.pauseEngine();
		
	}

	public static void onStartPlay(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		activity.switchState(context, ActivityStateConstant.TimelapseState.PLAY_PREVIEW);

		ItemStore store = ItemStore.getItemStore(context);
		SimpleTrimVideoView trimHandler = activity.getTrimVideoView();
		TimelapseProject timelapseProject = activity.getSamcApplication().getItemStore().getCurrentTimelapseProject();
		// Copies the project's trim into the store before the preview starts, so playback uses the
		// current trim.
		store.setTrim(timelapseProject.getTrimLeft(), timelapseProject.getTrimRight());
		SamcApplication app = activity.getSamcApplication();
		// Gives the cursor's position within the trim range as a fraction: with trim 20 to 60 and
		// cursor 30, it is (30 - 20) / 40 = 0.25.
		float currentProgress = (trimHandler.getCurrentPositionPointer() - trimHandler.getTrimLeft())
				/ (trimHandler.getTrimRight() - trimHandler.getTrimLeft());
		app.getSamcEngine().playPreview(new Pointer(0, currentProgress), activity.getSurfaceView(),
				new ActionBasedOnProgressUpdateListener(context, new OnProgressUpdatePreviewAction()));
		
        // disable the controls while the preview starts
        activity.getButtonPlayPause().setEnabled(false);
        activity.getSurfaceView().setEnabled(false);
        
        // Music is paused so it does not overlap the preview.
        if (activity.getPlayPauseMusicButton().isChecked())
			SamcUtil.pauseMusicPlay(activity);
	}
}
