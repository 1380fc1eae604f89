package com.dranoto.samc.splitandtrim.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.SamcUtil;

/**
 * A long press on the trim bar zooms the thumbnail strip in around the pressed position; the
 * context must be a SplitAndTrimActivity or the cast fails.
 */
public class OnLongClickVideoTrimViewAction extends ViewAction {

    @Override
    public void execute(Context context) {
        // The zoom is only a recapture of the thumbnail strip. No trim, split or pointer state
        // changes here.
        SamcUtil.onCaptureImagesForSplitAndTrimActivityLongTouch((SplitAndTrimActivity) context);
    }
}
