/*
 * Robolectric steps for the app-level tests. They drive the launcher, editor and gallery through
 * real view clicks, hand each newly started activity to a controller, and run the main looper
 * after every step so posted work completes. waitFor polls, idling the looper each time, for
 * results that arrive later. The file writers put test media on disk: a timed JPEG cluster, a
 * silent MP3 of a chosen length, and an MP4 whose header creation time is rewritten.
 */
package com.dranoto.samc;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.dranoto.host.Host;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.gallery.Gallery;
import com.dranoto.samc.util.StorageManagerUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Steps shared by the tests of gallery, music, timelapse and export. */
public final class AppSteps {

    private AppSteps() {
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The condition is tried after each idle and before the deadline is checked, so even a
        // timeout of 0 gives it one try.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The short sleep gives other threads time to progress before the next idle and check.
            Thread.sleep(20);
        }
    }

    /** Starts the app past the licence (all permissions allowed) and hands back the launcher's controller. */
    public static ActivityController<Activity> startLauncher() throws Exception {
        // Permissions are granted before the start, so the launcher's checks pass from its first
        // creation.
        Host.grantAll();
        ActivityController<Activity> launcher = Host.start();
        launcher.get().findViewById(R.id.btn_agree).performClick();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    /** The user comes back to the launcher: it is paused while the other screen shows, then resumes. */
    public static void backTo(ActivityController<Activity> launcher) {
        // No new activity is built; the existing launcher is driven through onPause and onResume
        // so its resume work runs.
        launcher.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Past the licence, the launcher's video editor button opens the editor (a new movie project). */
    public static Activity openEditor() throws Exception {
        return openEditorController().get();
    }

    public static ActivityController<EditorActivity> openEditorController() throws Exception {
        Activity launcher = Host.startPastLicence(true);
        launcher.findViewById(R.id.btn_video_editor).performClick();
        ShadowLooper.idleMainLooper();
        return openNextController(launcher);
    }

    /**
     * As Host.openNext, but hands back the activity's controller, so that a test can end the activity as
     * Android does once it has finished (pause, stop, destroy).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> openNextController(Activity from)
            throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is opened only once.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume with the started intent, so
        // it sees the same extras.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * A new movie project holding the one video of the phone's DCIM, added as a person adds it: the editor's add
     * button, the gallery's only date group, the video, Done (the editor pauses while the gallery shows).
     */
    public static EditorActivity editorWithClip() throws Exception {
        ActivityController<EditorActivity> controller = openEditorController();
        EditorActivity editor = controller.get();
        click(editor, R.id.btn_add);
        // The editor is paused here, as Android pauses it when the gallery covers it, and is
        // resumed only after the result is in.
        controller.pause();
        Activity gallery = Host.openNext(editor);
        Gallery data = editor.getSamcApplication().getGallery();
        // The group count is polled because the gallery may still be loading after the idle.
        waitFor("the gallery", 10000, () -> data.getCurrentGroupCount() == 1);
        ListView groups = gallery.findViewById(R.id.listView_gallery);
        // A list creates its row views only on layout, so each list is laid out before getChildAt.
        layOut(groups);
        groups.getChildAt(0).performClick();
        GridView videos = gallery.findViewById(R.id.gridView_gallery);
        layOut(videos);
        ((ViewGroup) videos.getChildAt(0)).getChildAt(0).performClick();
        click(gallery, R.id.btn_done);
        // The gallery's result intent reaches the editor's onActivityResult with RESULT_OK, as if
        // the gallery had finished.
        Shadows.shadowOf(editor).receiveResult(gallery.getIntent(), Activity.RESULT_OK,
                Shadows.shadowOf(gallery).getResultIntent());
        // The step completes only once the project holds the one clip and the timeline shows one
        // frame item.
        waitFor("the clip in the project", 10000, () -> editor.getSamcApplication().getCurrentProject() != null
                && editor.getSamcApplication().getCurrentProject().getVideoItems().size() == 1
                && editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 1);
        controller.resume();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** Clicks a view and idles the main looper. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing id fails with its resource name rather than a NullPointerException.
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the window draw a frame, so that views laid out anew (e.g. list rows) exist as on screen. */
    public static void layOut(View view) {
        view.requestLayout();
        // Advancing the paused main looper's clock by 20 ms runs the layout pass that the request
        // scheduled.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Writes count small JPEGs one second apart, named by their time as an imported timelapse cluster is
     * (yyyyMMddHHmmss.jpg), into the folder DCIM/From Action Cam/yyyyMMddHHmmss_1000 of the first one's time.
     */
    public static File writeCluster(String start, int count) throws Exception {
        SimpleDateFormat names = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Image i is stamped with the start time plus i seconds, so with count 3 the names are the
        // start, the start plus one second and the start plus two seconds.
        long t = names.parse(start).getTime();
        // The folder sits under StorageManagerUtil.getDownloadFolder and is named after start with
        // _1000 appended.
        File folder = new File(StorageManagerUtil.getDownloadFolder(RuntimeEnvironment.getApplication()),
                start + "_1000");
        for (int i = 0; i < count; i++) {
            TestMedia.writeJpeg(new File(folder, names.format(new Date(t + i * 1000L)) + ".jpg"),
                    64, 48, 0x102030 * (1 + i % 7));
        }
        return folder;
    }

    /** Writes an MP3 of the given length: one MPEG-1 layer III frame header at 128 kbit/s, then silence. */
    public static File writeMp3(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        // At 128 kbit/s one second is 16000 bytes, so 10 seconds gives 160000 bytes, all zero
        // after the header.
        byte[] bytes = new byte[seconds * 128 * 1000 / 8];
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xFB;
        bytes[2] = (byte) 0x90;
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Sets the MP4 movie header's creation time, as a camera would have recorded it. */
    public static File setCreationTime(File mp4, long timeMs) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(mp4, "rw")) {
            // The whole file is read; ISO_8859_1 maps each byte to one char, so a string index
            // equals a byte offset.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int at = text.indexOf("mvhd");
            // The four bytes before a box type hold the box size, so a real match is never at 0.
            assertTrue("no mvhd in " + mp4, at > 0);
            // Adds the seconds between the 1904 and 1970 epochs to Unix seconds.
            long seconds = timeMs / 1000 + 2082844800L;  // since 1904
            // The version byte follows the type, then three flag bytes, so the times start 8 bytes
            // after the type.
            int version = bytes[at + 4];
            file.seek(at + 8);
            // Version 1 stores 64-bit creation and modification times and version 0 stores 32-bit
            // ones; both are set to the same value.
            if (version == 1) {
                file.writeLong(seconds);
                file.writeLong(seconds);
            } else {
                file.writeInt((int) seconds);
                file.writeInt((int) seconds);
            }
        }
        return mp4;
    }
}
