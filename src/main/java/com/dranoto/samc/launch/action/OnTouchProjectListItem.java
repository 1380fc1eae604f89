/*
 * Handles touches on a project item of the launch screen's pager and decides whether a press opens
 * a project or only scrolls to it. A down arms the application's project-item-down flag. A move
 * that leaves the allowed vertical band disarms the flag and resets the item's colour, and an up
 * reads the flag to decide what to do. On an up over the current page's item, a movie project
 * opens the editor once its clips are loaded and all media exist, and any other project opens the
 * timelapse screen if its folder passes a 30-image check. An up over any other armed item pages
 * the pager to it.
 */
package com.dranoto.samc.launch.action;

import android.app.AlertDialog;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.dranoto.dsg.aos.ct.CTEngine;
import com.dranoto.dsg.aos.ct.ImageItem;
import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewTouchAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.ItemStore;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleyAdapter;
import com.dranoto.samc.util.ContextUtil;

import java.io.File;
import java.util.List;

public class OnTouchProjectListItem extends ViewTouchAction {
    private static final String TAG = OnTouchProjectListItem.class.getName();
    /**
     * Minimum image count, 30, that a timelapse project needs before it opens; on Android Q and
     * later both the folder's file count and the engine's media list must reach it, while before Q
     * only the media list is counted.
     */
    private static final int k1secondLimit = 30;

