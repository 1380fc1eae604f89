/*
 * Checks the launcher's information panel, whose announcements come from a plain-text page at the
 * address in the samc.announcements.url system property. One test serves a page from a local HTTP
 * server and expects one pager page per announcement. Dot indicators follow the current page, and
 * a touch on the dimmed background closes the panel. The other test sets no address and expects an
 * empty pager and the no-information message. The property is cleared after each test so it cannot
 * carry into the next.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.samc.R;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The launcher's information panel with the announcements, served here by a local page. */
@RunWith(RobolectricTestRunner.class)
public class InformationPanelTest {

    private static final String URL_PROPERTY = "samc.announcements.url";

    private HttpServer server;

    /**
     * Stops the server at once, with no grace period.
     */
    @After
    public void stopServer() {
        System.clearProperty(URL_PROPERTY);
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets the whole page as UTF-8, with status 200 and its exact byte length.
        server.createContext("/announcements.txt", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/announcements.txt");
    }

    /**
     * Returns the drawable resource the indicator at position i was made from, which tells a white
     * dot from a grey one.
     */
    private static int dotResource(LinearLayout dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void panelShowsOnePagePerAnnouncementWithDots() throws Exception {
        // Blank lines are not pages and each line is trimmed, so this body gives exactly two
        // announcements: Firmware 2.0 is out and New music pack.
        serve("Firmware 2.0 is out\n\n  New music pack  \n");
        // project pages take the ids 0..n-1 too
        LaunchSteps.saveMovie("Holiday", LaunchSteps.clip("a.mp4"));
        LaunchSteps.saveMovie("Trip", LaunchSteps.clip("b.mp4"));
        LaunchActivity activity = LaunchSteps.startLauncher();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The wait ends only once the pager has both announcement pages.
        LaunchSteps.waitFor("announcements", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);

        activity.findViewById(R.id.btn_information).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llInfo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.informationBar_bg_dimming).getVisibility());
        assertEquals(View.GONE, activity.getViewDeviceList().getVisibility());
        assertEquals(View.GONE, activity.getTextViewMessage().getVisibility());
        LinearLayout dots = activity.findViewById(R.id.llimgIndicator);
        assertEquals(2, dots.getChildCount());
        // The first page is current, so its dot is white and the other is grey.
        assertEquals(R.drawable.icon_dot_white, dotResource(dots, 0));
        assertEquals(R.drawable.icon_dot_grey, dotResource(dots, 1));
        assertEquals("Firmware 2.0 is out", announcementShown(activity, pager));

        // Jumping to page 1 without animation moves the white dot to the second indicator.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.icon_dot_grey, dotResource(dots, 0));
        assertEquals(R.drawable.icon_dot_white, dotResource(dots, 1));
        assertEquals("New music pack", announcementShown(activity, pager));

        // a touch on the dimmed launcher closes the panel
        activity.findViewById(R.id.informationBar_bg_dimming).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.llInfo).getVisibility());
        assertEquals(View.VISIBLE, activity.getViewDeviceList().getVisibility());
    }

    /**
     * Finds the fragment whose view is a direct child of this pager and whose menu is visible,
     * which is the pager's current page; the parent check skips the project pages' fragments.
     */
    private static String announcementShown(LaunchActivity activity, ViewPager pager) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (view != null && view.getParent() == pager && fragment.isMenuVisible()) {
                return ((TextView) view.findViewById(R.id.txt_announcement)).getText().toString();
            }
        }
        // Having no visible page in the pager fails the test.
        throw new AssertionError("no page shown");
    }

    @Test
    public void withoutAnAddressThePanelSaysThereIsNoInformation() throws Exception {
        LaunchActivity activity = LaunchSteps.startLauncher();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Even with no address the check ends by setting an adapter, which is what this waits for.
        LaunchSteps.waitFor("the announcements check", () -> pager.getAdapter() != null);

        activity.findViewById(R.id.btn_information).performClick();
        assertEquals(View.VISIBLE, activity.getTextViewMessage().getVisibility());
        // An empty adapter shows the no-information message and no dots.
        assertEquals(activity.getString(R.string.lbl_no_information), activity.getTextViewMessage().getText().toString());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.llimgIndicator)).getChildCount());
        assertNotNull(pager.getAdapter());
        assertEquals(0, pager.getAdapter().getCount());
    }
}
