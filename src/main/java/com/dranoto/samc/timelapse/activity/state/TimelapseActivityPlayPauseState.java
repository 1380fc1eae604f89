/*
 * Playing-preview state of the timelapse screen. Entering it installs a touch listener on the
 * preview surface and fades out the play/pause button, hiding it if playback is still on. Leaving
 * it removes the listener again. Pausing the activity returns it to the default state and pauses
 * the engine, and Back pauses playback.
 */
package com.dranoto.samc.timelapse.activity.state;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.timelapse.action.OnTouchWhilePeviewAction;
import com.dranoto.samc.timelapse.action.PlayPauseAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedOnTouchListener;

public class TimelapseActivityPlayPauseState extends TimelapseActivityState {

    private static final String TAG = "com.dranoto.samc.editor.activity.state.EditorActivityPlayPauseState";
    /**
     * One listener instance is shared by every instance of this state. It is on the surface only
     * between switchFrom and switchTo.
     */
    private static final ActionBasedOnTouchListener ON_TOUCH_WHILE_PLAY = new ActionBasedOnTouchListener(
            new OnTouchWhilePeviewAction());

    @Override
    public void switchFrom(final Context context, Object from) {
        final TimelapseActivity timelapseActivity = ContextUtil.toTimelapseActivity(context);
        timelapseActivity.getSurfaceView().setOnTouchListener(ON_TOUCH_WHILE_PLAY);
        autoHidePauseButton(timelapseActivity);
        super.switchFrom(context, from);
    }

    @Override
    public void switchTo(Context context, Object to) {
        ContextUtil.toTimelapseActivity(context).getSurfaceView().setOnTouchListener(null);
        super.switchTo(context, to);
    }

    /**
     * The button stays fully visible for 1000 ms, then fades over 500 ms. At the end, about 1.5 s
     * after entry, it becomes GONE only if it is still checked. If playback was paused in the
     * meantime, the unchecked button stays, and since fillAfter is not set its alpha returns to 1.
     */
    private void autoHidePauseButton(final TimelapseActivity timelapseActivity) {
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new LinearInterpolator());
        fadeOutAnimation.setStartOffset(1000);
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The visibility change is posted to the button, so it runs on the UI thread after
                // the animation callback returns.
                timelapseActivity.getButtonPlayPause().post(new Runnable() {
                    @Override
                    public void run() {
                        if (timelapseActivity.getButtonPlayPause().isChecked()) {
                            timelapseActivity.getButtonPlayPause().setVisibility(View.GONE);
                        }
                    }
                });
            }

        });
        timelapseActivity.getButtonPlayPause().startAnimation(fadeOutAnimation);
    }

    @Override
    public void onPause(SamcActivity activity) {
        // Switches to DEFAULT before pausing the engine, so an activity paused mid-preview is left
        // in the default state.
        activity.switchState(activity, ActivityStateConstant.TimelapseState.DEFAULT);
        activity.getSamcApplication().pauseEngine();
        super.onPause(activity);
    }

    @Override
    public boolean onBackPressed(SamcActivity activity) {
        PlayPauseAction.onPausePlay(activity);
        return true;
    }
}
