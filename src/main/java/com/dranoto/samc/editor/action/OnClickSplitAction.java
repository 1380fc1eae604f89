/*
 * Starts the split task for the current context after disabling the remove-video button.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.ContextUtil;

public class OnClickSplitAction extends ViewAction {

	
	@Override
	public void execute(final Context context) {
		EditorActivity activity = ContextUtil.toEditorActivity(context); 		
		
			// disable remove video btn "-"
        activity.getButtonRemoveVideo().setEnabled(false);
			// The button is disabled before the task starts, so that button cannot remove an item
			// while the split runs.
			SamcTask.splitTask(context);

	}

}
