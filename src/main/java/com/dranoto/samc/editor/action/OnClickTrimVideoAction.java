package com.dranoto.samc.editor.action;

import android.content.Context;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Intent;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickTrimVideoAction extends ViewAction {
    @Override
    public void execute(Context context) {
    	EditorActivity activity = ContextUtil.toEditorActivity(context); 
    	// The pointer is stored on the application so the trim screen can read it. Results come
    	// back under request code REQUEST_CODE_SPLITANDTRIM_FROM_EDITOR.
    	activity.getSamcApplication().setCurPointer(activity.getViewTimeline().getCurrentPointer());
    	Intent trimIntent = new Intent(context, SplitAndTrimActivity.class);
        ContextUtil.toActivity(context).startActivityForResult(trimIntent, ActivityStateConstant.REQUEST_CODE_SPLITANDTRIM_FROM_EDITOR);
    }
}
