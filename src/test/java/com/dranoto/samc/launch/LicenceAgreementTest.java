/*
 * Checks the licence screen shown on first start. Before agreement the licence web view is present
 * and the launcher root is absent. Agree swaps in the launcher and stores 1 under
 * "init_license_agreement" in the default shared preferences, so the next Host.start skips the
 * licence. Not agree finishes the activity and writes no key. The receive-news check box starts
 * checked and writes 1 or 0 under "settings_notification" on each click. The preferences helper
 * reads the same store the app writes to.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.dranoto.host.Host;
import com.dranoto.samc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The licence agreement on first start, its Agree / Not agree buttons and the receive-news switch. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAgreementTest {

    /**
     * Reads the application's default shared preferences, where the licence and news choices are
     * checked.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void agreeOpensTheLauncherAndIsRememberedAtTheNextStart() throws Exception {
        Activity first = Host.start().get();
        assertNotNull(first.findViewById(R.id.wv_init_license_agreement));
        assertNull(first.findViewById(R.id.frm_launch_root));

        first.findViewById(R.id.btn_agree).performClick();
        // The swap to the launcher is posted, so the main looper is idled before the launcher root
        // is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(first.findViewById(R.id.frm_launch_root));
        assertEquals(1, preferences().getInt("init_license_agreement", 0));

        Activity next = Host.start().get();
        assertNull(next.findViewById(R.id.wv_init_license_agreement));
        assertNotNull(next.findViewById(R.id.frm_launch_root));
    }

    @Test
    public void notAgreeClosesTheAppAndTheLicenceShowsAgain() throws Exception {
        Activity first = Host.start().get();
        first.findViewById(R.id.btn_not_agree).performClick();
        assertTrue(first.isFinishing());
        // contains is used instead of getInt because a missing key and a stored 0 would both read
        // as 0, and Not agree must write nothing.
        assertFalse(preferences().contains("init_license_agreement"));

        assertNotNull(Host.start().get().findViewById(R.id.wv_init_license_agreement));
    }

    @Test
    public void receiveNewsSwitchStoresItsChoice() throws Exception {
        Activity activity = Host.start().get();
        CheckBox receiveNews = activity.findViewById(R.id.switch_receive_news);
        assertTrue(receiveNews.isChecked());
        // The default of -1 tells "never written" apart from a stored 0. Reading 1 before any
        // click shows the checked default is already stored.
        assertEquals(1, preferences().getInt("settings_notification", -1));

        receiveNews.performClick();
        assertEquals(0, preferences().getInt("settings_notification", -1));
        receiveNews.performClick();
        assertEquals(1, preferences().getInt("settings_notification", -1));
    }
}
