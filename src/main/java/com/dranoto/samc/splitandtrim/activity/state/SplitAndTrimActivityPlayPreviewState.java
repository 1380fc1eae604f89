/*
 * Puts the split-and-trim screen into playback preview. Entering the state disables navigation,
 * trim and split controls, routes touches on the video surface and trim bar to a while-playing
 * action, and fades the play/pause button out. Leaving the state removes both touch listeners
 * again, so the pairing of switchFrom and switchTo keeps them from outliving playback. A back
 * press triggers the play/pause action and returns true.
 */
package com.dranoto.samc.splitandtrim.activity.state;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.splitandtrim.action.OnPlayPauseAction;
import com.dranoto.samc.splitandtrim.action.OnTouchWhilePlaying;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedOnTouchListener;
import com.dranoto.samc.view.listener.ActionBasedOnTouchListenerUnHandeled;

public class SplitAndTrimActivityPlayPreviewState extends
        SplitAndTrimActivityState {

    @SuppressWarnings("unused")
    private static final String TAG = "com.dranoto.samc.splitandtrim.activity."
            + "state.SplitAndTrimActivityPlayPreviewState";

    /**
     * Static, so one listener is shared by every instance; the trim bar gets the UnHandeled
     * wrapper while the surface gets the plain one, each around its own OnTouchWhilePlaying.
     */
    private static final ActionBasedOnTouchListenerUnHandeled ON_TOUCH_TRIMBAR_WHILE_PLAY = new ActionBasedOnTouchListenerUnHandeled(
            new OnTouchWhilePlaying());
    private static final ActionBasedOnTouchListener ON_TOUCH_WHILE_PLAYING = new ActionBasedOnTouchListener(
            new OnTouchWhilePlaying());

    @Override
    public void switchFrom(final Context context, final Object data) {
        SplitAndTrimActivity splitAndTrimActivity = ContextUtil
                .toSplitAndTrimActivity(context);

        splitAndTrimActivity.getTrimPreviousButton().setEnabled(false);
        splitAndTrimActivity.getTrimNextButton().setEnabled(false);
        splitAndTrimActivity.getTrimInButton().setEnabled(false);
        splitAndTrimActivity.getTrimOutButton().setEnabled(false);
        splitAndTrimActivity.getButtonTrim().setEnabled(false);
        splitAndTrimActivity.getButtonSplit().setEnabled(false);

        splitAndTrimActivity.getSurfaceView().setOnTouchListener(ON_TOUCH_WHILE_PLAYING);
        splitAndTrimActivity.getTrimVideoView().setOnTouchListener(ON_TOUCH_TRIMBAR_WHILE_PLAY);

        // Runs on every entry, so the button fades again each time preview starts.
        autoHidePauseButton(splitAndTrimActivity);

        super.switchFrom(context, data);
    }

    @Override
    public void switchTo(final Context context, final Object data) {
        SplitAndTrimActivity splitAndTrimActivity = ContextUtil
                .toSplitAndTrimActivity(context);

        // Clears exactly the two listeners installed in switchFrom before the next state takes
        // over.
        splitAndTrimActivity.getTrimVideoView().setOnTouchListener(null);
        splitAndTrimActivity.getSurfaceView().setOnTouchListener(null);
        super.switchTo(context, data);
    }

    /**
     * Fades the play/pause button linearly from opaque to transparent over 500 ms after a 1000 ms
     * delay, for 1500 ms in total.
     */
    private void autoHidePauseButton(final SplitAndTrimActivity activity) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setStartOffset(1000);
        anim.setDuration(500);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                // The end work is posted to the button's message queue rather than run directly
                // inside the animation callback.
                activity.getButtonPlayPause().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.getTrimVideoView().setReferesh(false);
                        // The button is hidden only if it is still checked when the fade ends;
                        // otherwise it stays visible.
                        if (activity.getButtonPlayPause().isChecked()) {
                            activity.getButtonPlayPause().setVisibility(
                                    View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
            }
        });

        activity.getButtonPlayPause().startAnimation(anim);
    }

    @Override
    public boolean onBackPressed(final SamcActivity activity) {
        // Back is consumed by toggling playback instead of leaving the screen.
        OnPlayPauseAction.onPausePlay(activity);
        return true;
    }

}
