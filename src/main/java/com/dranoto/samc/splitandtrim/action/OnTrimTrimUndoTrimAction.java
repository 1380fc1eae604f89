/*
 * Handles the trim toggle. When it is checked, the selected video item is saved through the
 * project service and the split-and-trim images are captured again. When it is unchecked, only the
 * project's undo-skip flag is cleared.
 */
package com.dranoto.samc.splitandtrim.action;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnTrimTrimUndoTrimAction extends ViewAction {

    private static final String TAG = "com.dranoto.samc.splitandtrim.action.OnTrimTrimUndoTrimAction";

    @Override
    public void execute(Context context) {
        CheckBox btnTrimTrimUndoTrim = (CheckBox) this.getView();
        SplitAndTrimActivity splitAndTrimActivity =
                ContextUtil.toSplitAndTrimActivity(context);
        if (btnTrimTrimUndoTrim.isChecked()) {
            Log.i(TAG, "OnTrimTrimUndoTrimAction trim");
            // The item is the one at the project's selected split index, which
            // SplitAndTrimActivity sets from the current index when it opens.
            VideoItem currentVideoItem = (VideoItem) splitAndTrimActivity.getSamcApplication().getCurrentProject().getVideoItems()
                    .get(splitAndTrimActivity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());

            Interval trimInterval = new Interval();
            trimInterval.setStartTimeMs(currentVideoItem.getTrimInterval().getStartTimeMs() - currentVideoItem.getSplitInterval().getStartTimeMs());
            trimInterval.setEndTimeMs(currentVideoItem.getTrimInterval().getEndTimeMs() - currentVideoItem.getSplitInterval().getStartTimeMs());

            // Passes the current project together with the item, so the service updates the item
            // within that project.
            splitAndTrimActivity.getSamcApplication().getProjectService().updateVideoItem(splitAndTrimActivity.getSamcApplication().getCurrentProject(), currentVideoItem);
            // Refreshes the captured frames for the activity after the item is saved.
            SamcUtil.onCaptureImagesForSplitAndTrimActivity(splitAndTrimActivity);
            splitAndTrimActivity.getSamcApplication().getCurrentProject().setNoNeedToUpdateUndoTrimAction(true);
        }
        // Runs on both branches, so the flag is false whenever execute returns.
        splitAndTrimActivity.getSamcApplication().getCurrentProject().setNoNeedToUpdateUndoTrimAction(false);

    }
}
