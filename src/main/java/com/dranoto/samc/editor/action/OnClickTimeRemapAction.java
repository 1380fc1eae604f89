package com.dranoto.samc.editor.action;

import android.content.Context;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Intent;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickTimeRemapAction extends ViewAction{

    @Override
    public void execute(Context context) {
        EditorActivity activity = ContextUtil.toEditorActivity(context);
        // The pointer is stored on the application so the time remap screen can read it. Results
        // come back under request code REQUEST_CODE_TIMEREMAP_FROM_EDITOR.
        activity.getSamcApplication().setCurPointer(activity.getViewTimeline().getCurrentPointer());
        Intent timeRemapIntent = new Intent(context, TimeRemapActivity.class);
        ContextUtil.toActivity(context).startActivityForResult(timeRemapIntent, ActivityStateConstant.REQUEST_CODE_TIMEREMAP_FROM_EDITOR);
    }

}
