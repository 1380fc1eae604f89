/*
 * Gives Robolectric tests the steps of a person using the app: writing media files, launching
 * screens, passing results back, waiting with a running main looper, and reading what the database
 * and the engine hold. Screens are chained as ActivityControllers. openOver stops the current
 * screen and builds the one it started; back tears down the top screen and delivers its result to
 * the one below. showWindow records each window it makes visible in SHOWN. afterTest, which must
 * run after every test, drains the engine thread and hides those windows again.
 */
package com.dranoto.samc.editor;

import static com.dranoto.samc.AppSteps.click;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.dranoto.host.Host;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.gallery.GalleryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Test-side steps of a person using the editor: start the app, open the editor, pick videos in the gallery. */
public final class EditorFlow {

    private EditorFlow() {
    }

    public static SamcApplication app() {
        // Casts the Robolectric application to the app's own application class.
        return (SamcApplication) RuntimeEnvironment.getApplication();
    }

    /** A small real H.264 clip (64x48, 30 fps) under DCIM/Camera, where the gallery lists it. */
    public static File video(String name, int frames) throws IOException {
        Host.install(); // the external storage that the media store stand-in serves
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The frame count sets the length at 30 fps: 30 frames are 1 s, 90 frames are 3 s.
        return TestMedia.writeMp4(new File(dir, name), 64, 48, frames, 30);
    }

