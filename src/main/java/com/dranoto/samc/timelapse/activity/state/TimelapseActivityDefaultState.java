/*
 * Default, not-playing state of the timelapse screen. Entering it brings back an enabled,
 * unchecked play/pause button and the preview surface. Once the surface exists, it seeks the
 * preview back to the trim pointer. A successful timelapse gallery result becomes a new timelapse
 * project: it is stored as current, saved as a new project, thumbnail loading starts, and the pan
 * and zoom checkboxes are synced to it. Back pauses a running preview, or else pauses music and
 * closes the activity.
 */
package com.dranoto.samc.timelapse.activity.state;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranoto.dsg.aos.ct.ImageItem;
import com.dranoto.dsg.aos.ct.PanType;
import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.dsg.aos.ct.ZoomType;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.item.ItemStore;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.timelapse.action.PlayPauseAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.SimpleTrimVideoView;

import java.util.List;

public class TimelapseActivityDefaultState extends TimelapseActivityState {

    private static final String TAG = "com.dranoto.samc.timelapse.activity.state.TimelapseDefaultActivityState";

    /**
     * Undoes what the play state may have done to the play/pause button, such as setting it GONE,
     * before the parent's switch logic runs.
     */
    @Override
    public void switchFrom(Context context, Object from) {
        TimelapseActivity timelapseActivity = ContextUtil.toTimelapseActivity(context);
        timelapseActivity.getButtonPlayPause().setEnabled(true);
        timelapseActivity.getButtonPlayPause().setVisibility(View.VISIBLE);
        timelapseActivity.getButtonPlayPause().setChecked(false);
        timelapseActivity.getSurfaceView().setVisibility(View.VISIBLE);
        super.switchFrom(context, from);
    }

    /**
     * A seek made before the surface exists shows nothing, so once the surface is created the
     * preview seeks again to the pointer, as a fraction of the trimmed span.
     */
    @Override
    public void surfaceCreated(SamcActivity activity, SurfaceHolder holder) {
        super.surfaceCreated(activity, holder);
        if (ItemStore.getItemStore(activity).getCurrentTimelapseProject() != null) {
            SimpleTrimVideoView trimHandler = ContextUtil.toTimelapseActivity(activity).getTrimVideoView();
            float factor = (trimHandler.getCurrentPositionPointer() - trimHandler.getTrimLeft())
                    / (trimHandler.getTrimRight() - trimHandler.getTrimLeft());
            SamcUtil.seekFromTimelapse(activity, new Pointer(0, factor));
        }
    }

    @Override
    public boolean onActivityResult(SamcActivity samcActivity, int requestCode, int resultCode,
                                    Intent data) {
        // Only request REQUEST_CODE_LAUNCH_TIMELAPSE_GALLERY is handled here; every other result goes to the parent state.
        if (requestCode != ActivityStateConstant.REQUEST_CODE_LAUNCH_TIMELAPSE_GALLERY)
            return super.onActivityResult(samcActivity, requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            TimelapseActivity timelapseActivity = ContextUtil.toTimelapseActivity(samcActivity);
            ItemStore itemStore = ItemStore.getItemStore(samcActivity);
            Intent timelapseIntent = data;
            // A RESULT_OK intent is expected to carry extras holding key.timelapse.folder, because
            // the extras are read without a null check.
            String folder = timelapseIntent.getExtras().getString("key.timelapse.folder");

            TimelapseProject timelapseProject = new TimelapseProject();
            timelapseProject.setFolder(folder);
            timelapseProject.setTrimLeft(0);
            timelapseProject.setTrimRight(1);
            // The new project becomes current before its thumbnails start loading, and the preview
            // then seeks to its start with factor 0.
            itemStore.setCurrentTimelapseProject(timelapseProject);
            createTimelineThumbsForTimelapse(timelapseActivity, timelapseProject);

            SamcUtil.seekFromTimelapse(samcActivity, new Pointer(0, 0));

            // A separate Project record with the default timelapse name is made current and saved,
            // and the timelapse item is saved under it afterwards.
            Project project = new Project();
            samcActivity.getSamcApplication().setCurrentProject(project);
            project.setName(samcActivity.getSamcApplication().getProjectService()
                    .getDefaultProjectName(samcActivity.getSamcApplication(),
                                           ProjectType.TIMELAPSE));
            project.setType(ProjectType.TIMELAPSE);
            samcActivity.getSamcApplication().getProjectService().saveProject(project);
            samcActivity.getSamcApplication().getProjectService()
                    .saveTimelapseItem(project, timelapseProject);

            // Exactly one of pan left and pan right is checked for PAN_LEFT or PAN_RIGHT; any
            // other value, including null, clears both.
            if (timelapseProject.getPanType() == PanType.PAN_LEFT) {
                timelapseActivity.getButtonPanLeft().setChecked(true);
                timelapseActivity.getButtonPanRight().setChecked(false);
            } else if (timelapseProject.getPanType() == PanType.PAN_RIGHT) {
                timelapseActivity.getButtonPanLeft().setChecked(false);
                timelapseActivity.getButtonPanRight().setChecked(true);
            } else {
                timelapseActivity.getButtonPanLeft().setChecked(false);
                timelapseActivity.getButtonPanRight().setChecked(false);
            }

            // The zoom checkboxes follow the same rule with ZOOM_IN and ZOOM_OUT.
            if (timelapseProject.getZoomType() == ZoomType.ZOOM_IN) {
                timelapseActivity.getButtonZoomIn().setChecked(true);
                timelapseActivity.getButtonZoomOut().setChecked(false);
            } else if (timelapseProject.getZoomType() == ZoomType.ZOOM_OUT) {
                timelapseActivity.getButtonZoomIn().setChecked(false);
                timelapseActivity.getButtonZoomOut().setChecked(true);
            } else {
                timelapseActivity.getButtonZoomIn().setChecked(false);
                timelapseActivity.getButtonZoomOut().setChecked(false);
            }
        } else {
            // Any result other than RESULT_OK, such as a cancelled gallery, finishes the activity
            // rather than leaving it with no project.
            samcActivity.finish();
        }
        // Returns true for request REQUEST_CODE_LAUNCH_TIMELAPSE_GALLERY on both paths, marking the result as consumed.
        return true;
    }

