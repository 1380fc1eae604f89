/*
 * Reacts to progress callbacks from the preview process: negative codes are events, and any other
 * value is playback percent. The event codes toggle keep-screen-on, the play button, the surface
 * view and a processing dialog. Percent values move the time text and the segment pointer, but
 * only in PLAY_PREVIEW, and at 100 they rewind to the start. Code -5 creates the dialog, and -7
 * and -6 reuse it, so those two depend on -5 having run first.
 */
package com.dranoto.samc.timeremap.action;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcScopeConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * This action will be executed to update UI from preview process. <br></br>
 * 
 * Here we update the UI bindings like buttons and disable or enable certain actions while preview processes are running. 
 **/
public class OnProgressUpdatePreviewAction extends ViewAction implements SamcScopeConstant{

	/**
	 * Kept across calls so that the update and hide codes reach the dialog the show code created;
	 * it stays null until that runnable has run.
	 */
	private ProgressDialog progressDialog;
	@Override
	public void execute(final Context context) {
		
		final TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
		
		int action = getProgressState();
		// Final so the anonymous runnables can read it. The -7 runnable calls getProgress again
		// when it runs instead.
		final float value = getProgress();
		
		switch(action)
		{
			// preview started
			case -1:
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				activity.getButtonPlayPause().setEnabled(false);
				activity.getSurfaceView().setEnabled(false);
				break;
				
			// preview finished or cancelled
			case -2:
			// Finished and cancelled share the clean-up: the screen may sleep again, and the play
			// button is unchecked and enabled.
			case -3:
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				activity.getButtonPlayPause().setChecked(false);
				activity.getButtonPlayPause().setEnabled(true);
				activity.getSurfaceView().setEnabled(true);

				// Leaves preview only while still in PLAY_PREVIEW, so a pause that already
				// switched to DEFAULT is not switched twice.
				if (activity.getCurrentState().getStateEnum() == ActivityStateConstant.TimeRemapState.PLAY_PREVIEW)
				{
					activity.getButtonPlayPause().setChecked(false);
					activity.switchState(context, ActivityStateConstant.TimeRemapState.DEFAULT);
				}
				break;
				
			// show the processing dialog
			case -5:
				// Posted to the button's view queue so the dialog is built and shown on the UI
				// thread.
				activity.getButtonPlayPause().post(new Runnable() {
					
					@Override
					public void run() {

						progressDialog = new ProgressDialog(context);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMessage(activity.getResources().getString(R.string.txt_processing_video___));
						progressDialog.setCanceledOnTouchOutside(false);
						// The negative button and a dialog cancel both stop the engine's current
						// process.
						progressDialog.setButton(Dialog.BUTTON_NEGATIVE,
								context.getResources().getText(R.string.txt_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										PreGeneratorEngine.getEngine().cancelCurrentProcess();
									}
								});
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								PreGeneratorEngine.getEngine().cancelCurrentProcess();
							}
						});
						progressDialog.show();
					}
				});
				break;
				
			// update the processing dialog
			case -7:
				activity.getButtonPlayPause().post(new Runnable() {
					
					@Override
					public void run() {
						// Truncated to an int. ProgressDialog's default maximum is 100, which
						// matches a percent value.
						progressDialog.setProgress((int)getProgress());
						
					}
				});
				break;
				
			// hide the processing dialog
			case -6:
				activity.getButtonPlayPause().post(new Runnable() {
					
					@Override
					public void run() {
						// hide keeps the same object, and a later -5 replaces the field with a new
						// dialog.
						progressDialog.hide();
					}
				});
				break;
				
			// preview started after the video was processed
			case -4:
				// Enables again the controls that onStartPlay disabled, once playback has actually
				// begun.
				activity.getButtonPlayPause().setEnabled(true);
				activity.getSurfaceView().setEnabled(true);
				break;
				
			// playback progress in percent
			default:
				if (activity.getCurrentState().getStateEnum() == ActivityStateConstant.TimeRemapState.PLAY_PREVIEW)
				{
					VideoItem videoItem = activity.getSamcApplication().getCurrentProject().getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
					
					// Example: a timeline of 20000 ms at value 25 gives 5000 ms, and
					// getDurationFraction turns that time into the fraction used by the segment
					// view.
					long duration = (long)((float)videoItem.getTimelineDuration() * value / 100.0f);
					double percentage = videoItem.getDurationFraction((int)duration);
					activity.getTextCurrentTime().setText(SamcUtil.ConvertMSToTimeFormat(duration));
					activity.getViewSpeedSegment().setCurrentPosition((float)percentage);
					
					// At 100 the pointer snaps to the end. After 300 ms it moves back to 0, and
					// the activity seeks to the item's start.
					if ((int)value == 100)
					{
						if (activity.getViewSpeedSegment().getCurrentPositionPointer() < 1)
							activity.getViewSpeedSegment().setCurrentPosition(1);
						
						if (activity.getViewSpeedSegment().getCurrentPositionPointer() > 0)
						{
							activity.getViewSpeedSegment().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									activity.getViewSpeedSegment().setCurrentPosition(0);
									Pointer pointer = new Pointer(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap(), 0);
									SamcUtil.seekFromTimeRemapActivity(activity, pointer);
								}
							}, 300);
						}
					}
					
					// Checked on every percent update, so the warning can appear as soon as the
					// pointer enters a jerky segment.
					if(SamcUtil.isCurrentPointerOnJerkySegment(context, videoItem, activity.getViewSpeedSegment().getCurrentPositionPointer()) && !activity.isAlreadyShowingJerkyToast)
					{
						SamcUtil.showingJerkyPreviewToast(context);
						activity.isAlreadyShowingJerkyToast = true;
					}
				}
				
				break;
				
				
		}
		
	}
}