    /**
     * A real MP3 (MPEG-1 layer III, 128 kb/s, 44.1 kHz, silent frames) of about the given length under Music,
     * where the media store lists it as audio.
     */
    public static File music(String name, int seconds) throws IOException {
        Host.install();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        file.getParentFile().mkdirs();
        // Every frame written is this same buffer: four fixed leading bytes followed by zeros, 417
        // bytes in all.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x44;
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // The bound is inclusive, so seconds * 16000 / 417 + 2 frames are written. For 3 s:
            // 48000 / 417 = 115, giving 117 frames or 48789 bytes, slightly over the length asked
            // for.
            for (int i = 0; i <= seconds * 16000 / frame.length + 1; i++) { // 16000 bytes a second
                out.write(frame);
            }
        }
        return file;
    }

    /** Waits until cond holds, up to 10 s, running the main looper (its clock moves on with the real one). */
    public static void waitFor(String what, BooleanSupplier cond) {
        // The 10 s deadline uses the wall clock. The condition is checked after each idle and
        // before the deadline test, so a condition met on the last idle still returns.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs tasks due within the next 10 ms of looper time, so delayed posts move forward
            // as the loop goes on.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // On timeout it names every thread with a com.dranoto frame and lists only those
                // frames, plus java.lang.Object ones such as wait, to show where the engine is
                // stuck.
                StringBuilder engine = new StringBuilder();
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    if (java.util.Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().startsWith("com.dranoto"))) {
                        engine.append("\n").append(t.getKey().getName());
                        for (StackTraceElement e : t.getValue()) {
                            if (e.getClassName().startsWith("com.dranoto") || e.getClassName().startsWith("java.lang.Object")) {
                                engine.append("\n  at ").append(e);
                            }
                        }
                    }
                }
                fail("timed out waiting for " + what + "; the engine thread:" + engine);
            }
            try {
                // Sleeping lets background threads make progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Like Host.openNext, but hands back the controller so that the test can pause/resume/destroy it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> openNext(Activity from) throws ClassNotFoundException {
        // Takes the next started intent from the shadow's queue; a second call would see the one
        // after it.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        // The unchecked cast trusts the caller's T to match the started class; a mismatch only
        // shows up where the result is used.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible in turn.
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        showWindow(next.get());
        return next;
    }

    /**
     * The window manager shows the activity's window, as on a device (Robolectric leaves the app hidden, so that
     * views report their window GONE and layout transitions never run).
     */
    public static void showWindow(Activity activity) {
        appVisibility(activity, true);
        SHOWN.add(activity);
    }

    /**
     * Static and so shared by every test in the JVM; only afterTest empties it. An activity shown
     * twice appears twice.
     */
    private static final java.util.List<Activity> SHOWN = new java.util.ArrayList<>();

    private static void appVisibility(Activity activity, boolean visible) {
        // getViewRootImpl is null until the window is attached, and then nothing is done.
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            // dispatchAppVisibility is a hidden framework method, reached through reflection.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, visible));
            // Idles so the visibility change, and any layout transitions it starts, run straight
            // away.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * After a test: the engine finishes the work the test left it (its thread outlives the test, and work run in
     * the next test's set-up finds no media store), and the windows shown are hidden again, so that none draws
     * into the next test.
     */
    public static void afterTest() {
        // A looper runs posted tasks in order, so once this countdown has run on the engine
        // thread, all work queued there before it has finished too.
        java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
        com.dranoto.dsg.mmap.api.os.util.LooperThread.post("engine.thread", idle::countDown);
        waitFor("the engine to finish", () -> idle.getCount() == 0);
        for (Activity activity : SHOWN) {
            appVisibility(activity, false);
        }
        // Cleared so the next test hides only its own windows.
        SHOWN.clear();
    }

    /** The clips of a project as stored in the database, in their stored order. */
    public static java.util.List<com.dranoto.samc.item.VideoItem> stored(long projectId) {
        // A new Project holding only the id, so the clips returned are exactly those
        // loadVideoItems reads, separate from the app's current project object.
        com.dranoto.samc.item.Project p = new com.dranoto.samc.item.Project();
        p.setId(projectId);
        app().getProjectService().loadVideoItems(p);
        return p.getVideoItems();
    }

    /** What the app last handed the engine stand-in with VideoEditor.setMedia (null before any). */
    public static com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] engineMedia() {
        // Reads the private videoEditor field of the app's engine, then the media field of that
        // object's shadow. A renamed field breaks this only at run time.
        Object editor = org.robolectric.util.ReflectionHelpers.getField(app().getSamcEngine(), "videoEditor");
        return org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(editor), "media");
    }

    /** from starts a screen (the click that does it is done): from goes to the back, the new screen opens. */
    public static <T extends Activity> ActivityController<T> openOver(ActivityController<?> from)
            throws ClassNotFoundException {
        Activity activity = from.get();
        // Paused and stopped, as when a new screen covers it, but not destroyed, so back() can
        // restart it later.
        from.pause().stop();
        return openNext(activity);
    }

    /**
     * The screen on top has finished (its Back or Done is clicked): it goes away, its result goes to the screen
     * below, which comes to the front again.
     */
    public static void back(ActivityController<?> top, ActivityController<?> below) {
        Activity finished = top.get();
        // Fails unless the top screen has finished; its result code and intent are read from its
        // shadow after it is destroyed.
        assertTrue(finished + " has not finished", finished.isFinishing());
        top.pause().stop().destroy();
        // Restart and start, then the result, then resume: as on a device, the result arrives
        // before onResume.
        below.restart().start();
        Shadows.shadowOf(below.get()).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        below.resume();
        // The screen below is shown again and added to SHOWN once more.
        showWindow(below.get());
    }

    /** The speed sections of a clip as stored in the database, in their stored order. */
    public static java.util.List<com.dranoto.samc.item.TimeRemap> storedSpeeds(com.dranoto.samc.item.VideoItem clip) {
        // Same pattern as stored: only the id is set, and loadTimeRemapItems fills in the
        // sections.
        com.dranoto.samc.item.VideoItem fresh = new com.dranoto.samc.item.VideoItem();
        fresh.setId(clip.getId());
        app().getProjectService().loadTimeRemapItems(fresh);
        return fresh.getTimeRemapPositionsAndValue();
    }

    /** The screen draws a frame, as the display does (Robolectric never draws on its own). */
    public static void draw(View view) {
        // Math.max(1, ...) keeps a view of zero size from making Bitmap.createBitmap throw, since
        // it rejects a zero width or height.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    /** The music of a project as stored in the database, or null. */
    public static com.dranoto.samc.item.MusicItem storedMusic(long projectId) {
        com.dranoto.samc.item.Project p = new com.dranoto.samc.item.Project();
        p.setId(projectId);
        app().getProjectService().loadMusicItems(p);
        return p.getSelectedMusicItem();
    }

    /** A downward fling of 300 px over a view, as a person splits with a swipe. */
    public static void swipeDown(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down at y 10, a move to y 160, and up at y 310 over 20 ms, all at x 50: a 300 px drag
        // fast enough to read as a fling.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 50, 160, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 50, 310, 0));
        ShadowLooper.idleMainLooper();
    }

    /** From the launcher (past the licence): the new movie project button opens an empty editor. */
    public static ActivityController<EditorActivity> newMovieEditor() throws Exception {
        // Passes true to startPastLicence; the launcher it returns offers the video editor button.
        Activity launcher = Host.startPastLicence(true);
        click(launcher, R.id.btn_video_editor);
        return openNext(launcher);
    }

    /**
     * In the editor: Add, then in the gallery open the first date group, tick the named videos and press Done;
     * back in the editor, waits until its timeline shows them.
     */
    public static void addFromGallery(ActivityController<EditorActivity> controller, String... names) throws Exception {
        EditorActivity editor = controller.get();
        // The child count before adding, so the last wait can expect before + names.length.
        int before = editor.getViewTimeline().getFrameTimelineItems().getChildCount();
        click(editor, R.id.btn_add);
        ActivityController<GalleryActivity> galleryController = openOver(controller);
        GalleryActivity gallery = galleryController.get();
        BaseAdapter groups = (BaseAdapter) gallery.getListView().getAdapter();
        waitFor("the gallery's groups", () -> groups.getCount() > 0);
        // A parent for the adapters' getView calls, which inflate their rows into a ViewGroup.
        FrameLayout parent = new FrameLayout(gallery);
        // Clicking the first group's view fills the grid with that group's items.
        groups.getView(0, null, parent).performClick();
        BaseAdapter items = (BaseAdapter) gallery.getGridView().getAdapter();
        // Waits for at least as many items as names; whether these names are present is checked in
        // the loop below.
        waitFor("the gallery's items", () -> items.getCount() >= names.length);
        for (String name : names) {
            int position = -1;
            for (int i = 0; i < items.getCount(); i++) {
                // The slash keeps a.mp4 from matching a path ending in ba.mp4, and the last match
                // wins. The index is taken from app().getGallery() and used in the grid adapter,
                // so both must list items in the same order.
                if (app().getGallery().getItemAt(i).getPath().endsWith("/" + name)) {
                    position = i;
                }
            }
            if (position < 0) {
                fail(name + " is not in the gallery");
            }
            View row = items.getView(position, null, parent);
            // The clickable child inside the row is found by a view id equal to the item's
            // position.
            row.findViewById(position).performClick();
            ShadowLooper.idleMainLooper();
        }
        click(gallery, R.id.btn_done);
        back(galleryController, controller);
        // Done once the timeline has grown by the number of names and the gallery's selection has
        // been emptied.
        waitFor("the added clips on the timeline",
                () -> editor.getViewTimeline().getFrameTimelineItems().getChildCount() == before + names.length
                        && app().getGallery().getSelectedItemCount() == 0);
    }
}
