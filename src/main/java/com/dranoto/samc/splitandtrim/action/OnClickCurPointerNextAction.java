package com.dranoto.samc.splitandtrim.action;

import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.engine.listener.VmMediaPlayerOnCompleListener;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * Steps the preview one frame forward from the frame shown, then moves the pointer and the time
 * label to it.
 */
public class OnClickCurPointerNextAction extends ViewAction {

    @Override
    public void execute(Context context) {
        SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        SamcApplication samcApplication = activity.getSamcApplication();
        // The step starts from the stored frame time, and each shown frame stores its own time, so
        // repeated taps advance one frame each.
        VideoItem item = samcApplication.getCurrentProject().getCurrentEditVideoItem();
        samcApplication.getSamcEngine().seekVideoNextFrame(activity, item,
                samcApplication.getItemStore().getTimeUsForCapture(),
                activity.getSurfaceView().getHolder(), createFrameShownListener(item));
    }

    /**
     * The player reports the frame time (source time, microseconds) on its own thread, so the
     * update is posted to the UI thread.
     */
    static VmMediaPlayerOnCompleListener createFrameShownListener(final VideoItem item) {
        return new VmMediaPlayerOnCompleListener() {
            @Override
            public void onComplete(Context context, final long timeUs) {
                final SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
                activity.getTrimVideoView().post(new Runnable() {
                    @Override
                    public void run() {
                        Interval splitInterval = item.getSplitInterval();
                        // The pointer is a fraction of the split interval, e.g. frame 4500 ms in a
                        // split 2000..12000 ms gives 0.25.
                        activity.getTrimVideoView().setCurrentPosition(
                                (timeUs / 1000f - splitInterval.getStartTimeMs()) / splitInterval.getDuration());
                        // The label is relative to the split start, e.g. frame 4,500,000 µs in a
                        // split starting at 2000 ms gives 2,500,000 µs.
                        activity.getTextCurrentTime().setText(SamcUtil.ConvertUSToTimeFormatWithFrameNum(
                                timeUs - splitInterval.getStartTimeMs() * 1000, item));
                        // Stored so the next step and a capture both use the frame now shown.
                        activity.getSamcApplication().getItemStore().setTimeUsForCapture(timeUs);
                    }
                });
            }
        };
    }
}
