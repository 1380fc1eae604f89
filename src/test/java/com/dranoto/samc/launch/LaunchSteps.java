/*
 * Test steps shared by the launcher tests. The launcher is reached as a user reaches it: the
 * licence is agreed to, then the storage permission request is answered through the activity's
 * callback, with a pause and a resume around it. Projects are put straight into the app's database
 * through its ProjectService. Rows are counted by opening the database file read-only, so tests
 * see what was stored. Saved media are small real files written under DCIM.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.host.Host;
import com.dranoto.samc.AppSteps;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.launch.activity.LaunchActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Test steps: start the launcher as a user does (licence by Agree, then an answer to the storage
 * permission request), put projects into the app's store through its ProjectService, touch views, wait.
 */
public final class LaunchSteps {

    private LaunchSteps() {
    }

    /** Starts the app past the licence; the storage permission request is still open. */
    public static ActivityController<Activity> startAtPermissionRequest() throws Exception {
        ActivityController<Activity> controller = Host.start();
        // Agree closes the licence, and idling the main looper lets the permission request that
        // follows be made.
        controller.get().findViewById(R.id.btn_agree).performClick();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Starts the app past the licence and allows the storage permissions it asks for. */
    public static LaunchActivity startLauncher() throws Exception {
        return (LaunchActivity) startLauncherController().get();
    }

    public static ActivityController<Activity> startLauncherController() throws Exception {
        ActivityController<Activity> controller = startAtPermissionRequest();
        // The permissions are allowed, so the returned launcher can use storage.
        answerPermissionRequest(controller, true);
        return controller;
    }

    /**
     * The user answers the app's last permission request: the system dialog pauses the activity, the answer
     * is delivered, then the activity resumes.
     */
    public static void answerPermissionRequest(ActivityController<Activity> controller, boolean allow) {
        Activity activity = controller.get();
        // Only the last request is answered, and the assert fails if the app made none.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the app asked for no permission", request);
        // The system permission dialog is recorded as a started activity; clearing it keeps it out
        // of later checks on started activities.
        shadowOf(activity).clearNextStartedActivities(); // the system's permission dialog, answered here
        if (allow) {
            // Granting on the application makes later permission checks agree with the result
            // delivered below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The pause, the delivery and then the resume mirror the system dialog covering the
        // activity, so onResume runs after the answer is known.
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    public static SamcApplication app() {
        return (SamcApplication) RuntimeEnvironment.getApplication();
    }

    /** Waits up to 10 s for the condition, running the main looper in between. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Uses a fixed limit of 10000 ms.
        AppSteps.waitFor(what, 10000, condition);
    }

    /** A finger down and up on the view. */
    public static void tap(View view) {
        // Both events share one down time, and the up comes 50 ms after the down at the same point
        // (5, 5).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    public static File dcim(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path);
    }

    /** A small real clip of 1 s under DCIM. */
    public static File clip(String name) throws Exception {
        return TestMedia.writeMp4(dcim("Camera/" + name), 64, 48, 30, 30);
    }

    /** A movie project saved as the editor saves one: the project row, then one row per clip. */
    public static Project saveMovie(String name, File... clips) throws Exception {
        Project project = new Project();
        project.setName(name);
        project.setType(ProjectType.MOVIE);
        app().getProjectService().saveProject(project);
        // Each clip's index is its position, with a full 0 to 1000 ms trim and split matching its
        // 1000 ms duration.
        for (int i = 0; i < clips.length; i++) {
            VideoItem item = new VideoItem();
            item.setIndex(i);
            item.setVideoPath(clips[i].getAbsolutePath());
            item.setTrimInterval(new Interval(0, 1000));
            item.setSplitInterval(new Interval(0, 1000));
            item.setVideoDuration(1000);
            item.setOriginalVideoDuration(1000);
            item.setVideoWidth(64);
            item.setVideoHeight(48);
            item.setVideoFps(30);
            item.setDateTaken(new Date());
            app().getProjectService().saveVideoItem(project, item);
        }
        Thread.sleep(5); // projects are ordered by their modified time in ms
        return project;
    }

    /** A timelapse project on a folder of DCIM/<download folder> holding {@code images} stills. */
    public static Project saveTimelapse(String name, String folderName, int images) throws Exception {
        // The folder sits in DCIM under the app's download folder name, and its stills are
        // numbered from DSC00000.
        File folder = dcim(app().getString(R.string.txt_from_action_cam) + "/" + folderName);
        for (int i = 0; i < images; i++) {
            TestMedia.writeJpeg(new File(folder, String.format("DSC%05d.JPG", i)), 64, 48, 0x406080 + i);
        }
        Project project = new Project();
        project.setName(name);
        project.setType(ProjectType.TIMELAPSE);
        app().getProjectService().saveProject(project);
        TimelapseProject timelapse = new TimelapseProject();
        timelapse.setFolder(folder.getAbsolutePath());
        app().getProjectService().saveTimelapseItem(project, timelapse);
        // Keeps the next saved project's modified time later, as in saveMovie.
        Thread.sleep(5);
        return project;
    }

    /** Number of rows of a table of the app's database, read straight from its file. */
    public static long rows(String table, String where) {
        File file = app().getDatabasePath("com.dranoto.samc.db");
        // Opens a separate read-only connection on the app's database file; the finally block
        // closes it even when the count throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // A null where counts every row of the table.
            return DatabaseUtils.queryNumEntries(db, table, where);
        } finally {
            db.close();
        }
    }
}
