/*
 * Locked state: switchFrom disables the add, remove, play/pause, back and done buttons, so nothing
 * can be edited, played or left in this state.
 */
package com.dranoto.samc.timeremap.activity.state;

import android.content.Context;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;

public class TimeRemapActivityEmptyState extends TimeRemapActivityState {
    private static final String TAG = "com.dranoto.samc.editor.activity.state.EditorActivityDefaultState";

    @Override
    public void switchFrom(Context context, Object state) {
        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
        activity.getAddTimeRemapButton().setEnabled(false);
        activity.getButtonPlayPause().setEnabled(false);
        activity.getBackButton().setEnabled(false);
        activity.getDoneButton().setEnabled(false);
        activity.getRemoveTimeRemapButton().setEnabled(false);
        super.switchFrom(context, state);
    }

    @Override
    public boolean onBackPressed(SamcActivity activity) {
        // Returns true without calling the superclass handler, so the base back behaviour does not
        // run while this state is current.
        return true;
    }
}
