/*
 * Follows the settings flag behind the launcher's information panel. The launcher is driven
 * through a controller, so it can be paused while settings is on top and resumed afterwards, as in
 * real navigation. The flag is read straight from the app's preferences, so each step checks what
 * was stored as well as what the panel and the info button show.
 */
package com.dranoto.samc.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.dranoto.host.Host;
import com.dranoto.samc.R;
import com.dranoto.samc.launch.LaunchSteps;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.setting.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen's information panel switch, and what the launcher makes of it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static int notificationSetting() {
        // Returns −1 when the key is absent, so the later checks for 0 and 1 pass only once a
        // value has been written.
        return LaunchSteps.app().getPreferences().getInt("settings_notification", -1);
    }

    private static SettingsActivity openSettings(LaunchActivity launcher) throws Exception {
        launcher.findViewById(R.id.btn_settings).performClick();
        return Host.openNext(launcher);
    }

    @Test
    public void switchingThePanelOffClosesItAndTheInfoButtonAsksToTurnItOn() throws Exception {
        ActivityController<Activity> controller = LaunchSteps.startLauncherController();
        LaunchActivity launcher = (LaunchActivity) controller.get();
        View panel = launcher.findViewById(R.id.llInfo);
        // With the setting on, the info button opens the panel directly.
        launcher.findViewById(R.id.btn_information).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        controller.pause();
        SettingsActivity settings = openSettings(launcher);
        CheckBox show = settings.findViewById(R.id.chk_settings_notification);
        assertTrue(show.isChecked());
        show.performClick();
        // Unchecking the box stores 0 at once, before the screen is left.
        assertEquals(0, notificationSetting());
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
        // Resuming the launcher after settings closes makes it apply the new value: the panel
        // closes and the info button is unchecked.
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(((CheckBox) launcher.findViewById(R.id.btn_information)).isChecked());

        // the info button now asks first: cancel keeps the panel closed, turn on opens it
        launcher.findViewById(R.id.btn_information).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.txt_information_panel_is_disabled_in_settings_turn_on_now_),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, panel.getVisibility());
        // Cancel changes neither the panel nor the stored value.
        assertEquals(0, notificationSetting());

        launcher.findViewById(R.id.btn_information).performClick();
        // Turn on stores 1 and opens the panel, and settings reopened afterwards shows its box
        // checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(1, notificationSetting());
        assertTrue(((CheckBox) openSettings(launcher).findViewById(R.id.chk_settings_notification)).isChecked());
    }
}
