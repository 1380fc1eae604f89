/*
 * Robolectric tests of importing from a removable volume. Each mounts a shadow storage volume over
 * a temporary folder, opens the launcher, taps the volume in the device list, and waits on the
 * import screen for its video rows. The tests pick a video, drive the highlighter with synthetic
 * touches while advancing the main looper clock, and press Import. From the dialog they choose
 * either item 0, saving clips to the SAMC folder, or item 1, a new project that opens the editor.
 * The output clips are checked by reading their durations.
 */
package com.dranoto.samc.importhighlight;

import static com.dranoto.samc.device.DeviceSteps.tapRow;
import static com.dranoto.samc.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.host.Host;
import com.dranoto.host.media.MediaFileInfo;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.device.DeviceVideoHighlight;
import com.dranoto.samc.editor.EditorFlow;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.importhighlight.activity.ImportHighLightActivity;
import com.dranoto.samc.item.VideoItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A USB / SD card volume: mark highlights in one of its videos and import them (trimmer). */
@RunWith(RobolectricTestRunner.class)
public class ImportHighlightTest {

    /**
     * The launcher's device list shows this uuid as the device name.
     */
    private static final String VOLUME_UUID = "1A2B-3C4D";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A removable volume, mounted, holding the files of folder. */
    static void mountVolume(File folder) {
        Context app = RuntimeEnvironment.getApplication();
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // The volume is registered for the current process's user and reported as mounted and
        // removable.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(VOLUME_UUID, folder, "USB drive",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid(VOLUME_UUID).build());
    }

    /** Mounts the volume, opens its import screen from the launcher's device list and waits for its videos. */
    private static ImportHighLightActivity openVolume(File volume, int videoCount) throws Exception {
        mountVolume(volume);
        Activity launcher = Host.startPastLicence(true);
        // The mounted volume is the only device, so it is row 0.
        tapRow((ListView) launcher.findViewById(R.id.view_device_list), 0);
        ImportHighLightActivity screen = Host.openNext(launcher);
        ListView videos = screen.getViewImportVideoList();
        // Waits because the video list fills after the screen opens.
        waitFor("the volume's videos", 10000, () -> videos.getAdapter().getCount() == videoCount);
        return screen;
    }

