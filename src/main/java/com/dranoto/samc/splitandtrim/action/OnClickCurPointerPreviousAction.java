package com.dranoto.samc.splitandtrim.action;

import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;

/**
 * Steps the preview one frame back from the frame shown, then moves the pointer and the time label
 * to it.
 */
public class OnClickCurPointerPreviousAction extends ViewAction {

    @Override
    public void execute(Context context) {
        SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        SamcApplication samcApplication = activity.getSamcApplication();
        VideoItem item = samcApplication.getCurrentProject().getCurrentEditVideoItem();
        // The step starts from the capture time held in the item store. The listener is the one
        // the next-frame action builds, so both buttons update the pointer and label the same way.
        samcApplication.getSamcEngine().seekVideoPreviousFrame(activity, item,
                samcApplication.getItemStore().getTimeUsForCapture(),
                activity.getSurfaceView().getHolder(),
                OnClickCurPointerNextAction.createFrameShownListener(item));
    }
}
