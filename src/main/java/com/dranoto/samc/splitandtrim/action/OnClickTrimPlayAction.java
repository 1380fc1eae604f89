package com.dranoto.samc.splitandtrim.action;

import android.content.Context;
import android.widget.CheckBox;

import com.dranoto.samc.action.ViewAction;

/**
 * The play button beside the trim bar: plays or pauses the preview as the main play button does;
 * the view must be a CheckBox.
 */
public class OnClickTrimPlayAction extends ViewAction {

    @Override
    public void execute(Context context) {
        // A CheckBox toggles before its click listener runs, so checked here means the user has
        // just asked to play.
        if (((CheckBox) this.getView()).isChecked()) {
            OnPlayPauseAction.onStartPlay(context);
        } else {
            OnPlayPauseAction.onPausePlay(context);
        }
    }
}