    /**
     * Dispatches one touch at x=10 and the given y, then recycles the event and runs the main
     * looper so work posted by the touch is done. Drags are expressed as changes in y.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void marksAHighlightInAVolumeVideoAndImportsItIntoSamc() throws Exception {
        File volume = tmp.newFolder("usb");
        // 90 frames at 30 fps make a 3 s video.
        TestMedia.writeMp4(new File(volume, "DCIM/MOV0001.mp4"), 64, 48, 90, 30);
        mountVolume(volume);

        Activity launcher = Host.startPastLicence(true);
        ListView devices = launcher.findViewById(R.id.view_device_list);
        // Exactly one device row, labelled with the volume uuid.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(VOLUME_UUID, ((TextView) devices.getAdapter().getView(0, null, devices)
                .findViewById(R.id.txt_device_name)).getText().toString());
        tapRow(devices, 0);
        final ImportHighLightActivity screen = Host.openNext(launcher);

        final ListView videos = screen.getViewImportVideoList();
        waitFor("the volume's videos", 10000, () -> videos.getAdapter().getCount() == 1);
        // a touch on the highlights bar before a video is chosen does nothing
        touch(screen.getHighlightsBar(), MotionEvent.ACTION_DOWN, 10);
        tapRow(videos, 0);
        // Advances 300 ms so the chosen video is loaded before its path is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(new File(volume, "DCIM/MOV0001.mp4").getAbsolutePath(), screen.getSelectedDeviceItem().getFilePath());

        // play, hold the highlighter from 0.5 s to 2 s of the video
        screen.getButtonPlayPause().performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View highlighter = screen.getButtonHighlighter();
        touch(highlighter, MotionEvent.ACTION_DOWN, 100);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        touch(highlighter, MotionEvent.ACTION_UP, 100);
        // Holding from 0.5 s to 2 s while playing makes one highlight.
        assertEquals(1, screen.getHighlightsBar().getHighlights().size());
        screen.getButtonPlayPause().performClick();

        screen.getButtonImport().performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first item is saving to the gallery.
        assertEquals(screen.getString(R.string.txt_save_to_my_gallery), choice.getListView().getAdapter().getItem(0).toString());
        shadowOf(choice).clickOnItem(0);

        // The clip is written under SAMC in external storage, keeping the source file name.
        final File out = new File(Environment.getExternalStorageDirectory(), "SAMC/MOV0001.mp4");
        // Waits for a non-empty file and for the latest dialog to close, so the trimming is over.
        waitFor("the trimmed clip", 20000, () -> out.isFile() && out.length() > 0
                && !ShadowAlertDialog.getLatestDialog().isShowing());
        MediaFileInfo info = MediaFileInfo.read(out);
        // 1.5 s of the 3 s video (cut at sync samples, so it may start a little earlier)
        assertTrue("duration " + info.durationMs, info.durationMs >= 1400 && info.durationMs <= 2100);
    }

    @Test
    public void anUnreadableVideoOfTheVolumeLeavesTheOtherThumbnailsComing() throws Exception {
        File volume = tmp.newFolder("usb");
        // X.MP4 holds plain text, so its thumbnail cannot be read.
        java.nio.file.Files.write(new File(volume, "X.MP4").toPath(), "not a video".getBytes());
        TestMedia.writeMp4(new File(volume, "Y.MP4"), 64, 48, 30, 30);
        final ImportHighLightActivity screen = openVolume(volume, 2);
        final ListView videos = screen.getViewImportVideoList();
        // the rows ask for both thumbnails; rows made again later ask once more
        videos.requestLayout();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        videos.setAdapter(videos.getAdapter());
        videos.requestLayout();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // Each row's tag holds its file path, which is used to pick Y's row whatever the order.
        View readable = videos.getChildAt(0).getTag().toString().endsWith("Y.MP4") ? videos.getChildAt(0) : videos.getChildAt(1);
        final android.widget.ImageView thumbnail = readable.findViewById(R.id.img_video_thumb);
        // Y's thumbnail must still appear even though reading X fails.
        waitFor("the readable video's thumbnail", 10000, () -> thumbnail.getDrawable() != null);
    }

    @Test
    public void listsEveryMp4OfTheVolumeDropsEmptyHighlightsSeeksOnDragAndNumbersClips() throws Exception {
        File volume = tmp.newFolder("usb");
        // A is 1 s long and B is 3 s long in a subfolder. The JPEG is not listed, which leaves 2
        // rows.
        TestMedia.writeMp4(new File(volume, "A.MP4"), 64, 48, 30, 30);
        File b = TestMedia.writeMp4(new File(volume, "DCIM/100/B.mp4"), 64, 48, 90, 30);
        TestMedia.writeJpeg(new File(volume, "DCIM/100/C.jpg"), 64, 48, 0x808080);
        final ImportHighLightActivity screen = openVolume(volume, 2);
        final ListView videos = screen.getViewImportVideoList();
        // The device store order is not fixed, so the row whose path is B's is used.
        int row = b.getAbsolutePath().equals(screen.getSamcApplication().getDeviceStore().getDeviceItemAt(0).getFilePath()) ? 0 : 1;
        tapRow(videos, row);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The list is fetched once and checked later, so the assertions see the bar's changes
        // through this same reference.
        List<?> highlights = screen.getHighlightsBar().getHighlights();

        // a tap while paused marks nothing
        View highlighter = screen.getButtonHighlighter();
        touch(highlighter, MotionEvent.ACTION_DOWN, 100);
        touch(highlighter, MotionEvent.ACTION_UP, 100);
        assertEquals(0, highlights.size());

        // while playing, dragging 60 px up skips 2 x 500 ms ahead
        screen.getButtonPlayPause().performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Pressing at y=100 and moving to y=40 is 60 px up, which moves playback 1000 ms ahead,
        // within 20 ms.
        touch(highlighter, MotionEvent.ACTION_DOWN, 100);
        int before = screen.getViewVideoView().getCurrentPosition();
        touch(highlighter, MotionEvent.ACTION_MOVE, 40);
        assertEquals(before + 1000, screen.getViewVideoView().getCurrentPosition(), 20);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // This release ends the dragged hold. The second hold, about 500 ms long, adds the other
        // highlight, making 2.
        touch(highlighter, MotionEvent.ACTION_UP, 40);
        touch(highlighter, MotionEvent.ACTION_DOWN, 100);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        touch(highlighter, MotionEvent.ACTION_UP, 100);
        assertEquals(2, highlights.size());
        screen.getButtonPlayPause().performClick();

        // one clip per highlight, numbered when the name is taken
        screen.getButtonImport().performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final File samc = new File(Environment.getExternalStorageDirectory(), "SAMC");
        waitFor("the trimmed clips", 20000, () -> !ShadowAlertDialog.getLatestDialog().isShowing());
        // The second clip gets the suffix _1 because B.mp4 is already taken. SAMC then holds just
        // these two files.
        assertTrue(new File(samc, "B.mp4").isFile());
        assertTrue(new File(samc, "B_1.mp4").isFile());
        assertEquals(2, samc.list().length);
        SamcApplication app = screen.getSamcApplication();
        // Saving to the gallery creates no project.
        assertEquals(0, app.getProjectService().loadProjects().size());

        // a new project of the same highlights: its clips, stored in order, open in the editor
        screen.getButtonImport().performClick();
        ShadowLooper.idleMainLooper();
        // Item 1 makes a new project from the same highlights.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the new project", 20000, () -> app.getCurrentProject() != null);
        final EditorActivity editor = Host.openNext(screen);
        List<VideoItem> clips = EditorFlow.stored(app.getCurrentProject().getId());
        assertEquals(1, app.getProjectService().loadProjects().size());
        assertEquals(2, clips.size());
        for (int i = 0; i < 2; i++) {
            // Since B and B_1 already exist, the new clips are numbered B_2 and B_3, stored in
            // highlight order.
            File clip = new File(samc, "B_" + (i + 2) + ".mp4");
            assertEquals(clip.getAbsolutePath(), clips.get(i).getVideoPath());
            DeviceVideoHighlight highlight = (DeviceVideoHighlight) highlights.get(i);
            long durationMs = MediaFileInfo.read(clip).durationMs;
            // Each clip's length is within 600 ms of its highlight span, and the stored duration
            // matches the file's duration exactly.
            assertEquals(highlight.end - highlight.start, durationMs, 600);
            assertEquals(durationMs, clips.get(i).getVideoDuration());
        }
        // The editor's timeline must also show both clips.
        waitFor("the editor's clips", 10000, () -> editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 2);
    }
}
