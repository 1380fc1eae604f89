/*
 * Imports the device items selected in the store one after another, showing a horizontal progress
 * dialog while each download runs. The static index location marks the item in progress. execute
 * resets it to 0, and each completion, skip or dialog answer moves it on by one and calls
 * startNextDownload. Once it passes the end of the list, the progress dialog is dismissed and the
 * store's selection is cleared. Items that already have a downloaded file are skipped, and
 * timelapse clusters are checked against image-count limits and may first ask for a full or
 * summarized import. launchEditScreen opens the editor on the current project.
 */
package com.dranoto.samc.importvideo.action;

import android.app.AlertDialog;
import com.dranoto.samc.ActivityStateConstant;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.BaseAdapter;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.device.task.DownloadVideosTask;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.launch.action.LaunchActivityAction;
import com.dranoto.samc.util.BooleanUtil;
import com.dranoto.samc.util.ContextUtil;

import java.util.List;

public class OnClickDownloadAction extends ViewAction {

    private static final String TAG = OnClickDownloadAction.class.getCanonicalName();
    /**
     * Index into the selected list; static, so the action, the download callback and every dialog
     * callback of a run read and advance the same value.
     */
    private static int location=0;

    /**
     * Compared with a cluster's content count: fewer than k1secondLimit images is too few, and
     * these two bounds decide which counts download without a prompt.
     */
    private static final int k30fpsLimit = 30 * 30; // 30 fps
    private static final int k60fpsLimit = 30 * 60; // 60 fps
    private static final int k1secondLimit = 30; // 1 sec

    /**
     * Passed to the download task. It is set to true before each download and read in the
     * completion callback, where a cluster that still has it true gets the already-downloaded
     * notice.
     */
    private static BooleanUtil clusterFullyDownloaded = new BooleanUtil();

