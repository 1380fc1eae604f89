/*
 * Puts the editor into its playing layout and undoes part of it on exit. switchFrom disables
 * export and every editing and add button, routes touches on the preview surface and timeline to
 * one shared listener, and starts fading out the play/pause button. switchTo detaches that
 * listener again, onPause returns to the default state and pauses the engine, and the back key
 * pauses playback instead of finishing the activity.
 */
package com.dranoto.samc.editor.activity.state;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.editor.action.OnTouchWhilePeviewAction;
import com.dranoto.samc.editor.action.PlayPauseAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedOnTouchListener;

/**
 * When boolean playPauseButton is true, and the others are false.
 * It means the preview is playing.
 *
 */
public class EditorActivityPlayPauseState extends EditorActivityState
{

	public EditorActivityPlayPauseState()
	{
		// Do nothing.
	}

	private static final String TAG = EditorActivityPlayPauseState.class.getName();

	/**
	 * One static listener is shared by every instance of this state, so switching in creates no
	 * new listener; switchTo sets these listeners back to null when leaving.
	 */
	private static final ActionBasedOnTouchListener ON_TOUCH_WHILE_PLAY = new ActionBasedOnTouchListener(new OnTouchWhilePeviewAction());

	@Override
	public void switchFrom(Context context, Object state)
	{
		EditorActivity editorActivity = ContextUtil.toEditorActivity(context);

		editorActivity.getButtonExport().setEnabled(false);

		editorActivity.getEditPlayBar().setVisibility(View.VISIBLE);

		editorActivity.getButtonAddVideo().setEnabled(false);
		editorActivity.getButtonTrimVideo().setEnabled(false);
		editorActivity.getButtonSplit().setEnabled(false);
		editorActivity.getButtonTimeRemap().setEnabled(false);
		editorActivity.getButtonRotate().setEnabled(false);
		editorActivity.getButtonFlip().setEnabled(false);
		editorActivity.getButtonRemoveVideo().setEnabled(false);
		editorActivity.getButtonAddMusic().setEnabled(false);
		editorActivity.getMusicThumbnail().setEnabled(false);

		// While playing, touches on the preview and on the timeline and its children all go to
		// OnTouchWhilePeviewAction, replacing the views' previous touch listeners.
		editorActivity.getSurfaceView().setOnTouchListener(ON_TOUCH_WHILE_PLAY);
		editorActivity.getViewTimeline().setOnTouchListener(ON_TOUCH_WHILE_PLAY);
		editorActivity.getViewTimeline().setOnTouchListenerForAll(ON_TOUCH_WHILE_PLAY);

		autoHidePauseButton(editorActivity);

		super.switchFrom(context, state);
	}

	@Override
	public void switchTo(Context context, Object state)
	{
		EditorActivity editorActivity = ContextUtil.toEditorActivity(context);

		editorActivity.getSurfaceView().setOnTouchListener(null);
		editorActivity.getViewTimeline().setOnTouchListener(null);
		editorActivity.getViewTimeline().setOnTouchListenerForAll(null);

		super.switchTo(context, state);
	}

	/**
	 * The alpha runs linearly from 1 to 0, starting 1000 ms after the call and lasting 500 ms, so
	 * the fade ends about 1.5 seconds in; the end callback is posted to the button's queue and
	 * hides it only if it is still checked, a check the default state clears on pause.
	 */
	private void autoHidePauseButton(final EditorActivity editorActivity)
	{
        Animation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setInterpolator(new LinearInterpolator());
        alpha.setStartOffset(1000);
        alpha.setDuration(500L);
        alpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// hide the button after the fade-out if playback is still running
				editorActivity.getButtonPlayPause().post(new Runnable() {
					@Override
					public void run() {
						if (editorActivity.getButtonPlayPause().isChecked()) {
							editorActivity.getButtonPlayPause().setVisibility(View.GONE);
						}						
					}
				});
			}
		});

    	editorActivity.getButtonPlayPause().startAnimation(alpha);
	}

	@Override
	public void onPause(SamcActivity activity)
	{
		// Switching to the default state comes before pausing the engine, so the paused layout and
		// unchecked play button are in place before the base onPause runs.
		activity.switchState(activity, ActivityStateConstant.EditorState.DEFAULT);

		activity.getSamcApplication().pauseEngine();

		super.onPause(activity);
	}

	@Override
	public boolean onBackPressed(SamcActivity activity) {
		// Pausing through PlayPauseAction leaves the activity open; this returns true where the
		// other editor states return false.
		PlayPauseAction.onPausePlay(activity); 
		return true;
	}

}
