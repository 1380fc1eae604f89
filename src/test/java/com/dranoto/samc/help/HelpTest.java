/*
 * Robolectric test that goes from the launcher to the settings and then to help. It checks the
 * pager's nine pages and indicator dots against the page string arrays and the first page's image.
 * It then jumps to the last page and checks that its details button starts a VIEW intent.
 */
package com.dranoto.samc.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.host.Host;
import com.dranoto.samc.R;
import com.dranoto.samc.help.activity.HelpActivity;
import com.dranoto.samc.launch.LaunchSteps;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.setting.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The help screen, reached from the settings, with its nine pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * The pager keeps neighbouring pages attached as well, so the shown page is taken as the
     * fragment whose view sits in the pager and whose menu is visible. It throws if no fragment
     * matches.
     */
    private static View shownPage(HelpActivity help, ViewPager pager) {
        for (Fragment fragment : help.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getView().getParent() == pager && fragment.isMenuVisible()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void helpShowsNinePagesWithIndicatorsAndDetailsOnTheLast() throws Exception {
        LaunchActivity launcher = LaunchSteps.startLauncher();
        launcher.findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = Host.openNext(launcher);
        settings.findViewById(R.id.frm_settings_help).performClick();
        HelpActivity help = Host.openNext(settings);

        ViewPager pager = help.findViewById(R.id.pager_help);
        LinearLayout indicators = help.findViewById(R.id.help_indicator);
        String[] titles = help.getResources().getStringArray(R.array.help_page_body1);
        String[] bodies = help.getResources().getStringArray(R.array.help_page_body2);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(9, indicators.getChildCount());

        View first = shownPage(help, pager);
        assertEquals(titles[0], ((TextView) first.findViewById(R.id.txt_body1)).getText().toString());
        assertEquals(bodies[0], ((TextView) first.findViewById(R.id.txt_body2)).getText().toString());
        // The shadow records which resource the background drawable was created from, so the image
        // can be compared by id.
        assertEquals(R.drawable.help_page_1,
                shadowOf(((ImageView) first.findViewById(R.id.help_bg_image)).getDrawable()).getCreatedFromResId());
        // The details button is hidden on the first page.
        assertEquals(View.GONE, first.findViewById(R.id.btn_details).getVisibility());
        assertTrue(indicator(indicators, 0).isSelected());

        // Jumps to the last page without smooth scrolling, then runs the main looper so the page
        // change and indicator update are applied.
        pager.setCurrentItem(8, false);
        ShadowLooper.idleMainLooper();
        View last = shownPage(help, pager);
        assertEquals(titles[8], ((TextView) last.findViewById(R.id.txt_body1)).getText().toString());
        assertTrue(indicator(indicators, 8).isSelected());
        assertFalse(indicator(indicators, 0).isSelected());
        View details = last.findViewById(R.id.btn_details);
        assertEquals(View.VISIBLE, details.getVisibility());
        details.performClick();
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Clicking details starts a VIEW intent for a fixed address.
        assertEquals("http://guide.example/aca/index.php?id=aca_hlp", browser.getDataString());
    }

    /**
     * Each indicator child holds an inner view whose id equals its index, so findViewById(i) finds
     * the dot for page i.
     */
    private static View indicator(LinearLayout indicators, int i) {
        return indicators.getChildAt(i).findViewById(i);
    }
}
