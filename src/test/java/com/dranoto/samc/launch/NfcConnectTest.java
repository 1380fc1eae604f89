/*
 * Covers connecting to a camera by NFC. A CameraServer is started on a temporary card folder
 * holding one MP4, and NFC and a home Wi-Fi network are enabled. An NDEF intent carrying a MIME
 * record built by wifiPayload is then delivered to the resumed launcher. The app must add and
 * enable the tag's network and start nothing until that network connects. Then it discovers the
 * camera and starts the import screen for result with request code 10008. Leaving the import
 * screen re-enables the home network. A record too short for the settings shows a try-again toast
 * and enables no network. tearDown stops the camera after each test.
 */
package com.dranoto.samc.launch;

import static com.dranoto.samc.AppSteps.waitFor;
import static com.dranoto.samc.device.DeviceSteps.startCamera;
import static com.dranoto.samc.device.DeviceSteps.stopCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.util.Pair;

import com.dranoto.host.Host;
import com.dranoto.host.camera.CameraServer;
import com.dranoto.host.media.HostNetwork;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.R;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/** NFC tap-to-connect: the camera's tag -> its Wi-Fi network -> discovery -> the import screen. */
@RunWith(RobolectricTestRunner.class)
public class NfcConnectTest {

    /**
     * MIME type of the NDEF record that carries the network settings; both tests build their tag
     * records with it.
     */
    static final String WSC_MIME = "application/vnd.wfa.wsc";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assigned only in the first test and null in the second; tearDown passes it to stopCamera
     * either way.
     */
    private CameraServer camera;

    @After
    public void tearDown() {
        stopCamera(camera);
    }

    /**
     * The camera tag's record data: 8 header bytes, the SSID length byte and the SSID, 3 bytes, the password
     * length byte and the password (US-ASCII).
     */
    static byte[] wifiPayload(String ssid, String password) {
        // Each length is written with write(int), which keeps only the low 8 bits, so the length
        // prefixes are correct for strings up to 255 bytes. For example, ("DIRECT-Cam",
        // "secret12") gives 8 + 1 + 10 + 3 + 1 + 8 = 31 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x10, 0x0e, 0x00, 0x40, 0x10, 0x26, 0x00, 0x01}, 0, 8);
        byte[] s = ssid.getBytes(StandardCharsets.US_ASCII);
        out.write(s.length);
        out.write(s, 0, s.length);
        out.write(new byte[]{0x10, 0x27, 0x00}, 0, 3);
        byte[] p = password.getBytes(StandardCharsets.US_ASCII);
        out.write(p.length);
        out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** The intent the NFC service delivers for a tag holding these records. */
    static Intent tagIntent(NdefRecord... records) {
        // The records go into one NdefMessage, placed as a one-element array because
        // EXTRA_NDEF_MESSAGES holds an array of messages.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
        return intent;
    }

    /** Starts the app, the user allows the permissions and agrees; then it comes back to the foreground. */
    private static ActivityController<Activity> startLauncher() throws Exception {
        // Permissions are granted before the start so the permission step does not stop the flow
        // after Agree.
        Host.grantAll();
        ActivityController<Activity> controller = Host.start();
        controller.get().findViewById(R.id.btn_agree).performClick();
        ShadowLooper.idleMainLooper();
        // The pause and resume cycle brings the launcher back to the foreground. After it, the
        // test expects the launcher to be the NFC adapter's enabled activity.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void cameraTagJoinsItsWifiThenFindsTheCameraAndOpensTheImportScreen() throws Exception {
        File card = tmp.newFolder("card");
        TestMedia.writeMp4(new File(card, "C0001.MP4"), 64, 48, 10, 30);
        camera = startCamera(card, true);
        Application app = RuntimeEnvironment.getApplication();
        NfcAdapter adapter = HostNetwork.enableNfc(app);
        HostNetwork.connectWifi(app, "HomeNet");
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The home network's id is kept so it can be compared with the last enabled network after
        // the import screen is left.
        int homeNetworkId = wifiManager.getConnectionInfo().getNetworkId();

        ActivityController<Activity> controller = startLauncher();
        final Activity launcher = controller.get();
        ShadowNfcAdapter nfc = shadowOf(adapter);
        assertSame(launcher, nfc.getEnabledActivity());

        // newIntent hands the tag intent to the launcher that is already running and resumed, as
        // when a tag is read in the foreground.
        controller.newIntent(tagIntent(NdefRecord.createMime(WSC_MIME, wifiPayload("DIRECT-Cam", "secret12"))));
        ShadowLooper.idleMainLooper();

        // the app asked for the tag's network; nothing is searched before it is joined
        ShadowWifiManager wifi = shadowOf(wifiManager);
        Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
        WifiConfiguration network = wifi.getWifiConfiguration(enabled.first);
        // WifiConfiguration holds SSID and pre-shared key in double quotes, so the payload's plain
        // strings must appear wrapped in quotes.
        assertEquals("\"DIRECT-Cam\"", network.SSID);
        assertEquals("\"secret12\"", network.preSharedKey);
        final ShadowActivity shadow = shadowOf(launcher);
        assertNull(shadow.getNextStartedActivity());

        // Joining the enabled network is what allows discovery to run. This returns true because
        // the tag's network was enabled; in the second test nothing was enabled and it returns
        // false.
        assertTrue(HostNetwork.connectEnabledNetwork(app));
        // Discovery does not finish on the main thread, so the start is polled for up to 10000 ms.
        // peek leaves the intent in place for the get below.
        waitFor("the import screen to be started", 10000, () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(ImportVideoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10008, started.requestCode);

        // leaving the import screen goes back to the network used before the tag
        ActivityController<ImportVideoActivity> importScreen = Robolectric.buildActivity(ImportVideoActivity.class, started.intent).setup();
        ShadowLooper.idleMainLooper();
        importScreen.get().findViewById(R.id.btn_back).performClick();
        assertTrue(importScreen.get().isFinishing());
        // The network is checked only after destroy: by then the home network id must again be the
        // last enabled one.
        importScreen.pause().stop().destroy();
        assertEquals(homeNetworkId, (int) wifi.getLastEnabledNetwork().first);
    }

    @Test
    public void aTagWithoutWifiSettingsAsksToTryAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostNetwork.enableNfc(app);
        ActivityController<Activity> controller = startLauncher();

        // a MIME record too short to hold the password
        controller.newIntent(tagIntent(NdefRecord.createMime(WSC_MIME, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 2, 'A', 'B'})));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.txt_try_again), ShadowToast.getTextOfLatestToast());
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // No network was enabled, which is also why connectEnabledNetwork below returns false.
        assertNull(wifi.getLastEnabledNetwork());
        assertFalse(HostNetwork.connectEnabledNetwork(app));
    }
}
