package com.dranoto.samc.splitandtrim.activity.state;

import android.content.Context;
import android.view.View;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.action.OnLongClickVideoTrimViewAction;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.listener.ActionBasedOnLongClickListener;
import com.dranoto.samc.view.listener.SamcOnTrimVideoViewListener;

/**
 * Default editing state of the split-and-trim screen: all controls are enabled and the split and
 * trim buttons follow the current handle and trim positions.
 */
public class SplitAndTrimActivityDefaltState extends SplitAndTrimActivityState {

    @SuppressWarnings("unused")
    private static final String TAG = "com.dranoto.samc.editor."
            + "activity.state.EditorActivityDefaultState";

    @Override
    public void switchFrom(final Context context, final Object data) {

        SplitAndTrimActivity temp = ContextUtil
                .toSplitAndTrimActivity(context);

        temp.getTrimListView().setVisibility(View.VISIBLE);
        temp.getTrimVideoView().setOnTrimVideoViewListener(
                new SamcOnTrimVideoViewListener());
        temp.getTrimVideoView()
                .setOnLongClickListener(
                        new ActionBasedOnLongClickListener(
                                new OnLongClickVideoTrimViewAction()));

        temp.getBackButton().setEnabled(true);
        temp.getButtonPlayPause().setEnabled(true);
        temp.getTrimPlayButton().setEnabled(true);
        temp.getTrimPreviousButton().setEnabled(true);
        temp.getTrimNextButton().setEnabled(true);
        temp.getTrimInButton().setEnabled(true);
        temp.getTrimOutButton().setEnabled(true);
        temp.getButtonPlayPause().setVisibility(View.VISIBLE);

        // Trim stays disabled when the trim range is the whole clip (0 to 1) or when both edges
        // are negative, so there is nothing to apply.
        if (temp.getTrimVideoView().getTrimLeft() == 0
                && temp.getTrimVideoView().getTrimRight() == 1) {
            temp.getButtonTrim().setEnabled(false);
        } else if (temp.getTrimVideoView().getTrimLeft() < 0
                && temp.getTrimVideoView().getTrimRight() < 0) {
            temp.getButtonTrim().setEnabled(false);
        } else {
            temp.getButtonTrim().setEnabled(true);
        }

        // Both intervals are in milliseconds and are converted to microseconds below; the handle
        // position is a fraction of the split interval duration.
        VideoItem curItem = temp.getSamcApplication().getCurrentProject()
                .getCurrentEditVideoItem();
        Interval trimIntervalData = curItem.getTrimInterval();
        Interval splitIntervalData = curItem.getSplitInterval();
        // Split is allowed only when the handle is at least one second away from both trim edges (microseconds)
        long curPoint = (long) (temp.getTrimVideoView()
                .getCurrentTouchHandelPosition()
                * splitIntervalData.getDuration() * 1000.0F);
        // Example: with the trim starting 2000 ms after the split start and ending 9000 ms after
        // it, a handle at 5000000 us passes both checks, while one at 2500000 us fails the left
        // check.
        if (curPoint
                - (trimIntervalData.getStartTimeMs()
                        - splitIntervalData.getStartTimeMs())
                * 1000L >= 1000000L
                && (trimIntervalData.getEndTimeMs() - splitIntervalData
                        .getStartTimeMs()) * 1000L
                        - curPoint >= 1000000L) {
            temp.getButtonSplit().setEnabled(true);
        } else {
            temp.getButtonSplit().setEnabled(false);
        }

        // The base class runs after the widgets are configured.
        super.switchFrom(context, data);
    }

    @Override
    public boolean onBackPressed(final SamcActivity activity) {
        SplitAndTrimActivity splitAndTrimActivity = ContextUtil
                .toSplitAndTrimActivity(activity);
        // Trim intervals are committed before the pointer is rebuilt from the split-remap index
        // and the position relative to the trim.
        SamcUtil.updateIntervalsOnTrimConfirm(activity);
        splitAndTrimActivity.getSamcApplication().setCurPointer(
                new Pointer(splitAndTrimActivity.getSamcApplication()
                        .getCurrentProject().getSelectedIndexForSplitTimeRemap(),
                        splitAndTrimActivity.getTrimVideoView()
                                .getCurrentPositionRelatedToTrim()));
        // Returning false lets the back press go on.
        return false;
    }

}
