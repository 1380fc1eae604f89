/*
 * Handles a tap on a timelapse gallery row. It takes the tapped File from the adapter and counts
 * its images: through the media store lookup on Android Q and later, or by listing the directory
 * on older versions. With fewer than 30 it shows an alert. Otherwise it puts the folder's absolute
 * path on the activity's own intent as "key.timelapse.folder", returns that intent with RESULT_OK
 * and finishes the activity.
 */
package com.dranoto.samc.tlg.action;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.AdapterViewItemAction;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleyAdapter;
import com.dranoto.samc.util.ContextUtil;

import java.io.File;

/**
 * Item of timelapse click action.
 */
public class OnClickTimelapseGalleryItemAction extends AdapterViewItemAction implements SamcConstants {

    private static final String TAG = OnClickTimelapseGalleryItemAction.class.getName();

    @Override
    public void execute(Context context) {
        // The cast requires the list's adapter to hold File objects, one per timelapse folder, at
        // the position reported by the base class.
        File file = (File) getAdapterView().getAdapter().getItem(getPosition());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the folder's name is passed, so the lookup goes by name rather than by this
            // File's full path.
            File[] files = TimelapseGalleyAdapter.getFilesInTimelapseFolder(context, file.getName());
            // A null array is counted as zero, so it takes the alert branch instead of failing.
            int count = files == null ? 0 : files.length;
            // A folder with fewer than 30 images, or none in the media store, is rejected with an
            // alert and the activity stays open.
            if (count < 30) {
                OnClickTimelapseGalleryItemAction.showNotEnoughImagesAlertDialog(context);
                return;
            }
            TimelapseGalleryActivity timelapseGalleryActivity = ContextUtil.toTimelapseGalleryActivity(context);
            // The extra holds the folder's absolute path on every version, as the SD card import
            // and the project deletion expect.
            timelapseGalleryActivity.getIntent().putExtra("key.timelapse.folder", file.getAbsolutePath());
            // The result data is the intent that launched this activity, so any extras it already
            // carried are returned along with the folder path.
            timelapseGalleryActivity.setResult(timelapseGalleryActivity.RESULT_OK, timelapseGalleryActivity.getIntent());
            timelapseGalleryActivity.finish();
        } else {
            // listFiles counts every entry, subdirectories included, and yields null when the path
            // is not a readable directory; both the null and the short case show the alert.
            if(file.listFiles() == null || file.listFiles().length < 30) {
                OnClickTimelapseGalleryItemAction.showNotEnoughImagesAlertDialog(context);
                return;
            }
            TimelapseGalleryActivity timelapseGalleryActivity = ContextUtil.toTimelapseGalleryActivity(context);
            timelapseGalleryActivity.getIntent().putExtra("key.timelapse.folder", file.getAbsolutePath());
            timelapseGalleryActivity.setResult(timelapseGalleryActivity.RESULT_OK, timelapseGalleryActivity.getIntent());
            timelapseGalleryActivity.finish();
        }
    }

    /**
     * Builds a titled alert with a single OK button; the null listener means OK only dismisses it.
     * The context has to be able to host a dialog.
     */
    public static void showNotEnoughImagesAlertDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.txt_time_lapse));
        builder.setMessage(context.getString(R.string.txt_not_enough_images));
        builder.setPositiveButton(context.getString(R.string.txt_ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
