/*
 * Locks the split-and-trim screen when there is nothing to edit. Entering the state disables back,
 * playback, navigation, trim and split controls and resets the time label. A back press still
 * commits the intervals and returns true.
 */
package com.dranoto.samc.splitandtrim.activity.state;

import android.content.Context;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class SplitAndTrimActivityEmptyState extends SplitAndTrimActivityState {

    @Override
    public void switchFrom(final Context context, final Object data) {
        SplitAndTrimActivity splitAndTrimActivity = ContextUtil
                .toSplitAndTrimActivity(context);

        splitAndTrimActivity.getBackButton().setEnabled(false);
        splitAndTrimActivity.getButtonPlayPause().setEnabled(false);
        splitAndTrimActivity.getTrimPlayButton().setEnabled(false);
        splitAndTrimActivity.getTrimPreviousButton().setEnabled(false);
        splitAndTrimActivity.getTrimNextButton().setEnabled(false);
        splitAndTrimActivity.getTrimInButton().setEnabled(false);
        splitAndTrimActivity.getTrimOutButton().setEnabled(false);
        splitAndTrimActivity.getButtonTrim().setEnabled(false);
        splitAndTrimActivity.getButtonSplit().setEnabled(false);

        // The time label is reset because no item position applies in this state.
        splitAndTrimActivity.getTextCurrentTime().setText("00:00:00");
        super.switchFrom(context, data);
    }

    @Override
    public boolean onBackPressed(final SamcActivity activity) {
        // Intervals are committed even though every editing control was disabled on entry.
        SamcUtil.updateIntervalsOnTrimConfirm(activity);
        return true;
    }

}
