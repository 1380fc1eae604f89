/*
 * Receives preview progress callbacks and updates the timelapse screen to match. Negative status
 * codes are events: render start disables the controls and keeps the screen on, finish or stop
 * re-enables them and returns to DEFAULT, and -4 re-enables them and hides the progress view. Any
 * other status carries a progress percent that moves the trim cursor and the time label, and at
 * 100 it rewinds both to the trim start.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.SimpleTrimVideoView;

public class OnProgressUpdatePreviewAction extends ViewAction {
    private static final String TAG = "com.dranoto.samc.editor.action.OnProgressUpdatePreviewAction";
    @Override
    public void execute(Context context) {
        TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);

        int status = getProgressState();
        float previewProgress = getProgress();
        long currentPosition;
        // The output duration is used as milliseconds when the time labels are formatted below.
        long totalLength = activity.getSamcApplication().getSamcEngine().getOutputVideoDuration();
        switch (status) {
            case -1: // render start
                activity.getButtonPlayPause().setEnabled(false);
                activity.getSurfaceView().setEnabled(false);
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.getViewProgress().setVisibility(View.VISIBLE);
                break;
            case -2:
            case -3: // preview finished or stopped
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.getButtonPlayPause().setEnabled(true);
                activity.getSurfaceView().setEnabled(true);
                // The state is switched only if it is still PLAY_PREVIEW, since a pause may
                // already have set DEFAULT.
                if (activity.getCurrentState().getStateEnum() == ActivityStateConstant.TimelapseState.PLAY_PREVIEW) {
                    activity.getButtonPlayPause().setChecked(false);
                    activity.switchState(context, ActivityStateConstant.TimelapseState.DEFAULT);
                }
                break;
            // Re-enables the controls and hides the progress view that the render-start case
            // showed.
            case -4:
                activity.getButtonPlayPause().setEnabled(true);
                activity.getSurfaceView().setEnabled(true);
                activity.getViewProgress().setVisibility(View.GONE);
                break;
            default: // rendering, progress in percent
                int percent = (int) previewProgress;
                SimpleTrimVideoView theViewTrim = activity.getTrimVideoView();
                float startTime = theViewTrim.getTrimLeft();
                float endTime = theViewTrim.getTrimRight();
                // Maps the percent into the trim range: with trim 20 to 60 and progress 50, the
                // cursor goes to 20 + 40 * 50 / 100 = 40.
                theViewTrim.setCurrentPosition(startTime + (endTime -startTime)  * previewProgress / 100);
                TextView theTextCurrentTime = activity.getTextCurrentTime();
                // With a total of 8000 ms and progress 50, the label shows 4000 ms.
                currentPosition = (long)(totalLength * previewProgress / 100);
                theTextCurrentTime.setText(SamcUtil.ConvertMSToTimeFormat(currentPosition));
                // At the end of the preview, the cursor and engine return to the trim start and
                // the label uses startTime as a percent of the total, for example 8000 * 20 / 100
                // = 1600 ms.
                if (percent == 100) {
                    theViewTrim.setCurrentPosition(startTime);
					SamcUtil.seekFromTimelapse(activity,
							new Pointer(0, startTime));
                    activity.getTextCurrentTime().setText(SamcUtil.ConvertMSToTimeFormat((long)(totalLength * startTime / 100)));
                }
                break;
        }
    }
}
