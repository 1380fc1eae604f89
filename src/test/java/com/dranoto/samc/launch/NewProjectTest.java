/*
 * Follows the launcher's two new-project buttons. On the movie path, the editor starts for result
 * with request code 10002 and no current project. The test then does the editor's part itself: it
 * saves a default-named movie project, finishes, and returns a cancelled result. On resume, the
 * launcher's pager must show that one project under its default name. On the timelapse path, the
 * timelapse screen opens and, with no timelapse project stored, starts the timelapse gallery for
 * result. Host.openNext turns each recorded start into a real activity so the chain can be
 * followed.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.host.Host;
import com.dranoto.samc.R;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** New movie and new timelapse projects from the launcher's buttons. */
@RunWith(RobolectricTestRunner.class)
public class NewProjectTest {

    @Test
    public void newMovieOpensTheEditorAndComesBackAsAProjectPage() throws Exception {
        // The controller is kept, not only the activity, because the launcher has to be paused and
        // resumed around the editor visit.
        ActivityController<Activity> controller = LaunchSteps.startLauncherController();
        LaunchActivity activity = (LaunchActivity) controller.get();

        activity.findViewById(R.id.btn_video_editor).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(10002, editor.requestCode);
        // Pausing here and resuming below mirrors the lifecycle of leaving and returning to the
        // launcher; the resume is what makes the new project appear in the pager.
        controller.pause();
        Activity editorScreen = Host.openNext(activity);
        assertEquals(EditorActivity.class, editorScreen.getClass());
        assertNull("a new movie has no project yet", LaunchSteps.app().getCurrentProject());

        // the editor saves the project once it has clips, under the next default name, and is left
        Project project = new Project();
        // The name comes from the service's default naming for MOVIE. With no earlier movie
        // projects it is "Movie Project 001", which the last assertion reads back from the page
        // title.
        project.setName(LaunchSteps.app().getProjectService().getDefaultProjectName(LaunchSteps.app(), ProjectType.MOVIE));
        project.setType(ProjectType.MOVIE);
        LaunchSteps.app().getProjectService().saveProject(project);
        editorScreen.finish();
        // The result is RESULT_CANCELED with no data, so the new page has to come from the stored
        // project, not from anything the editor returned.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.getFrameProjectViewPager().getAdapter().getCount());
        assertEquals("Movie Project 001",
                ((TextView) ProjectPagerTest.page(activity, 0).findViewById(R.id.project_title)).getText().toString());
    }

    @Test
    public void newTimelapseOpensTheTimelapseGallery() throws Exception {
        LaunchActivity activity = LaunchSteps.startLauncher();

        activity.findViewById(R.id.btn_time_lapse).performClick();
        Activity timelapse = Host.openNext(activity);
        assertEquals(TimelapseActivity.class, timelapse.getClass());
        // with no timelapse project yet, the timelapse screen sends the user to pick a cluster of stills
        ShadowActivity.IntentForResult gallery = shadowOf(timelapse).peekNextStartedActivityForResult();
        assertEquals(TimelapseGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // openNext on the timelapse screen builds the gallery intent peeked above, showing that
        // the intent resolves to the gallery class.
        assertEquals(TimelapseGalleryActivity.class, Host.openNext(timelapse).getClass());
    }
}
