/*
 * Handles a tap on a project page in the launch pager. A tap on a page other than the current one
 * only scrolls the pager to it; a tap on the current page makes that project current and tries to
 * open it. Movie projects load their video and music items, and a listener then opens the editor
 * or a missing-media dialog once the video items have loaded. Time-lapse projects are checked for
 * their folder and image count before their music is loaded and the time-lapse screen starts.
 */
package com.dranoto.samc.launch.action;

import android.app.AlertDialog;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.dranoto.dsg.aos.ct.CTEngine;
import com.dranoto.dsg.aos.ct.ImageItem;
import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.ItemStore;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;

import java.io.File;
import java.util.List;

public class OnClickProjectViewItem extends ViewAction {

    private static final String TAG = OnClickProjectViewItem.class.getSimpleName();

    /**
     * Minimum number of listed images a time-lapse project needs before it opens; fewer shows the
     * not-enough-images dialog.
     */
    private static final int k1secondLimit = 30;

    @Override
    public void execute(final Context context) {

        final LaunchActivity launchActivity = ContextUtil.toLaunchActivity(context);

        int currentIndex = launchActivity.getFramePagerContainer().getViewPager().getCurrentItem();
        View tappedView = getView();

        // The view's id is used as a page index: a mismatch scrolls the pager to that page instead
        // of opening the project.
        if (tappedView.getId() != currentIndex) {
            launchActivity.getFramePagerContainer().getViewPager().setCurrentItem(getView().getId());
        }
        else {
            final Project currentProject = launchActivity.getSamcApplication().getProjectService()
                    .getProjectAt(currentIndex);
            launchActivity.getSamcApplication().setCurrentProject(currentProject);

            if (currentProject.getType() == ProjectType.MOVIE) { // Movie
                // Loading and launching happen only when the project has no video items and no
                // current music item yet; otherwise a tap on a movie project does nothing more
                // here.
                if (currentProject.getVideoItems().size() == 0
                        && launchActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null) {

                    // Registered before the load calls below, so the callback is in place when the
                    // video items finish loading; only onCompleteLoadVideoItems acts.
                    currentProject.setOnItemStoreChangedListener(new ItemStore.OnItemStoreChangedListener() {

                        @Override
                        public void onVideoItemRemoved(VideoItem videoItem) {
                        }

                        @Override
                        public void onVideoItemAdded(VideoItem videoItem) {
                        }

                        @Override
                        public void onCompleteLoadVideoItems(Project currentProject) {
                            // A non-zero result from allMediaExist shows the missing-media dialog
                            // instead of opening the editor.
                            if (launchActivity.getSamcApplication().getCurrentProject().allMediaExist() != 0) {
                                launchActivity.showMediaMissingDialog();
                            }
                            else {
                                launchActivity.startActivityForResult(new Intent(launchActivity, EditorActivity.class),
                                        ActivityStateConstant.REQUEST_CODE_LAUNCH_EDITOR);
                            }
                        }
                    });
                    // The editor launch hangs on the video completion callback only; music is
                    // loaded right after the video load call.
                    launchActivity.getSamcApplication().getProjectService().loadVideoItems(currentProject);
                    launchActivity.getSamcApplication().getProjectService().loadMusicItems(currentProject);
                }
            }
            else { // TimeLapse
                TimelapseProject currentTimelapseProject = launchActivity.getSamcApplication().getProjectService()
                        .loadTimelapseItems(currentProject);

                Log.i(TAG, "::currentTimelapseProject:" + currentTimelapseProject.getFolder());
                CTEngine cte = new CTEngine(launchActivity);

                // Using API level 29 or above?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cte.setTimelapseFolderPathQ(currentTimelapseProject.getFolder());
                }
                else {
                    cte.setTimelapseFolderPath(currentTimelapseProject.getFolder());
                }

                List<ImageItem> imageList = cte.getMediaList();

                // does folder exists?
                if ((new File(currentTimelapseProject.getFolder())).exists()) {
                    // A null list counts as too few images, the same as fewer than 30.
                    if (imageList == null || imageList.size() < k1secondLimit) {
                        showNotEnoughImagesAlertDialog(launchActivity, false);
                    }
                    else {
                    	// Music is loaded and the project handed to the item store before
                    	// TimelapseActivity starts.
                    	launchActivity.getSamcApplication().getProjectService().loadMusicItems(currentProject);
                        launchActivity.getSamcApplication().getItemStore().setCurrentTimelapseProject(currentTimelapseProject);
                        launchActivity.startActivityForResult(new Intent(launchActivity, TimelapseActivity.class),
                                ActivityStateConstant.REQUEST_CODE_LAUNCH_TIMELAPSE);
                    }
                }
                else {
                    // A missing folder takes precedence over the image count and shows the
                    // missing-data message.
                    showNotEnoughImagesAlertDialog(launchActivity, true);
                }
            }

        }

    }

    /**
     * Shows a time-lapse alert with one OK button; missingFolder picks between the missing-data
     * and not-enough-images messages, and the button has no listener, so it only closes the
     * dialog.
     */
    public static void showNotEnoughImagesAlertDialog(Context context, boolean missingFolder) {

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(context.getString(R.string.txt_time_lapse));
        if (missingFolder) {
            b.setMessage(context.getString(R.string.txt_missing_data_in_the_project));
        }
        else {
            b.setMessage(context.getString(R.string.txt_not_enough_images));
        }

        b.setPositiveButton(context.getString(R.string.txt_ok), null);
        AlertDialog alertDialog = b.create();

        alertDialog.show();
    }

}
