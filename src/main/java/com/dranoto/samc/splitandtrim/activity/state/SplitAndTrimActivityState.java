/*
 * Base state for the split-and-trim screen, shared by the default, empty and preview states. When
 * the activity is created it binds a click action to every control the activity provides. The
 * subclasses shown here then only change enablement, visibility and touch handling on entry. Most
 * click listeners are static and shared; the play/pause and trim-play listeners are created anew
 * on each call.
 */
package com.dranoto.samc.splitandtrim.activity.state;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.splitandtrim.action.OnClickBackAction;
import com.dranoto.samc.splitandtrim.action.OnClickCapture;
import com.dranoto.samc.splitandtrim.action.OnClickCurPointerNextAction;
import com.dranoto.samc.splitandtrim.action.OnClickCurPointerPreviousAction;
import com.dranoto.samc.splitandtrim.action.OnClickSplitAction;
import com.dranoto.samc.splitandtrim.action.OnClickTrimAction;
import com.dranoto.samc.splitandtrim.action.OnClickTrimInAction;
import com.dranoto.samc.splitandtrim.action.OnClickTrimOutAction;
import com.dranoto.samc.splitandtrim.action.OnClickTrimPlayAction;
import com.dranoto.samc.splitandtrim.action.OnPlayPauseAction;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;

public class SplitAndTrimActivityState extends SamcActivityState {

    @SuppressWarnings("unused")
    private static final String TAG = "com.dranoto.samc.editor.activity."
            + "state.EditorActivityState";

    /**
     * These static listeners are shared by every state instance and every activity, so their
     * actions must not hold per-activity data.
     */
    private static final ActionBasedOnClickListener ON_CLIKC_SPLIT = new ActionBasedOnClickListener(
            new OnClickSplitAction());
    private static final ActionBasedOnClickListener ON_CLICK_TRIM = new ActionBasedOnClickListener(
            new OnClickTrimAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_BACK = new ActionBasedOnClickListener(
            new OnClickBackAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_TRIM_IN = new ActionBasedOnClickListener(
            new OnClickTrimInAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_TRIM_OUT = new ActionBasedOnClickListener(
            new OnClickTrimOutAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_CUR_POINTER_PREVIOUS = new ActionBasedOnClickListener(
            new OnClickCurPointerPreviousAction());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_CUR_POINTER_NEXT = new ActionBasedOnClickListener(
            new OnClickCurPointerNextAction());

    private static final ActionBasedOnClickListener ON_CLICK_CAPTURE = new ActionBasedOnClickListener(
            new OnClickCapture());

    @Override
    public void onCreate(final SamcActivity activity, final Bundle arg0) {
        super.onCreate(activity, arg0);
        // The cast requires the activity to be a SplitAndTrimActivity; any other type throws
        // ClassCastException.
        SplitAndTrimActivity splitAndTrimActivity = (SplitAndTrimActivity) activity;
        initState(splitAndTrimActivity);
    }

    /**
     * Only delegates; this state adds nothing to the saved bundle.
     */
    @Override
    public void onSaveInstanceState(final SamcActivity activity,
                                    final Bundle outState) {
        super.onSaveInstanceState(activity, outState);
    }

    /**
     * Each control is null-checked, so a layout lacking any of them is skipped rather than
     * failing.
     */
    private void initState(final SplitAndTrimActivity activity) {
        CheckBox buttonPlayPause = activity.getButtonPlayPause();
        if (buttonPlayPause != null) {
            // Unlike the shared listeners, a new instance is created here on every call.
            buttonPlayPause
                    .setOnClickListener(new ActionBasedOnClickListener(
                            new OnPlayPauseAction()));
        }

        ImageButton back = activity.getBackButton();
        if (back != null) {
            back.setOnClickListener(ON_CLICK_BUTTON_BACK);
        }

        CheckBox trimPlay = activity.getTrimPlayButton();
        if (trimPlay != null) {
            trimPlay.setOnClickListener(new ActionBasedOnClickListener(
                    new OnClickTrimPlayAction()));
        }

        ImageButton trimIn = activity.getTrimInButton();
        if (trimIn != null) {
            trimIn.setOnClickListener(ON_CLICK_BUTTON_TRIM_IN);
        }

        ImageButton trimOut = activity.getTrimOutButton();
        if (trimOut != null) {
            trimOut.setOnClickListener(ON_CLICK_BUTTON_TRIM_OUT);
        }

        ImageButton trimPrevious = activity.getTrimPreviousButton();
        if (trimPrevious != null) {
            trimPrevious
                    .setOnClickListener(ON_CLICK_BUTTON_CUR_POINTER_PREVIOUS);
        }

        ImageButton trimNext = activity.getTrimNextButton();
        if (trimNext != null) {
            trimNext.setOnClickListener(ON_CLICK_BUTTON_CUR_POINTER_NEXT);
        }

        // The getButtonTrim control is held as buttonEdit and bound to the trim action.
        ImageButton buttonEdit = activity.getButtonTrim();
        if (buttonEdit != null) {
            buttonEdit.setOnClickListener(ON_CLICK_TRIM);
        }

        ImageButton buttonSplit = activity.getButtonSplit();
        if (buttonSplit != null) {
            buttonSplit.setOnClickListener(ON_CLIKC_SPLIT);
        }

        // The capture button is the only control wired here that the state subclasses never enable
        // or disable.
        ImageButton captureButton = activity.getCaptureButton();
        if (captureButton != null) {
            captureButton.setOnClickListener(ON_CLICK_CAPTURE);
        }
    }

}
