package com.dranoto.samc.splitandtrim.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;

/**
 * Moves the right trim handle onto the pointer, keeping at least one second after the left
 * handle. Passing the split duration makes the view's minimum gap one second.
 */
public class OnClickTrimOutAction extends ViewAction {

    @Override
    public void execute(Context context) {
        SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        VideoItem item = activity.getSamcApplication().getCurrentProject().getCurrentEditVideoItem();
        // The clip is read again on each click. The duration is narrowed to the int the view
        // takes, so a value above Integer.MAX_VALUE would wrap around.
        activity.getTrimVideoView().moveRightTrimBar((int) item.getSplitInterval().getDuration());
    }
}
