/*
 * Switches the launch activity to the MENU state when the clicked info CheckBox is checked and
 * back to INIT when it is not, so the box's checked state alone decides whether the menu is open.
 */
package com.dranoto.samc.launch.action;

import android.content.Context;
import android.widget.CheckBox;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.util.ContextUtil;

/**
 * show menu info if button isChecked else hide it
 */
public class ShowInfoMenuAction extends ViewAction {

    @Override
    public void execute(Context context) {
        // The action's view must be a CheckBox; any other view fails this cast.
        CheckBox btnInfo = (CheckBox) getView();
        LaunchActivity activity = ContextUtil.toLaunchActivity(context);


        if(btnInfo.isChecked()) {
            activity.switchState(context, ActivityStateConstant.LauncherState.MENU);
        }else{
            activity.switchState(context, ActivityStateConstant.LauncherState.INIT);
        }

    }
}
