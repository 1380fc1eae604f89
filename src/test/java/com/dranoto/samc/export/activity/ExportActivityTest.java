/*
 * Robolectric tests for the export screen, with RecordingVideoEditor shadowing the video engine.
 * The shadow records each save's SaveParam and media list in static lists, which are cleared
 * before every test. editorWithClip writes one small MP4 to the camera folder and opens an editor
 * holding it, and openExport presses export and waits for the credit previews. The tests then
 * choose a resolution and follow the result through several things: dialogs found by fragment tag,
 * the progress dialog among the dialogs shown, files in the output folder and the project's saved
 * flags. Free storage is faked through ShadowStatFs.
 */
package com.dranoto.samc.export.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.host.Host;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.AppSteps;
import com.dranoto.samc.R;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.StorageManagerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Export at 720p / 1080p30 / 1080p60 with progress, cancel and done dialog; share; credits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingVideoEditor.class)
public class ExportActivityTest {

    @Before
    public void clearRecords() {
        // The records are static, so without clearing them saves from an earlier test would be
        // counted here.
        RecordingVideoEditor.clear();
    }

    /** The phone holds one 64x48 video of the given length; the editor has it in a new project. */
    private static EditorActivity editorWithClip(int frames, int fps) throws Exception {
        // Host is installed before the clip is written, and the file is on storage before AppSteps
        // opens the editor with it.
        Host.install();
        TestMedia.writeMp4(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), 64, 48, frames, fps);
        return AppSteps.editorWithClip();
    }

    /** The editor's export button opens the export screen; waits until its credits are shown. */
    private static ExportActivity openExport(EditorActivity editor) throws Exception {
        AppSteps.click(editor, R.id.btn_export);
        ExportActivity export = Host.openNext(editor);
        // Polls for up to 10 s. The credits switch and its two previews must be ready before a
        // test toggles or picks them.
        AppSteps.waitFor("the credits", 10000, () -> export.getCreditsSwitch().isEnabled()
                && export.getCreditsPreviewList().getChildCount() == 2);
        return export;
    }

    private static DialogFragment dialog(ExportActivity export, String tag) {
        // Gives null while no fragment with that tag is attached.
        return (DialogFragment) export.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void waitForDone(ExportActivity export) throws InterruptedException {
        // Export runs asynchronously, so the done dialog fragment is polled for up to 15 s.
        AppSteps.waitFor("the done dialog", 15000, () -> dialog(export, "projectDoneExport") != null);
    }

    /** The export's progress dialog (titled Export), once shown. */
    private static ProgressDialog progressDialog() {
        // Scans every dialog shown so far, open or already closed, and keeps the last
        // ProgressDialog titled Export. Tests use it after it has closed to check isShowing.
        ProgressDialog found = null;
        String title = RuntimeEnvironment.getApplication().getString(R.string.txt_export);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                found = (ProgressDialog) shown;
            }
        }
        return found;
    }

    private static File[] outputs(ExportActivity export) {
        // listFiles gives null when the folder is missing, so an empty array is returned and
        // length checks still work.
        File[] files = StorageManagerUtil.getOutputFolder(export).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void exportAt720pShowsItsProgressThenTheDoneDialogAndSharesTheFile() throws Exception {
        EditorActivity editor = editorWithClip(30, 30);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.SendActivity");
        // Registers one activity that takes ACTION_SEND for video/mp4. The share list should
        // therefore hold exactly one target, and the sent intent should point to it.
        shadowOf(pm).addActivityIfNotPresent(mail);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addDataType("video/mp4");
        shadowOf(pm).addIntentFilterForActivity(mail, sends);

        ExportActivity export = openExport(editor);
        // Credits start on with their preview visible. Turning them off hides the preview and sets
        // the label to off, which is why the export counts as 720p with no credit.
        assertTrue(export.getCreditsSwitch().isChecked());
        assertTrue(export.findViewById(R.id.credits_preview_list).getVisibility() == View.VISIBLE);
        AppSteps.click(export, R.id.switch_credits);
        assertEquals(View.GONE, export.findViewById(R.id.frm_preview).getVisibility());
        assertEquals(export.getString(R.string.txt_off), ((TextView) export.findViewById(R.id.txt_on_off)).getText().toString());

        AppSteps.click(export, R.id.resolution_chk_720p);
        waitForDone(export);
        ProgressDialog progress = progressDialog();
        assertEquals(export.getString(R.string.txt_cancel), progress.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        // The progress dialog had a Cancel button and is closed once the done dialog appears.
        assertFalse(progress.isShowing());
        File[] files = outputs(export);
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
        // One export leaves one non-empty file and one recorded save.
        assertEquals(1, RecordingVideoEditor.SAVES.size());
        assertTrue(export.getSamcApplication().getCurrentProject().isSaved720pNoCredit());

        // Share: the done dialog's Share lists the apps that take a video/mp4
        AlertDialog done = (AlertDialog) dialog(export, "projectDoneExport").getDialog();
        done.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppSteps.waitFor("the share list", 5000, () -> dialog(export, "projectShare") != null
                && dialog(export, "projectShare").getDialog() != null);
        LinearLayout targets = dialog(export, "projectShare").getDialog().findViewById(R.id.list_share);
        assertEquals(1, targets.getChildCount());
        targets.getChildAt(0).performClick();
        Intent sent = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mail, sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(export.getSamcApplication().getShareProjectUri(), stream);
        assertNotNull(stream);

        // the same export again: the done dialog at once, no second export
        assertNull(dialog(export, "projectDoneExport"));
        AppSteps.click(export, R.id.resolution_chk_720p);
        assertNotNull(dialog(export, "projectDoneExport"));
        assertEquals(1, RecordingVideoEditor.SAVES.size());
        assertEquals(1, outputs(export).length);
    }

    @Test
    public void eachResolutionGivesTheEngineItsSizeAndFrameRate() throws Exception {
        EditorActivity editor = editorWithClip(30, 30);
        int[] buttons = {R.id.resolution_chk_720p, R.id.resolution_chk_1080p_30fps, R.id.resolution_chk_1080p_60fps};
        // Each pass opens a fresh export screen, turns credits off, exports and goes back, which
        // finishes that screen.
        for (int button : buttons) {
            ExportActivity export = openExport(editor);
            AppSteps.click(export, R.id.switch_credits);
            AppSteps.click(export, button);
            waitForDone(export);
            AppSteps.click(export, R.id.btn_back);
            assertTrue(export.isFinishing());
        }
        assertEquals(3, RecordingVideoEditor.SAVES.size());
        // Rows follow the button order: width, height and frame rate for 720p, 1080p30 and
        // 1080p60.
        int[][] expected = {{1280, 720, 30}, {1920, 1080, 30}, {1920, 1080, 60}};
        for (int i = 0; i < 3; i++) {
            SaveParam save = RecordingVideoEditor.SAVES.get(i);
            assertEquals(expected[i][0], save.width);
            assertEquals(expected[i][1], save.height);
            assertEquals(expected[i][2], save.frameRate);
        }
        assertTrue(editor.getSamcApplication().getCurrentProject().isSaved1080pNoCredit());
    }

    private static void freeSpace(long megabytes) {
        // Converts decimal megabytes to blocks of ShadowStatFs.BLOCK_SIZE. With 4096-byte blocks,
        // 230 MB gives 230 000 000 / 4096 = 56152 blocks, registered as total, free and available
        // for the data directory.
        int blocks = (int) (megabytes * 1000 * 1000 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    private static void answerWarning(ExportActivity export) {
        // The warning must be the newest alert dialog and carry the not-enough-storage message.
        // Its positive button closes the export screen.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(export.getString(R.string.txt_not_enough_storage_on_device),
                shadowOf(warning).getMessage().toString());
        warning.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(export.isFinishing());
    }

    @Test
    public void withoutFreeSpaceForTheCreditsOrTheExportTheScreenWarnsAndCloses() throws Exception {
        EditorActivity editor = editorWithClip(120, 1);
        // 2 minutes at 1080p are estimated at about 249 MB; the credits need 200 MB
        freeSpace(230);
        ExportActivity export = openExport(editor);
        // At 230 MB there is room for the 200 MB of credits, so opening the screen shows no
        // warning.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AppSteps.click(export, R.id.switch_credits);
        AppSteps.click(export, R.id.resolution_chk_1080p_60fps);
        // The 1080p estimate of about 249 MB is more than the 230 MB free, so choosing it warns
        // and closes without a save.
        answerWarning(export);
        assertEquals(0, RecordingVideoEditor.SAVES.size());

        // With only 150 MB, below the credits' 200 MB, the warning already comes on opening the
        // screen, before any resolution is picked.
        freeSpace(150);
        AppSteps.click(editor, R.id.btn_export);
        ExportActivity again = Host.openNext(editor);
        answerWarning(again);
    }

    @Test
    public void theChosenCreditFramesTheExportAndCancelStopsIt() throws Exception {
        EditorActivity editor = editorWithClip(30, 30);
        ExportActivity export = openExport(editor);
        LinearLayout credits = export.getCreditsPreviewList();
        // The first credit starts selected. Tapping the second moves the selection, and layOut is
        // run before the selection is read again.
        assertTrue(credits.getChildAt(0).findViewById(R.id.img_credits).isSelected());
        assertEquals(View.VISIBLE, export.findViewById(R.id.frm_preview).getVisibility());
        credits.getChildAt(1).performClick();
        AppSteps.layOut(credits);
        assertFalse(credits.getChildAt(0).findViewById(R.id.img_credits).isSelected());
        assertTrue(credits.getChildAt(1).findViewById(R.id.img_credits).isSelected());

        AppSteps.click(export, R.id.resolution_chk_720p);
        AppSteps.waitFor("the progress dialog", 10000, () -> progressDialog() != null && progressDialog().isShowing());
        // While the export runs, the 720p button is disabled. The saved media frames the clip with
        // the chosen credit's header and footer files.
        assertFalse(export.getButton720p().isEnabled());
        List<MediaDescriptor> media = RecordingVideoEditor.SAVED_MEDIA.get(0);
        assertEquals(3, media.size());
        assertTrue(media.get(0).mediaPath.endsWith("credit1_header.mp4"));
        assertTrue(media.get(1).mediaPath.endsWith("clip.mp4"));
        assertTrue(media.get(2).mediaPath.endsWith("credit1_footer.mp4"));

        // Cancel shows the cancelled toast, closes the progress dialog and enables 720p again.
        progressDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppSteps.waitFor("the cancel", 10000,
                () -> export.getString(R.string.txt_export_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progressDialog().isShowing());
        assertTrue(export.getButton720p().isEnabled());
        // The short sleep and idle let any late work from the cancelled export run. After that
        // there must still be no done dialog and no 720p-with-credit flag.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(dialog(export, "projectDoneExport"));
        assertFalse(export.getSamcApplication().getCurrentProject().isSaved720pWithCredit());
    }
}
