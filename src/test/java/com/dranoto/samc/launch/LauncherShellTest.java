/*
 * Drives the launcher shell under Robolectric. A click on the channel frame and a click on the
 * logo must each start a VIEW intent for the matching settings URL. The menu check box moves its
 * panel's right margin between two dimension resources. LaunchSteps.startLauncher supplies a
 * launcher that has already passed the licence and permission screens. menuMargin reads the
 * panel's layout params, so the open and closed states are compared with resource values instead
 * of fixed pixels.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dranoto.samc.R;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.setting.activity.SettingsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's links to the browser and its info menu. */
@RunWith(RobolectricTestRunner.class)
public class LauncherShellTest {

    @Test
    public void channelAndLogoOpenTheirPagesInTheBrowser() throws Exception {
        LaunchActivity activity = LaunchSteps.startLauncher();

        activity.findViewById(R.id.frm_sony_channel).performClick();
        // getNextStartedActivity pops the oldest recorded intent, so the channel click is checked
        // before the logo is clicked; otherwise the two intents would be read in the wrong order.
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        assertEquals(SettingsConstants.ActionCamChannel.getUrl(), channel.getDataString());

        activity.findViewById(R.id.img_logo).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(SettingsConstants.ActionCamOfficialSite.getUrl(), site.getDataString());
    }

    @Test
    public void menuOpensAndClosesByButtonRootTapAndBack() throws Exception {
        LaunchActivity activity = LaunchSteps.startLauncher();
        CheckBox menu = activity.findViewById(R.id.btn_menu);
        // Both dimensions are cast to int so they can be compared with the int rightMargin that
        // menuMargin returns.
        int selected = (int) activity.getResources().getDimension(R.dimen.menu_margine_selected);
        int normal = (int) activity.getResources().getDimension(R.dimen.menu_margine_normal);

        menu.performClick();
        assertTrue(menu.isChecked());
        assertEquals(selected, menuMargin(activity));
        menu.performClick();
        assertFalse(menu.isChecked());
        assertEquals(normal, menuMargin(activity));

        menu.performClick();
        // A tap on the root frame while the menu is open must close it, the second way of closing
        // besides the button.
        activity.getFrameRoot().performClick();
        assertFalse(menu.isChecked());
        assertEquals(normal, menuMargin(activity));

        menu.performClick();
        // The first back press only closes the open menu and the activity keeps running; only the
        // second press finishes it. Idling the looper runs posted work before each check.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isChecked());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /**
     * The cast needs the menu frame's parent to give MarginLayoutParams; any other params type
     * throws ClassCastException here.
     */
    private static int menuMargin(LaunchActivity activity) {
        return ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.frm_menu).getLayoutParams()).rightMargin;
    }
}
