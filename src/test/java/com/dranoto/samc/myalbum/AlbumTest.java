/*
 * Checks the My Album screen. JPEG and MP4 files are written under DCIM, the album is opened from
 * the launcher's button, and its grid is read back both through the adapter and through laid-out
 * cells. Deleting goes through the confirmation dialog, after which the test checks the files on
 * disk and the adapter's contents together.
 */
package com.dranoto.samc.myalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;

import com.dranoto.host.Host;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.R;
import com.dranoto.samc.launch.LaunchSteps;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.myalbum.activity.AlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** My Album shows the exported movies and captured frames of the output folder, and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private static View cell(GridView grid, int position) {
        // Measures and lays the grid out at 1080 × 1920 so it has cell views to hand back. This is
        // repeated on every call, so cells reflect the adapter's current contents after a delete.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.getChildAt(position);
    }

    @Test
    public void showsExportsAndFramesNewestFirstAndDeletes() throws Exception {
        // The output folder's name is taken from a string resource, so the test follows that text
        // wherever it is used.
        String output = LaunchSteps.app().getString(R.string.txt_action_cam_app);
        File movie = TestMedia.writeMp4(LaunchSteps.dcim(output + "/SAC-20240101-120000.MP4"), 64, 48, 10, 30);
        File frame = TestMedia.writeJpeg(LaunchSteps.dcim(output + "/SAC-20240102-080000.jpg"), 64, 48, 0x808080);
        // A folder whose name only begins with the output name, and the camera folder, must not be
        // listed, so the grid holds just two items.
        TestMedia.writeJpeg(LaunchSteps.dcim(output + " Old/SAC-20240103-080000.jpg"), 64, 48, 0x808080);
        TestMedia.writeJpeg(LaunchSteps.dcim("Camera/DSC00001.JPG"), 64, 48, 0x808080);
        LaunchActivity launcher = LaunchSteps.startLauncher();

        launcher.findViewById(R.id.btn_my_album).performClick();
        AlbumActivity album = Host.openNext(launcher);
        GridView grid = album.getViewAlbumGrid();
        assertEquals(2, grid.getAdapter().getCount());
        // The frame, whose name carries the later timestamp, comes first.
        assertEquals("SAC-20240102-080000.jpg", ((AlbumActivity.AlbumItem) grid.getAdapter().getItem(0)).name);
        // The video marker shows only on the movie's cell.
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.img_album_item_video).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 1).findViewById(R.id.img_album_item_video).getVisibility());

        cell(grid, 1).findViewById(R.id.btn_remove).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(album.getString(R.string.txt_confirmation), shadowOf(dialog).getTitle().toString());
        // The positive button confirms the delete. The looper is idled so the removal finishes
        // before the checks run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(movie.exists());
        // Only the chosen file goes: the frame stays on disk and is the single item left.
        assertTrue(frame.exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("SAC-20240102-080000.jpg", ((AlbumActivity.AlbumItem) grid.getAdapter().getItem(0)).name);
    }
}
