/*
 * Sends a press on the multi-trim bar's progress into the action pipeline. The position is
 * truncated to an int music position; the trim type argument is ignored. Release does nothing.
 */
package com.dranoto.samc.view.listener;

import android.content.Context;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.view.MultiTrimBar;

public class ActionBasedOnProgressSeekBarListener implements MultiTrimBar.OnProgressSeekBarListner {

    private ViewAction action;

    public ActionBasedOnProgressSeekBarListener(ViewAction action) {
        this.action = action;
    }

    @Override
    public void onProgressSeekBarDown(Context context, float position, int type_trimleft_trimright) {
        action.setMusicCurPosition((int) position);
        Action.INVOKER.push(context, action);
    }

    @Override
    public void onProgressSeekBarUp() {
    }
}
