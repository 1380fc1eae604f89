/*
 * Checks the launcher's project pager. There is one page per saved project, newest first, each
 * with a title, the modified date in the device's date and time formats, a type icon and a
 * thumbnail that loads in the background. Only the centred page's remove button is enabled, and
 * the project-list button is enabled only when projects exist. The last test captures the resource
 * extraction queued during app creation and runs it on a thread under the launcher. Its progress
 * dialog must show a percentage that matches its bar, and the extracted files must exist in the
 * external cache. page is shared with the other launcher tests.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dranoto.samc.R;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.launch.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The launcher's project pager, and the progress dialog of the resource extraction. */
@RunWith(RobolectricTestRunner.class)
public class ProjectPagerTest {

    /**
     * Finds a page by view id, expecting each attached page's id to equal its adapter position,
     * because child order need not follow position. A page that is not attached fails the test
     * with AssertionError.
     */
    static View page(LaunchActivity activity, int position) {
        ViewPager pager = activity.getFrameProjectViewPager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getId() == position) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void onePagePerProjectWithNameDateTypeAndThumbnail() throws Exception {
        Project movie = LaunchSteps.saveMovie("Holiday", LaunchSteps.clip("a.mp4"));
        // Saved after the movie, so the timelapse is the newest and is expected at position 0.
        Project timelapse = LaunchSteps.saveTimelapse("Clouds", "20240101120000", 3);
        LaunchActivity activity = LaunchSteps.startLauncher();

        assertEquals(2, activity.getFrameProjectViewPager().getAdapter().getCount());
        // newest first
        View first = page(activity, 0);
        View second = page(activity, 1);
        assertEquals("Clouds", ((TextView) first.findViewById(R.id.project_title)).getText().toString());
        assertEquals("Holiday", ((TextView) second.findViewById(R.id.project_title)).getText().toString());
        Date date = new Date(movie.getModifiedDate());
        // The expected text joins the locale date and the locale time with a comma and two spaces.
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(date) + ",  "
                        + android.text.format.DateFormat.getTimeFormat(activity).format(date),
                ((TextView) second.findViewById(R.id.project_modified_date)).getText().toString());
        assertEquals(R.drawable.icn_projecttimelapse, iconOf(first));
        assertEquals(R.drawable.icn_projectmovie, iconOf(second));

        // thumbnails: a frame of the first clip as the background, the first still of the folder
        ImageView movieThumb = second.findViewById(R.id.img_project_view_item);
        ImageView stillThumb = first.findViewById(R.id.img_project_view_item);
        // Thumbnails are set off the main thread, so both are polled. The movie frame is set as
        // the view's background, while the timelapse still is set as its drawable.
        LaunchSteps.waitFor("thumbnails", () -> movieThumb.getBackground() instanceof BitmapDrawable
                && stillThumb.getDrawable() instanceof BitmapDrawable);

        // only the centred page can be removed; a tap on a side page brings it to the centre
        assertTrue(first.findViewById(R.id.btn_project_remove).isEnabled());
        assertFalse(second.findViewById(R.id.btn_project_remove).isEnabled());
        // A tap on the side page makes it current item 1, and the remove buttons swap their
        // enabled states.
        LaunchSteps.tap(second);
        assertEquals(1, activity.getFrameProjectViewPager().getCurrentItem());
        assertTrue(second.findViewById(R.id.btn_project_remove).isEnabled());
        assertFalse(first.findViewById(R.id.btn_project_remove).isEnabled());
        assertTrue(activity.getBtnProjectList().isEnabled());
    }

    private static int iconOf(View page) {
        ImageButton type = page.findViewById(R.id.btn_project_type);
        // getCreatedFromResId gives the resource the drawable was inflated from, so icons compare
        // as resource ids.
        return shadowOf(type.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void noProjectsNoPages() throws Exception {
        LaunchActivity activity = LaunchSteps.startLauncher();
        assertEquals(0, activity.getFrameProjectViewPager().getChildCount());
        // With no projects the project-list button is disabled; with two it is enabled.
        assertFalse(activity.getBtnProjectList().isEnabled());
    }

    /** The extraction is held back while the app is created, so that it runs under the launcher. */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void extractionShowsItsProgressUntilDone() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // The executor override collects AsyncTask runnables instead of running them, so the task
        // queued while the app is created is held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            // With lazy application loading on, this call creates the application, and it happens
            // inside the override window.
            LaunchSteps.app();
        } finally {
            // The override is cleared in finally so later AsyncTasks run normally even if creation
            // throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals(1, held.size());
        LaunchActivity activity = LaunchSteps.startLauncher();
        // While the task is held, no dialog has been shown yet.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // A plain thread runs the task so the main looper, which the wait loop idles, stays free
        // for dialog updates.
        new Thread(held.get(0)).start();
        File cache = LaunchSteps.app().getExternalCacheDir();
        // Waits until a dialog has been shown and then dismissed, which marks the end of the
        // extraction.
        LaunchSteps.waitFor("extraction", () -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ProgressBar bar = dialog.findViewById(R.id.progress_Bar);
        TextView percentage = dialog.findViewById(R.id.progress_percentage);
        // Progress only has to exceed 50, not reach 100. A tolerance of 1 allows rounding between
        // bar and label: bar 99 with "(100%)" passes.
        assertTrue(bar.getProgress() > 50);
        String shown = percentage.getText().toString();
        assertTrue(shown, shown.matches("\\(\\d+%\\)"));
        assertEquals(bar.getProgress(), Integer.parseInt(shown.replaceAll("\\D", "")), 1);
        // The extraction has to leave the credits properties file and version.txt in the external
        // cache directory.
        assertTrue(new File(cache, "credits/sony.credits.properties").isFile());
        assertTrue(new File(cache, "version.txt").isFile());
    }
}
