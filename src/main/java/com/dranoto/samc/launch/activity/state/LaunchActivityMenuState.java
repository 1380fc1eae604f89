/*
 * Sets up the launch screen's MENU state, where the info menu is open. The info CheckBox is
 * checked, the CheckBox and the menu frame take the selected right margins, the frame is marked
 * selected, and the shared base setup runs last. While this state holds, a click on the root frame
 * or a back press switches to INIT. switchFrom installs that root click listener and switchTo
 * clears it again.
 */
package com.dranoto.samc.launch.activity.state;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.util.ContextUtil;

public class LaunchActivityMenuState extends LaunchActivityState {

    @Override
    protected void initState(LaunchActivity activity) {

        CheckBox btnInfo =  activity.getButtonMenuInfo();
        if(btnInfo != null) {

            btnInfo.setEnabled(true);
            btnInfo.setOnClickListener(ON_CLICK_INFO_MENU);
            btnInfo.setChecked(true);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnInfo.getLayoutParams();
            lp.rightMargin = (int)activity.getResources().getDimension(R.dimen.menu_button_margine_selected);

        }

        LinearLayout frameMenu = activity.getFrameMenu();
        if(frameMenu != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) frameMenu.getLayoutParams();
            lp.rightMargin = (int)activity.getResources().getDimension(R.dimen.menu_margine_selected);
            frameMenu.setSelected(true);
            frameMenu.requestLayout();
        }


        super.initState(activity);
    }

    @Override
    public void switchTo(Context context, Object data) {
        LaunchActivity activity = ContextUtil.toLaunchActivity(context);
        // Clearing the root listener before delegating means a root click no longer requests INIT
        // after this call.
        activity.getFrameRoot().setOnClickListener(null);
        super.switchTo(context, data);
    }

    @Override
    public void switchFrom(Context context, final Object data) {
        final LaunchActivity activity = ContextUtil.toLaunchActivity(context);

        initState(activity);
        activity.getFrameRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.switchState(activity, ActivityStateConstant.LauncherState.INIT);

            }
        });


        super.switchFrom(context, data);
    }

    @Override
    public boolean onBackPressed(SamcActivity activity) {
        activity.switchState(activity, ActivityStateConstant.LauncherState.INIT);
        // A back press always requests INIT and reports true.
        return true;
    }
}
