/*
 * Mirrors the news checkbox's state into the launch screen's on/off label and the application's
 * shared preferences. When checked, the label reads on and gets the start dimension as its left
 * margin and the end dimension as its right margin. When unchecked, it reads off and the two
 * margins swap sides. The setting is saved as 1 or 0 under one key.
 */
package com.dranoto.samc.launch.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickReceiveNewsSwitch extends ViewAction {
    

    /**
     * Preference key holding 1 when the switch is on and 0 when off, stored with putInt.
     */
    private static final String SETTINGS_NOTIFICATION = "settings_notification";


    private static final String TAG = OnClickReceiveNewsSwitch.class.getCanonicalName();




    @Override
    public void execute(Context context) {

        // The clicked view must be a CheckBox, or this cast throws.
        CheckBox button = (CheckBox) getView();
        LaunchActivity launchActivity = ContextUtil.toLaunchActivity(context);
        SharedPreferences preferences = launchActivity.getSamcApplication().getPreferences();
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        if (button.isChecked()) {
            Log.i(TAG, "OnClickReceiveNewsSwitch On");
            launchActivity.getTextOnOff().setText(launchActivity.getResources().getString(R.string.txt_on));
            // The label's layout params must be FrameLayout params, so the label has to sit in a
            // FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) launchActivity.getTextOnOff()
                    .getLayoutParams();
            params.setMargins(
                    (int) launchActivity.getResources().getDimension(R.dimen.txt_on_off_margine_start),
                    0,
                    (int) launchActivity.getResources().getDimension(R.dimen.txt_on_off_margine_end),
                    0);
            launchActivity.getTextOnOff().setLayoutParams(params);
            preferencesEditor.putInt(SETTINGS_NOTIFICATION, 1);
            // commit writes the preference synchronously before returning.
            preferencesEditor.commit();

        }
        else {
            Log.i(TAG, "OnClickReceiveNewsSwitch Off");
            launchActivity.getTextOnOff().setText(launchActivity.getResources().getString(R.string.txt_off));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) launchActivity.getTextOnOff()
                    .getLayoutParams();
            int start = (int) launchActivity.getResources().getDimension(R.dimen.txt_on_off_margine_start);
            int end = (int) launchActivity.getResources().getDimension(R.dimen.txt_on_off_margine_end);
            // Passing end then start swaps the margins relative to the checked branch, shifting
            // the label to the other side of its parent.
            params.setMargins(end, 0, start, 0);
            launchActivity.getTextOnOff().setLayoutParams(params);
            preferencesEditor.putInt(SETTINGS_NOTIFICATION, 0);
            preferencesEditor.commit();

        }
    }

}
