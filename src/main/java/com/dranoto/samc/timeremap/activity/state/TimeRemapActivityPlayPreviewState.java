/*
 * Playback preview state. switchFrom clears the segment selection, disables add and remove,
 * attaches touch listeners to the segment view and the preview surface, and fades out the
 * play/pause button. switchTo removes those two touch listeners when the state is left. Back
 * pauses playback instead of leaving the screen.
 */
package com.dranoto.samc.timeremap.activity.state;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.timeremap.action.OnPlayPauseAction;
import com.dranoto.samc.timeremap.action.OnTouchActionWhilePlay;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedOnTouchListener;
import com.dranoto.samc.view.listener.ActionBasedOnTouchListenerUnHandeled;

public class TimeRemapActivityPlayPreviewState extends
        TimeRemapActivityState {

    /**
     * Static listeners are created once and shared by every use of this state; each wraps its own
     * OnTouchActionWhilePlay.
     */
    private static final ActionBasedOnTouchListener ON_TOUCH_WHILE_PLAY = new ActionBasedOnTouchListener(
            new OnTouchActionWhilePlay());

    private static final ActionBasedOnTouchListenerUnHandeled ON_TOUCH_REMAP_VIEW = new ActionBasedOnTouchListenerUnHandeled(
            new OnTouchActionWhilePlay());

    @Override
    public void switchFrom(Context context, Object state) {
        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
        // -1 clears the segment selection
        activity.getViewSpeedSegment().setCurrentSelection(-1);
        activity.getViewSpeedSegment().setOnTouchListener(ON_TOUCH_REMAP_VIEW);
        activity.getRemoveTimeRemapButton().setEnabled(false);
        activity.getAddTimeRemapButton().setEnabled(false);
        activity.getSurfaceView().setOnTouchListener(ON_TOUCH_WHILE_PLAY);
        autoHidePauseButton(activity);
        super.switchFrom(context, state);
    }

    @Override
    public void switchTo(Context context, Object state) {
        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
        // Removes the listeners that switchFrom attached, so touches on the segment view and
        // surface no longer reach the playback action in later states.
        activity.getViewSpeedSegment().setOnTouchListener(null);
        activity.getSurfaceView().setOnTouchListener(null);
        super.switchTo(context, state);
    }

    /**
     * Fades the play/pause button from opaque to transparent: it waits 1000 ms, then fades for 500
     * ms, so the fade ends 1.5 s after entering the state.
     */
    private void autoHidePauseButton(final TimeRemapActivity activity) {
        Animation anim = new AlphaAnimation(1f, 0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setStartOffset(1000);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting to the button's queue moves the visibility change out of the animation
                // callback into a later run on the UI thread.
                activity.getButtonPlayPause().post(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the button only if it is still checked; if playback was toggled
                        // during the fade, the unchecked button stays visible.
                        if (activity.getButtonPlayPause().isChecked())
                            activity.getButtonPlayPause().setVisibility(
                                    View.GONE);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        activity.getButtonPlayPause().startAnimation(anim);
    }

    @Override
    public boolean onBackPressed(SamcActivity activity) {
        // Pauses playback and returns true, so back never leaves the screen while the preview
        // plays.
        OnPlayPauseAction.onPausePlay(activity);
        return true;
    }
}
