package com.dranoto.samc.splitandtrim.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * Applies the trim: the trimmed range becomes the clip's split range, and the thumbnail strip is
 * rebuilt for it; the editor rebuilds its timeline on return.
 */
public class OnClickTrimAction extends ViewAction {

    @Override
    public void execute(Context context) {
        SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        // Must run before the capture below, which builds the thumbnail strip for the split range
        // this call has just set.
        SamcUtil.updateIntervalsOnTrimConfirm(context);
        SamcUtil.onCaptureImagesForSplitAndTrimActivity(activity);
        // Raised after the strip is rebuilt, so the editor rebuilds its timeline on return.
        activity.getSamcApplication().getCurrentProject().setNeedToUpdateTimeline(1);
    }
}
