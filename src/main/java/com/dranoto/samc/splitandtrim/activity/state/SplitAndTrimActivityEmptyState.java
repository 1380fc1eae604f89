package com.dranoto.samc.splitandtrim.activity.state;

import android.content.Context;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * State with no editable content: every control is disabled and the time reads zero.
 */
public class SplitAndTrimActivityEmptyState extends SplitAndTrimActivityState {

    @Override
    public void switchFrom(final Context context, final Object data) {
        SplitAndTrimActivity temp = ContextUtil
                .toSplitAndTrimActivity(context);

        temp.getBackButton().setEnabled(false);
        temp.getButtonPlayPause().setEnabled(false);
        temp.getTrimPlayButton().setEnabled(false);
        temp.getTrimPreviousButton().setEnabled(false);
        temp.getTrimNextButton().setEnabled(false);
        temp.getTrimInButton().setEnabled(false);
        temp.getTrimOutButton().setEnabled(false);
        temp.getButtonTrim().setEnabled(false);
        temp.getButtonSplit().setEnabled(false);

        temp.getTextCurrentTime().setText("00:00:00");
        super.switchFrom(context, data);
    }

    /**
     * Intervals are still committed so that leaving from this state keeps the same data as the
     * default state.
     */
    @Override
    public boolean onBackPressed(final SamcActivity activity) {
        SamcUtil.updateIntervalsOnTrimConfirm(activity);
        // Returning true consumes the back press.
        return true;
    }

}
