/*
 * Robolectric tests that write small MP4 files into the camera folder and onto mounted removable
 * volumes, open the gallery from the editor's add button, and check how videos are grouped, which
 * ones can be ticked, and what Done and Back hand back. Most tests follow the same path: write
 * media, open the editor, wait for the gallery's scans to finish and its group count to settle,
 * lay out the list, open a group's grid and tap cells. When Done is pressed, the gallery's result
 * intent is fed back to the editor by hand, and the test waits until both the project and the
 * timeline hold the clips. The editor's controller is paused while the gallery is in front and
 * resumed afterwards. The last test runs the date string round trip on three threads at once.
 */
package com.dranoto.samc.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.host.Host;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.AppSteps;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.InputFilterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The gallery of videos grouped by date, per source tab; its selection rules; Done and Back. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Returns local-time epoch millis for noon on a calendar date, with a 1-based month shifted to
     * Calendar's 0-based one: noonOf(2023, 6, 10) is 10 June 2023 at 12:00. clear() drops the
     * current time fields, so the milliseconds are zero and the value is the same on every run.
     * Starting at noon lets a test add an hour and still land on the same day.
     */
    private static long noonOf(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Installs the host before resolving DCIM/Camera under the external storage directory. The
     * folder is not created here.
     */
    private static File camera() {
        Host.install();
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    /** The editor's add button opens the gallery; waits until its phone tab shows groups. */
    private static GalleryActivity openGallery(Activity editor, int groups) throws Exception {
        // the gallery scans that the editor started have ended, as before a person taps Add (a second scan of a
        // volume over a running one may split its videos into two groups)
        AppSteps.waitFor("the gallery's scans", 10000,
                () -> ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // The add button is tapped only once the scan pool is idle, so the gallery starts from
        // finished scans.
        AppSteps.click(editor, R.id.btn_add);
        // Host.openNext returns the activity that the editor has just started.
        GalleryActivity gallery = Host.openNext(editor);
        // The Gallery data lives on the application, so the test reads the same instance the
        // activity shows.
        Gallery data = ((SamcApplication) gallery.getApplication()).getGallery();
        // Waits on the phone tab's group count, because scans fill the data in the background
        // after the activity opens.
        AppSteps.waitFor(groups + " groups", 10000, () -> data.getCurrentGroupCount() == groups);
        // The ListView has no child rows until it is laid out, and getChildAt would return null
        // without this call.
        AppSteps.layOut((ListView) gallery.findViewById(R.id.listView_gallery));
        return gallery;
    }

    /**
     * Reads the text of the TextView with the given id inside a list row or grid cell.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the group row at position and lays out the grid of its videos. */
    private static GridView openGroup(GalleryActivity gallery, int position) {
        ListView list = gallery.findViewById(R.id.listView_gallery);
        // The row view is clicked directly, so the tap goes through the row's own click handling.
        list.getChildAt(position).performClick();
        GridView grid = gallery.findViewById(R.id.gridView_gallery);
        // Lays out the grid so its cell views exist for getChildAt.
        AppSteps.layOut(grid);
        return grid;
    }

    /** Taps the thumbnail of the grid cell at position. */
    private static void tapVideo(GridView grid, int position) {
        ((ViewGroup) grid.getChildAt(position)).getChildAt(0).performClick();
        // Lays out again so that cells read afterwards show the selection state after the tap.
        AppSteps.layOut(grid);
    }

    /**
     * Reads the tick from the cell's CheckBox view rather than from the Gallery data.
     */
    private static boolean ticked(GridView grid, int position) {
        return ((CheckBox) grid.getChildAt(position).findViewById(R.id.gallery_check_icon)).isChecked();
    }

    @Test
    public void videosAreGroupedByDayNewestFirstAndDoneAddsTheSelectionToTheProject() throws Exception {
        // Three videos: one on 1 May and two on 10 June, one hour apart. That makes two day
        // groups: June with 2 videos and May with 1.
        File camera = camera();
        AppSteps.setCreationTime(TestMedia.writeMp4(new File(camera, "may.mp4"), 64, 48, 15, 30), noonOf(2023, 5, 1));
        AppSteps.setCreationTime(TestMedia.writeMp4(new File(camera, "june1.mp4"), 64, 48, 15, 30), noonOf(2023, 6, 10));
        AppSteps.setCreationTime(TestMedia.writeMp4(new File(camera, "june2.mp4"), 64, 48, 15, 30),
                noonOf(2023, 6, 10) + 3600000);
        ActivityController<EditorActivity> shown = AppSteps.openEditorController();
        EditorActivity editor = shown.get();
        GalleryActivity gallery = openGallery(editor, 2);
        // The editor is paused while the gallery is in front and resumed only after the result has
        // been handled.
        shown.pause();

        ListView list = gallery.findViewById(R.id.listView_gallery);
        assertEquals(2, list.getChildCount());
        Gallery data = ((SamcApplication) gallery.getApplication()).getGallery();
        // The row's date label must match the string that the group formats for itself.
        assertEquals(data.getGruopAt(0).getDateStr(gallery), text(list.getChildAt(0), R.id.txt_gallery_group_date));
        assertEquals("2", text(list.getChildAt(0), R.id.txt_gallery_group_count));
        assertEquals("1", text(list.getChildAt(1), R.id.txt_gallery_group_count));
        // The newer day comes first, so row 0 is the June group.
        assertTrue(data.getGruopAt(0).getDate().after(data.getGruopAt(1).getDate()));

        // Opening a group hides the list, shows the grid, puts the group date in the title, and
        // keeps Done hidden while nothing is selected.
        GridView grid = openGroup(gallery, 0);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(data.getGruopAt(0).getDateStr(gallery),
                ((TextView) gallery.findViewById(R.id.txt_action_name)).getText().toString());
        assertEquals(2, grid.getChildCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.btn_done).getVisibility());

        tapVideo(grid, 0);
        tapVideo(grid, 1);
        assertTrue(ticked(grid, 0) && ticked(grid, 1));
        // The info line is the selected count followed by the selected-videos string, here 2.
        assertEquals("2 " + gallery.getString(R.string.txt_video_s_selected),
                ((TextView) gallery.findViewById(R.id.txt_info)).getText().toString());
        AppSteps.click(gallery, R.id.btn_done);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

        // Robolectric does not deliver results on its own, so the gallery's result intent is
        // passed to the editor, with the gallery's starting intent as the request.
        shadowOf(editor).receiveResult(gallery.getIntent(), Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        // Waits until both the project items and the timeline children reach 2, since the timeline
        // fills after the project does.
        AppSteps.waitFor("two clips in the project", 10000, () -> editor.getSamcApplication().getCurrentProject() != null
                && editor.getSamcApplication().getCurrentProject().getVideoItems().size() == 2
                && editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 2);
        shown.resume();
        // Both clips come from the June group that was opened.
        assertTrue(editor.getSamcApplication().getCurrentProject().getVideoItems().get(0).getVideoPath().contains("june"));
        assertTrue(editor.getSamcApplication().getCurrentProject().getVideoItems().get(1).getVideoPath().contains("june"));
    }

    @Test
    public void unsupportedVideosAreShownButNotSelectableAndTooFastOnesAreLeftOut() throws Exception {
        File camera = camera();
        // The last argument is the frame rate, going by the fps assertions. The 3840x2160 video is
        // unsupported, the 240 fps one is listed with a badge, and the 250 fps one is not listed.
        TestMedia.writeMp4(new File(camera, "uhd.mp4"), 3840, 2160, 1, 30);
        TestMedia.writeMp4(new File(camera, "fast240.mp4"), 64, 48, 12, 240);
        TestMedia.writeMp4(new File(camera, "fast250.mp4"), 64, 48, 12, 250);
        GalleryActivity gallery = openGallery(AppSteps.openEditor(), 1);

        GridView grid = openGroup(gallery, 0);
        assertEquals("the 250 fps video is not listed", 2, grid.getChildCount());
        Gallery data = ((SamcApplication) gallery.getApplication()).getGallery();
        // Scan order is not fixed, so the UHD cell is found through the path of Gallery item 0 and
        // the other cell is 1 minus it.
        int uhd = data.getItemAt(0).getPath().endsWith("uhd.mp4") ? 0 : 1;
        View uhdCell = grid.getChildAt(uhd);
        View fastCell = grid.getChildAt(1 - uhd);
        // An unsupported video's thumbnail is dimmed to 0.2 alpha.
        assertEquals(0.2f, ((ViewGroup) uhdCell).getChildAt(0).getAlpha(), 0.001f);
        // Only the high-frame-rate cell shows the fps badge, with its rate, 240.
        assertEquals(View.VISIBLE, fastCell.findViewById(R.id.frm_gallery_item_fps_info).getVisibility());
        assertEquals("240", text(fastCell, R.id.txt_gallery_item_fps_num));
        assertEquals(View.GONE, uhdCell.findViewById(R.id.frm_gallery_item_fps_info).getVisibility());

        // Tapping the UHD cell leaves it unticked and the selection empty, shows a toast, and
        // keeps Done hidden.
        tapVideo(grid, uhd);
        assertFalse(ticked(grid, uhd));
        assertEquals(0, data.getSelectedItemCount());
        assertEquals(gallery.getString(R.string.txt_resolution_of_this_video_is_beyond_device_capability),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, gallery.findViewById(R.id.btn_done).getVisibility());

        // Tapping the other cell toggles it: the first tap selects it and shows Done, and the
        // second tap clears both.
        tapVideo(grid, 1 - uhd);
        assertEquals(1, data.getSelectedItemCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.btn_done).getVisibility());
        tapVideo(grid, 1 - uhd);
        assertEquals(0, data.getSelectedItemCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.btn_done).getVisibility());

        // Back from the group, then Back from the list: no result, and the choice is dropped
        tapVideo(grid, 1 - uhd);
        // The first Back closes the grid but keeps the activity. The second Back finishes it with
        // RESULT_CANCELED and clears the selection.
        AppSteps.click(gallery, R.id.btn_back);
        assertFalse(gallery.isFinishing());
        AppSteps.click(gallery, R.id.btn_back);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        assertEquals(0, data.getSelectedItemCount());
    }

    @Test
    public void aPortraitVideoIsStillListedWhenTheGalleryScansAgain() throws Exception {
        // A 48x1104 portrait video, which must stay in the single group across two scans.
        TestMedia.writeMp4(new File(camera(), "portrait.mp4"), 48, 1104, 15, 30);
        GalleryActivity gallery = openGallery(AppSteps.openEditor(), 1);
        Gallery data = ((SamcApplication) gallery.getApplication()).getGallery();

        // the next scan checks the row that the first one saved
        data.reloadGallery();
        // Waits until every task ever submitted to the AsyncTask pool has completed, which
        // includes the rescan just started.
        java.util.concurrent.ThreadPoolExecutor scans = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        AppSteps.waitFor("the second scan", 10000, () -> scans.getCompletedTaskCount() == scans.getTaskCount());
        // Runs the main-thread work posted by the finished scan, so the group count below reflects
        // it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, data.getCurrentGroupCount());
    }

    /**
     * Creates a folder next to the external storage directory and registers it as a mounted,
     * removable volume. The uuid is used both as the volume id and as the filesystem uuid, and the
     * name is used as its description.
     */
    private static File volume(String name, String uuid) {
        File root = new File(Environment.getExternalStorageDirectory().getParentFile(), name);
        root.mkdirs();
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(uuid, root, name,
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid(uuid).build());
        return root;
    }

    @Test
    public void eachSourceTabListsItsOwnVolumeAndDoneAddsVideosOfSeveral() throws Exception {
        // The phone has 1 video. The card has 1 upper-case .MP4 and a text file. The stick has 2
        // videos in a subfolder.
        File camera = camera();
        TestMedia.writeMp4(new File(camera, "phone.mp4"), 64, 48, 15, 30);
        File card = volume("card", "1234-5678");
        TestMedia.writeMp4(new File(card, "DCIM/100MSDCF/card.MP4"), 64, 48, 15, 30);
        new File(card, "notes.txt").createNewFile();
        File stick = volume("usbdisk", "ABCD-0001");
        TestMedia.writeMp4(new File(stick, "clips/stick1.mp4"), 64, 48, 15, 30);
        TestMedia.writeMp4(new File(stick, "clips/stick2.mp4"), 64, 48, 15, 30);
        ActivityController<EditorActivity> shown = AppSteps.openEditorController();
        EditorActivity editor = shown.get();
        GalleryActivity gallery = openGallery(editor, 1);
        shown.pause();
        Gallery data = ((SamcApplication) gallery.getApplication()).getGallery();

        // Both source tabs are enabled because the volumes are mounted.
        assertTrue(gallery.findViewById(R.id.rb_sd_card_storage).isEnabled());
        assertTrue(gallery.findViewById(R.id.rb_usb_storage).isEnabled());
        assertTrue(data.getGruopAt(0).getFirstItem().getPath().endsWith("phone.mp4"));

        // Switching to the card tab rescans. Its single group holds 1 item, so the text file is
        // left out and the upper-case .MP4 is listed.
        AppSteps.click(gallery, R.id.rb_sd_card_storage);
        AppSteps.waitFor("card group", 10000, () -> data.getCurrentGroupCount() == 1);
        assertEquals(1, data.getGruopAt(0).getItemCount());
        // The list is laid out again because its rows changed with the new tab.
        AppSteps.layOut(gallery.findViewById(R.id.listView_gallery));
        GridView grid = openGroup(gallery, 0);
        assertEquals(1, grid.getChildCount());
        // The card video stays selected. Back then returns from the grid to the list without
        // finishing the activity.
        tapVideo(grid, 0);
        AppSteps.click(gallery, R.id.btn_back);
        assertEquals("back from a group returns to the list", View.VISIBLE,
                gallery.findViewById(R.id.listView_gallery).getVisibility());
        assertFalse(gallery.isFinishing());

        AppSteps.click(gallery, R.id.rb_usb_storage);
        AppSteps.waitFor("usb group", 10000, () -> data.getCurrentGroupCount() == 1);
        // The stick's two videos form one group.
        assertEquals(2, data.getGruopAt(0).getItemCount());
        AppSteps.layOut(gallery.findViewById(R.id.listView_gallery));
        grid = openGroup(gallery, 0);
        tapVideo(grid, 0);
        // The count shows 2 after only one tap on this tab, so the card's selection carries over
        // when tabs change.
        assertEquals("2 " + gallery.getString(R.string.txt_video_s_selected),
                ((TextView) gallery.findViewById(R.id.txt_info)).getText().toString());
        AppSteps.click(gallery, R.id.btn_done);
        shadowOf(editor).receiveResult(gallery.getIntent(), Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        AppSteps.waitFor("the card's and the stick's clips", 10000, () -> editor.getSamcApplication().getCurrentProject() != null
                && editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 2);
        shown.resume();
        // Project order follows the selection: the card clip first, then the stick clip.
        assertTrue(editor.getSamcApplication().getCurrentProject().getVideoItems().get(0).getVideoPath().endsWith("card.MP4"));
        assertTrue(editor.getSamcApplication().getCurrentProject().getVideoItems().get(1).getVideoPath().contains("stick"));
    }

    /** The phone, card and USB scans run at once, each reading video dates: every video keeps its own date. */
    @Test
    public void parallelScansReadEachVideoDate() throws Exception {
        // Three threads, each with its own date (1 Jan 2020, 2 Feb 2021, 3 Mar 2022), call the
        // date string helpers at the same time.
        ExecutorService scans = Executors.newFixedThreadPool(3);
        Future<?>[] done = new Future<?>[3];
        for (int t = 0; t < done.length; t++) {
            long millis = noonOf(2020 + t, 1 + t, 1 + t);
            // Each thread repeats the string round trip 300 times and expects the exact millis
            // back.
            done[t] = scans.submit(() -> {
                for (int i = 0; i < 300; i++) {
                    assertEquals(millis, InputFilterUtil.getDateForString(InputFilterUtil.getStringForDate(new Date(millis))));
                }
            });
        }
        // Future.get rethrows a failed assertion from a worker as an ExecutionException, which
        // fails the test.
        for (Future<?> scan : done) {
            scan.get();
        }
        scans.shutdown();
    }
}
