/*
 * Turns engine progress reports into UI changes for the split-and-trim preview. A negative state
 * code turns the controls on or off. Any other code carries a percent position that moves the trim
 * view's pointer and the current-time text, but only while the activity is in PLAY_PREVIEW. At 100
 * percent the pointer is parked at the end and, after a short delay, rewound to the trim start
 * with a matching seek.
 */
package com.dranoto.samc.splitandtrim.action;

import android.content.Context;
import android.view.WindowManager;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.TrimVideoView;

public class OnProgressUpdatePreviewAction extends ViewAction {

    private static final String TAG = "com.dranoto.samc.splitandtrim.action.OnProgressUpdatePreviewAction";

    @Override
    public void execute(final Context context) {
        final SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        int state = getProgressState();
        final float progress = getProgress();

        switch (state) {
            // Only enables the controls again, and leaves the activity state and the toggles as
            // they are.
            case -4: {
                activity.getTrimPlayButton().setEnabled(true);
                activity.getButtonPlayPause().setEnabled(true);
                activity.getSurfaceView().setEnabled(true);
                break;
            }
            // Enables the controls again. If a preview was running, it also unchecks both toggles
            // and returns to DEFAULT, so the next tap starts playback.
            case -2:
            case -3: {
                activity.getTrimPlayButton().setEnabled(true);
                activity.getButtonPlayPause().setEnabled(true);
                activity.getSurfaceView().setEnabled(true);
                if (activity.getCurrentState().getStateEnum() == ActivityStateConstant.SplitAndTrimState.PLAY_PREVIEW) {
                    activity.getTrimPlayButton().setChecked(false);
                    activity.getButtonPlayPause().setChecked(false);
                    activity.switchState(context, ActivityStateConstant.SplitAndTrimState.DEFAULT);
                }
                break;
            }
            case -1: {
                // Keeps the screen awake and disables the same three controls that the other
                // negative states enable.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.getButtonPlayPause().setEnabled(false);
                activity.getTrimPlayButton().setEnabled(false);
                activity.getSurfaceView().setEnabled(false);
                break;
            }
            default: {
                if (activity.getCurrentState().getStateEnum() == ActivityStateConstant.SplitAndTrimState.PLAY_PREVIEW) {
                    final VideoItem currentVideoItem = (VideoItem) activity.getSamcApplication().getCurrentProject().getVideoItems()
                            .get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
                    long time = currentVideoItem.getTrimInterval().getDuration();
                    // Progress is a percentage of the trimmed length. With an 8000 ms trim and
                    // progress 25, currentTime is 8000 * 25 / 100 = 2000 ms and the pointer
                    // fraction is 0.25.
                    int currentTime = (int) (time * progress / 100);

                    final TrimVideoView trimVideoView = activity.getTrimVideoView();
                    trimVideoView.setCurrentPositionRelatedToTrim(progress * 1.0f / 100);

                    activity.getTextCurrentTime().setText(SamcUtil.ConvertMSToTimeFormat(currentTime));
                    // The cast truncates, so the end branch runs for any progress from 100 up to,
                    // but not including, 101.
                    int progressNew = (int) progress;

                    if (progressNew == 100) {
                        // Forces the pointer to the end if the trim view reports it below 1.
                        if (trimVideoView.getCurrentPositionPointer() < 1.0f)
                            trimVideoView.setCurrentPositionRelatedToTrim(1.0f);

                        if (trimVideoView.getCurrentPositionPointer() > 0) {
                            // After 300 ms the pointer returns to 0 and the engine seeks to that
                            // position of the selected item. The time text then shows the trim
                            // start measured from the split start: a split at 10000 ms and a trim
                            // at 12000 ms gives 2000 ms.
                            trimVideoView.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    trimVideoView.setCurrentPositionRelatedToTrim(0);
                                    Pointer pointer = new Pointer(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap(), trimVideoView.getCurrentPositionPointer());
                                    SamcUtil.seekFromSplitAndTrimActivity(activity, pointer);
                                    activity.getTextCurrentTime().setText(SamcUtil.ConvertMSToTimeFormat(currentVideoItem.getTrimInterval().getStartTimeMs() - currentVideoItem.getSplitInterval().getStartTimeMs()));
                                }
                            }, 300);
                        }
                    }
                }
                break;
            }
        }

    }
}
