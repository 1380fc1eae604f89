/*
 * Helpers for the device-import tests: fixed capture times and file timestamps, taps on list rows,
 * starting and stopping the camera along with the system properties its search reads, and the walk
 * from the launcher to a listed import screen. The camera must be stopped with stopCamera so its
 * properties do not leak into later tests.
 */
package com.dranoto.samc.device;

import static com.dranoto.samc.AppSteps.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.dranoto.host.Host;
import com.dranoto.host.camera.CameraServer;
import com.dranoto.host.media.HostNetwork;
import com.dranoto.samc.R;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;

/** Test-side helpers of the device-import tests: list taps, the camera. */
public final class DeviceSteps {

    private DeviceSteps() {
    }

    /** 2024-05-01 hour:minute:second in this machine's time zone, in ms. */
    public static long time(int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() resets every field first, so the milliseconds are 0 and the result depends only
        // on the given time and the zone; months count from 0, hence Calendar.MAY.
        c.clear();
        c.set(2024, Calendar.MAY, 1, hour, minute, second);
        return c.getTimeInMillis();
    }

    /** Sets the file's last-modified time (the stand-in camera's capture time of it). */
    public static File at(File file, long time) {
        // setLastModified reports failure by returning false, which is turned into a test failure
        // here.
        if (!file.setLastModified(time)) {
            throw new AssertionError("cannot set the time of " + file);
        }
        return file;
    }

    /** Taps row position of the list as a person would: its row view, through the list's item-click listener. */
    public static void tapRow(AdapterView<?> list, int position) {
        Adapter adapter = list.getAdapter();
        // A fresh row is built from the adapter instead of being taken from the list, so the
        // position need not be on screen.
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Starts the stand-in camera on card and points the app's search at it (rounds of 1 s); stop it after the test. */
    public static CameraServer startCamera(File card, boolean withAvContent) throws Exception {
        CameraServer camera = CameraServer.start(card, withAvContent);
        CameraServer.install(camera);
        // The value is in milliseconds, one second per search round.
        System.setProperty(CameraServer.SSDP_TIMEOUT_PROPERTY, "1000");
        return camera;
    }

    /** Stops the camera and clears the search settings. */
    public static void stopCamera(CameraServer camera) {
        if (camera != null) {
            camera.stop();
        }
        // Both properties are cleared even when camera is null.
        System.clearProperty(CameraServer.SSDP_ADDRESS_PROPERTY);
        System.clearProperty(CameraServer.SSDP_TIMEOUT_PROPERTY);
    }

    /**
     * On the camera's Wi-Fi, starts the app past the licence, presses the connect button and returns the import
     * screen that opens.
     */
    public static ImportVideoActivity connectAndOpenImportScreen() throws Exception {
        HostNetwork.connectWifi(RuntimeEnvironment.getApplication(), "DIRECT-Camera");
        final Activity launcher = Host.startPastLicence(true);
        launcher.findViewById(R.id.btn_connect_comera).performClick();
        // The start is not assumed to follow the click at once, so the step polls; peek leaves the
        // intent queued for Host.openNext.
        waitFor("the import screen to be started", 10000, () -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        return Host.openNext(launcher);
    }

    /** Waits until the import screen has ended its listing (its spinner hidden). */
    public static void waitForListing(final ImportVideoActivity screen) throws Exception {
        waitFor("the listing to end", 15000, () -> screen.getLoadingImportVideoList().getVisibility() == View.GONE);
    }
}