    @Override
    public void execute(Context context) {
        SamcApplication application = ContextUtil.toSamcApplication(context);
        List<DeviceItem> selectedItems = application.getDeviceStore().getSelectedItems();

        // Each tap starts a new run from the first selected item, with any earlier cancel request
        // cleared.
        location = 0;
        application.setDownloadVideosTaskStatusCanceled(false);

        // Built here but shown only when a download actually starts, so a run in which every item
        // is skipped never displays it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.txt_importing_from_camera_);
        progressDialog.setMessage("");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null number format hides the numeric counter beside the progress bar.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setCanceledOnTouchOutside(false);
        // Both the Cancel button and cancelling the dialog only record the request in the
        // application; nothing in this class stops the current download itself.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.txt_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        application.setDownloadVideosTaskStatusCanceled(true);
                    }
                });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                application.setDownloadVideosTaskStatusCanceled(true);
            }
        });

        // With an empty selection, the store's selection is cleared and nothing is shown.
        if(location < selectedItems.size()) {
            DeviceItem deviceItem = new DeviceItem();
            Log.e(TAG, "1 location: " + (location + 1) + ", selectedItems.size(): " + selectedItems.size());
            deviceItem = application.getDeviceStore().getSelectedItems().get(location);
            if(deviceItem.getIsTimelapseCluster()) {
                int contentCount = deviceItem.getContents().size();
                if(contentCount>=k1secondLimit){
                    // Downloads at once for 30 to 900 images or exactly 1800; from 901 to 1799, or
                    // above 1800, the user is asked to choose full or summarized. For example, 500
                    // and 1800 start directly, while 1000 and 2000 show the choice.
                    if(contentCount <= k60fpsLimit && (contentCount >= k60fpsLimit || contentCount <= k30fpsLimit) ) {
                        // need to download directly
                        Log.e(TAG, "need to download directly, location: " + (location + 1) + ", contentCount: " + contentCount);
                        // Started with which 0, so the task's last argument, which == 1, is false.
                        startDownloadVideosTask(context, selectedItems, 0, progressDialog);
                    } else {
                        // need to show dialog
                        Log.e(TAG, "need to show dialog, location: " + (location + 1) + " / " + selectedItems.size() + ", contentCount: " + contentCount);
                        showSummarizeTimelapseAlertDialog(context, progressDialog);
                    }
                } else {
                    // less than k1SecondLimit
                    Log.e(TAG, "less than k1secondLimit, location: " + (location + 1) + " / " + selectedItems.size());
                    // Fewer than 30 images: a notice is shown, and the item is skipped however the
                    // notice is closed.
                    showNotEnoughImagesAlertDialog(context, progressDialog);
                }
            } else {
                // A plain video that already has a downloaded file path is skipped: location
                // advances and the same decision runs for the next item.
                if(deviceItem.getDownloadedFilePath() == null) {
                    startDownloadVideosTask(context, selectedItems, 0, progressDialog);
                } else {
                    location++;
                    startNextDownload(context, selectedItems, 0, progressDialog);
                }
            }

        } else {
            application.getDeviceStore().deselectAllItems();
        }
    }

    /**
     * Makes the same per-item decision as execute for the item at location; each download it
     * starts is given 0 for which.
     */
    public static void startNextDownload(Context context, final List<DeviceItem> selectedItems, int which, final ProgressDialog progressDialog) {
        SamcApplication application = ContextUtil.toSamcApplication(context);
        if(location < selectedItems.size()) {
            DeviceItem deviceItem = new DeviceItem();
            deviceItem = application.getDeviceStore().getSelectedItems().get(location);
            if(deviceItem.getIsTimelapseCluster()) {
                int contentCount = deviceItem.getContents().size();
                if(contentCount>=k1secondLimit){
                    if(contentCount <= k60fpsLimit && (contentCount >= k60fpsLimit || contentCount <= k30fpsLimit) ) {
                        // need to download directly
                        Log.e(TAG, "onCompleted: need to download directly, location: " + (location + 1) + ", contentCount: " + contentCount);
                        startDownloadVideosTask(context, selectedItems, 0, progressDialog);
                    } else {
                        // need to show dialog
                        Log.e(TAG, "onCompleted: need to show dialog, location: " + (location + 1) + " / " + selectedItems.size() + ", contentCount: " + contentCount);
                        showSummarizeTimelapseAlertDialog(context, progressDialog);
                    }
                } else {
                    // less than k1SecondLimit
                    Log.e(TAG, "onCompleted: less than k1secondLimit, location: " + location + " / " + selectedItems.size());
                    showNotEnoughImagesAlertDialog(context, progressDialog);
                }
            } else {
                if(deviceItem.getDownloadedFilePath() == null) {
                    startDownloadVideosTask(context, selectedItems, 0, progressDialog);
                } else {
                    location++;
                    startNextDownload(context, selectedItems, 0, progressDialog);
                }
            }
        } else {
            // The items left were all downloaded already: the run ends here.
            progressDialog.dismiss();
            application.getDeviceStore().deselectAllItems();
        }
    }

    /**
     * Does nothing when the current project has no video items. Otherwise it clears the selection,
     * prepares the engine, puts the pointer at (0, 0) and pushes the EditorActivity launch through
     * the shared invoker. A null current project throws NullPointerException.
     */
    public static void launchEditScreen(Context context) {
        SamcApplication application = ContextUtil.toSamcApplication(context);
        final Project project = application.getCurrentProject();
        if (!project.getVideoItems().isEmpty()) {
            application.getDeviceStore().getSelectedItems().clear();
            application.initEngineInstance();
            application.setCurPointer(new Pointer(0, 0));
            LaunchActivityAction launchEditActivityAction = new LaunchActivityAction(EditorActivity.class, ActivityStateConstant.REQUEST_CODE_LAUNCH_EDITOR);
            Action.INVOKER.push(context, launchEditActivityAction);
        }
    }

    /**
     * Downloads the item at location, passing its 1-based position and the list size (e.g. 2 of
     * 5). The context must resolve to an ImportVideoActivity, because the list adapter is taken
     * from its list view.
     */
    public static void startDownloadVideosTask(final Context context, final List<DeviceItem> selectedItems, final int which, final ProgressDialog progressDialog) {
        ImportVideoActivity activity = ContextUtil.toImportVideoActivity(context);
        final SamcApplication application = ContextUtil.toSamcApplication(context);

        Log.e(TAG, "start download location: " + (location + 1) + " / " + selectedItems.size());
        // show runs only for the first download; later items reuse the same dialog, restarted with
        // its progress reset to 0.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.onStart();
        progressDialog.setProgress(0);

        clusterFullyDownloaded.setValue(true);
        DownloadVideosTask.download(context, selectedItems.get(location), location + 1, selectedItems.size(), clusterFullyDownloaded, progressDialog, (BaseAdapter) activity.getViewImportVideoList().getAdapter(), new DownloadVideosTask.OnCompleteListener() {
            @Override
            public void onComleted() {
                // A cluster whose flag is still true stops the chain at a notice, which resumes it
                // when closed. Otherwise the next item starts, or past the end the run finishes.
                if (selectedItems.get(location).getIsTimelapseCluster() && clusterFullyDownloaded.getValue()) {
                    Log.i(TAG, "Cluster already fully downlaoded");
                    showClusterAlreadyDownlaodedAlertDialog(context, progressDialog);
                } else {
                    location++;
                    if (location < selectedItems.size()) {
                        startNextDownload(context, selectedItems, which, progressDialog);
                    } else {
                        progressDialog.dismiss();
                        application.getDeviceStore().deselectAllItems();
                    }
                }
            }
        }, which == 1);
    }

    /**
     * The two entries are indices 0 (full) and 1 (summarized), and the chosen index reaches the
     * task as which == 1. Cancelling skips the item and goes on.
     */
    public static void showSummarizeTimelapseAlertDialog(final Context context, final ProgressDialog progressDialog) {
        final SamcApplication application = ContextUtil.toSamcApplication(context);
        final List<DeviceItem> selectedItems = application.getDeviceStore().getSelectedItems();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.txt_import_full_timelapse_cluster_or_summarized_timelapse_cluster_));
        builder.setItems(new String[]{context.getString(R.string.txt_full_cluster), context.getString(R.string.txt_summarized_cluster)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startDownloadVideosTask(context, selectedItems, which, progressDialog);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                location++;
                if (location < selectedItems.size()) {
                    startNextDownload(context, selectedItems, -1, progressDialog);
                } else {
                    progressDialog.dismiss();
                    application.getDeviceStore().deselectAllItems();
                }
            }
        });
        builder.create().show();
    }

    /**
     * OK and cancel do the same thing: skip this item and continue, or end the run after the last
     * one.
     */
    public static void showNotEnoughImagesAlertDialog(final Context context, final ProgressDialog progressDialog) {
        final SamcApplication application = ContextUtil.toSamcApplication(context);
        final List<DeviceItem> selectedItems = application.getDeviceStore().getSelectedItems();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.txt_import));
        builder.setMessage(context.getString(R.string.txt_not_enough_images));
        builder.setPositiveButton(context.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                location++;
                if (location < selectedItems.size()) {
                    startNextDownload(context, selectedItems, which, progressDialog);
                } else {
                    progressDialog.dismiss();
                    application.getDeviceStore().deselectAllItems();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                location++;
                if (location < selectedItems.size()) {
                    startNextDownload(context, selectedItems, -1, progressDialog);
                } else {
                    progressDialog.dismiss();
                    application.getDeviceStore().deselectAllItems();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Shown after a cluster download that left the shared flag true; closing it either way moves
     * past that cluster.
     */
    public static void showClusterAlreadyDownlaodedAlertDialog(final Context context, final ProgressDialog progressDialog) {
        final SamcApplication application = ContextUtil.toSamcApplication(context);
        final List<DeviceItem> selectedItems = application.getDeviceStore().getSelectedItems();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.txt_import));
        builder.setMessage(context.getString(R.string.txt_cluster_already_downloaded));
        builder.setPositiveButton(context.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                location++;
                if (location < selectedItems.size()) {
                    startNextDownload(context, selectedItems, which, progressDialog);
                } else {
                    progressDialog.dismiss();
                    application.getDeviceStore().deselectAllItems();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                location++;
                if (location < selectedItems.size()) {
                    startNextDownload(context, selectedItems, -1, progressDialog);
                } else {
                    progressDialog.dismiss();
                    application.getDeviceStore().deselectAllItems();
                }
            }
        });
        builder.create().show();
    }
}
