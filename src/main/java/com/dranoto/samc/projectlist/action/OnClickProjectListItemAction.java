/*
 * Handles a tap on a project row: the tapped project becomes the application's current project and
 * is then opened according to its type. A movie with no clips has them loaded first, and the load
 * callback opens the editor or the missing-media dialog; a movie whose clips are present opens at
 * once. A timelapse is checked for enough images, through the media store from API 29 and through
 * its folder below that. It then has its music loaded and the timelapse screen started. Any failed
 * check shows the not-enough-images dialog instead.
 */
package com.dranoto.samc.projectlist.action;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dranoto.dsg.aos.ct.CTEngine;
import com.dranoto.dsg.aos.ct.ImageItem;
import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.AdapterViewItemAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.ItemStore;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.launch.action.OnTouchProjectListItem;
import com.dranoto.samc.projectlist.activity.ProjectListActivity;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleyAdapter;
import com.dranoto.samc.util.ContextUtil;

import java.io.File;
import java.util.List;

/**
 * Opens the tapped project the way the launcher does: a movie in the editor once its items are
 * loaded (or the missing-media dialog), a timelapse in the timelapse screen when its folder still
 * holds enough images.
 */
public class OnClickProjectListItemAction extends AdapterViewItemAction implements SamcConstants {

    private static final String TAG = OnClickProjectListItemAction.class.getName();

    /**
     * Minimum number of images a timelapse project must have before it can be opened.
     */
    private static final int k1secondLimit = 30;

    @Override
    public void execute(Context context) {
        // The context must be a ProjectListActivity; the dialog and startActivityForResult calls
        // below run on it.
        final ProjectListActivity activity = ContextUtil.toProjectListActivity(context);
        Project project = activity.getSamcApplication().getProjectService().getProjectAt(getPosition());
        // Set before anything else because the load callback and the media check read the project
        // back through getCurrentProject.
        activity.getSamcApplication().setCurrentProject(project);

        if (project.getType() == ProjectType.MOVIE) {
            // As on the launcher, the editor opens from the load callback when nothing has been
            // loaded into the project yet, and at once when its clips are already loaded.
            if (project.getVideoItems().size() == 0 &&
                    activity.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null) {
                // The listener has to be in place before the loads start.
                project.setOnItemStoreChangedListener(new ItemStore.OnItemStoreChangedListener() {
                    @Override
                    public void onVideoItemAdded(VideoItem videoItem) {
                    }

                    @Override
                    public void onVideoItemRemoved(VideoItem videoItem) {
                    }

                    @Override
                    public void onCompleteLoadVideoItems(Project project) {
                        // A non-zero result from allMediaExist is treated as missing media; 0
                        // opens the editor.
                        if (activity.getSamcApplication().getCurrentProject().allMediaExist() != 0) {
                            activity.showMediaMissingDialog();
                        } else {
                            // The request code sends the editor's result back to this activity.
                            activity.startActivityForResult(new Intent(activity, EditorActivity.class), REQUEST_CODE_LAUNCH_EDITOR);
                        }
                    }
                });

                // Only the clip load triggers the callback; the music load is started alongside it
                // and is not waited on here.
                activity.getSamcApplication().getProjectService().loadVideoItems(project);
                activity.getSamcApplication().getProjectService().loadMusicItems(project);
            } else if (project.getVideoItems().size() > 0) {
                if (activity.getSamcApplication().getCurrentProject().allMediaExist() != 0) {
                    activity.showMediaMissingDialog();
                } else {
                    activity.startActivityForResult(new Intent(activity, EditorActivity.class), REQUEST_CODE_LAUNCH_EDITOR);
                }
            }
        } else {
            TimelapseProject timelapseProject = activity.getSamcApplication().getProjectService().loadTimelapseItems(project);
            Log.i(TAG, "::currentTimelapseProject:" + timelapseProject.getFolder());
            CTEngine ctEngine = new CTEngine(activity);

            // From API 29 on, the folder is checked through the media store by its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ctEngine.setTimelapseFolderPathQ(timelapseProject.getFolder());
                List<ImageItem> imagesInFile = ctEngine.getMediaList();
                // Two counts must each reach 30. The files found by folder name are checked first
                // and fail with the true dialog variant; the engine's media list is checked next
                // and fails with the false variant. For example, 40 files but 25 media entries
                // shows the false variant.
                File[] files = TimelapseGalleyAdapter.getFilesInTimelapseFolder(context, new File(timelapseProject.getFolder()).getName());

                if (files == null || files.length < k1secondLimit) {
                    OnTouchProjectListItem.showNotEnoughImagesAlertDialog(activity, true);
                    return;
                }
                if (imagesInFile == null || imagesInFile.size() < k1secondLimit) {
                    OnTouchProjectListItem.showNotEnoughImagesAlertDialog(activity, false);
                    return;
                }
            } else {
                ctEngine.setTimelapseFolderPath(timelapseProject.getFolder());
                List<ImageItem> imagesInFile = ctEngine.getMediaList();

                // Below API 29, a missing folder shows the true variant; a folder that exists
                // still needs 30 media entries, or the false variant is shown.
                if (!new File(timelapseProject.getFolder()).exists()) {
                    OnTouchProjectListItem.showNotEnoughImagesAlertDialog(activity, true);
                    return;
                }
                if (imagesInFile == null || imagesInFile.size() < k1secondLimit) {
                    OnTouchProjectListItem.showNotEnoughImagesAlertDialog(activity, false);
                    return;
                }
            }

            // Music and the current timelapse project are stored before the start, so both are in
            // place when the timelapse screen opens.
            activity.getSamcApplication().getProjectService().loadMusicItems(project);
            activity.getSamcApplication().getItemStore().setCurrentTimelapseProject(timelapseProject);
            activity.startActivityForResult(new Intent(activity, TimelapseActivity.class), REQUEST_CODE_LAUNCH_TIMELAPSE);
        }
    }
}
