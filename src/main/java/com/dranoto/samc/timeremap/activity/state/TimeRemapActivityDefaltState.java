/*
 * Default editing state: enables playback and editing and wires the speed controls to their action
 * classes. switchFrom shows the list and play button, installs listeners on the segment view and
 * the speed selector, and re-enables the play, back and done buttons that the empty state
 * disables. On back it records where the user was in the application before the base back handling
 * runs.
 */
package com.dranoto.samc.timeremap.activity.state;

import android.content.Context;
import android.view.View;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.timeremap.action.OnLongClickTimeRemapViewAction;
import com.dranoto.samc.timeremap.action.OnSpeedChangedAction;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedMultiSegmentViewListener;
import com.dranoto.samc.view.listener.ActionBasedOnLongClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnSpeedChangedLisntener;

public class TimeRemapActivityDefaltState extends TimeRemapActivityState {
    private static final String TAG = "com.dranoto.samc.editor.activity.state.EditorActivityDefaultState";

    @Override
    public void switchFrom(Context context, Object state) {
        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
        activity.getTimeRemapListView().setVisibility(View.VISIBLE);
        activity.getButtonPlayPause().setVisibility(View.VISIBLE);
        // The listeners are new objects on every switch, so each one replaces the listener from
        // any earlier switch.
        activity.getViewSpeedSegment().setOnMultiSegmentActionListener(
                new ActionBasedMultiSegmentViewListener());
        activity.getViewSpeedSegment().setOnLongClickListener(
                new ActionBasedOnLongClickListener(
                        new OnLongClickTimeRemapViewAction()));
        activity.getViewSpeedSelector().setOnSpeedChangedLisntener(
                new ActionBasedOnSpeedChangedLisntener(
                        new OnSpeedChangedAction()));
        // Runs after the listeners are installed, so ActionBasedMultiSegmentViewListener can set
        // the add button and speed selector to match the segment view as it is now.
        ActionBasedMultiSegmentViewListener
                .checkAndChangeAddButtonAndSpeedSelector(activity);
        activity.getButtonPlayPause().setEnabled(true);
        activity.getBackButton().setEnabled(true);
        activity.getDoneButton().setEnabled(true);
        // The superclass hook runs last, after all widgets are configured.
        super.switchFrom(context, state);
    }

    @Override
    public boolean onBackPressed(SamcActivity activity) {
        TimeRemapActivity timeRemapActivity = ContextUtil
                .toTimeRemapActivity(activity);
        // Stores a Pointer made of the selected clip index and the segment view's current
        // position, so the application keeps that position once this screen handles back.
        timeRemapActivity
                .getSamcApplication()
                .setCurPointer(
                        new Pointer(
                                timeRemapActivity.getSamcApplication()
                                        .getCurrentProject()
                                        .getSelectedIndexForSplitTimeRemap(),
                                timeRemapActivity.getViewSpeedSegment()
                                        .getCurrentPositionPointer()));
        return super.onBackPressed(activity);
    }
}
