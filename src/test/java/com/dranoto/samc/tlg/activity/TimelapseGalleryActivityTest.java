/*
 * Tests the timelapse gallery, reached from the launcher through the timelapse screen. Clusters
 * are written into local storage with AppSteps, or onto a removable card registered through the
 * StorageManager shadow. The gallery returns the chosen folder's path under FOLDER. returnResult
 * then hands that result to the timelapse screen, which turns it into a stored timelapse project.
 * The lists are laid out again after every change because rows are read through getChildAt, which
 * sees only laid-out children.
 */
package com.dranoto.samc.tlg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.host.Host;
import com.dranoto.host.media.TestMedia;
import com.dranoto.samc.AppSteps;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.ProjectService;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.StorageManagerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The timelapse gallery: pick a photo cluster (at least 30), import one from an SD card, delete one. */
@RunWith(RobolectricTestRunner.class)
public class TimelapseGalleryActivityTest {

    /**
     * The result extra that carries the picked or imported cluster's absolute folder path.
     */
    private static final String FOLDER = "key.timelapse.folder";

    /** The launcher's timelapse button: the timelapse screen, which opens the timelapse gallery at once. */
    private static ActivityController<TimelapseActivity> openTimelapse(Activity launcher) throws Exception {
        AppSteps.click(launcher, R.id.btn_time_lapse);
        return AppSteps.openNextController(launcher);
    }

    private static TimelapseGalleryActivity openGallery(TimelapseActivity screen) throws Exception {
        TimelapseGalleryActivity gallery = Host.openNext(screen);
        // The list is laid out so its rows exist as children before the test reads them.
        AppSteps.layOut(gallery.findViewById(R.id.view_list));
        return gallery;
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // Passes the position as the id as well, then lays the list out again in case the tap
        // changed it.
        list.performItemClick(list.getChildAt(position), position, position);
        AppSteps.layOut(list);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Hands the gallery's result to the timelapse screen, as Android does when the gallery has finished. */
    private static void returnResult(TimelapseGalleryActivity gallery, TimelapseActivity screen) {
        // Checks that the gallery has finished first, so the result is delivered only as Android
        // would deliver it.
        assertTrue(gallery.isFinishing());
        shadowOf(screen).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(),
                shadowOf(gallery).getResultIntent());
    }

    private static ProjectService projects() {
        return ((SamcApplication) RuntimeEnvironment.getApplication()).getProjectService();
    }

    @Test
    public void aClusterOfThirtyImagesIsPickedAndBecomesATimelapseProjectFewerAreRefused() throws Exception {
        Host.install();
        File thirty = AppSteps.writeCluster("20240105120000", 30);
        AppSteps.writeCluster("20240106090000", 29);
        TimelapseActivity screen = openTimelapse(Host.startPastLicence(true)).get();
        TimelapseGalleryActivity gallery = openGallery(screen);
        ListView list = gallery.findViewById(R.id.view_list);

        assertEquals(2, list.getChildCount());
        // Clusters are listed newest first, so the cluster of 29 starting on the later day is row
        // 0. The label is the cluster's folder name.
        assertEquals("newest first", "20240106090000_1000", text(list, 0, R.id.txt_filename));
        assertEquals("29 images", text(list, 0, R.id.txt_size));
        assertEquals("30 images", text(list, 1, R.id.txt_size));
        // 30 stills are shown as a duration of 1 second.
        assertEquals("1 secs", text(list, 1, R.id.txt_duration));

        tap(list, 0);
        // A cluster below 30 images is refused with a dialog, and the gallery stays open.
        assertEquals(gallery.getString(R.string.txt_not_enough_images), dialogMessage());
        assertFalse(gallery.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        tap(list, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(thirty.getAbsolutePath(), shadowOf(gallery).getResultIntent().getStringExtra(FOLDER));
        returnResult(gallery, screen);

        Project project = screen.getSamcApplication().getCurrentProject();
        assertEquals(ProjectType.TIMELAPSE, project.getType());
        assertEquals(1, projects().loadProjects().size());
        // The new project records the picked cluster's folder as its timelapse folder.
        assertEquals(thirty.getAbsolutePath(), projects().loadTimelapseItems(projects().getProjectAt(0)).getFolder());
        LinearLayout thumbs = screen.findViewById(R.id.frm_timeline_thumbs);
        // Thumbnails load asynchronously, so the test waits up to 10 s for the seventh one to get
        // a drawable.
        AppSteps.waitFor("the timeline thumbnails", 10000,
                () -> ((ImageView) thumbs.getChildAt(6)).getDrawable() != null);
    }

    @Test
    public void deletingAClusterAsksFirstThenRemovesItsImagesAndItsProjects() throws Exception {
        Host.install();
        File first = AppSteps.writeCluster("20240105120000", 30);
        File second = AppSteps.writeCluster("20240107120000", 30);
        // The launcher is kept as a controller so the test can return to it and open the timelapse
        // screen a second time.
        ActivityController<Activity> launcher = AppSteps.startLauncher();
        ActivityController<TimelapseActivity> made = openTimelapse(launcher.get());
        TimelapseGalleryActivity gallery = openGallery(made.get());
        ListView list = gallery.findViewById(R.id.view_list);
        tap(list, 1);
        returnResult(gallery, made.get());
        made.get().findViewById(R.id.btn_back).performClick();
        // The timelapse screen is taken through pause, stop and destroy so the launcher is on top
        // again.
        made.pause().stop().destroy();
        AppSteps.backTo(launcher);
        assertEquals(1, projects().getProjectCount());

        gallery = openGallery(openTimelapse(launcher.get()).get());
        list = gallery.findViewById(R.id.view_list);
        assertEquals(2, list.getChildCount());
        // Row 1 is the older cluster, named first, because the list is newest first.
        list.getChildAt(1).findViewById(R.id.btn_remove).performClick();
        AppSteps.layOut(list);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.txt_confirmation), shadowOf(confirm).getTitle().toString());
        // Cancelling leaves both the images and the project in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppSteps.layOut(list);
        assertEquals(30, first.list().length);
        assertEquals(1, projects().getProjectCount());

        list.getChildAt(1).findViewById(R.id.btn_remove).performClick();
        AppSteps.layOut(list);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSteps.layOut(list);
        // Confirming deletes the cluster's folder and the project made from it, while the other
        // cluster is left untouched.
        assertFalse(first.exists());
        assertEquals(30, second.list().length);
        assertEquals("the cluster's project is gone", 0, projects().loadProjects().size());
        assertEquals(1, list.getChildCount());
        assertEquals(second.getName(), text(list, 0, R.id.txt_filename));
    }

