/*
 * Covers the launcher's connect button, both against a local camera server and against silence.
 * With a camera running, a press shows the connecting spinner, opens the import screen for a
 * result and lists the camera in the device list. The camera's row in that list opens the import
 * screen again. When the SSDP search is pointed at a port with no listener, the failure alert
 * appears and no activity starts. A second press then searches and fails again.
 */
package com.dranoto.samc.launch;

import static com.dranoto.samc.device.DeviceSteps.tapRow;
import static com.dranoto.samc.AppSteps.waitFor;
import static com.dranoto.samc.device.DeviceSteps.startCamera;
import static com.dranoto.samc.device.DeviceSteps.stopCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.host.Host;
import com.dranoto.host.camera.CameraServer;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.R;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.DatagramSocket;

/** Connect to a camera over Wi-Fi (SSDP discovery), the device list, the failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraServer camera;

    /**
     * Stops the camera server the first test starts.
     */
    @After
    public void tearDown() {
        stopCamera(camera);
    }

    @Test
    public void connectFindsTheCameraListsItAndOpensTheImportScreen() throws Exception {
        File card = tmp.newFolder("card");
        TestMedia.writeMp4(new File(card, "C0001.MP4"), 64, 48, 10, 30);
        // The card holds one clip so the camera has something to serve.
        camera = startCamera(card, true);

        final Activity launcher = Host.startPastLicence(true);
        launcher.findViewById(R.id.btn_connect_comera).performClick();
        // Runs the click's queued work so the connecting dialog has been created.
        ShadowLooper.idleMainLooper();
        Dialog connecting = ShadowDialog.getLatestDialog();
        // the connecting spinner (it may already be hidden again: the camera answers at once)
        assertTrue(connecting instanceof ProgressDialog);
        // Only the dialog's type and message are checked, not whether it still shows, since the
        // camera may already have answered.
        assertEquals(launcher.getString(R.string.txt_connecting_), shadowOf((ProgressDialog) connecting).getMessage().toString());

        final ShadowActivity shadow = shadowOf(launcher);
        // The import screen is started for a result once the camera is found; the check is polled
        // for up to 10 s.
        waitFor("the import screen to be started", 10000, () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(ImportVideoActivity.class.getName(), started.intent.getComponent().getClassName());
        // Both ways into the import screen use request code 10008.
        assertEquals(10008, started.requestCode);

        // the device list holds the camera by its friendly name; a tap on it opens the import screen again
        ListView devices = launcher.findViewById(R.id.view_device_list);
        assertEquals(1, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals(CameraServer.FRIENDLY_NAME, ((TextView) row.findViewById(R.id.txt_device_name)).getText().toString());
        // The started activity is checked right after the tap with no wait, so the row opens the
        // screen without a new search.
        tapRow(devices, 0);
        started = shadow.getNextStartedActivityForResult();
        assertEquals(ImportVideoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10008, started.requestCode);
    }

    @Test
    public void noCameraAnsweringShowsTheFailureDialog() throws Exception {
        // Binds an ephemeral UDP port and closes the socket at once, leaving a local port with no
        // listener for the search to target.
        int port;
        try (DatagramSocket unused = new DatagramSocket()) {
            port = unused.getLocalPort();
        }
        System.setProperty(CameraServer.SSDP_ADDRESS_PROPERTY, "127.0.0.1:" + port);
        // The search timeout is set short so the failure comes well within the 10 s wait.
        System.setProperty(CameraServer.SSDP_TIMEOUT_PROPERTY, "300");

        Activity launcher = Host.startPastLicence(true);
        launcher.findViewById(R.id.btn_connect_comera).performClick();
        String failed = launcher.getString(
                R.string.txt_failed_to_connect_to_camera_please_turn_on_camera_wifi_and_then_go_to_settings_wi_fi_and_connect_to_camera_wifi);
        waitFor("the failure dialog", 10000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && failed.equals(shadowOf(dialog).getMessage().toString());
        });
        // A failed search starts no activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // the search state was cleared: a second press searches again and fails again
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing the recorded dialogs makes the wait below match only a dialog raised by the
        // second press.
        ShadowAlertDialog.reset();
        launcher.findViewById(R.id.btn_connect_comera).performClick();
        waitFor("the failure dialog again", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }
}
