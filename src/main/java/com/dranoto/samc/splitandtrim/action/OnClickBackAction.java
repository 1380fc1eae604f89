package com.dranoto.samc.splitandtrim.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * Back either stops a running preview, or commits the trim, records the current position and
 * closes the screen.
 */
public class OnClickBackAction extends ViewAction {

    @Override
    public void execute(Context context) {
        SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);

        // The state object reports its enum constant, and that constant picks the branch.
        if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.SplitAndTrimState.PLAY_PREVIEW)) {
            // During preview, Back only pauses and the screen stays open.
            OnPlayPauseAction.onPausePlay(context);
        } else {
            // Same as system Back in the default state: the trim becomes the new split, and the
            // pointer is stored on the application so the editor can restore the same item and
            // position.
            SamcUtil.updateIntervalsOnTrimConfirm(activity);
            // Built after the trim is committed, so the position is read against the updated
            // intervals.
            Pointer pointer = new Pointer(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap(),
                    activity.getTrimVideoView().getCurrentPositionRelatedToTrim());
            activity.getSamcApplication().setCurPointer(pointer);

            // Finishing comes last, once the pointer has been stored on the application.
            activity.finish();
        }
    }
}
