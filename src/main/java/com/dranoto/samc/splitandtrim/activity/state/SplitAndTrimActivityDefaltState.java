/*
 * Sets up the split-and-trim screen for normal editing and commits trim work when leaving it. On
 * entry it shows the trim list and attaches new trim-view listeners. It enables the navigation and
 * trim controls, then decides whether Trim and Split are allowed from the trim handles and the
 * current touch handle. Back press saves the intervals and stores a current pointer built from the
 * selected split index and the position relative to the trim, then returns false.
 */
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

public class SplitAndTrimActivityDefaltState extends SplitAndTrimActivityState {

    @SuppressWarnings("unused")
    private static final String TAG = "com.dranoto.samc.editor."
            + "activity.state.EditorActivityDefaultState";

    @Override
    public void switchFrom(final Context context, final Object data) {

        SplitAndTrimActivity splitAndTrimActivity = ContextUtil
                .toSplitAndTrimActivity(context);

        splitAndTrimActivity.getTrimListView().setVisibility(View.VISIBLE);
        // A new listener instance is created on every entry, so no listener object is shared with
        // other states.
        splitAndTrimActivity.getTrimVideoView().setOnTrimVideoViewListener(
                new SamcOnTrimVideoViewListener());
        splitAndTrimActivity.getTrimVideoView()
                .setOnLongClickListener(
                        new ActionBasedOnLongClickListener(
                                new OnLongClickVideoTrimViewAction()));

        splitAndTrimActivity.getBackButton().setEnabled(true);
        splitAndTrimActivity.getButtonPlayPause().setEnabled(true);
        splitAndTrimActivity.getTrimPlayButton().setEnabled(true);
        splitAndTrimActivity.getTrimPreviousButton().setEnabled(true);
        splitAndTrimActivity.getTrimNextButton().setEnabled(true);
        splitAndTrimActivity.getTrimInButton().setEnabled(true);
        splitAndTrimActivity.getTrimOutButton().setEnabled(true);
        splitAndTrimActivity.getButtonPlayPause().setVisibility(View.VISIBLE);

        // Handles at exactly 0 and 1 span the full normalized range, so Trim stays disabled.
        if (splitAndTrimActivity.getTrimVideoView().getTrimLeft() == 0
                && splitAndTrimActivity.getTrimVideoView().getTrimRight() == 1) {
            splitAndTrimActivity.getButtonTrim().setEnabled(false);
        } else if (splitAndTrimActivity.getTrimVideoView().getTrimLeft() < 0
                && splitAndTrimActivity.getTrimVideoView().getTrimRight() < 0) {
            splitAndTrimActivity.getButtonTrim().setEnabled(false);
        } else {
            splitAndTrimActivity.getButtonTrim().setEnabled(true);
        }

        VideoItem curItem = splitAndTrimActivity.getSamcApplication().getCurrentProject()
                .getCurrentEditVideoItem();
        Interval trimIntervalData = curItem.getTrimInterval();
        Interval splitIntervalData = curItem.getSplitInterval();
        // Split is allowed only when the handle is at least one second away from both trim edges (microseconds)
        long curPoint = (long) (splitAndTrimActivity.getTrimVideoView()
                .getCurrentTouchHandelPosition()
                * splitIntervalData.getDuration() * 1000.0F);
        // curPoint is microseconds from the split start, so trim edges are converted from
        // milliseconds the same way; e.g. handle 0.5 over a 10000 ms split gives 5000000, and a
        // trim of 2000 to 9000 ms past the split start leaves 3000000 and 4000000, both at least
        // 1000000, so Split is enabled.
        if (curPoint
                - (trimIntervalData.getStartTimeMs()
                        - splitIntervalData.getStartTimeMs())
                * 1000L >= 1000000L
                && (trimIntervalData.getEndTimeMs() - splitIntervalData
                        .getStartTimeMs()) * 1000L
                        - curPoint >= 1000000L) {
            splitAndTrimActivity.getButtonSplit().setEnabled(true);
        } else {
            splitAndTrimActivity.getButtonSplit().setEnabled(false);
        }

        // The base handling runs only after every control has been configured.
        super.switchFrom(context, data);
    }

    @Override
    public boolean onBackPressed(final SamcActivity activity) {
        SplitAndTrimActivity splitAndTrimActivity = ContextUtil
                .toSplitAndTrimActivity(activity);
        // Intervals are committed first, so the pointer below is read from the project after that
        // update.
        SamcUtil.updateIntervalsOnTrimConfirm(activity);
        splitAndTrimActivity.getSamcApplication().setCurPointer(
                new Pointer(splitAndTrimActivity.getSamcApplication()
                        .getCurrentProject().getSelectedIndexForSplitTimeRemap(),
                        splitAndTrimActivity.getTrimVideoView()
                                .getCurrentPositionRelatedToTrim()));
        return false;
    }

}