    @Override
    public void execute(Context context) {

        final LaunchActivity activity = ContextUtil.toLaunchActivity(context);
        switch (getMotionEvent().getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down always leaves the press flag armed, because the flag is cleared and then
                // set in both branches; only the item shown as the pager's current page gets the
                // highlight colour.
                activity.getSamcApplication().setProjectItemDown(false);
                int pos;
                pos = activity.getFramePagerContainer().getViewPager().getCurrentItem();
                // An item's view id is compared with the pager's current index, so each item's id
                // must equal its page position for highlighting and opening to work.
                if (getView().getId() == pos) {
                    activity.getSamcApplication().setProjectItemDown(true);
                    getView().setBackgroundColor(0xff2ea7e0);
                }else{
                    activity.getSamcApplication().setProjectItemDown(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The touch y is relative to the touched view, while frameBottom is the pager's
                // top plus its height; with a pager at y 100 and height 600, a move to y 720
                // cancels the press, as does any move above y -50, while y -40 keeps it.
                final float frameBottom = activity.getFramePagerContainer().getViewPager().getY()
                     + activity.getFramePagerContainer().getViewPager().getHeight();
                final float y = getMotionEvent().getY();
                if (y < -50 || frameBottom < y) {
                    activity.getSamcApplication().setProjectItemDown(false);
                    pos = activity.getFramePagerContainer().getViewPager().getCurrentItem();
                    if (getView().getId() == pos) {
                        // Restores the resting colours: grey for the current page's item, and for
                        // any other item a colour whose alpha byte is zero, so it is fully
                        // transparent.
                        getView().setBackgroundColor(0xff888888);
                    }
                    else
                        getView().setBackgroundColor(0x007f0000);
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                pos = activity.getFramePagerContainer().getViewPager().getCurrentItem();
                // Opening needs both a press that no move has cancelled and a touch on the current
                // page's item; the project is fetched by that same index and made the
                // application's current project before either branch runs.
                if (activity.getSamcApplication().isProjectItemDown() && getView().getId() == pos) {
                    Project project = activity.getSamcApplication().getProjectService().getProjectAt(pos);
                    activity.getSamcApplication().setCurrentProject(project);
                    if (project.getType() == ProjectType.MOVIE) {
                        // The editor opens from the load callback when neither video items nor
                        // a current music item are loaded yet, and at once when the project's
                        // clips are already loaded.
                        if (project.getVideoItems().size() == 0 &&
                                activity.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null) {
                            // Registered before the loads start so that the end of the video load
                            // reaches it; only the completion callback acts, and add and remove
                            // events are ignored.
                            project.setOnItemStoreChangedListener(new ItemStore.OnItemStoreChangedListener() {
                                @Override
                                public void onVideoItemAdded(VideoItem videoItem) {
                                }

                                @Override
                                public void onVideoItemRemoved(VideoItem videoItem) {
                                }

                                @Override
                                public void onCompleteLoadVideoItems(Project project) {
                                    // Any nonzero result from allMediaExist shows the
                                    // missing-media dialog instead of opening the editor.
                                    if (activity.getSamcApplication().getCurrentProject().allMediaExist() != 0) {
                                        activity.showMediaMissingDialog();
                                    } else {
                                        activity.startActivityForResult(new Intent(activity, EditorActivity.class), ActivityStateConstant.REQUEST_CODE_LAUNCH_EDITOR);
                                    }
                                }
                            });

                            // Video items load before music items; the editor is started from the
                            // listener above, not here.
                            activity.getSamcApplication().getProjectService().loadVideoItems(project);
                            activity.getSamcApplication().getProjectService().loadMusicItems(project);
                        } else if (project.getVideoItems().size() > 0) {
                            if (activity.getSamcApplication().getCurrentProject().allMediaExist() != 0) {
                                activity.showMediaMissingDialog();
                            } else {
                                activity.startActivityForResult(new Intent(activity, EditorActivity.class), ActivityStateConstant.REQUEST_CODE_LAUNCH_EDITOR);
                            }
                        }
                    }else{

                        // Any type other than MOVIE takes the timelapse path; the loaded project's
                        // folder is checked for images before TimelapseActivity is started.
                        TimelapseProject timelapseProject = activity.getSamcApplication().getProjectService().loadTimelapseItems(project);
                        Log.i(TAG, "::currentTimelapseProject:" + timelapseProject.getFolder());
                        CTEngine ctEngine = new CTEngine(activity);

                        // From Android Q the folder is handed over through the Q variant, and its
                        // presence is judged by the files listed for the folder's last path name;
                        // for example, 25 files shows the missing-data dialog, while 40 files with
                        // only 20 media entries shows the not-enough-images dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ctEngine.setTimelapseFolderPathQ(timelapseProject.getFolder());
                            List<com.dranoto.dsg.aos.ct.ImageItem> imagesInFile = ctEngine.getMediaList();
                            File[] files = TimelapseGalleyAdapter.getFilesInTimelapseFolder(context, new File(timelapseProject.getFolder()).getName());

                            if (files != null && files.length >= k1secondLimit) {
                                Log.i(TAG, "::currentTimelapseProject:" + files.length);
                                if ( (imagesInFile == null) || (imagesInFile.size() < k1secondLimit) ) {
                                    showNotEnoughImagesAlertDialog(activity, false);
                                    // Breaking here leaves the switch, so music loading, storing
                                    // the project and the launch below are all skipped.
                                    break;
                                }
                            } else {
                                showNotEnoughImagesAlertDialog(activity, true);
                                break;
                            }
                        } else {
                            ctEngine.setTimelapseFolderPath(timelapseProject.getFolder());
                            List<com.dranoto.dsg.aos.ct.ImageItem> imagesInFile = ctEngine.getMediaList();

                            File folder = new File(timelapseProject.getFolder());
                            // Before Q, presence is a plain File.exists check: a missing folder
                            // shows the missing-data dialog, and an existing folder with a null
                            // list or fewer than 30 entries shows the not-enough-images dialog.
                            if (folder.exists()) {
                                if ( (imagesInFile == null) || (imagesInFile.size() < k1secondLimit) ) {
                                    showNotEnoughImagesAlertDialog(activity, false);
                                    break;
                                }
                            } else {
                                showNotEnoughImagesAlertDialog(activity, true);
                                break;
                            }
                        }

                        // Reached only when the image checks pass; the timelapse project is put in
                        // the item store before the activity starts, so it is in place when that
                        // activity opens.
                        activity.getSamcApplication().getProjectService().loadMusicItems(project);
                        activity.getSamcApplication().getItemStore().setCurrentTimelapseProject(timelapseProject);
                        activity.startActivityForResult(new Intent(activity, TimelapseActivity.class), ActivityStateConstant.REQUEST_CODE_LAUNCH_TIMELAPSE);
                    }
                }else if (activity.getSamcApplication().isProjectItemDown() && getView().getId() != pos) {
                    // A completed tap on an item that is not the current page only scrolls the
                    // pager to that item's id.
                    activity.getFramePagerContainer().getViewPager().setCurrentItem(getView().getId());
                }
                break;
        }
    }

    /**
     * Builds a one-button dialog with the time-lapse title; notExists picks the missing-data
     * message over the not-enough-images one, and the OK button has no listener, so it just closes
     * the dialog.
     */
    public static void showNotEnoughImagesAlertDialog(Context context, boolean notExists) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.txt_time_lapse));

        if (notExists) {
            builder.setMessage(context.getString(R.string.txt_missing_data_in_the_project));
        } else {
            builder.setMessage(context.getString(R.string.txt_not_enough_images));
        }
        builder.setPositiveButton(context.getString(R.string.txt_ok), null);

        builder.create().show();
    }

}
