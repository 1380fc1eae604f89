/*
 * Splits the selected clip when its toggle is checked and undoes the split when it is unchecked.
 */
package com.dranoto.samc.splitandtrim.action;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnTrimSplitUndoSplitAction extends ViewAction {

    private static final String TAG = "com.dranoto.samc.splitandtrim.action.OnTrimSplitUndoSplitAction";

    @Override
    public void execute(Context context) {
        CheckBox btnTrimSplitUndoSplit = (CheckBox) this.getView();
        SplitAndTrimActivity splitAndTrimActivity =
                ContextUtil.toSplitAndTrimActivity(context);
        if (btnTrimSplitUndoSplit.isChecked()) {
            Log.i(TAG, "OnTrimTrimUndoTrimAction trim");
            SamcTask.splitForSplitAndTrimTask(context);
            // Marks the project's timeline as needing an update once the split task has been
            // started.
            splitAndTrimActivity.getSamcApplication().getCurrentProject().setNeedToUpdateTimeline(1);
        }else{
            Log.i(TAG, "OnTrimTrimUndoTrimAction undo");

            // If the project's skip flag is set, unchecking the toggle skips the undo.
            if(!splitAndTrimActivity.getSamcApplication().getCurrentProject().getNoNeedToUpdateUndoTrimAction())
                SamcUtil.undoSplitForSplitAndTrim(context);

        }

        // The skip flag is always cleared here, so it suppresses at most one undo.
        splitAndTrimActivity.getSamcApplication().getCurrentProject().setNoNeedToUpdateUndoTrimAction(false);

    }
}
