package com.dranoto.samc.setting.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CheckBox;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.util.ContextUtil;

/**
 * Saves the information panel setting as 1 (on) or 0 (off), as the licence screen's news switch
 * does. The launcher reads it when the info button is tapped and on resume.
 */
public class OnClickNotificationSwitch extends ViewAction {

    /**
     * The key must match the one SettingsActivity reads.
     */
    private static final String SETTINGS_NOTIFICATION = "settings_notification";

    private static final String TAG = OnClickNotificationSwitch.class.getCanonicalName();

    @Override
    public void execute(Context context) {

        // The view must be a CheckBox. The action runs on a checked change, so isChecked already
        // gives the new value.
        CheckBox button = (CheckBox) getView();
        SharedPreferences preferences = ContextUtil.toSamcApplication(context).getPreferences();
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        Log.i(TAG, "OnClickNotificationSwitch " + (button.isChecked() ? "On" : "Off"));
        // Stored as an int, because the settings screen reads it with getInt and a default of 1.
        preferencesEditor.putInt(SETTINGS_NOTIFICATION, button.isChecked() ? 1 : 0);
        // commit writes synchronously so the setting is stored before the handler returns.
        preferencesEditor.commit();
    }

}
