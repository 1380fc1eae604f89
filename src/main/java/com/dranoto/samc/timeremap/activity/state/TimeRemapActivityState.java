/*
 * Base class for the time-remap states; it binds the screen's shared click listeners once the
 * activity is created. onCreate calls the superclass first and then initState, which looks up the
 * play/pause, back, done, add and remove buttons through the activity's getters and attaches one
 * static listener to each. Each listener wraps an action class, so a click delegates to that
 * action, whatever subclass state is current.
 */
package com.dranoto.samc.timeremap.activity.state;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.timeremap.action.OnClickAddTimeRemapAction;
import com.dranoto.samc.timeremap.action.OnClickBackAction;
import com.dranoto.samc.timeremap.action.OnClickDoneAction;
import com.dranoto.samc.timeremap.action.OnClickRemoveTimeRemapAction;
import com.dranoto.samc.timeremap.action.OnPlayPauseAction;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;

public class TimeRemapActivityState extends SamcActivityState {

    private static final String TAG = "com.dranoto.samc.editor.activity.state.EditorActivityState";

    /**
     * The listeners are static, so one instance of each is created per class load and shared by
     * every state and activity instance.
     */
    private static final ActionBasedOnClickListener ON_CLIKC_PLAY_PAUSE = new ActionBasedOnClickListener(
            new OnPlayPauseAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_BACK = new ActionBasedOnClickListener(
            new OnClickBackAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_DONE = new ActionBasedOnClickListener(
            new OnClickDoneAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_ADD_TIMEREMAP = new ActionBasedOnClickListener(
            new OnClickAddTimeRemapAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_REMOVE_TIMEREMAP = new ActionBasedOnClickListener(
            new OnClickRemoveTimeRemapAction());

    @Override
    public void onCreate(SamcActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // The cast requires a TimeRemapActivity; passing any other SamcActivity throws
        // ClassCastException.
        initState((TimeRemapActivity) activity);
    }

    @Override
    public void onSaveInstanceState(SamcActivity activity,
                                    Bundle savedInstanceState) {
        // Adds nothing to the superclass; no extra state is saved here.
        super.onSaveInstanceState(activity, savedInstanceState);
    }

    private void initState(TimeRemapActivity activity) {
        CheckBox playPause = activity.getButtonPlayPause();

        // Each button is null-checked because its getter returns null when the layout lacks that
        // id; a missing button is skipped and the rest are still bound.
        if (playPause != null)
            playPause.setOnClickListener(ON_CLIKC_PLAY_PAUSE);

        ImageButton buttonBack = activity.getBackButton();

        if (buttonBack != null)
            buttonBack.setOnClickListener(ON_CLICK_BUTTON_BACK);

        ImageButton buttonDone = activity.getDoneButton();
        if (buttonDone != null)
            buttonDone.setOnClickListener(ON_CLICK_BUTTON_DONE);
        ImageButton buttonAdd = activity.getAddTimeRemapButton();
        if (buttonAdd != null)
            buttonAdd.setOnClickListener(ON_CLICK_BUTTON_ADD_TIMEREMAP);
        ImageButton buttonRemove = activity.getRemoveTimeRemapButton();
        if (buttonRemove != null)
            buttonRemove.setOnClickListener(ON_CLICK_BUTTON_REMOVE_TIMEREMAP);
    }

}
