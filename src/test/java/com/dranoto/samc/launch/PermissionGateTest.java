/*
 * Exercises the storage-permission step between the licence and the launcher, using
 * LaunchSteps.startAtPermissionRequest and answerPermissionRequest. Granting builds the project
 * pager and device list adapters and keeps the go-to-settings frame hidden. A denial with the
 * rationale flag set shows the frame labelled allow access, and its button asks again in place. A
 * denial with the flag cleared relabels it go to settings, and its button opens the app's details
 * screen in system settings. Granting there and resuming then loads the launcher. An empty result,
 * as from an interrupted request, shows no panel and loads nothing.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.launch.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The storage permission gate between the licence and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {

    @Test
    public void allowingStorageStartsTheLauncher() throws Exception {
        ActivityController<Activity> controller = LaunchSteps.startAtPermissionRequest();
        LaunchActivity activity = (LaunchActivity) controller.get();
        // A null pager adapter means the launcher content has not been loaded; these tests use it
        // as the sign that the permission step still blocks.
        assertNull(activity.getFrameProjectViewPager().getAdapter());

        LaunchSteps.answerPermissionRequest(controller, true);

        assertNotNull(activity.getFrameProjectViewPager().getAdapter());
        assertNotNull(activity.getViewDeviceList().getAdapter());
        assertEquals(View.GONE, activity.getFrmGoToSettings().getVisibility());
    }

    @Test
    public void denyingShowsAllowAccessThenGoToSettings() throws Exception {
        ActivityController<Activity> controller = LaunchSteps.startAtPermissionRequest();
        LaunchActivity activity = (LaunchActivity) controller.get();
        // The first requested permission drives the rationale flag; the whole array is granted
        // later from settings.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        TextView button = activity.findViewById(R.id.tvGoToSettings);

        // denied once: the app may ask again in place
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        LaunchSteps.answerPermissionRequest(controller, false);
        assertEquals(View.VISIBLE, activity.getFrmGoToSettings().getVisibility());
        assertEquals(activity.getString(R.string.txt_big_allow_access), button.getText().toString());
        // The same request object shows that the resume after the denial sent no new request.
        assertSame("the resumed gate asks nothing by itself", first, shadowOf(activity).getLastRequestedPermission());
        assertNull(activity.getFrameProjectViewPager().getAdapter());

        button.performClick();
        assertEquals(View.GONE, activity.getFrmGoToSettings().getVisibility());
        // A new request object shows that the button itself asked again.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // denied with "don't ask again": only the system settings can grant now
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        LaunchSteps.answerPermissionRequest(controller, false);
        assertEquals(activity.getString(R.string.txt_big_go_to_settings), button.getText().toString());
        button.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is "package:" followed by the app's own package name, which the application
        // details settings screen takes.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // the user allows them there and comes back
        controller.pause();
        // Permissions are granted while the activity is paused, so the resume finds them held and
        // loads without asking again.
        shadowOf(LaunchSteps.app()).grantPermissions(asked);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getFrameProjectViewPager().getAdapter());
        assertEquals(View.GONE, activity.getFrmGoToSettings().getVisibility());
    }

    @Test
    public void anInterruptedRequestShowsNoPanel() throws Exception {
        ActivityController<Activity> controller = LaunchSteps.startAtPermissionRequest();
        LaunchActivity activity = (LaunchActivity) controller.get();
        // Empty arrays are what the platform delivers when a request is interrupted; the handler
        // must treat them as neither a grant nor a denial.
        activity.onRequestPermissionsResult(LaunchActivity.REQUEST_CODE_PERMISSION, new String[0], new int[0]);
        assertEquals(View.GONE, activity.getFrmGoToSettings().getVisibility());
        assertNull(activity.getFrameProjectViewPager().getAdapter());
    }
}