    /**
     * Starts building the project's media list through createMediaListInBackground. In its
     * callback, it fills seven timeline thumbnails with images spread through that list. The
     * timeline frame is expected to hold at least seven ImageView children.
     */
    public static void createTimelineThumbsForTimelapse(final TimelapseActivity timelapseActivity,
                                                         final TimelapseProject currentTimelapseProject) {
        currentTimelapseProject.createMediaListInBackground(timelapseActivity, new Runnable() {

            @Override
            public void run() {
                List<ImageItem> mediaList = currentTimelapseProject.mediaList;
                currentTimelapseProject.setOriginalMediaListSize();
                int mediaListSize = mediaList.size();

                // update the thumb images
                LinearLayout timelineThumbs = timelapseActivity.getFrameTimelineThumbs();
                for (int i = 0; i < 7; i++) {
                    final ImageView imageView = (ImageView) timelineThumbs.getChildAt(i);
                    // choose media for index
                    ImageItem imageInfo = mediaList.get((i * mediaListSize) / 7);
                    String imagePath = imageInfo.imagePath;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first decode only fills outWidth and outHeight in options; it allocates
                    // no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    // Calculate inSampleSize
                    options.inJustDecodeBounds = false;
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                    int sampling = 1;
                    int samplingWidth = imageWidth / 2;
                    int samplingHeight = imageHeight / 2;
                    // Doubles the sample size while both halved sides stay above 196. A 4000x3000
                    // image steps 2000x1500, 1000x750, 500x375, 250x187 and stops at sampling 8,
                    // decoding to 500x375. A 300x300 image keeps sampling 1.
                    while (samplingWidth > 196 && samplingHeight > 196) {
                        sampling *= 2;
                        samplingWidth /= 2;
                        samplingHeight /= 2;

                    }
                    options.inSampleSize = sampling;

                    final Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

                    // The bitmap is handed over with the ImageView's post, so setImageBitmap runs
                    // on the UI thread, where views must be changed.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }
    /**
     * If the activity's current state is PLAY_PREVIEW, Back only pauses playback; otherwise it
     * pauses music and finishes. This method returns false on both paths, while the play state
     * returns true.
     */
    @Override
    public boolean onBackPressed(SamcActivity activity) {
        TimelapseActivity timelapseActivity = ContextUtil.toTimelapseActivity(activity);
        if (timelapseActivity.getCurrentState().getStateEnum()
                .equals(ActivityStateConstant.TimelapseState.PLAY_PREVIEW)) {
            PlayPauseAction.onPausePlay(activity);
        } else {
            SamcUtil.pauseMusicPlay(timelapseActivity);
            timelapseActivity.finish();
        }
        return false;
    }
}
