/*
 * Drives the timelapse screen end to end under Robolectric, from the launcher through the pick of
 * a photo cluster to a finished export. openCluster installs the host, writes a 60-still cluster
 * and a song, and opens the timelapse screen. It then picks the cluster in the gallery the screen
 * starts and hands the gallery's result back by hand. The two tests use that screen to check the
 * pan/zoom effect, the trim, the music, the export file and the preview. The screen's controller
 * is paused while another activity is on top and resumed only after that activity's result has
 * been delivered, which keeps the lifecycle order Android would use. Saved settings are read back
 * through the project service rather than from the screen.
 */
package com.dranoto.samc.timelapse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.dsg.aos.ct.PanType;
import com.dranoto.dsg.aos.ct.ZoomType;
import com.dranoto.host.Host;
import com.dranoto.host.media.HostSurfaceView;
import com.dranoto.samc.AppSteps;
import com.dranoto.samc.R;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;
import com.dranoto.samc.util.StorageManagerUtil;
import com.dranoto.samc.view.SimpleTrimVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** The timelapse screen: pan / zoom effect, trim, music, preview and export of a photo cluster. */
@RunWith(RobolectricTestRunner.class)
public class TimelapseActivityTest {

    /** The timelapse item as saved in the database. */
    private static TimelapseProject stored(TimelapseActivity screen) {
        // Reloads the timelapse item through the project service on every call, so each assertion
        // sees what was persisted and not the screen's in-memory copy.
        Project project = screen.getSamcApplication().getCurrentProject();
        return screen.getSamcApplication().getProjectService().loadTimelapseItems(project);
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /** A finger drags the trim view's right handle to the given point (0..1) of its track. */
    private static void dragRightHandle(SimpleTrimVideoView trim, float to) {
        // The draggable track lies between the two handle widths. With a 1000 px view and 40 px
        // handles, left is 40 and right is 960.
        int left = trim.getResources().getDrawable(R.drawable.handle_trim_in).getMinimumWidth();
        int right = trim.getWidth() - trim.getResources().getDrawable(R.drawable.handle_trim_out).getMinimumWidth();
        // Starts 2 px past the track's right end, on the trim-out handle itself, so the touch
        // grabs that handle. For the example above, fromX is 962.
        float fromX = right + 2;
        // Maps the 0..1 fraction onto the track. In the example, 0.5 gives 40 + 0.5 × 920 = 500.
        float toX = left + to * (right - left);
        float y = trim.getHeight() / 2f;
        // All four events share the down time t and are spaced 30 ms apart. The midpoint move
        // makes the gesture a gradual drag rather than a jump.
        long t = SystemClock.uptimeMillis();
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, toX, y, 0));
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Past the licence, the launcher's timelapse button; the gallery's cluster of 60 stills is picked. */
    private static ActivityController<TimelapseActivity> openCluster() throws Exception {
        Host.install();
        AppSteps.writeCluster("20240105120000", 60);
        AppSteps.writeMp3(new File(Environment.getExternalStorageDirectory(), "Music/Alpha.mp3"), 20);
        Activity launcher = Host.startPastLicence(true);
        AppSteps.click(launcher, R.id.btn_time_lapse);
        ActivityController<TimelapseActivity> shown = AppSteps.openNextController(launcher);
        TimelapseActivity screen = shown.get();
        // The timelapse screen starts the gallery at once, so it is paused here to match being
        // covered.
        shown.pause();
        TimelapseGalleryActivity gallery = Host.openNext(screen);
        ListView clusters = gallery.findViewById(R.id.view_list);
        AppSteps.layOut(clusters);
        clusters.performItemClick(clusters.getChildAt(0), 0, 0);
        // The gallery's own intent stands in for the request, and its result code and data are
        // delivered the way Android would on finish.
        shadowOf(screen).receiveResult(gallery.getIntent(), Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        shown.resume();
        // The cluster's frames are loaded asynchronously, so this polls for up to 10 s until the
        // current timelapse item reports any frames.
        AppSteps.waitFor("the cluster's frames", 10000,
                () -> screen.getSamcApplication().getItemStore().getCurrentTimelapseProject().getOriginalMediaListSize() > 0);
        return shown;
    }

    @Test
    public void effectTrimMusicAndExportOfAPhotoCluster() throws Exception {
        ActivityController<TimelapseActivity> shown = openCluster();
        TimelapseActivity screen = shown.get();

        // pan and zoom: one direction each, Off clears both; every change is saved
        AppSteps.click(screen, R.id.btn_pan_left);
        // Pan right replaces pan left, because only one pan direction can be checked at a time;
        // the same holds for zoom below.
        AppSteps.click(screen, R.id.btn_pan_right);
        assertFalse(checked(screen, R.id.btn_pan_left));
        AppSteps.click(screen, R.id.btn_zoom_in);
        AppSteps.click(screen, R.id.btn_zoom_out);
        assertFalse(checked(screen, R.id.btn_zoom_in));
        assertEquals(PanType.PAN_RIGHT, stored(screen).getPanType());
        assertEquals(ZoomType.ZOOM_OUT, stored(screen).getZoomType());
        AppSteps.click(screen, R.id.btn_off);
        assertFalse(checked(screen, R.id.btn_pan_right) || checked(screen, R.id.btn_zoom_out));
        assertEquals(PanType.NO_PAN, stored(screen).getPanType());
        assertEquals(ZoomType.NO_ZOOM, stored(screen).getZoomType());
        // Zoom in is turned back on after Off, so the export below is made with a zoom effect.
        AppSteps.click(screen, R.id.btn_zoom_in);

        // trim: the right handle to the middle keeps the first half (at least one second stays)
        dragRightHandle(screen.getTrimVideoView(), 0.5f);
        float trimRight = stored(screen).getTrimRight();
        // The window from 0.45 to 0.6 allows for the pixel mapping of the drag, which does not
        // land exactly on 0.5.
        assertTrue("trim right " + trimRight, trimRight > 0.45f && trimRight < 0.6f);
        assertEquals(0f, stored(screen).getTrimLeft(), 0.001f);

        // music
        AppSteps.click(screen, R.id.btn_add_music);
        shown.pause();
        MusicActivity music = Host.openNext(screen);
        ListView songs = music.getMusicListView();
        AppSteps.waitFor("the song", 10000, () -> songs.getAdapter().getCount() == 1);
        AppSteps.layOut(songs);
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        AppSteps.click(music, R.id.btn_done);
        // The music result carries no data intent, so the title check below is what shows the
        // chosen song reached the screen.
        shadowOf(screen).receiveResult(music.getIntent(), Activity.RESULT_OK, null);
        shown.resume();
        assertEquals("Alpha", ((TextView) screen.findViewById(R.id.txt_music_title)).getText().toString());

        // export at 720p without credits
        AppSteps.click(screen, R.id.btn_export);
        shown.pause();
        ExportActivity export = Host.openNext(screen);
        // The credits switch is clicked only once it is enabled, so the click is not lost.
        AppSteps.waitFor("the credits", 10000, () -> export.getCreditsSwitch().isEnabled());
        // This click turns the credits off, giving an export without credits.
        AppSteps.click(export, R.id.switch_credits);
        AppSteps.click(export, R.id.resolution_chk_720p);
        // The export counts as finished when the fragment tagged projectDoneExport appears, which
        // can take up to 25 s.
        AppSteps.waitFor("the export", 25000,
                () -> export.getSupportFragmentManager().findFragmentByTag("projectDoneExport") != null);
        File[] outputs = StorageManagerUtil.getOutputFolder(export).listFiles();
        assertEquals(1, outputs.length);
        // The output name has the form SAC-, then 8 digits, a dash, 6 digits and .MP4.
        assertTrue(outputs[0].getName().matches("SAC-\\d{8}-\\d{6}\\.MP4"));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(outputs[0].getAbsolutePath());
        assertEquals("1280", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        assertEquals("720", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        long ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // The untrimmed 60 stills show a length of 00:00:02 in the preview test, so keeping the
        // first half should give about 1 s. The range of 900 to 1300 ms allows for the trim's
        // tolerance.
        assertTrue("duration " + ms, ms > 900 && ms < 1300);
        retriever.release();
    }

    @Test
    @Config(shadows = HostSurfaceView.class)
    public void previewPlaysTheClusterAndStops() throws Exception {
        TimelapseActivity screen = openCluster().get();
        // The total-time label reads 00:00:02 once the first frame and the cluster's length are
        // known.
        AppSteps.waitFor("the first frame and the length", 5000,
                () -> "00:00:02".equals(screen.getTextTotalTime().getText().toString()));
        AppSteps.click(screen, R.id.btn_play_pause);
        // Play/pause stays disabled while playback starts. It is enabled again and unchecked at
        // the end, when the position pointer is back at 0.
        assertFalse(screen.getButtonPlayPause().isEnabled());
        AppSteps.waitFor("the preview to move", 5000, () -> screen.getTrimVideoView().getCurrentPositionPointer() > 0.1f);
        assertTrue(checked(screen, R.id.btn_play_pause));
        AppSteps.waitFor("the preview's end", 5000, () -> !checked(screen, R.id.btn_play_pause)
                && screen.getButtonPlayPause().isEnabled());
        assertEquals(0f, screen.getTrimVideoView().getCurrentPositionPointer(), 0.01f);
    }
}