    /** A removable card holding count camera JPEGs (with their EXIF time) taken one second apart. */
    private static File cardWithCluster(String start, int count) throws Exception {
        // The card's root sits beside the external storage directory. It is registered as a
        // mounted, removable volume with its own filesystem UUID.
        File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "card");
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("1234-5678", card, "card",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid("1234-5678").build());
        SimpleDateFormat exif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        // Each photo's EXIF time is the start plus i seconds. From 12:00:00, the thirtieth photo
        // (i = 29) is stamped 12:00:29.
        long t = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(start).getTime();
        for (int i = 0; i < count; i++) {
            // Camera-style names DSC00001.JPG onward, each a small 64×48 JPEG.
            File jpeg = TestMedia.writeJpeg(new File(card, String.format(Locale.US, "DCIM/100MSDCF/DSC%05d.JPG", i + 1)),
                    64, 48, 0x405060);
            ExifInterface tags = new ExifInterface(jpeg.getAbsolutePath());
            tags.setAttribute(ExifInterface.TAG_DATETIME, exif.format(new Date(t + i * 1000L)));
            tags.saveAttributes();
        }
        return card;
    }

    @Test
    public void aClusterOnTheCardIsImportedIntoItsOwnFolderOnce() throws Exception {
        Host.install();
        cardWithCluster("20230501120000", 30);
        Activity launcher = Host.startPastLicence(true);
        ActivityController<TimelapseActivity> made = openTimelapse(launcher);
        TimelapseGalleryActivity gallery = openGallery(made.get());
        assertTrue(gallery.findViewById(R.id.rb_sd_card_storage).isEnabled());
        // The notice that there are no local clusters is shown, because only the card holds
        // photos.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.txt_no_local_clusters).getVisibility());

        AppSteps.click(gallery, R.id.rb_sd_card_storage);
        ListView list = gallery.findViewById(R.id.view_list);
        AppSteps.waitFor("the card's cluster", 10000, () -> list.getAdapter().getCount() == 1);
        AppSteps.layOut(list);
        assertEquals("30 photos", text(list, 0, R.id.txt_size));
        tap(list, 0);
        // Copied into a local, because gallery is reassigned later and so cannot be captured by
        // the lambda.
        TimelapseGalleryActivity importing = gallery;
        AppSteps.waitFor("the import", 10000, importing::isFinishing);

        File imported = new File(shadowOf(gallery).getResultIntent().getStringExtra(FOLDER));
        assertEquals(StorageManagerUtil.getDownloadFolder(gallery), imported.getParentFile());
        // The imported folder is named from a time in the cluster's span plus a suffix; the
        // pattern accepts seconds 00 through 29.
        assertTrue(imported.getName(), imported.getName().matches("202305011200[0-2]\\d_1000"));
        assertEquals(30, imported.list().length);
        // Imported files are renamed to their EXIF time, so the last photo becomes
        // 20230501120029.JPG.
        assertTrue(new File(imported, "20230501120029.JPG").exists());
        returnResult(gallery, made.get());
        assertEquals(imported.getAbsolutePath(),
                projects().loadTimelapseItems(projects().loadProjects().get(0)).getFolder());
        made.get().findViewById(R.id.btn_back).performClick();
        made.pause().stop().destroy();

        gallery = openGallery(openTimelapse(launcher).get());
        ListView phone = gallery.findViewById(R.id.view_list);
        // After the import, the cluster is listed among the phone's own clusters.
        assertEquals(imported.getName(), text(phone, 0, R.id.txt_filename));
        AppSteps.click(gallery, R.id.rb_sd_card_storage);
        ListView card = gallery.findViewById(R.id.view_list);
        AppSteps.waitFor("the card's cluster", 10000, () -> card.getAdapter().getCount() == 1);
        AppSteps.layOut(card);
        tap(card, 0);
        // Picking the same card cluster again is refused with a dialog, and the gallery stays
        // open.
        assertEquals(gallery.getString(R.string.txt_cluster_already_downloaded), dialogMessage());
        assertFalse(gallery.isFinishing());
    }
}
