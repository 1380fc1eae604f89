/*
 * Opens saved projects from the launcher's pager. LaunchSteps saves movies with clip files and
 * timelapses with a given number of stills. Pages run newest first, so the timelapse saved second
 * sits at position 0. A timelapse with 30 stills starts the timelapse screen (request 10010) and
 * becomes the item store's current timelapse project. A movie starts the editor (10002) and
 * becomes the app's current project. A timelapse with 29 stills shows a missing-data alert and
 * starts nothing. A movie with a deleted clip shows the "mediaMissing" dialog: No leaves the
 * project as stored, and Yes removes the missing clip and the project's music rows, then opens the
 * editor.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dranoto.samc.R;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** A tap on the centred project page opens it. */
@RunWith(RobolectricTestRunner.class)
public class OpenProjectTest {

    /**
     * Polls with peek so the intent is not consumed, then pops it with get. A later call therefore
     * returns the next start, not this one.
     */
    private static ShadowActivity.IntentForResult waitForStart(LaunchActivity activity) throws Exception {
        LaunchSteps.waitFor("a screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void movieOpensTheEditorAndTimelapseTheTimelapseScreen() throws Exception {
        Project movie = LaunchSteps.saveMovie("Holiday", LaunchSteps.clip("a.mp4"));
        // The timelapse is saved with 30 stills, the count that opens; the second test shows that
        // 29 does not.
        LaunchSteps.saveTimelapse("Clouds", "20240101120000", 30);
        LaunchActivity activity = LaunchSteps.startLauncher();

        LaunchSteps.tap(ProjectPagerTest.page(activity, 0));
        ShadowActivity.IntentForResult timelapse = waitForStart(activity);
        assertEquals(TimelapseActivity.class.getName(), timelapse.intent.getComponent().getClassName());
        assertEquals(10010, timelapse.requestCode);
        assertEquals("20240101120000",
                new File(LaunchSteps.app().getItemStore().getCurrentTimelapseProject().getFolder()).getName());

        // smoothScroll is false so the move happens at once. The movie page must be centred first,
        // because a tap on a side page only centres it.
        activity.getFrameProjectViewPager().setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        LaunchSteps.tap(ProjectPagerTest.page(activity, 1));
        ShadowActivity.IntentForResult editor = waitForStart(activity);
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(10002, editor.requestCode);
        // Comparing the current project's id and its single clip shows the editor got the tapped
        // movie with its video items loaded.
        assertEquals(movie.getId(), LaunchSteps.app().getCurrentProject().getId());
        assertEquals(1, LaunchSteps.app().getCurrentProject().getVideoItems().size());
    }

    @Test
    public void timelapseWithFewerThan30ImagesOpensNothing() throws Exception {
        // 29 stills, one fewer than the 30 that open the timelapse screen in the first test.
        LaunchSteps.saveTimelapse("Clouds", "20240101120000", 29);
        LaunchActivity activity = LaunchSteps.startLauncher();

        LaunchSteps.tap(ProjectPagerTest.page(activity, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.txt_time_lapse), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.txt_missing_data_in_the_project), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK only dismisses the alert; no screen is started afterwards.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingClipAndMusicAreDroppedAndTheEditorOpens() throws Exception {
        File kept = LaunchSteps.clip("a.mp4");
        File lost = LaunchSteps.clip("b.mp4");
        Project movie = LaunchSteps.saveMovie("Holiday", kept, lost);
        MusicItem song = new MusicItem(0, LaunchSteps.dcim("song.mp3").getPath(), "Song", "Band", "Album", 0, 60000,
                "1", "2", Uri.parse("content://media/external/audio/media/1"));
        song.setTrimInterval(new Interval(0, 30000));
        LaunchSteps.app().getProjectService().saveMusicItem(movie, song);
        // Deleting a clip after saving leaves the stored project pointing at a missing file.
        assertTrue(lost.delete());
        // The music row is counted before the launcher starts, so the final count of 0 shows it
        // was removed, not that it was never saved.
        assertEquals(1, LaunchSteps.rows("music_items", "project_id=" + movie.getId()));
        LaunchActivity activity = LaunchSteps.startLauncher();

        LaunchSteps.tap(ProjectPagerTest.page(activity, 0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("mediaMissing"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_some_files_used_in_the_project_are_missing_do_you_want_to_edit_the_project_),
                shadowOf(dialog).getMessage().toString());
        // Nothing starts while the missing-media dialog is up; the editor waits for the answer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No keeps the project as it is; a second tap on the loaded project asks again
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        LaunchSteps.tap(ProjectPagerTest.page(activity, 0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("mediaMissing"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The positive button is the path that edits the project and opens the editor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent editor = waitForStart(activity).intent;
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        String ofMovie = "project_id=" + movie.getId();
        // Afterwards the project row remains, only one video row is left and it holds the kept
        // clip's absolute path, and no music rows remain for the project.
        assertEquals(1, LaunchSteps.rows("projects", ofMovie));
        assertEquals(1, LaunchSteps.rows("video_items", ofMovie));
        assertEquals(1, LaunchSteps.rows("video_items", "item_video_path='" + kept.getAbsolutePath() + "'"));
        assertEquals(1, LaunchSteps.app().getCurrentProject().getVideoItems().size());
        assertEquals(0, LaunchSteps.rows("music_items", ofMovie));
    }
}
