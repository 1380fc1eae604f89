/*
 * Handles the play/pause checkbox on the export preview. When the box is checked it starts the
 * video and fades the button out after a short delay. It also installs listeners so that
 * completion of the video, or a touch on it, unchecks the button and shows it again. When the box
 * is unchecked it pauses the video.
 */
package com.dranoto.samc.export.action;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickPlayPauseAction extends ViewAction {
	private static final String TAG = "com.dranoto.samc.export.action.OnClickPlayPause";

	@Override
	public void execute(Context context) {

		CheckBox buttonPlayPause = (CheckBox) getView();
		final ExportActivity activity = ContextUtil.toExportActivity(context);

		if (buttonPlayPause.isChecked()) {
			Log.i(TAG, "PlayPauseAction play");
			activity.getVideoView().start();

			autoHidePauseButton(activity);

			// On completion the button goes back to its unchecked, visible state, ready for
			// another play.
			activity.getVideoView().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					activity.getButtonPlayPause().setChecked(false);
					activity.getButtonPlayPause().setVisibility(View.VISIBLE);
				}
			});
			// A touch on the video only resets the button. Returning false leaves the event for
			// the video view to handle as well.
			activity.getVideoView().setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					activity.getButtonPlayPause().setChecked(false);
					activity.getButtonPlayPause().setVisibility(View.VISIBLE);
					return false;
				}
			});

		} else {
			Log.i(TAG, "PlayPauseAction pause");
			activity.getVideoView().pause();
		}
	}

	private void autoHidePauseButton(final ExportActivity activity) {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setInterpolator(new LinearInterpolator());
		// The animation waits 500 ms and then fades from opaque to transparent over 500 ms, so the
		// button vanishes about one second after play starts.
		animation.setStartOffset(500L);
		animation.setDuration(500L);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The hide step is posted to the button's view queue, so it runs on the UI thread
				// after the animation callback returns.
				activity.getButtonPlayPause().post(new Runnable() {

					@Override
					public void run() {

						// The button is hidden only if it is still checked, so a pause, touch or
						// completion during the fade leaves it visible.
						if (activity.getButtonPlayPause().isChecked() == true){
							activity.getButtonPlayPause().setVisibility(View.GONE);
						}
					}

				});
			}
		});
		activity.getButtonPlayPause().startAnimation(animation);

	}

}
