/*
 * Returns the editor to its DEFAULT state when the done control is clicked, handing the whole
 * transition to EditorActivity.switchState.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickDoneAction extends ViewAction {
	
	private static final String TAG = "com.dranoto.samc.editor.action.OnClickDoneAction";

	@Override
	public void execute(Context context) {
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		activity.switchState(context, ActivityStateConstant.EditorState.DEFAULT);
	}

}
