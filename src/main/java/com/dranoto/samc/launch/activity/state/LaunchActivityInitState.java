/*
 * Sets up the launch screen's INIT state, where the info menu is closed. The info CheckBox is
 * enabled, unchecked and wired to the info-menu click listener, and both it and the menu frame get
 * the normal right margins before the shared base setup runs. Entering through switchFrom
 * re-applies this same setup each time.
 */
package com.dranoto.samc.launch.activity.state;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dranoto.samc.R;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.util.ContextUtil;

public class LaunchActivityInitState extends LaunchActivityState {
    private static final String TAG = LaunchActivityInitState.class.getName();
    @Override
    protected void initState(LaunchActivity activity) {


        CheckBox btnInfo = activity.getButtonMenuInfo();
        if(btnInfo != null) {
            btnInfo.setEnabled(true);
            btnInfo.setOnClickListener(ON_CLICK_INFO_MENU);
            // Left unchecked so that the next click checks it and the info action switches to
            // MENU.
            btnInfo.setChecked(false);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnInfo.getLayoutParams();
            lp.rightMargin = (int)activity.getResources().getDimension(R.dimen.menu_button_margine_normal);

        }

        LinearLayout frameMenu = activity.getFrameMenu();
        if(frameMenu != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) frameMenu.getLayoutParams();
            lp.rightMargin = (int)activity.getResources().getDimension(R.dimen.menu_margine_normal);
            // Only the frame requests a new layout; the button's margin is changed in place on its
            // layout params.
            frameMenu.requestLayout();
        }


        super.initState(activity);

    }

    @Override
    public void switchFrom(Context context, Object data) {
        LaunchActivity activity = ContextUtil.toLaunchActivity(context);
        initState(activity);
        super.switchFrom(context, data);
    }
}
