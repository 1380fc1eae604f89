package com.dranoto.samc.splitandtrim.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.ContextUtil;

/**
 * Splits the edited clip at the pointer, as the downward swipe on the preview does; the editor
 * rebuilds its timeline on return.
 */
public class OnClickSplitAction extends ViewAction {

    @Override
    public void execute(Context context) {
        SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        SamcTask.splitForSplitAndTrimTask(context);
        // Raised on every click after the split call, so the editor rebuilds its timeline when
        // this screen closes.
        activity.getSamcApplication().getCurrentProject().setNeedToUpdateTimeline(1);
    }
}
