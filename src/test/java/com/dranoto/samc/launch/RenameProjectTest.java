/*
 * Drives the launcher's rename dialog under Robolectric and checks both what the dialog shows and
 * what is stored in the projects table. Each test saves its projects through LaunchSteps before
 * starting the launcher, so the pager already holds them. openRename taps the info frame on pager
 * page 0 and returns the dialog that opens. done taps the dialog's done view and drains the main
 * looper, so toasts, dismissal and database writes have all happened before the asserts run.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.launch.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Renaming the centred project, and the rules for project names. */
@RunWith(RobolectricTestRunner.class)
public class RenameProjectTest {

    /**
     * Page 0 is the centred project. The looper is idled so the dialog is showing before
     * getLatestDialog reads it, and the assert fails early if nothing opened.
     */
    private static Dialog openRename(LaunchActivity activity) {
        ProjectPagerTest.page(activity, 0).findViewById(R.id.frm_project_info).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static long rowsNamed(Project project, String name) {
        // Counts rows that match both the id and the name, so 1 means this project is stored under
        // exactly that name. The name is pasted into the SQL text as is, so a test name must not
        // contain a single quote.
        return LaunchSteps.rows("projects", "project_id=" + project.getId() + " AND project_name='" + name + "'");
    }

    private static void done(Dialog dialog) {
        dialog.findViewById(R.id.txt_done).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void renameSavesTheNameAndShowsIt() throws Exception {
        Project project = LaunchSteps.saveMovie("Holiday", LaunchSteps.clip("a.mp4"));
        LaunchActivity activity = LaunchSteps.startLauncher();

        Dialog dialog = openRename(activity);
        EditText name = dialog.findViewById(R.id.txt_project_name);
        assertEquals("Holiday", name.getText().toString());
        name.setText("Summer");
        done(dialog);

        assertFalse(dialog.isShowing());
        assertEquals(1, rowsNamed(project, "Summer"));
        assertEquals("Summer", ((TextView) ProjectPagerTest.page(activity, 0).findViewById(R.id.project_title)).getText().toString());
    }

    @Test
    public void namesAreCappedAt30AndEmptyOrTakenNamesRefused() throws Exception {
        LaunchSteps.saveMovie("Taken", LaunchSteps.clip("a.mp4"));
        Project project = LaunchSteps.saveMovie("Mine", LaunchSteps.clip("b.mp4"));
        LaunchActivity activity = LaunchSteps.startLauncher();
        Dialog dialog = openRename(activity);
        EditText name = dialog.findViewById(R.id.txt_project_name);

        name.setText("");
        // Appending 33 characters to an emptied field shows the cap: only the first 30 stay, and a
        // toast says no more letters fit.
        name.append("123456789012345678901234567890XYZ");
        ShadowLooper.idleMainLooper();
        assertEquals("123456789012345678901234567890", name.getText().toString());
        assertEquals(activity.getString(R.string.txt_cannot_enter_any_more_letters), ShadowToast.getTextOfLatestToast());

        name.setText("   ");
        // Text of only blanks counts as empty. The keyboard's done action gets the empty-name
        // toast and the dialog stays open.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.txt_project_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("Taken");
        done(dialog);
        assertEquals(activity.getString(R.string.txt_already_exists_enter_another_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A refused name leaves the stored row untouched, still "Mine".
        assertEquals(1, rowsNamed(project, "Mine"));

        // its own name is not taken
        name.setText("Mine");
        done(dialog);
        // Saving the project's current name closes the dialog and leaves its single row unchanged.
        assertFalse(dialog.isShowing());
        assertEquals(1, rowsNamed(project, "Mine"));
    }
}
