/*
 * Drives the import screen end to end against a local camera server that serves a temporary card
 * folder. Two MP4 clips and thirty stills are written with fixed timestamps, the camera is
 * started, and the screen connects and lists them. The test checks the listing, which holds two
 * video rows and one timelapse cluster, and lets each video row fetch its size. It then selects
 * all three rows, downloads them and checks the files under DCIM, ending with the back button. The
 * shared DeviceStore is read alongside the ListView, so its item order must match list positions 0
 * to 2.
 */
package com.dranoto.samc.importvideo;

import static com.dranoto.samc.device.DeviceSteps.at;
import static com.dranoto.samc.device.DeviceSteps.connectAndOpenImportScreen;
import static com.dranoto.samc.device.DeviceSteps.startCamera;
import static com.dranoto.samc.device.DeviceSteps.stopCamera;
import static com.dranoto.samc.device.DeviceSteps.tapRow;
import static com.dranoto.samc.device.DeviceSteps.time;
import static com.dranoto.samc.device.DeviceSteps.waitForListing;
import static com.dranoto.samc.AppSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.host.camera.CameraServer;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The import screen lists the camera's videos and stills, downloads the selection into DCIM. */
@RunWith(RobolectricTestRunner.class)
public class ImportVideoTest {

    /**
     * Holds the card folder the camera serves; it is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraServer camera;

    /**
     * Stops the camera server the test started so it does not outlive the test.
     */
    @After
    public void tearDown() {
        stopCamera(camera);
    }

    @Test
    public void listsVideosAndClusterDownloadsTheSelectionIntoDcimAndLeaves() throws Exception {
        File card = tmp.newFolder("card");
        // The time given to at() is the one the downloaded copy's lastModified must still carry at
        // the end.
        at(TestMedia.writeMp4(new File(card, "C0001.MP4"), 64, 48, 10, 30), time(10, 0, 0));
        // more than 1920x1088 pixels: transcoded to 720p after the download
        at(TestMedia.writeMp4(new File(card, "C0002.MP4"), 1920, 1104, 2, 30), time(10, 1, 0));
        // 30 stills 2 s apart: one timelapse cluster, enough frames to download in full
        for (int i = 0; i < 30; i++) {
            // Names count from DSC00001, and each still is 2000 ms after the one before, which is
            // the interval the cluster must report below.
            at(TestMedia.writeJpeg(new File(card, String.format("DSC%05d.JPG", i + 1)), 64, 48, 0x406080 + i),
                    time(10, 2, 0) + i * 2000L);
        }

        camera = startCamera(card, true);
        final ImportVideoActivity screen = connectAndOpenImportScreen();
        waitForListing(screen);
        // When the listing ends the screen shows a loading-complete alert; it is dismissed with
        // its positive button before the list is checked.
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.txt_loading_complete), shadowOf(complete).getMessage().toString());
        complete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SamcApplication app = (SamcApplication) screen.getApplication();
        DeviceStore store = app.getDeviceStore();
        ListView list = screen.getViewImportVideoList();
        // Three rows: the two clips, and the thirty stills folded into one cluster row.
        assertEquals(3, list.getAdapter().getCount());
        int clusters = 0;
        for (int i = 0; i < store.getDeviceVideoCount(); i++) {
            DeviceItem item = store.getDeviceItemAt(i);
            if (item.getIsTimelapseCluster()) {
                clusters++;
                assertEquals(30, item.getContents().size());
                assertEquals(2000, item.getInterval());
            }
        }
        assertEquals(1, clusters);
        // Nothing is selected yet, so download stays disabled.
        assertFalse(screen.getButtonDownload().isEnabled());

        // a video row, drawn, asks the camera for its file's size; the two videos selected show their total
        long total = 0;
        for (int i = 0; i < 3; i++) {
            DeviceItem item = store.getDeviceItemAt(i);
            if (!item.getIsTimelapseCluster()) {
                long length = new File(card, item.getFileName()).length();
                // The first getView only starts the size request, and the row is drawn again once
                // the size arrives. Sizes use decimal units and integer division, so 52,345 bytes
                // shows as 52KB.
                list.getAdapter().getView(i, null, list);
                waitFor("the size of " + item.getFileName(), 10000, () -> item.getSize() == length);
                TextView size = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_size);
                assertEquals(length / 1000 + "KB", size.getText().toString());
                tapRow(list, i);
                total += length;
            }
        }
        // The total text need only start with whole megabytes: with 3,456,789 bytes selected it
        // must begin with 3MB.
        assertTrue(screen.getTextViewTotalSize().getText().toString().startsWith(total / 1000000 + "MB"));
        for (int i = 0; i < 3; i++) {
            if (store.getDeviceItemAt(i).getIsTimelapseCluster()) {
                tapRow(list, i);
            }
        }
        // Three rows are selected: both clips and the cluster.
        assertTrue(screen.getTextViewSelectedVideo().getText().toString().startsWith("3"));
        assertTrue(screen.getButtonDownload().isEnabled());

        screen.getButtonDownload().performClick();
        // An empty selection is taken as the end of all downloads; up to 60 s is allowed because
        // the large clip is also transcoded.
        waitFor("the downloads to end", 60000, () -> store.getSelectedItems().isEmpty());

        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                screen.getString(R.string.txt_from_action_cam));
        File small = new File(dcim, "C0001.MP4");
        // The small clip is copied byte for byte and keeps its camera timestamp.
        assertArrayEquals(Files.readAllBytes(new File(card, "C0001.MP4").toPath()), Files.readAllBytes(small.toPath()));
        assertEquals(time(10, 0, 0), small.lastModified());
        // the large video was replaced by its 720p copy
        assertFalse(new File(dcim, "C0002.MP4").exists());
        assertTrue(new File(dcim, "C0002_720p.mp4").isFile());
        // The cluster is saved as exactly one folder whose name ends in _2000, holding all thirty
        // stills.
        File[] folders = dcim.listFiles(f -> f.isDirectory() && f.getName().endsWith("_2000"));
        assertEquals(1, folders.length);
        assertEquals(30, folders[0].listFiles().length);
        // Every listed item, the cluster included, records where it was saved.
        for (int i = 0; i < store.getDeviceVideoCount(); i++) {
            assertNotNull(store.getDeviceItemAt(i).getDownloadedFilePath());
        }

        // Back finishes the import screen.
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
