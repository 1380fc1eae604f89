/*
 * Deletes projects from the launcher's project pager through its confirmation dialog. Two movie
 * projects are stored, Kept first and Gone second, so Gone is the newest and sits on page 0.
 * Cancelling leaves both projects. Confirming removes Gone together with its two clip rows, and a
 * second confirmed delete empties the pager and disables the project list button.
 */
package com.dranoto.samc.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.launch.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Deleting the centred project after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class DeleteProjectTest {

    /**
     * Presses remove on page 0 and runs the main looper so the dialog fragment tagged
     * projectDelete is added, then returns the confirmation alert it shows.
     */
    private static AlertDialog askToDelete(LaunchActivity activity) {
        ProjectPagerTest.page(activity, 0).findViewById(R.id.btn_project_remove).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("projectDelete"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_confirmation), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Clicks the button and runs the queued work so the delete is done before the caller counts
     * rows.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void confirmedDeleteRemovesTheProjectAndItsClips() throws Exception {
        Project kept = LaunchSteps.saveMovie("Kept", LaunchSteps.clip("a.mp4"));
        Project gone = LaunchSteps.saveMovie("Gone", LaunchSteps.clip("b.mp4"), LaunchSteps.clip("c.mp4"));
        LaunchActivity activity = LaunchSteps.startLauncher();

        press(askToDelete(activity), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling deletes nothing.
        assertEquals(2, LaunchSteps.rows("projects", null));

        press(askToDelete(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, LaunchSteps.rows("projects", "project_id=" + gone.getId()));
        assertEquals(0, LaunchSteps.rows("video_items", "project_id=" + gone.getId()));
        assertEquals(1, LaunchSteps.rows("projects", "project_id=" + kept.getId()));
        assertEquals(1, LaunchSteps.rows("video_items", "project_id=" + kept.getId()));
        // The pager drops the deleted page, leaving Kept centred on page 0.
        assertEquals(1, activity.getFrameProjectViewPager().getAdapter().getCount());
        assertEquals("Kept", ((TextView) ProjectPagerTest.page(activity, 0).findViewById(R.id.project_title)).getText().toString());

        press(askToDelete(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, LaunchSteps.rows("projects", null));
        // With no projects left the pager holds no pages.
        assertEquals(0, activity.getFrameProjectViewPager().getChildCount());
        assertFalse(activity.getBtnProjectList().isEnabled());
    }
}
