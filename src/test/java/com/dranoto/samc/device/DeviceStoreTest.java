package com.dranoto.samc.device;

import static com.dranoto.samc.device.DeviceSteps.at;
import static com.dranoto.samc.device.DeviceSteps.connectAndOpenImportScreen;
import static com.dranoto.samc.device.DeviceSteps.startCamera;
import static com.dranoto.samc.device.DeviceSteps.stopCamera;
import static com.dranoto.samc.device.DeviceSteps.tapRow;
import static com.dranoto.samc.device.DeviceSteps.time;
import static com.dranoto.samc.AppSteps.waitFor;
import static com.dranoto.samc.device.DeviceSteps.waitForListing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.host.camera.CameraServer;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;
import com.example.sony.cameraremote.SimpleRemoteApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the camera import rests on: grouping of stills into timelapse clusters, the UPnP Browse listing, the
 * camera's status and storage events, and the parsing of the JSON-RPC listing replies with their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by every test through startCamera and stopped after it in tearDown.
     */
    private CameraServer camera;

    @After
    public void tearDown() {
        // Runs after failing tests too, so one test's server never outlives it.
        stopCamera(camera);
    }

    /**
     * Copies the store's rows in index order; the tests assert that index 0 is the newest.
     */
    private static List<DeviceItem> rows(DeviceStore store) {
        List<DeviceItem> rows = new ArrayList<>();
        for (int i = 0; i < store.getDeviceVideoCount(); i++) {
            rows.add(store.getDeviceItemAt(i));
        }
        return rows;
    }

    /**
     * Throws instead of returning -1, so a missing row fails at the lookup rather than tapping a
     * wrong position.
     */
    private static int rowOf(DeviceStore store, String fileName) {
        for (int i = 0; i < store.getDeviceVideoCount(); i++) {
            if (fileName.equals(store.getDeviceItemAt(i).getFileName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + fileName);
    }

    /**
     * Writes a 64x48 grey JPEG into the card and stamps it with the given time through at, which
     * the camera then reports as its creation time.
     */
    private static File still(File card, String name, long time) throws IOException {
        return at(TestMedia.writeJpeg(new File(card, name), 64, 48, 0x808080), time);
    }

    @Test
    public void stillsGroupIntoClustersOfThreeWithinTwoSecondsAndSmallClustersAreNotDownloaded() throws Exception {
        File card = tmp.newFolder("card");
        // gaps 4 s and 6 s: 2 s apart, one cluster of three
        still(card, "A1.JPG", time(10, 0, 0));
        still(card, "A2.JPG", time(10, 0, 4));
        still(card, "A3.JPG", time(10, 0, 10));
        // gaps 4 s and 7 s: 3 s apart, no cluster (and no pair makes one)
        still(card, "B1.JPG", time(10, 1, 40));
        still(card, "B2.JPG", time(10, 1, 44));
        still(card, "B3.JPG", time(10, 1, 51));
        // a lone still older than every cluster: the last loose still of the listing
        still(card, "S1.JPG", time(9, 51, 40));
        camera = startCamera(card, true);

        ImportVideoActivity screen = connectAndOpenImportScreen();
        waitForListing(screen);
        // Clicks the positive button of the latest alert dialog before the store is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final DeviceStore store = ((SamcApplication) screen.getApplication()).getDeviceStore();

        List<DeviceItem> rows = rows(store);
        // Seven stills give five rows: the A cluster counts as one, plus B1, B2, B3 and S1 loose.
        assertEquals(5, rows.size());
        // The adapter shows the same count, which lets store indices serve as list positions
        // below.
        assertEquals(5, screen.getViewImportVideoList().getAdapter().getCount());
        DeviceItem cluster = null;
        List<String> loose = new ArrayList<>();
        for (DeviceItem row : rows) {
            if (row.getIsTimelapseCluster()) {
                // Fails on a second cluster row, so the B stills must not have formed one.
                assertNull("one cluster", cluster);
                cluster = row;
            } else {
                loose.add(row.getFileName());
            }
        }
        assertNotNull(cluster);
        assertEquals(3, cluster.getContents().size());
        for (DeviceItem still : cluster.getContents()) {
            assertTrue(still.getFileName().startsWith("A"));
        }
        // With five rows and one cluster there are exactly four loose names, so containsAll here
        // means these four and no others.
        assertTrue(loose.containsAll(java.util.Arrays.asList("B1.JPG", "B2.JPG", "B3.JPG", "S1.JPG")));
        // newest first
        for (int i = 1; i < rows.size(); i++) {
            // The comparison is not strict, so rows with equal times pass in either order.
            assertTrue(rows.get(i - 1).getCreatedTime() >= rows.get(i).getCreatedTime());
        }

        // a cluster under 30 stills is not downloaded; the loose still after it is
        ListView list = screen.getViewImportVideoList();
        // Selects the three-still cluster together with S1 before downloading.
        tapRow(list, rows.indexOf(cluster));
        tapRow(list, rowOf(store, "S1.JPG"));
        screen.getButtonDownload().performClick();
        AlertDialog notEnough = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.txt_not_enough_images), shadowOf(notEnough).getMessage().toString());
        // Confirming goes on with the loose still only.
        notEnough.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty selection marks the end of the download run; the wait gives up after 15 s.
        waitFor("the download to end", 15000, () -> store.getSelectedItems().isEmpty());
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                screen.getString(R.string.txt_from_action_cam));
        assertTrue(new File(dcim, "S1.JPG").isFile());
        // Exactly one file in the folder, so no still of the cluster was copied.
        assertEquals(1, dcim.list().length);

        // an item already downloaded is skipped: the run ends at once and clears the selection
        tapRow(list, rowOf(store, "S1.JPG"));
        screen.getButtonDownload().performClick();
        waitFor("the selection to be cleared", 5000, () -> store.getSelectedItems().isEmpty());
        // The count stays at one: nothing was copied a second time.
        assertEquals(1, dcim.list().length);
    }

    @Test
    public void browseListingPagesThroughEveryDateFolderAfterTheHandshake() throws Exception {
        File card = tmp.newFolder("card");
        // v1 is kept so its byte length can be compared with the size from the Browse reply.
        File v1 = at(TestMedia.writeMp4(new File(card, "C0001.MP4"), 64, 48, 30, 30), time(10, 0, 0));
        at(TestMedia.writeMp4(new File(card, "C0002.MP4"), 64, 48, 15, 30), time(11, 0, 0));
        // One day later, 24 × 3600 × 1000 = 86,400,000 ms, so the four clips fall in two date
        // folders.
        long nextDay = time(10, 0, 0) + 24 * 3600 * 1000L;
        at(TestMedia.writeMp4(new File(card, "C0003.MP4"), 64, 48, 15, 30), nextDay);
        at(TestMedia.writeMp4(new File(card, "C0004.MP4"), 64, 48, 15, 30), nextDay + 60000);
        camera = startCamera(card, false);
        camera.setPageSize(1);

        ImportVideoActivity screen = connectAndOpenImportScreen();
        waitForListing(screen);
        // True only once the enableMethods handshake has been completed.
        assertTrue(camera.isAuthenticated());
        DeviceStore store = ((SamcApplication) screen.getApplication()).getDeviceStore();
        assertEquals(4, store.getDeviceVideoCount());
        // Newest first: C0004 (next day, one minute later) comes first, and C0001 (first day,
        // 10:00) comes last.
        assertEquals("C0004.MP4", store.getDeviceItemAt(0).getFileName());
        assertEquals("C0001.MP4", store.getDeviceItemAt(3).getFileName());

        // the Browse reply tells size, duration and resolution
        DeviceItem first = store.getDeviceItemAt(3);
        assertEquals(v1.length(), first.getSize());
        // Allows 50 ms either way around one second.
        assertEquals(1000, first.getDuration(), 50);
        assertEquals("64x48", first.getResolution());
        ListView list = screen.getViewImportVideoList();
        // A null convertView makes the adapter build a fresh row view for position 3.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("64x48", ((TextView) row.findViewById(R.id.txt_resolution)).getText().toString());
        tapRow(list, 3);
        // The only selected clip is a small test file, so the total shown starts with 0MB.
        assertTrue(screen.getTextViewTotalSize().getText().toString().startsWith("0MB"));
    }

    @Test
    public void pagesListedWhileTheScreenIsBusyReachTheListOnlyWithTheirNotice() throws Exception {
        File card = tmp.newFolder("card");
        for (int i = 1; i <= 6; i++) {
            // Six clips named C0001 to C0006, one minute apart, which with page size 1 reach the
            // app one page at a time.
            at(TestMedia.writeMp4(new File(card, "C000" + i + ".MP4"), 64, 48, 15, 30), time(10, i, 0));
        }
        camera = startCamera(card, false);
        camera.setPageSize(1);

        ImportVideoActivity screen = connectAndOpenImportScreen();
        ListView list = screen.getViewImportVideoList();
        // the UI thread takes its tasks one at a time until a first page shows, and lays the list out
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        // Runs main-looper tasks one by one and stops as soon as the first page is in the adapter,
        // instead of idling through every page. The loop sleeps 2 ms when idle and fails after 15
        // s.
        while (list.getAdapter().getCount() == 0) {
            assertTrue("timed out waiting for a first page", System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(2);
            } else {
                main.runOneTask();
            }
        }
        // Measuring and laying out makes the ListView record the adapter count it has seen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // the next pages come while the UI thread is busy; its next layout must not find the list
        // changed without notice ("The content of the adapter has changed ...")
        Thread.sleep(2000);
        // A height that differs from the previous layout, so the list lays out again against an
        // adapter that meanwhile got more pages. A ListView fails such a layout if the count
        // changed without a data-set notification.
        list.layout(0, 0, 480, 801);

        waitForListing(screen);
        // All six clips arrive once the listing ends.
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void aCameraWithoutMemoryCardShowsItsDialogAndNoVideos() throws Exception {
        File card = tmp.newFolder("card");
        TestMedia.writeMp4(new File(card, "C0001.MP4"), 64, 48, 10, 30);
        camera = startCamera(card, true);
        camera.setMediaPresent(false);

        final ImportVideoActivity screen = connectAndOpenImportScreen();
        waitForListing(screen);
        // The dialog is found by its fragment tag, polled for up to 5 s.
        waitFor("the no-memory-card dialog", 5000,
                () -> screen.getSupportFragmentManager().findFragmentByTag("noMemoryCardInCamera") != null);
        assertEquals(View.VISIBLE, screen.getTextViewNoVideoMessage().getVisibility());
        // Unlike a busy camera, a missing card leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCameraBusyRecordingClosesTheImportScreen() throws Exception {
        File card = tmp.newFolder("card");
        TestMedia.writeMp4(new File(card, "C0001.MP4"), 64, 48, 10, 30);
        camera = startCamera(card, true);
        // Reported as cameraStatus in the camera's getEvent reply.
        camera.setCameraStatus("MovieRecording");

        final ImportVideoActivity screen = connectAndOpenImportScreen();
        waitFor("the import screen to close", 10000, screen::isFinishing);
        assertEquals(screen.getString(R.string.txt_import_is_currently_unavailable_as_camera_is_busy),
                ShadowToast.getTextOfLatestToast());
        // Nothing was listed before the screen closed.
        assertEquals(0, ((SamcApplication) screen.getApplication()).getDeviceStore().getDeviceVideoCount());
    }

    /** A camera answering the listing calls with canned replies. */
    private static final class CannedCamera extends SimpleRemoteApi {
        /**
         * Counts calls for the 05-01 folder, and every one of them is answered with an error.
         */
        int errorReplies;

        CannedCamera() {
            super(null);
        }

        @Override
        public JSONObject getStorageInformation() throws IOException {
            // Storage id "S", which the count and list calls below receive back as their uri.
            return reply("{\"result\":[[{\"storageID\":\"S\"}]]}");
        }

        @Override
        public JSONObject getContentCount(JSONArray params) throws IOException {
            // Reads the uri of the first params object. Storage "S" gets the count as a string,
            // and each folder gets the number 1.
            String uri = params.optJSONObject(0).optString("uri");
            // a count may come as a string or as a number
            return reply(uri.equals("S") ? "{\"result\":[{\"count\":\"3\"}]}" : "{\"result\":[{\"count\":1}]}");
        }

        @Override
        public JSONObject getContentList(JSONArray params) throws IOException {
            String uri = params.optJSONObject(0).optString("uri");
            // The storage lists three date folders: 05-01, 05-02 and 05-03.
            if (uri.equals("S")) {
                return reply("{\"result\":[[{\"uri\":\"S?date=2024-05-01\"},{\"uri\":\"S?date=2024-05-02\"},"
                        + "{\"uri\":\"S?date=2024-05-03\"}]]}");
            }
            // Code 1 "Any" on every call, so retries to this folder never succeed.
            if (uri.endsWith("05-01")) {
                errorReplies++;
                return reply("{\"error\":[1,\"Any\"],\"id\":1}");
            }
            // Folders 05-02 and 05-03 both list C0009.MP4 with created time 2024-05-03T10:20:30;
            // only 05-03's content has largeUrl.
            String content = "\"content\":{\"original\":[{\"fileName\":\"C0009.MP4\",\"url\":\"http://127.0.0.1:9/C0009.MP4\"}],"
                    + "\"thumbnailUrl\":\"http://127.0.0.1:9/t\",\"smallUrl\":\"\"" + (uri.endsWith("05-02") ? "" : ",\"largeUrl\":\"\"") + "}";
            return reply("{\"result\":[[{\"uri\":\"video:content?contentId=C0009.MP4\",\"contentKind\":\"movie_mp4\","
                    + "\"createdTime\":\"2024-05-03T10:20:30\"," + content + "}]]}");
        }

        /**
         * Turns a JSONException into the IOException the overridden methods declare.
         */
        private static JSONObject reply(String json) throws IOException {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    @Test
    public void listingRepliesWithErrorsOrMissingKeysEndTheirFolderOnly() throws Exception {
        // An empty card, so the first listing ends with no videos and the empty message shows.
        camera = startCamera(tmp.newFolder("card"), true);
        final ImportVideoActivity screen = connectAndOpenImportScreen();
        waitForListing(screen);
        assertEquals(View.VISIBLE, screen.getTextViewNoVideoMessage().getVisibility());
        DeviceStore store = ((SamcApplication) screen.getApplication()).getDeviceStore();

        // folder 1 answers only errors, folder 2's item lacks "largeUrl", folder 3 is fine
        CannedCamera canned = new CannedCamera();
        // An array so the lambda can write the count; -1 shows the callback never ran.
        final int[] count = {-1};
        store.fetchContents(screen, (Context context, int n) -> count[0] = n, canned);
        // Runs the UI tasks that fetchContents posted.
        ShadowLooper.idleMainLooper();
        assertTrue("error replies are retried, then the folder is given up: " + canned.errorReplies,
                canned.errorReplies > 1 && canned.errorReplies <= 20);
        // One item only: 05-01 ends in errors and 05-02's item lacks largeUrl, leaving 05-03's.
        assertEquals(1, count[0]);
        assertEquals(1, store.getDeviceVideoCount());
        DeviceItem item = store.getDeviceItemAt(0);
        assertEquals("C0009.MP4", item.getFileName());
        assertEquals("movie_mp4", item.getKind());
        assertEquals("http://127.0.0.1:9/C0009.MP4", item.getUrl());
        // The date part of createdTime names the timelapse group.
        assertEquals("2024-05-03", item.getTimelapseGroupName());
        // Two days are 172,800,000 ms, so this holds if time() falls on 2024-05-01 in the same
        // zone the app parses createdTime with.
        assertEquals(time(10, 20, 30) + 2 * 24 * 3600 * 1000L, item.getCreatedTime());
    }
}
