/*
 * Walks the project list screen opened from the launcher. Saved projects are listed with title,
 * modified date, duration and type icon, and tapping a row opens the editor. Each row's info frame
 * renames its project and its remove button deletes it. openList checks the request code the
 * launcher starts the screen with and fills the list view. row refills the list on every call, so
 * views reflect adapter changes made by renames and deletes. Database state is read through
 * LaunchSteps.rows, so each step is checked against what was stored, not only against the views.
 */
package com.dranoto.samc.projectlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.host.Host;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.launch.LaunchSteps;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.projectlist.activity.ProjectListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The project list screen, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {

    private static ProjectListActivity openList(LaunchActivity launcher) throws Exception {
        launcher.findViewById(R.id.frm_project_list).performClick();
        // Peeks at the launcher's pending start without consuming it, so Host.openNext can still
        // open it. 10012 is the request code the launcher is expected to use.
        ShadowActivity.IntentForResult started = shadowOf(launcher).peekNextStartedActivityForResult();
        assertEquals(10012, started.requestCode);
        ProjectListActivity list = Host.openNext(launcher);
        // The ListView has child rows only after the shadow populates them.
        shadowOf(list.getViewProjectList()).populateItems();
        return list;
    }

    private static View row(ProjectListActivity list, int position) {
        // Repopulated on each call, so a row read after a rename or delete shows the adapter's
        // current data.
        shadowOf(list.getViewProjectList()).populateItems();
        return list.getViewProjectList().getChildAt(position);
    }

    private static String title(ProjectListActivity list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.project_title)).getText().toString();
    }

    @Test
    public void listsEveryProjectAndOpensOne() throws Exception {
        Project movie = LaunchSteps.saveMovie("Holiday", LaunchSteps.clip("a.mp4"));
        LaunchSteps.saveTimelapse("Clouds", "20240101120000", 3);
        ProjectListActivity list = openList(LaunchSteps.startLauncher());

        ListView view = list.getViewProjectList();
        assertEquals(2, view.getAdapter().getCount());
        // Clouds, saved second, is listed before Holiday.
        assertEquals("Clouds", title(list, 0));
        assertEquals("Holiday", title(list, 1));
        View movieRow = row(list, 1);
        // The expected modified date is formatted with the app's own pattern from the movie's
        // stored modified time.
        assertEquals(new SimpleDateFormat(SamcConstants.PROJECT_MODIFIED_DATE_TIME_FORMAT).format(new Date(movie.getModifiedDate())),
                ((TextView) movieRow.findViewById(R.id.project_modified_date)).getText().toString());
        assertEquals(View.VISIBLE, movieRow.findViewById(R.id.project_duration).getVisibility());
        // Only the movie row shows a duration; the timelapse row hides it.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.project_duration).getVisibility());
        assertEquals(R.drawable.icn_projectmovie,
                shadowOf(((ImageView) movieRow.findViewById(R.id.btn_project_type)).getDrawable()).getCreatedFromResId());

        // The adapter's own id for the row is passed as the item id.
        view.performItemClick(movieRow, 1, view.getAdapter().getItemId(1));
        // The editor may be started after the click returns, so the test polls for a pending start
        // before taking it.
        LaunchSteps.waitFor("the editor", () -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // Opening a row also makes that project the application's current one.
        assertEquals(movie.getId(), LaunchSteps.app().getCurrentProject().getId());
    }

    @Test
    public void renameDeleteAndTimelapseCheckInTheList() throws Exception {
        Project holiday = LaunchSteps.saveMovie("Holiday", LaunchSteps.clip("a.mp4"));
        // The timelapse gets 29 stills, one short of the 30 it needs to open.
        Project clouds = LaunchSteps.saveTimelapse("Clouds", "20240101120000", 29);
        LaunchActivity launcher = LaunchSteps.startLauncher();
        ProjectListActivity list = openList(launcher);

        // a timelapse folder with fewer than 30 stills does not open
        list.getViewProjectList().performItemClick(row(list, 0), 0, clouds.getId());
        ShadowLooper.idleMainLooper();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.txt_missing_data_in_the_project), shadowOf(refused).getMessage().toString());
        // The refusal is dismissed, so the next dialog read is the rename one.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // rename the timelapse: a taken name is refused, a new one saved
        row(list, 0).findViewById(R.id.frm_project_info).performClick();
        ShadowLooper.idleMainLooper();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.txt_project_name);
        assertEquals("Clouds", name.getText().toString());
        // A name already held by another project is refused with a toast, and the dialog stays
        // open for a second try.
        name.setText("Holiday");
        rename.findViewById(R.id.txt_done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(list.getString(R.string.txt_already_exists_enter_another_name), ShadowToast.getTextOfLatestToast());
        name.setText("Rain");
        rename.findViewById(R.id.txt_done).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(rename.isShowing());
        assertEquals("Rain", title(list, 0));
        // The stored row carries the new name, matched on both id and name.
        assertEquals(1, LaunchSteps.rows("projects", "project_id=" + clouds.getId() + " AND project_name='Rain'"));

        // delete the movie
        row(list, 1).findViewById(R.id.btn_project_remove).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming removes the project's row and its video_items rows, and the adapter drops to
        // one entry.
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, LaunchSteps.rows("projects", "project_id=" + holiday.getId()));
        assertEquals(0, LaunchSteps.rows("video_items", "project_id=" + holiday.getId()));
        assertEquals(1, list.getViewProjectList().getAdapter().getCount());

        // back on the launcher, the pager shows what is left
        list.findViewById(R.id.btn_back).performClick();
        assertTrue(list.isFinishing());
        // The launcher is handed a cancelled result from the list screen, after which its pager
        // holds only the remaining project.
        shadowOf(launcher).receiveResult(new Intent(launcher, ProjectListActivity.class), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, launcher.getFrameProjectViewPager().getAdapter().getCount());
    }
}
