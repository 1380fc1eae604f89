/*
 * Static helpers shared by the editor, split-and-trim, time-remap, timelapse and export screens:
 * they pick media through system intents, read video metadata and frames, build center-cropped
 * thumbnail strips, split clips, and drive seeking, preview playback and background music. Most
 * methods take an activity, or a Context that ContextUtil converts to one, read the current
 * Project from SamcApplication, and change its VideoItems in memory. Where they change clips they
 * also persist them through the project service. Thumbnail strips fill asynchronously: the engine
 * calls onThumbnailUpdate once per frame, then onUpdateScreenAfterCapture, whose posted runnable
 * refreshes the controls. Editor and timelapse music use two separate static MediaPlayers, and
 * setMusicPlay must run before the progress runnables, because they reach the activity through the
 * weak references it sets.
 */
package com.dranoto.samc.util;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoframegenerator.FrameEffect;
import com.dranoto.dsg.mmap.api.videoframegenerator.FrameSize;
import com.dranoto.dsg.mmap.api.videoframegenerator.FrameTime;
import com.dranoto.dsg.mmap.api.videoframegenerator.GetFrameParam;
import com.dranoto.dsg.mmap.api.videoframegenerator.InitParam;
import com.dranoto.dsg.mmap.api.videoframegenerator.OnFrameAvailableListener;
import com.dranoto.dsg.mmap.api.videoframegenerator.VideoFrameGenerator;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.credit.CreditDetail;
import com.dranoto.samc.credit.CreditStore;
import com.dranoto.samc.editor.action.OnClickTimelineSeekAction;
import com.dranoto.samc.editor.action.OnProgressUpdatePreviewAction;
import com.dranoto.samc.editor.action.OnTimelineSeekItemLongClickAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.engine.SamcEngine;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.view.CreditItemView;
import com.dranoto.samc.view.MultiSegmentView;
import com.dranoto.samc.view.TimelineItemVew;
import com.dranoto.samc.view.TrimVideoView;
import com.dranoto.samc.view.ViewUtil;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnLongClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnProgressUpdateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SamcConstants only to use its constants, such as TRIM_VIEW_ZOOM_IN_DURATION_US,
 * without qualification. All state is static, so the editor and timelapse screens share one set of
 * players, activity references and request ids for the whole process.
 */
public class SamcUtil implements SamcConstants {

    /**
     * Minimum length in milliseconds of each part a cut may leave. split and splitForSplitAndTrim
     * refuse a cut with less than this on either side. The split-and-trim screen also disables
     * both trim buttons when the trim interval is at most this plus 200, which is 1200 ms.
     */
    private static final int LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION = 1000;

    /**
     * Log tag for the Log.i calls in updateIntervalsOnTrimConfirm, seek and both getArtworkQuick
     * overloads.
     */
    private static final String TAG = "com.dranoto.samc.util.SamcUtil";

    /**
     * The clips after slot move up by one index and are saved, so that the stored order stays the
     * timeline's once a clip has gone into the slot (a split's second part, an added clip).
     */
    public static void shiftVideoItemsAfter(SamcApplication samcApplication, int slot) {
        Project project = samcApplication.getCurrentProject();
        // The caller must run this before the new clip is inserted into the project list;
        // otherwise the loop would also renumber the new clip. Example: clips at list positions 0
        // to 3 and slot 1; positions 2 and 3 go from index 2 and 3 to 3 and 4, which leaves index
        // 2 free for the clip saved next.
        for (int i = slot + 1; i < project.getVideoItems().size(); i++) {
            VideoItem afterItem = project.getVideoItems().get(i);
            afterItem.setIndex(afterItem.getIndex() + 1);
            samcApplication.getProjectService().updateVideoItem(project, afterItem);
        }
    }

    /**
     * Editor music player. setMusicPlay(EditorActivity) creates a new instance,
     * releaseMusicPlay(EditorActivity) releases it and sets it to null, and the editor's progress
     * runnable stops rescheduling once it is null.
     */
    private static MediaPlayer mMediaPlayer = null;
    /**
     * Timelapse music player, kept apart from the editor one so the two screens never share
     * playback state. Its life cycle mirrors mMediaPlayer through the TimelapseActivity overloads.
     */
    private static MediaPlayer mMediaPlayerTL = null;

    /**
     * The static runnables cannot capture an activity, so they fetch it through these references.
     * setMusicPlay assigns them. Until the first setMusicPlay call the fields are null, and
     * getEditorActivity or getTimelapseActivity would throw a NullPointerException. After the
     * activity is collected, get() returns null.
     */
    private static WeakReference<EditorActivity> mEditorActivity;
    /**
     * Timelapse counterpart of mEditorActivity, assigned only by setMusicPlay(TimelapseActivity).
     */
    private static WeakReference<TimelapseActivity> mTimelapseActivity;

    /**
     * Holds the id of the newest long-touch thumbnail request on the time-remap screen. Each
     * request stores its own id, taken from System.currentTimeMillis(). When a newer request has
     * replaced this field, the older callback's runnable returns early.
     */
    public static long lastRequestId = 0L;

    /**
     * on click listener of timeline seek
     */
    private final static ActionBasedOnClickListener ON_CLICK_TIMELINE_SEEK =
            new ActionBasedOnClickListener(
                    new OnClickTimelineSeekAction());


    /**
     * on long click listener of timeline seek item
     */
    private final static ActionBasedOnLongClickListener ON_LONGCLICK_TIMELINE_SEEK_ITEM =
            new ActionBasedOnLongClickListener(new OnTimelineSeekItemLongClickAction());

    /**
     * Invoke file manager
     */
    public static void performFileSearch(Activity activity, int requestCode) {

        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to show only videos, using the video MIME data type.
        intent.setType("video/*");

        // The chosen document comes back in the activity's onActivityResult with this requestCode,
        // which the caller uses to tell this result from the picker results below.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens a picker for video entries through ACTION_PICK with the video directory MIME type. The
     * selection returns to onActivityResult under requestCode.
     */
    public static void performChooseVideo(Activity activity, int requestCode) {
        Intent i = new Intent();

        i.setAction(Intent.ACTION_PICK);
        i.setType("vnd.android.cursor.dir/video");

        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Same as performChooseVideo, but the picker targets the external audio collection, so the
     * result is a content Uri of a track.
     */
    public static void performChooseMusic(Activity activity, int requestCode) {
        Intent i = new Intent();

        i.setAction(Intent.ACTION_PICK);
        i.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Get image file path
     */
    public static String getImageFilePath(Uri uri, ContentResolver contentResolver) {
        // Reads only the DATA column for the given Uri. The cursor must not be null. When it has
        // no rows, moveToFirst is false and the method returns null after closing the cursor.
        Cursor cursor = MediaStore.Images.Media.query(
                contentResolver,
                uri,
                new String[]{MediaStore.Images.Media.DATA});

        // Only the first row is used; the cursor is closed on both the found and the empty path.
        if(cursor.moveToFirst()){
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            cursor.close();
            return filePath;
        }
        cursor.close();
        return null;
    }

    /**
     * Video counterpart of getImageFilePath, with the same first-row-or-null rule and the same
     * cursor closing on both paths.
     */
    public static String getVideoFilePath(Uri uri, ContentResolver contentResolver) {
        Cursor cursor = MediaStore.Video.query(
                contentResolver,
                uri,
                new String[]{MediaStore.Video.Media.DATA});

        if(cursor.moveToFirst()){
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            cursor.close();
            return filePath;
        }
        cursor.close();
        return null;
    }

    /**
     * Fills height, width, portrait flag, duration and original duration of the item from the file
     * at its video path. Later code depends on these values: the thumbnail strips swap width and
     * height by the portrait flag, and split copies width and height from them.
     */
    public static void getVideoMetaData(VideoItem item) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // A missing file leaves every field of the item unchanged, and nothing is thrown.
            if(new File(item.getVideoPath()).exists()){
                mmr.setDataSource(item.getVideoPath());
                // extractMetadata returns null for an absent key, and Integer.valueOf(null) throws
                // a NumberFormatException, which the catch below swallows. Fields set before the
                // failure keep their new values. Duration is stored last, so a file without
                // rotation metadata gets width and height but no duration.
                Integer videoDuration = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                item.setVideoHeight(Integer.valueOf
                        (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                item.setVideoWidth(Integer.valueOf
                        (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));

                // Rotation 90 or 270 marks the clip as portrait; any other value, including 0 and
                // 180, marks it as landscape. Example: a phone clip stored as 1920x1080 with
                // rotation 90 becomes portrait.
                if (Integer.valueOf(
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) == 90
                        ||Integer.valueOf(
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) == 270) {
                    item.setIsPortrait(true);
                }
                else {
                    item.setIsPortrait(false);
                }

                // Both duration fields start equal here. The original duration keeps the full file
                // length for use elsewhere in the program.
                item.setVideoDuration(videoDuration);
                item.setOriginalVideoDuration(videoDuration);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success, on a missing file and after a swallowed exception. releaseRetriever
            // passes on anything release() throws.
            releaseRetriever(mmr);
        }
    }

    /**
     * load thumbnails and add on the trim screen of the split and trim
     *
     * @param activity SplitAndTrimAcivity
     */
    public static void onCaptureImagesForSplitAndTrimActivity(final SplitAndTrimActivity activity) {
        // The screen enters EMPTY while thumbnails load. Taps on clip thumbnails are ignored in
        // that state, and the post-capture runnable returns to DEFAULT only if the state is still
        // EMPTY.
        activity.switchState((SplitAndTrimActivity) activity, ActivityStateConstant.SplitAndTrimState.EMPTY);
        activity.getCaptureButton().setVisibility(View.GONE);
        final TrimVideoView trimVideoView = activity.getTrimVideoView();
        trimVideoView.setVisibility(View.GONE);
        trimVideoView.setReferesh(true);
        // The strip's layout transition is removed before the strip is cleared, so removing the
        // old thumbnails is not animated. The long-touch code installs a transition again only for
        // its zoom animation.
        activity.getTrimListView().setLayoutTransition(null);
        activity.getTrimListView().removeAllViews();

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int deviceWidth = outMetrics.widthPixels;
        // The seven thumbnails are square and each is about one 7.8th of the screen width.
        // Example: a screen 1080 px wide gives (int)(1080 / 7.8) = 138 px per thumbnail.
        final int imageWidth = (int) (deviceWidth / 7.8);

        final Project currentProject = activity.getSamcApplication().getCurrentProject();
        final VideoItem videoItem = currentProject.getVideoItems().get(currentProject.getSelectedIndexForSplitTimeRemap());
        // For landscape clips the stored width and height are swapped before the quarter size is
        // requested. Example: landscape 1920x1080 gives videoHeight 1920 and videoWidth 1080, so
        // 480 and 270 are passed. A portrait clip passes its stored height and width divided by 4.
        int videoHeight = videoItem.getIsPortrait()?videoItem.getVideoHeight():videoItem.getVideoWidth();
        int videoWidth = videoItem.getIsPortrait()?videoItem.getVideoWidth():videoItem.getVideoHeight();

        final SamcApplication samcApplication = activity.getSamcApplication();
        final Project project = samcApplication.getCurrentProject();
        final VideoItem item = project.getVideoItems().get(project.getSelectedIndexForSplitTimeRemap());
        // Long-touch zoom is available only when the split interval is longer than 8000 ms.
        trimVideoView.setEnableLongTouchZooming(item.getSplitInterval().getDuration() > 8000 ? true : false);
        // The engine takes microseconds, so the split interval bounds in milliseconds are
        // multiplied by 1000. Example: a split of 2000 to 10000 ms requests frames from 2,000,000
        // to 10,000,000 us.
        activity.getSamcApplication().getSamcEngine().
                getAllThumbnails(videoItem.getVideoPath(), videoHeight / 4, videoWidth / 4,
                        0, videoItem.getIsPortrait(),
                        item.getSplitInterval().getStartTimeMs() * 1000, item.getSplitInterval().getEndTimeMs() * 1000,
                        new SamcEngine.ThumbnailUpdateListener() {
                            // Holds the frame being cropped. It is recycled right after it is
                            // drawn into the square copy, so it must not be reused once the
                            // callback returns.
                            private Bitmap consecutiveFrame;

                            @Override
                            public void onThumbnailUpdate(int errorCode, int seq, Bitmap bitmap) {

                                // Once the strip holds seven thumbnails, any further frames are
                                // dropped.
                                if (activity.getTrimListView().getChildCount() == 7) return;

                                // Only callbacks with error code -2 and a non-null bitmap produce
                                // a thumbnail; any other combination is ignored.
                                if (errorCode != -2 || bitmap == null) {
                                    return;
                                }
                                consecutiveFrame = bitmap;
                                // Center crop: the largest centered square of the frame is scaled
                                // into an imageWidth square. Example: a 480x270 frame gives
                                // cropSize 270 and source rect (105, 0, 375, 270).
                                Bitmap cropped = Bitmap.createBitmap(imageWidth, imageWidth, Bitmap.Config.ARGB_8888);
                                if (consecutiveFrame != null) {
                                    int cropSize = Math.min(consecutiveFrame.getWidth(),
                                            consecutiveFrame.getHeight());
                                    Canvas canvas = new Canvas(cropped);
                                    canvas.drawBitmap(consecutiveFrame,
                                            new Rect(
                                                    (consecutiveFrame.getWidth() - cropSize) / 2,
                                                    (consecutiveFrame.getHeight() - cropSize) / 2,
                                                    (consecutiveFrame.getWidth() + cropSize) / 2,
                                                    (consecutiveFrame.getHeight() + cropSize) / 2),
                                            new Rect(0, 0, cropped.getWidth(), cropped.getHeight()),
                                            null);
                                    //recycle bitmap after being cropped.
                                    consecutiveFrame.recycle();
                                }
                                LayoutInflater inflater = (LayoutInflater) activity
                                        .getApplicationContext().getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
                                // Each thumbnail is a fresh trim_video_item inflated without a
                                // parent; its ImageView's layout params are then resized to the
                                // square width.
                                ViewGroup imageThumbItem = (ViewGroup) inflater.inflate(R.layout.trim_video_item, null);
                                imageThumbItem.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                                ImageView imageView = imageThumbItem.findViewById(R.id.img_thumb);
                                imageView.getLayoutParams().width = imageWidth;
                                imageView.getLayoutParams().height = imageWidth;
                                imageView.setImageBitmap(cropped);
                                // Integer.MAX_VALUE read as an ARGB int is 0x7FFFFFFF: alpha 0x7F
                                // with full red, green and blue, a half-transparent white behind
                                // the image.
                                int color= Integer.MAX_VALUE;
                                imageThumbItem.setBackgroundColor(color);
                                // The thumbnail shows the clip's rotation. A flip of -1 is applied
                                // as scaleX -1, which mirrors it horizontally.
                                imageThumbItem.setRotation(videoItem.getRotation());
                                if(videoItem.getFlip() == -1)
                                    imageThumbItem.setScaleX(videoItem.getFlip());
                                if(videoItem.getRotation() == 180)
                                    imageThumbItem.setRotation(videoItem.getRotation());

                                // Thumbnails are appended in the order the callbacks arrive, which
                                // gives the left-to-right time order of the strip.
                                activity.getTrimListView().addView(imageThumbItem);
                            }

                            @Override
                            public void onUpdateScreenAfterCapture() {
                                // Runs 300 ms after capture ends, posted on the strip so it
                                // executes on the UI thread.
                                Runnable runble = new Runnable() {
                                    @Override
                                    public void run() {

                                        // Selection -1 means no clip is selected
                                        // (playPreviewForEditor sets it), and then nothing is
                                        // refreshed.
                                        if(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap() == -1) return;
                                        SamcUtil.updateTrimVideoViewForSplitAndTrimActivity(activity);

                                        // The preview is re-sought to the selected clip at the
                                        // shared pointer's factor, so the frame shown matches the
                                        // handle position after the strip is rebuilt.
                                        Pointer pointer = new Pointer(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap(), activity.getSamcApplication().getCurPointer().factor);
                                        seekFromSplitAndTrimActivity(activity, pointer);

                                        // Leaves EMPTY only if nothing else changed the state
                                        // during the 300 ms delay.
                                        if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.SplitAndTrimState.EMPTY))
                                            activity.switchState(activity, ActivityStateConstant
                                                    .SplitAndTrimState.DEFAULT);

                                        activity.getButtonTrim().setEnabled(false);

                                        // Split is allowed only when the pointer lies more than
                                        // 1000 ms into the split interval. Example: duration 8000
                                        // ms at factor 0.1 gives 8000 * 0.1 * 1000 = 800,000,
                                        // which is not above 1,000,000, so split stays disabled;
                                        // at factor 0.2 the value is 1,600,000 and split is
                                        // enabled.
                                        if (activity.getSamcApplication().getCurrentProject().
                                                getCurrentEditVideoItem().getSplitInterval().getDuration()
                                                * activity.getSamcApplication().getCurPointer().factor * 1000.0f > 1000000.0f)
                                            activity.getButtonSplit().setEnabled(true);
                                        else
                                            activity.getButtonSplit().setEnabled(false);

                                        // A trim of at most 1200 ms cannot shrink any further, so
                                        // both trim buttons are disabled. Example: a 1100 ms trim
                                        // disables both buttons.
                                        if(videoItem.getTrimInterval().getDuration() <= LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION + 200) {
                                            activity.getTrimInButton().setEnabled(false);
                                            activity.getTrimOutButton().setEnabled(false);
                                        }else {
                                            // At factor 0 the pointer sits on the trim start, so
                                            // only the trim-in button is disabled.
                                            if(activity.getSamcApplication().getCurPointer().factor == 0)
                                                activity.getTrimInButton().setEnabled(false);
                                        }

                                        // The capture button was hidden at the start of this
                                        // method; it comes back only after thumbnails and controls
                                        // are refreshed.
                                        activity.getCaptureButton().setVisibility(View.VISIBLE);
                                    }
                                };

                                activity.getTrimListView().postDelayed(runble, 300);
                            }
                        });
    }

    /**
     * load thumbnails to the left and right of the selected thumbnail and add on the trim screen of the split and trim
     *
     * @param activity SplitAndTrimActivity
     */
    public static void onCaptureImagesForSplitAndTrimActivityLongTouch(final SplitAndTrimActivity activity) {

        // Drops the zoom thumbnails of any earlier long touch first. This keeps the strip at its
        // seven base thumbnails plus at most seven new ones, which the cap of 14 below enforces.
        removeSeletecedImageViews(activity);

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int deviceWidth = outMetrics.widthPixels;
        final int imageWidth = (int) (deviceWidth / 7.8);

        final SamcApplication samcApplication = activity.getSamcApplication();
        final Project currentProject = samcApplication.getCurrentProject();
        final VideoItem videoItem = currentProject.getVideoItems().get(currentProject.getSelectedIndexForSplitTimeRemap());
        int videoHeight = videoItem.getIsPortrait()?videoItem.getVideoHeight():videoItem.getVideoWidth();
        int videoWidth = videoItem.getIsPortrait()?videoItem.getVideoWidth():videoItem.getVideoHeight();

        final TrimVideoView trimVideoView = activity.getTrimVideoView();
        trimVideoView.setReferesh(false);
        // Fraction 0 to 1 along the strip where the finger is.
        final float selectedPosition = trimVideoView.getCurrentTouchHandelPosition();
        // Index in the base strip where the zoom thumbnails are inserted. Example: 0.25 * 7 =
        // 1.75, truncated to 1.
        final int addedPosition = (int) (selectedPosition * 7.0f);
        final Interval splitInterval = videoItem.getSplitInterval();
        final long originalVideoDurationMs = splitInterval.getDuration();
        // Touch time in microseconds inside the split interval. Example: split 10,000 to 18,000 ms
        // and position 0.25 give 10,000,000 + 8000 * 0.25 * 1000 = 12,000,000 us.
        final float touchPositionUs = (long) (splitInterval.getStartTimeMs() * 1000 + originalVideoDurationMs * selectedPosition * 1000);
        // The zoom window is TRIM_VIEW_ZOOM_IN_DURATION_US long and is placed so that the touch
        // point sits at the same fraction inside it as on the strip: a share selectedPosition of
        // the window lies before the touch and the rest after it.
        final long zoomInStartTimePosition = (long)(touchPositionUs - TRIM_VIEW_ZOOM_IN_DURATION_US * selectedPosition);
        final long zoomInEndTimePosition = (long)(touchPositionUs + TRIM_VIEW_ZOOM_IN_DURATION_US * (1 - selectedPosition));

        samcApplication.getSamcEngine().
                getAllThumbnails(videoItem.getVideoPath(), videoHeight / 4, videoWidth / 4,
                        0, videoItem.getIsPortrait(),
                        zoomInStartTimePosition, zoomInEndTimePosition,
                        new SamcEngine.ThumbnailUpdateListener() {
                            private Bitmap consecutiveFrame;
                            // Offset of the next insertion, so the zoom thumbnails stay in arrival
                            // order after addedPosition.
                            private int count = 0;
                            @Override
                            public void onThumbnailUpdate(int errorCode, int seq, Bitmap bitmap) {

                                // 14 is the seven base thumbnails plus seven zoom thumbnails;
                                // further frames are dropped.
                                if (activity.getTrimListView().getChildCount() == 14)
                                    return;

                                if (errorCode != -2 || bitmap == null) {
                                    return;
                                }
                                consecutiveFrame = bitmap;
                                Bitmap cropped = Bitmap.createBitmap(imageWidth, imageWidth, Bitmap.Config.ARGB_8888);
                                if (consecutiveFrame != null) {
                                    int cropSize = Math.min(consecutiveFrame.getWidth(),
                                            consecutiveFrame.getHeight());
                                    Canvas canvas = new Canvas(cropped);
                                    canvas.drawBitmap(consecutiveFrame,
                                            new Rect(
                                                    (consecutiveFrame.getWidth() - cropSize) / 2,
                                                    (consecutiveFrame.getHeight() - cropSize) / 2,
                                                    (consecutiveFrame.getWidth() + cropSize) / 2,
                                                    (consecutiveFrame.getHeight() + cropSize) / 2),
                                            new Rect(0, 0, cropped.getWidth(), cropped.getHeight()),
                                            null);
                                    //recycle bitmap after being cropped.
                                    consecutiveFrame.recycle();
                                }

                                LayoutInflater inflater = (LayoutInflater) activity
                                        .getApplicationContext().getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
                                ViewGroup imageThumbItem = (ViewGroup) inflater.inflate(R.layout.trim_video_item, null);
                                imageThumbItem.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                                ImageView imageView = imageThumbItem.findViewById(R.id.img_thumb);
                                // The selected flag marks zoom thumbnails.
                                // removeSeletecedImageViews and the width swap below tell them
                                // apart from base thumbnails by this flag alone.
                                imageView.setSelected(true);
                                // Width 0 keeps the zoom thumbnail invisible until the width swap
                                // in onUpdateScreenAfterCapture.
                                imageView.getLayoutParams().width = 0;
                                imageView.getLayoutParams().height = imageWidth;
                                imageView.setImageBitmap(cropped);
                                // Zoom thumbnails get a red background on the image itself, in
                                // addition to the half-transparent white on the item that base
                                // thumbnails also get.
                                int color= Color.RED;
                                imageView.setBackgroundColor(color);
                                color= Integer.MAX_VALUE;
                                imageThumbItem.setBackgroundColor(color);
                                imageThumbItem.setRotation(videoItem.getRotation());
                                if(videoItem.getFlip() == -1)
                                    imageThumbItem.setScaleX(videoItem.getFlip());
                                if(videoItem.getRotation() == 180){
                                    imageThumbItem.setRotation(videoItem.getRotation());
                                }

                                // Inserted at consecutive positions from addedPosition, which
                                // pushes the base thumbnails after that point to the right.
                                // Example: addedPosition 1 puts the zoom thumbnails at 1, 2, 3 and
                                // so on.
                                activity.getTrimListView().addView(imageThumbItem, addedPosition + count ++);
                            }

                            @Override
                            public void onUpdateScreenAfterCapture() {

                                activity.getTrimListView().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // If the finger was lifted before capture finished, the
                                        // zoom is skipped; the new thumbnails stay in the strip at
                                        // width 0.
                                        if (!trimVideoView.isUnderTouch())
                                            return;

                                        long zoomInDuration = originalVideoDurationMs * 1000;
                                        long startTrimDuration = zoomInStartTimePosition - splitInterval.getStartTimeMs()  * 1000;
                                        long endTrimDuration = zoomInEndTimePosition - splitInterval.getStartTimeMs()  * 1000;
                                        // Passes the start of the zoom window and its length, each
                                        // as a fraction of the split duration. Example: split
                                        // starting at 10,000 ms and lasting 8000 ms, with a window
                                        // from 11,000,000 to 15,000,000 us, gives start 1,000,000
                                        // / 8,000,000 = 0.125 and length 0.625 - 0.125 = 0.5.
                                        trimVideoView.setZoomIn(startTrimDuration * 1.0f / zoomInDuration, (endTrimDuration * 1.0f / zoomInDuration) - (startTrimDuration * 1.0f / zoomInDuration));

                                        LinearLayout listView = activity.getTrimListView();
                                        // A new transition with CHANGING enabled animates the
                                        // width changes below. endTransition removes it once no
                                        // transition is running, so later rebuilds of the strip
                                        // are not animated.
                                        listView.setLayoutTransition(new LayoutTransition());
                                        listView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                                        listView.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
                                            @Override
                                            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                                            }

                                            @Override
                                            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                                                if (!transition.isRunning()) {
                                                    listView.setLayoutTransition(null);
                                                }
                                            }
                                        });

                                        final int listViewCount = listView.getChildCount();
                                        // Zoom thumbnails grow to the full square width and base
                                        // thumbnails shrink to 0, so the zoomed frames visually
                                        // replace the strip.
                                        for (int i = 0; i < listViewCount; i++) {
                                            ViewGroup viewGroup = (ViewGroup) listView.getChildAt(i);
                                            View view = viewGroup.getChildAt(0);
                                            ViewGroup.LayoutParams params1 = view.getLayoutParams();

                                            if (view.isSelected()) {
                                                params1.width = imageWidth;
                                            } else {
                                                params1.width = 0;
                                            }
                                            view.setLayoutParams(params1);
                                        }
                                        listView.requestLayout();
                                    }
                                });
                            }
                        });
    }

    /**
     * remove selected images
     *
     * @param activity SplitAndTrimActivity
     */
    private static void removeSeletecedImageViews(SplitAndTrimActivity activity) {
        LinearLayout listView = activity.getTrimListView();

        final int listViewCount = listView.getChildCount();
        if (listViewCount > 7) {

            // Matches are collected first and removed afterwards, because removing inside the
            // index loop would shift the positions still to be read.
            List<View> unSeletView = new ArrayList<>();
            for (int i = 0; i < listViewCount; i++) {
                ViewGroup viewGroup = (ViewGroup) listView.getChildAt(i);
                View view = viewGroup.getChildAt(0);
                if (view.isSelected()) {
                    unSeletView.add(viewGroup);
                }
            }
            for (View view : unSeletView) {
                listView.removeView(view);
            }
        }
    }

    /**
     * load thumbnails and add on the time-remap screen of the time-remap
     *
     * @param activity TimeRemapActivity
     */
    public static void onCaptureImagesForTimeRemapActivity(final TimeRemapActivity activity) {
        // EMPTY makes the clip thumbnail click handler in loadTimeRemapThumbnails ignore taps
        // until the runnable below returns the screen to DEFAULT.
        activity.switchState((TimeRemapActivity) activity, ActivityStateConstant.TimeRemapState.EMPTY);
        // The speed segment view stays hidden until updateEditTimeRemapView shows it again after
        // capture.
        activity.getViewSpeedSegment().setVisibility(View.GONE);
        activity.getTimeRemapListView().setLayoutTransition(null);
        activity.getTimeRemapListView().removeAllViews();

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int deviceWidth = outMetrics.widthPixels;
        final int imageWidth = (int) (deviceWidth / 7.8);

        final Project currentProject = activity.getSamcApplication().getCurrentProject();
        final VideoItem videoItem = currentProject.getVideoItems().get(currentProject.getSelectedIndexForSplitTimeRemap());
        final int videoHeight = videoItem.getIsPortrait()?videoItem.getVideoHeight():videoItem.getVideoWidth();
        final int videoWidth = videoItem.getIsPortrait()?videoItem.getVideoWidth():videoItem.getVideoHeight();

        final SamcApplication samcApplication = activity.getSamcApplication();
        final Project project = samcApplication.getCurrentProject();
        final VideoItem item = project.getVideoItems().get(project.getSelectedIndexForSplitTimeRemap());
        final Interval splitInterval = item.getSplitInterval();

        activity.getSamcApplication().getSamcEngine().
                getAllThumbnails(videoItem.getVideoPath(), videoHeight / 4, videoWidth / 4,
                        0, videoItem.getIsPortrait(),
                        splitInterval.getStartTimeMs() * 1000, splitInterval.getEndTimeMs() * 1000,
                        new SamcEngine.ThumbnailUpdateListener() {
                            private Bitmap consecutiveFrame;

                            @Override
                            public void onThumbnailUpdate(int errorCode, int seq, Bitmap bitmap) {

                                if (activity.getTimeRemapListView().getChildCount() == 7) return;

                                if (errorCode != -2 || bitmap == null) {
                                    return;
                                }
                                consecutiveFrame = bitmap;
                                Bitmap cropped = Bitmap.createBitmap(imageWidth, imageWidth, Bitmap.Config.ARGB_8888);
                                if (consecutiveFrame != null) {
                                    int cropSize = Math.min(consecutiveFrame.getWidth(),
                                            consecutiveFrame.getHeight());
                                    Canvas canvas = new Canvas(cropped);
                                    canvas.drawBitmap(consecutiveFrame,
                                            new Rect(
                                                    (consecutiveFrame.getWidth() - cropSize) / 2,
                                                    (consecutiveFrame.getHeight() - cropSize) / 2,
                                                    (consecutiveFrame.getWidth() + cropSize) / 2,
                                                    (consecutiveFrame.getHeight() + cropSize) / 2),
                                            new Rect(0, 0, cropped.getWidth(), cropped.getHeight()),
                                            null);
                                    //recycle bitmap after being cropped.
                                    consecutiveFrame.recycle();
                                }
                                LayoutInflater inflater = (LayoutInflater) activity
                                        .getApplicationContext().getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
                                ViewGroup imageThumbItem = (ViewGroup) inflater.inflate(R.layout.trim_video_item, null);
                                imageThumbItem.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                                ImageView imageView = imageThumbItem.findViewById(R.id.img_thumb);
                                imageView.getLayoutParams().width = imageWidth;
                                imageView.getLayoutParams().height = imageWidth;
                                imageView.setImageBitmap(cropped);
                                // Unlike the split-and-trim strip, these thumbnails get no
                                // background color and no separate branch for rotation 180. A flip
                                // of -1 is still mirrored with scaleX -1.
                                imageThumbItem.setRotation(videoItem.getRotation());
                                if(videoItem.getFlip() == -1)
                                    imageThumbItem.setScaleX(-1);

                                activity.getTimeRemapListView().addView(imageThumbItem);
                            }

                            @Override
                            public void onUpdateScreenAfterCapture() {
                                //update timelineview
                                Runnable runble = new Runnable() {
                                    @Override
                                    public void run() {

                                        // The pointer is built from the selection and shared
                                        // factor before the view refresh, then used for the seek
                                        // that follows it.
                                        Pointer pointer = new Pointer(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap(), activity.getSamcApplication().getCurPointer().factor);
                                        SamcUtil.updateEditTimeRemapView(activity);
                                        seekFromTimeRemapActivity(activity, pointer);

                                        if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.TimeRemapState.EMPTY))
                                            activity.switchState(activity, ActivityStateConstant
                                                    .TimeRemapState.DEFAULT);
                                    }
                                };
                                // Same 300 ms delayed refresh as the split-and-trim strip.
                                activity.getTimeRemapListView().postDelayed(runble, 300);
                            }
                        });
    }

    /**
     * load thumbnails to the left and right of the selected thumbnail and add on the time-remap screen of the time remap
     *
     * @param activity TimeRemapActivity
     */
    public static void onCaptureImagesForTimeRemapActivityLongTouch(final TimeRemapActivity activity) {
        // The lock on SamcUtil.class covers clearing the strip, computing the window and issuing
        // the request, so two long touches cannot interleave these steps.
        synchronized (SamcUtil.class) {
            removeSeletecedImageViewsForTimeRemap(activity);

            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int deviceWidth = outMetrics.widthPixels;
            final int imageWidth = (int) (deviceWidth / 7.8);

            final SamcApplication samcApplication = activity.getSamcApplication();
            final Project currentProject = samcApplication.getCurrentProject();
            final VideoItem videoItem = currentProject.getVideoItems().get(currentProject.getSelectedIndexForSplitTimeRemap());

            final int videoHeight = videoItem.getIsPortrait()?videoItem.getVideoHeight():videoItem.getVideoWidth();
            final int videoWidth = videoItem.getIsPortrait()?videoItem.getVideoWidth():videoItem.getVideoHeight();

            // The id is written to the shared lastRequestId and kept in this call; only the
            // runnable whose id still matches lastRequestId applies its thumbnails.
            final long requestId = lastRequestId = System.currentTimeMillis();
            final MultiSegmentView viewSpeedSegment = activity.getViewSpeedSegment();
            final float selectedPosition = viewSpeedSegment.getCurrentTouchHandelPosition();
            final int addedPosition = (int)(selectedPosition * 7.0f);
            // Zoom thumbnails are buffered here instead of being added one by one, so a stale
            // request never touches the strip.
            final List<View> horizontalScrolledImages = new ArrayList<>();

            final Interval splitInterval = videoItem.getSplitInterval();
            final long originalVideoDurationMs = splitInterval.getDuration();
            // Same window computation as the split-and-trim long touch: the touch point sits at
            // the same fraction inside a TRIM_VIEW_ZOOM_IN_DURATION_US window as on the strip.
            final float touchPositionUs = (long) (splitInterval.getStartTimeMs() * 1000 + originalVideoDurationMs * selectedPosition * 1000);
            final long zoomInStartTimePosition = (long)(touchPositionUs - TRIM_VIEW_ZOOM_IN_DURATION_US * selectedPosition);
            final long zoomInEndTimePosition = (long)(touchPositionUs + TRIM_VIEW_ZOOM_IN_DURATION_US * (1 - selectedPosition));

            samcApplication.getSamcEngine().
                    getAllThumbnails(videoItem.getVideoPath(), videoHeight / 4, videoWidth / 4,
                            0, videoItem.getIsPortrait(),
                            zoomInStartTimePosition, zoomInEndTimePosition,
                            new SamcEngine.ThumbnailUpdateListener() {
                                private Bitmap consecutiveFrame;

                                @Override
                                public void onThumbnailUpdate(int errorCode, int seq, Bitmap bitmap) {

                                    if (activity.getTimeRemapListView().getChildCount() == 14)
                                        return;
                                    if (errorCode != -2 || bitmap == null) {
                                        return;
                                    }
                                    consecutiveFrame = bitmap;
                                    Bitmap cropped = Bitmap.createBitmap(imageWidth, imageWidth, Bitmap.Config.ARGB_8888);
                                    if (consecutiveFrame != null) {
                                        int cropSize = Math.min(consecutiveFrame.getWidth(),
                                                consecutiveFrame.getHeight());
                                        Canvas canvas = new Canvas(cropped);
                                        canvas.drawBitmap(consecutiveFrame,
                                                new Rect(
                                                        (consecutiveFrame.getWidth() - cropSize) / 2,
                                                        (consecutiveFrame.getHeight() - cropSize) / 2,
                                                        (consecutiveFrame.getWidth() + cropSize) / 2,
                                                        (consecutiveFrame.getHeight() + cropSize) / 2),
                                                new Rect(0, 0, cropped.getWidth(), cropped.getHeight()),
                                                null);
                                        //recycle bitmap after being cropped.
                                        consecutiveFrame.recycle();
                                    }
                                    LayoutInflater inflater = (LayoutInflater) activity
                                            .getApplicationContext().getSystemService(
                                                    Context.LAYOUT_INFLATER_SERVICE);
                                    ViewGroup imageThumbItem = (ViewGroup) inflater.inflate(R.layout.trim_video_item, null);
                                    imageThumbItem.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                                    ImageView imageView = imageThumbItem.findViewById(R.id.img_thumb);
                                    imageView.setSelected(true);
                                    imageView.getLayoutParams().width = 0;
                                    imageView.getLayoutParams().height = imageWidth;
                                    imageView.setImageBitmap(cropped);
                                    int color= Color.RED;
                                    imageView.setBackgroundColor(color);
                                    color= Integer.MAX_VALUE;

                                    imageThumbItem.setBackgroundColor(color);
                                    imageThumbItem.setRotation(videoItem.getRotation());
                                    if(videoItem.getFlip() == -1)
                                        imageThumbItem.setScaleX(videoItem.getFlip());
                                    if(videoItem.getRotation() == 180){
                                        imageThumbItem.setRotation(videoItem.getRotation());
                                    }
                                    // Only buffered here; the strip is changed in
                                    // onUpdateScreenAfterCapture after both guards pass.
                                    horizontalScrolledImages.add(imageThumbItem);
                                }

                                @Override
                                public void onUpdateScreenAfterCapture() {
                                    activity.getTimeRemapListView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skipped when the finger was lifted before capture
                                            // ended.
                                            if (!viewSpeedSegment.isUnderTouch())
                                                return;

                                            // Skipped when a newer long touch has replaced
                                            // lastRequestId since this request began.
                                            if(SamcUtil.lastRequestId != requestId)
                                                return;

                                            long zoomInDuration = originalVideoDurationMs * 1000;
                                            long startTrimScrollingDuration = zoomInStartTimePosition - splitInterval.getStartTimeMs()  * 1000;
                                            long endTrimScrollingDuration = zoomInEndTimePosition - splitInterval.getStartTimeMs()  * 1000;
                                            // Same fractions as the split-and-trim zoom. Example:
                                            // a window starting 1,000,000 us into an 8,000,000 us
                                            // split and ending 5,000,000 us into it gives 0.125
                                            // and 0.5.
                                            viewSpeedSegment.setZoomIn(startTrimScrollingDuration * 1.0f / zoomInDuration, (endTrimScrollingDuration * 1.0f / zoomInDuration) - (startTrimScrollingDuration * 1.0f / zoomInDuration));

                                            LinearLayout listView = activity.getTimeRemapListView();

                                            for(int i = 0; i < horizontalScrolledImages.size(); i++) {
                                                // All buffered thumbnails are inserted at
                                                // consecutive positions from addedPosition, each
                                                // still at width 0.
                                                listView.addView(horizontalScrolledImages.get(i), addedPosition + i);
                                            }
                                            listView.requestLayout();

                                            // The transition and width swap wait for the next
                                            // layout pass, after the new zero-width views have
                                            // been placed. The listener removes itself first, so
                                            // it runs only once.
                                            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                                @Override
                                                public void onLayoutChange(View changedView, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                                    listView.removeOnLayoutChangeListener(this);

                                                    listView.setLayoutTransition(new LayoutTransition());
                                                    listView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                                                    listView.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
                                                        @Override
                                                        public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                                                        }

                                                        @Override
                                                        public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                                                            if (!transition.isRunning()) {
                                                                listView.setLayoutTransition(null);
                                                            }
                                                        }
                                                    });

                                                    // Zoom thumbnails grow to full width and base
                                                    // thumbnails shrink to 0, animated by the CHANGING
                                                    // transition just installed.
                                                    final int listViewCount = listView.getChildCount();
                                                    for (int i = 0; i < listViewCount; i++) {
                                                        ViewGroup viewGroup = (ViewGroup) listView.getChildAt(i);
                                                        View view = viewGroup.getChildAt(0);
                                                        ViewGroup.LayoutParams params = view.getLayoutParams();

                                                        if (view.isSelected()) {
                                                            params.width = imageWidth;
                                                        } else {
                                                            params.width = 0;
                                                        }
                                                        view.setLayoutParams(params);
                                                    }
                                                    listView.requestLayout();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
        }
    }

    /**
     * remove selected images
     *
     * @param activity TimeRemapActivity
     */
    private static void removeSeletecedImageViewsForTimeRemap(TimeRemapActivity activity) {
        LinearLayout listView = activity.getTimeRemapListView();

        final int listViewCount = listView.getChildCount();
        if (listViewCount > 7) {

            List<View> unSeletView = new ArrayList<>();
            for (int i = 0; i < listViewCount; i++) {
                ViewGroup viewGroup = (ViewGroup) listView.getChildAt(i);
                View view = viewGroup.getChildAt(0);
                if (view.isSelected()) {
                    unSeletView.add(viewGroup);
                }
            }
            for (View view : unSeletView) {
                listView.removeView(view);
            }
        }
    }

    /**
     * Places the trim overlay over the thumbnail strip and sets its trim handles, current position
     * and current-time label from the selected clip and the shared pointer.
     */
    private static void updateTrimVideoViewForSplitAndTrimActivity(SplitAndTrimActivity activity)
    {

        // Returns with no change when no clip is selected.
        if(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap() == -1) return;

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        Rect videoViewRect = new Rect();
        // The overlay is centered horizontally on the screen with the strip's width. Example: a
        // 1080 px screen and a 966 px strip give left 57 and right 1023.
        videoViewRect.left = (outMetrics.widthPixels - activity.getTrimListView().getWidth()) / 2;
        videoViewRect.right = videoViewRect.left + activity.getTrimListView().getWidth();
        VideoItem videoItem = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());

        activity.getTrimVideoView().setTrimVideoViewPosition(videoViewRect);
        TrimVideoView v = activity.getTrimVideoView() ;

        Interval splitInterval = videoItem.getSplitInterval();
        int splitIntervalDuration = (int) splitInterval.getDuration();

        Interval trimInterval = videoItem.getTrimInterval();
        // Trim bounds become fractions of the split interval. Example: split 2000 to 10000 and
        // trim 4000 to 8000 give 2000 / 8000 = 0.25 and 6000 / 8000 = 0.75.
        v.setTrim(((trimInterval.getStartTimeMs() - splitInterval.getStartTimeMs()) * 1.0f) / splitIntervalDuration,
                ((trimInterval.getEndTimeMs() - splitInterval.getStartTimeMs()) * 1.0f) / splitIntervalDuration);
        v.setCurrentPosition(activity.getSamcApplication().getCurPointer().factor);

        v.setVisibility(View.VISIBLE);

        v.setCurrent(activity.getSamcApplication().getCurPointer().factor);

        // The label shows time from the start of the split interval. Example: 8000 ms at factor
        // 0.5 is 4000 ms, shown as 00:00:04.
        long currentTime = (long) (splitIntervalDuration * activity.getSamcApplication().getCurPointer().factor);
        activity.getTextCurrentTime().setText(ConvertMSToTimeFormat(currentTime));
    }

    /**
     * Shows the speed segment view at the shared pointer, redraws the segments through
     * TimeRemapUtils, and sets the current-time label from the selected clip's timeline duration.
     */
    private static void updateEditTimeRemapView(TimeRemapActivity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        Rect videoViewRect = new Rect();
        videoViewRect.left = (outMetrics.widthPixels - activity.getTimeRemapListView().getWidth()) / 2;
        videoViewRect.right = videoViewRect.left + activity.getTimeRemapListView().getWidth();

        MultiSegmentView v = activity.getViewSpeedSegment();
        v.setCurrentPosition(activity.getSamcApplication().getCurPointer().factor);
        v.setVisibility(View.VISIBLE);

        TimeRemapUtils.setTimeRemapSegments(activity);
        VideoItem timeRemapVideoItem = activity.getSamcApplication().getCurrentProject().getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
        // Uses getTimelineDuration, not the split interval, as the base. Example: a timeline
        // duration of 12,000 ms at factor 0.25 shows 00:00:03.
        long currentTime = (long) (timeRemapVideoItem.getTimelineDuration() * activity.getSamcApplication().getCurPointer().factor);
        activity.getTextCurrentTime().setText(ConvertMSToTimeFormat(currentTime));
    }

    /**
     * put the Trim Interval value to a new Split Interval when the color selection frame of trim screen is confirmed
     *
     * @param context context
     */
    public static void updateIntervalsOnTrimConfirm(Context context) {
        SamcApplication samcApplication = ContextUtil.toSamcApplication(context);
        VideoItem currentVideoItem = samcApplication.getCurrentProject().getCurrentEditVideoItem();
        Log.i(TAG, String.format("::updateIntervalsOnTrimConfirm: %s,%s",
                currentVideoItem.getSplitInterval(),
                currentVideoItem.getTrimInterval()));
        // The confirmed trim becomes the clip's split interval, and the clip is persisted before
        // time-remap segments are checked against the new bounds.
        currentVideoItem.setSplitInterval(currentVideoItem.getTrimInterval().copy());
        samcApplication.getProjectService().updateVideoItem(samcApplication.getCurrentProject(), currentVideoItem);

        // Must run after setSplitInterval, because the check reads the new split interval.
        validateTimeRemapOnTrim(context, currentVideoItem);
    }

    /**
     * Remove Time remap items that are out of range
     *
     * @param context context
     */
    private static void validateTimeRemapOnTrim(Context context, VideoItem item) {
        SamcApplication samcApplication = ContextUtil.toSamcApplication(context);

        final Interval splitInterval = item.getSplitInterval();
        List<TimeRemap> timeRemapToRemove = new ArrayList<>();
        for (int i = 0; i < item.getTimeRemapPositionsAndValue().size(); i++) {
            TimeRemap timeRemap = item.getTimeRemapPositionsAndValue().get(i);
            if(timeRemap.getStartTimeMs() < splitInterval.getStartTimeMs() ||
                    splitInterval.getEndTimeMs() < timeRemap.getEndTimeMs()){
                timeRemapToRemove.add(timeRemap);
                // Removal from the store happens during the loop; removal from the list waits for
                // removeAll after it, so index i keeps pointing at the right segment.
                samcApplication.getProjectService().removeTimeRemapItem(samcApplication.getCurrentProject(), timeRemap);
            }
        }
        item.getTimeRemapPositionsAndValue().removeAll(timeRemapToRemove);
    }

    /**
     * Seek the editor preview to the given pointer
     *
     * @param context context
     * @param pointer pointer
     */
    public static void seek(Context context, Pointer pointer) {
        final Pointer toSeek = pointer.copy();
        Log.i(TAG, String.format("::seek: %s,%s",
                pointer, Thread.currentThread().getStackTrace()[3]));
        final EditorActivity editorActivity = ContextUtil.toEditorActivity(context);
        SamcApplication samcApplication = editorActivity.getSamcApplication();
        // Without a current project the seek does nothing, and the play button is left as it was.
        if(samcApplication.getCurrentProject() == null) return;

        // A pointer past the last clip is clamped to the end of the current clip. Example: with
        // three clips, index 3 becomes getCurrentIndex() at factor 1.0.
        if(toSeek.index > samcApplication.getCurrentProject().getVideoItems().size() - 1){
            toSeek.index = samcApplication.getCurrentProject().getCurrentIndex();
            toSeek.factor = 1.0f;
        }
        // Play stays disabled until the seek reports progress; the callbacks below enable or
        // disable it again.
        editorActivity.getButtonPlayPause().post(new Runnable() {
            @Override
            public void run() {
                editorActivity.getButtonPlayPause().setEnabled(false);
            }
        });
        samcApplication.getSamcEngine().
                seekTo(toSeek, editorActivity.getSurfaceView(), new OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int state, float progress) {

                        // States -3 and -2 end with play enabled if the timeline has items; state
                        // -1 disables it. Other states leave the button alone.
                        switch (state) {
                            case -3:
                            case -2: {
                                editorActivity.getButtonPlayPause().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty timeline keeps play disabled even after the
                                        // seek reports states -3 or -2.
                                        if(editorActivity.getViewTimeline().getFrameTimelineItems().getChildCount() > 0)
                                            editorActivity.getButtonPlayPause().setEnabled(true);
                                        else
                                            editorActivity.getButtonPlayPause().setEnabled(false);

                                    }
                                });
                                break;
                            }
                            case -1: {
                                editorActivity.getButtonPlayPause().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        editorActivity.getButtonPlayPause().setEnabled(false);
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Seeks the timelapse preview and, when the seek reports states -3 or -2, hides the progress
     * view and refreshes the total and current time labels. State -1 shows the progress view.
     */
    public static void seekFromTimelapse(Context context, Pointer pointer) {
        final Pointer toSeek = pointer.copy();
        final TimelapseActivity timelapseActivity = ContextUtil.toTimelapseActivity(context);
        final SamcApplication samcApplication = timelapseActivity.getSamcApplication();
        timelapseActivity.getButtonPlayPause().post(new Runnable() {
            @Override
            public void run() {
            }
        });
        final SamcEngine samcEngine = samcApplication.getSamcEngine();
        samcEngine.seekTo(toSeek, timelapseActivity.getSurfaceView(),
                new OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int state, float progress) {

                        switch (state) {
                            case -3:
                            case -2: {
                                timelapseActivity.getButtonPlayPause().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The engine's output duration replaces the project's
                                        // stored list duration; the store is written only when the
                                        // value is non-zero and differs from the current one.
                                        final long outputVideoDuration = samcEngine.getOutputVideoDuration();
                                        final long currentTotalDuration = outputVideoDuration;
                                        timelapseActivity.getButtonPlayPause().setEnabled(true);
                                        timelapseActivity.getViewProgress().setVisibility(View.GONE);
                                        // The labels are updated only while both a current project
                                        // and a current timelapse project exist.
                                        if (samcApplication.getCurrentProject() != null &&
                                                samcApplication.getItemStore().getCurrentTimelapseProject() != null) {
                                            if (currentTotalDuration != 0 &&
                                                    currentTotalDuration != timelapseActivity.getSamcApplication().getCurrentProject().getTotalDurationForProjectList()) {
                                                samcApplication.getCurrentProject().setTotalDurationForProjectList(currentTotalDuration);
                                                samcApplication.getProjectService().updateProject(samcApplication.getCurrentProject());
                                            }
                                            timelapseActivity.getTextTotalTime().setText(ConvertMSToTimeFormat(currentTotalDuration));
                                            // Current time comes from the timelapse project's
                                            // original total time times the factor of the pointer
                                            // passed in. Example: 60,000 ms at factor 0.5 shows
                                            // 00:00:30.
                                            timelapseActivity.getTextCurrentTime().setText(ConvertMSToTimeFormat((long) (samcApplication.getItemStore().getCurrentTimelapseProject().getOriginalTotalTimeMs() * pointer.factor)));
                                        }
                                    }
                                });
                                break;
                            }
                            case -1: {
                                timelapseActivity.getButtonPlayPause().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        timelapseActivity.getViewProgress().setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            }

                        }
                    }
                });
    }

    /**
     * Seek the split and trim preview to the given pointer
     *
     * @param context context
     * @param pointer pointer
     */
    public static void seekFromSplitAndTrimActivity(Context context, Pointer pointer) {
        final Pointer toPointer = pointer.copy();
        final SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        final SamcApplication samcApplication = activity.getSamcApplication();
        // Play is disabled at once; the seek callbacks re-enable it together with the trim play
        // button.
        activity.getButtonPlayPause().setEnabled(false);

        samcApplication.getSamcEngine().
                seekTo(toPointer, activity.getSurfaceView(), new OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int state, float progress) {

                        // States -3 and -2 enable both play buttons; state -1 disables both.
                        switch (state) {
                            case -3:
                            case -2: {
                                activity.getButtonPlayPause().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.getButtonPlayPause().setEnabled(true);
                                        activity.getTrimPlayButton().setEnabled(true);
                                    }
                                });
                                break;
                            }
                            case -1: {
                                activity.getButtonPlayPause().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.getButtonPlayPause().setEnabled(false);
                                        activity.getTrimPlayButton().setEnabled(false);
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Seek the time remap preview to the given pointer
     *
     * @param context context
     * @param pointer pointer
     */
    public static void seekFromTimeRemapActivity(Context context, Pointer pointer) {
        final Pointer toPointer = pointer.copy();

        final TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);

        final SamcApplication samcApplication = activity.getSamcApplication();
        // Play is disabled until the seek reports state -3 or -2; state -1 keeps it disabled.
        activity.getButtonPlayPause().setEnabled(false);

        samcApplication.getSamcEngine().
                seekTo(toPointer, activity.getSurfaceView(), new OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int state, float progress) {

                        switch (state) {
                            case -3:
                            case -2: {
                                activity.getButtonPlayPause().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.getButtonPlayPause().setEnabled(true);
                                    }
                                });
                                break;
                            }
                            case -1: {
                                activity.getButtonPlayPause().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.getButtonPlayPause().setEnabled(false);
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Validates the chosen track for the timelapse screen, fills the music panel (title, artist,
     * album, mm:ss duration and cover art), shows the music controls, and creates a fresh player
     * for the track.
     */
    public static void showTimelapseMusicThumbAndInfo(TimelapseActivity timelapseActivity, MusicItem musicItem) {

        final String musicPath = musicItem.getData();
        final String title = musicItem.getTitle();
        final String artist = musicItem.getArtist();
        final String album = musicItem.getAlbum();
        musicItem.getAlbumid();
        int musicDuration = musicItem.getDuration();
        Uri musicUri = musicItem.getUri();

        // The suffix runs from the last '.' to the end. The path must contain a '.', because
        // lastIndexOf returns -1 otherwise and substring throws.
        String suffix = musicPath.substring(musicPath.lastIndexOf("."), musicPath.length()).trim();
        // Accepted suffixes, compared ignoring case, are .mp3, .m4a and .aac.
        if ((suffix.equalsIgnoreCase(".mp3")) || (suffix.equalsIgnoreCase(".MP3")) || (suffix.equalsIgnoreCase(".mP3")) || (suffix.equalsIgnoreCase(".Mp3")) ||(suffix.equalsIgnoreCase(".m4a"))||(suffix.equalsIgnoreCase(".aac"))) {
            // Both the whole track and its trim interval must be at least 5000 ms long. On failure
            // the store's music item is cleared and set to null, its database rows are removed,
            // and the panel is left unchanged.
            if (musicDuration < 5000){
                timelapseActivity.showToast(timelapseActivity.getString(R.string.txt_at_least_5secs_of_music_is_needed));
                timelapseActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().clearData();
                //clear nMusicItem
                timelapseActivity.getSamcApplication().getItemStore().setCurrentProjectMusicItem(null);
                //clear music item in db.
                timelapseActivity.getSamcApplication().getProjectService().removeMusicItems(timelapseActivity.getSamcApplication().getCurrentProject());
                return;
            }

            if (musicItem.getTrimInterval().getDuration() < 5000){
                timelapseActivity.showToast(timelapseActivity.getString(R.string.txt_at_least_5secs_of_music_is_needed));
                timelapseActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().clearData();
                //clear nMusicItem
                timelapseActivity.getSamcApplication().getItemStore().setCurrentProjectMusicItem(null);
                //clear music item in db.
                timelapseActivity.getSamcApplication().getProjectService().removeMusicItems(timelapseActivity.getSamcApplication().getCurrentProject());
                return;
            }

        } else {
            // An unsupported suffix only shows a toast; the store and database keep whatever they
            // held.
            timelapseActivity.showToast(timelapseActivity.getString(R.string.txt_this_music_file_is_not_supported__filename_or_song_title_));
            return;
        }


        timelapseActivity.getMusicTitle().setText(title);
        timelapseActivity.getMusicArtist().setText(artist);
        timelapseActivity.getMusicAlbum().setText(album);
        // Duration shown as minutes and seconds. Example: 185,000 ms is 185 s, shown as 03:05.
        musicDuration = musicDuration / 1000;
        int musicMinute = musicDuration / 60;
        int musicSecond = musicDuration % 60;
        String formatString = "%02d:%02d";
        String time = String.format(formatString, musicMinute, musicSecond);
        timelapseActivity.getMusicDuration().setText(time);

        int albumCoverWidth = 160;
        int albumCoverHeight = 160;

        // Cover art comes from the track's embedded picture; when there is none, the default music
        // drawable is shown.
        Bitmap bitmapAlbumCover = getArtworkQuick(timelapseActivity, musicPath, musicUri,
                albumCoverWidth, albumCoverHeight);

        if (bitmapAlbumCover == null) {
            bitmapAlbumCover = BitmapFactory.decodeResource(timelapseActivity.getResources(),R.drawable.music_thumb_default);
        }

        timelapseActivity.getMusicThumbnail().setImageBitmap(bitmapAlbumCover);

        //setting Button
        timelapseActivity.getButtonAddMusic().setText("");

        timelapseActivity.getMusicThumbnail().setVisibility(View.VISIBLE);
        timelapseActivity.getMusicTitle().setVisibility(View.VISIBLE);
        timelapseActivity.getMusicArtist().setVisibility(View.VISIBLE);
        timelapseActivity.getMusicAlbum().setVisibility(View.VISIBLE);
        timelapseActivity.getMusicDuration().setVisibility(View.VISIBLE);

        timelapseActivity.getButtonEditMusic().setVisibility(View.VISIBLE);
        timelapseActivity.getButtonRemoveMusic().setVisibility(View.VISIBLE);

        timelapseActivity.getAudioTrimBar().setVisibility(View.VISIBLE);

        // The old player is released before a new one is created, so at most one timelapse player
        // exists.
        releaseMusicPlay(timelapseActivity);
        setMusicPlay(timelapseActivity, musicItem);
    }

    /**
     * Editor counterpart of showTimelapseMusicThumbAndInfo, with the same suffix and 5000 ms
     * rules, that also shows the audio balance frame.
     */
    public static void showMusicThumbAndInfo(final EditorActivity editorActivity, MusicItem musicItem) {

        final String musicPath = musicItem.getData();
        final String title = musicItem.getTitle();
        final String artist = musicItem.getArtist();
        final String album = musicItem.getAlbum();
        musicItem.getAlbumid();
        int musicDuration = musicItem.getDuration();
        Uri musicUri = musicItem.getUri();

        String suffix = musicPath.substring(musicPath.lastIndexOf("."), musicPath.length()).trim();
        if ((suffix.equalsIgnoreCase(".mp3")) || (suffix.equalsIgnoreCase(".MP3")) || (suffix.equalsIgnoreCase(".mP3")) || (suffix.equalsIgnoreCase(".Mp3")) ||(suffix.equalsIgnoreCase(".m4a"))||(suffix.equalsIgnoreCase(".aac"))) {
            // As on the timelapse screen, a track or trim shorter than 5000 ms is cleared from the
            // store and the database, and nothing is shown.
            if (musicDuration < 5000){
                editorActivity.showToast(editorActivity.getString(R.string.txt_at_least_5secs_of_music_is_needed));
                editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().clearData();
                //clear nMusicItem
                editorActivity.getSamcApplication().getItemStore().setCurrentProjectMusicItem(null);
                //clear music item in db.
                editorActivity.getSamcApplication().getProjectService().removeMusicItems(editorActivity.getSamcApplication().getCurrentProject());
                return;
            }

            if (musicItem.getTrimInterval().getDuration() < 5000){
                editorActivity.showToast(editorActivity.getString(R.string.txt_at_least_5secs_of_music_is_needed));
                editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().clearData();
                //clear nMusicItem
                editorActivity.getSamcApplication().getItemStore().setCurrentProjectMusicItem(null);
                //clear music item in db.
                editorActivity.getSamcApplication().getProjectService().removeMusicItems(editorActivity.getSamcApplication().getCurrentProject());
                return;
            }

        } else {
            editorActivity.showToast(editorActivity.getString(R.string.txt_this_music_file_is_not_supported__filename_or_song_title_));
            return;
        }

        editorActivity.getMusicTitle().setText(title);
        editorActivity.getMusicArtist().setText(artist);
        editorActivity.getMusicAlbum().setText(album);
        // Example: 65,000 ms becomes 65 s, shown as 01:05.
        musicDuration = musicDuration / 1000;
        int musicMinute = musicDuration / 60;
        int musicSecond = musicDuration % 60;
        String formatString = "%02d:%02d";
        String time = String.format(formatString, musicMinute, musicSecond);
        editorActivity.getMusicDuration().setText(time);

        int albumCoverWidth = 160;
        int albumCoverHeight = 160;

        Bitmap bitmapAlbumCover = getArtworkQuick(editorActivity, musicPath, musicUri,
                albumCoverWidth, albumCoverHeight);

        if (bitmapAlbumCover == null) {
            bitmapAlbumCover = BitmapFactory.decodeResource(editorActivity.getResources(),R.drawable.music_thumb_default);
        }

        editorActivity.getMusicThumbnail().setImageBitmap(bitmapAlbumCover);

        //setting Button
        editorActivity.getButtonAddMusic().setText("");

        editorActivity.getMusicThumbnail().setVisibility(View.VISIBLE);
        editorActivity.getMusicTitle().setVisibility(View.VISIBLE);
        editorActivity.getMusicArtist().setVisibility(View.VISIBLE);
        editorActivity.getMusicAlbum().setVisibility(View.VISIBLE);
        editorActivity.getMusicDuration().setVisibility(View.VISIBLE);

        editorActivity.getButtonEditMusic().setVisibility(View.VISIBLE);
        editorActivity.getButtonRemoveMusic().setVisibility(View.VISIBLE);

        editorActivity.getAudioTrimBar().setVisibility(View.VISIBLE);
        editorActivity.getFrmViewAudioBalance().setVisibility(View.VISIBLE);
        // Releasing first keeps a single editor player alive.
        releaseMusicPlay(editorActivity);
        setMusicPlay(editorActivity, musicItem);
    }


    /**
     * Reads the track's embedded picture. From Android Q on, the content Uri is used as the
     * source, on older versions the file path. w and h have no effect on the result.
     */
    public static Bitmap getArtworkQuick(Context context, String musicPath, Uri musicUri, int w, int h) {
        Log.i(TAG, "::getArtworkQuick: musicPath = " + musicPath);
        Log.i(TAG, "::getArtworkQuick: musicUri = " + musicUri);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setDataSource sits outside the try, so a source that cannot be opened throws to the
            // caller.
            mediaMetadataRetriever.setDataSource(context, musicUri);
        } else {
            mediaMetadataRetriever.setDataSource(musicPath);
        }

        Bitmap bm = null;
        try {
            byte[] coverBytes = mediaMetadataRetriever.getEmbeddedPicture();
            // A track without embedded art returns null from getEmbeddedPicture, so
            // coverBytes.length throws; the catch turns that into a null result, which the callers
            // replace with the default drawable.
            bm = BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length);
            Log.i(TAG, "::getArtworkQuick: bitmap = " + bm);
        } catch (Exception e) {

        }
        return bm;
    }

    /**
     * One static Options object is reused by every call; each call sets inJustDecodeBounds and
     * inSampleSize before decoding, so no value carries over from a previous call.
     */
    private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    /**
     * Loads album art by album id from the media provider, downsampled by a power of two and then
     * scaled to exactly (w - 2) x (h - 2). Returns null when the art is missing or memory runs
     * out.
     */
    public static Bitmap getArtworkQuick(Context context, int album_id, int w, int h) {
        // Example: 160x160 requested gives a 158x158 bitmap.
        w -= 2;
        h-= 2;
        ContentResolver res = context.getContentResolver();
        // Album art is addressed by appending the id to the provider's albumart collection.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album_id);
        if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                fd = res.openFileDescriptor(uri, "r");
                int sampleSize = 1;

                // Compute the closest power-of-two scale factor
                // and pass that to sBitmapOptionsCache.inSampleSize
                sBitmapOptionsCache.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, sBitmapOptionsCache);
                // The first decode reads only the bounds. The sample size doubles while half of
                // the next size is still larger than the target in both dimensions. Example:
                // 1000x1000 art and a 158 target give next 500 (sample 2, next 250), then 250
                // (sample 4, next 125), then stop, so the art decodes at 250x250.
                int nextWidth = sBitmapOptionsCache.outWidth >> 1;
                int nextHeight = sBitmapOptionsCache.outHeight >> 1;
                while (nextWidth>w && nextHeight>h) {
                    sampleSize <<= 1;
                    nextWidth >>= 1;
                    nextHeight >>= 1;
                }

                sBitmapOptionsCache.inSampleSize = sampleSize;
                sBitmapOptionsCache.inJustDecodeBounds = false;
                Bitmap b = BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, sBitmapOptionsCache);

                if (b != null) {
                    // finally rescale to exactly the size we need
                    if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
                        Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
                        b.recycle();
                        b = tmp;
                    }
                }

                return b;
            } catch (FileNotFoundException e) {
            } catch (OutOfMemoryError error)
            {
                Log.i(TAG , "::getArtworkQuick:error.getMessage()="+error.getMessage());
            }
            finally {
                if (fd != null) {
                    try {
                        fd.close();
                    }catch (IOException e){

                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates and prepares a new editor player for the store's current music item; the path and
     * Uri come from the store, not from musicItem. The activity reference for the progress
     * runnable is set first, before any exit.
     */
    public static void setMusicPlay(final EditorActivity editorActivity, MusicItem musicItem) {
        String musicPath = editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().getData();
        Uri musicUri = editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().getUri();
        mEditorActivity = new WeakReference<EditorActivity>(editorActivity);
        if (musicPath != null) {
            try {
                mMediaPlayer = new MediaPlayer();
                // From Android Q on, the player reads the content Uri; older versions use the file
                // path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mMediaPlayer.setDataSource(editorActivity, musicUri);
                } else {
                    mMediaPlayer.setDataSource(musicPath);
                }
                // prepare() is synchronous, so the player can be started right away by
                // startPlayMusic or startMusicPlay.
                mMediaPlayer.prepare();

                // At the end of playback the progress runnable is removed, so the trim bar stops
                // updating.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        editorActivity.getAudioTrimBar().removeCallbacks(runnable);
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Timelapse counterpart of the editor setMusicPlay, filling mMediaPlayerTL and
     * mTimelapseActivity the same way.
     */
    public static void setMusicPlay(final TimelapseActivity timelapseActivity, MusicItem musicItem) {
        String musicPath = timelapseActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().getData();
        Uri musicUri = timelapseActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().getUri();
        mTimelapseActivity = new WeakReference<TimelapseActivity>(timelapseActivity);
        if (musicPath != null) {
            try {
                mMediaPlayerTL = new MediaPlayer();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mMediaPlayerTL.setDataSource(timelapseActivity, musicUri);
                } else {
                    mMediaPlayerTL.setDataSource(musicPath);
                }
                mMediaPlayerTL.prepare();

                mMediaPlayerTL.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        timelapseActivity.getAudioTrimBar().removeCallbacks(runnableTL);
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resumes from the player's current position, without seeking to the trim start, and starts
     * the trim bar progress loop.
     */
    public static void startPlayMusic(final EditorActivity editorActivity) {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        editorActivity.getAudioTrimBar().post(runnable);
    }

    public static void startPlayMusic(final TimelapseActivity timelapseActivity) {
        if (mMediaPlayerTL != null) {
            mMediaPlayerTL.start();
        }
        timelapseActivity.getAudioTrimBar().post(runnableTL);
    }

    /**
     * Plays from the trim start. The audio balance view is set to 100 minus the music volume; for
     * example, volume 30 gives progress 70.
     */
    public static void startMusicPlay(final TimelapseActivity timelapseActivity) {
        MusicItem nMusicItem = timelapseActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem();

        if (nMusicItem.getTrimInterval() != null) {
            // Seeks to the trim start when the music item has a trim interval.
            mMediaPlayerTL.seekTo((int) nMusicItem.getTrimInterval().getStartTimeMs());
        }

        if (nMusicItem != null)
            timelapseActivity.getViewAudioBalance().setProgress(100 - nMusicItem.getMusicVolume());
        if (mMediaPlayerTL != null) {
            mMediaPlayerTL.start();
        }
        timelapseActivity.getAudioTrimBar().post(runnableTL);
    }
    /**
     * Pauses, rewinds to the trim start, and moves the trim bar marker there. Example: a trim
     * start of 15,000 ms in a 60,000 ms track gives 25.
     */
    public static void stopMusicPlay(final TimelapseActivity timelapseActivity) {
        if (mMediaPlayerTL != null) {

            mMediaPlayerTL.pause();

            MusicItem nMusicItem = timelapseActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem();

            if (nMusicItem.getTrimInterval() != null) {
                mMediaPlayerTL.seekTo((int) nMusicItem.getTrimInterval().getStartTimeMs());
            }
            float totalTime = mMediaPlayerTL.getDuration();
            float currentTime = mMediaPlayerTL.getCurrentPosition();
            // The marker moves only when the player reports a positive duration, which avoids
            // dividing by zero.
            if (totalTime > 0)
                getTimelapseActivity().getAudioTrimBar().setCurrentPos(currentTime * 100 / totalTime);
        }
        // The progress loop is stopped whether or not a player exists.
        timelapseActivity.getAudioTrimBar().removeCallbacks(runnableTL);
    }

    /**
     * Editor counterpart of the timelapse startMusicPlay: seek to the trim start, set the balance
     * view, start, then run the progress loop.
     */
    public static void startMusicPlay(final EditorActivity editorActivity) {
        MusicItem nMusicItem = editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem();

        if (nMusicItem.getTrimInterval() != null) {
            mMediaPlayer.seekTo((int) nMusicItem.getTrimInterval().getStartTimeMs());
        }

        if (nMusicItem != null)
            editorActivity.getViewAudioBalance().setProgress(100 - nMusicItem.getMusicVolume());
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        editorActivity.getAudioTrimBar().post(runnable);
    }
    /**
     * Editor counterpart of the timelapse stopMusicPlay.
     */
    public static void stopMusicPlay(final EditorActivity editorActivity) {
        if (mMediaPlayer != null) {

            mMediaPlayer.pause();

            MusicItem nMusicItem = editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem();

            if (nMusicItem.getTrimInterval() != null) {
                mMediaPlayer.seekTo((int) nMusicItem.getTrimInterval().getStartTimeMs());
            }
            float totalTime = mMediaPlayer.getDuration();
            float currentTime = mMediaPlayer.getCurrentPosition();
            if (totalTime > 0)
                getEditorActivity().getAudioTrimBar().setCurrentPos(currentTime * 100 / totalTime);
        }
        editorActivity.getAudioTrimBar().removeCallbacks(runnable);
    }
    /**
     * Releases and forgets the editor player. A later start or seek finds it null until
     * setMusicPlay runs again.
     */
    public static void releaseMusicPlay(EditorActivity editorActivity) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        editorActivity.getAudioTrimBar().removeCallbacks(runnable);
    }
    public static void releaseMusicPlay(TimelapseActivity timelapseActivity) {
        if (mMediaPlayerTL != null) {
            mMediaPlayerTL.release();
            mMediaPlayerTL = null;
        }
        timelapseActivity.getAudioTrimBar().removeCallbacks(runnableTL);
    }
    /**
     * progressTime is in milliseconds, because MediaPlayer.seekTo takes milliseconds; the progress
     * loop is posted again so the marker follows the new position.
     */
    public static void seekMusicPlay(EditorActivity editorActivity,int progressTime) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(progressTime);
        }
        editorActivity.getAudioTrimBar().post(runnable);
    }
    public static void seekMusicPlay(TimelapseActivity timelapseActivity,int progressTime) {
        if (mMediaPlayerTL!= null) {
            mMediaPlayerTL.seekTo(progressTime);
        }
        timelapseActivity.getAudioTrimBar().post(runnableTL);
    }

    /**
     * Besides pausing, this unchecks the editor's music play/pause toggle and stops the progress
     * loop.
     */
    public static void pauseMusicPlay(EditorActivity editorActivity) {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }

        editorActivity.getPlayPauseMusicButton().setChecked(false);

        editorActivity.getAudioTrimBar().removeCallbacks(runnable);
    }

    /**
     * Timelapse counterpart of pauseMusicPlay(EditorActivity).
     */
    public static void pauseMusicPlay(TimelapseActivity timelapseActivity) {
        if (mMediaPlayerTL != null) {
            mMediaPlayerTL.pause();
        }

        timelapseActivity.getPlayPauseMusicButton().setChecked(false);

        timelapseActivity.getAudioTrimBar().removeCallbacks(runnableTL);
    }

    /**
     * Progress loop for the editor trim bar. Each run moves the marker to the playback percentage
     * and the trim-start mark to its percentage, then posts itself again while currentTime <=
     * totalTime. It ends when the player is null or when pause, stop, release or completion
     * removes it.
     */
    static Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // The activity comes from the weak reference, so setMusicPlay(EditorActivity) must
            // have run before this first executes.
            MusicItem musicItem = getEditorActivity().getSamcApplication().getItemStore().getCurrentProjectMusicItem();
            if (mMediaPlayer == null) return;
            float totalTime = mMediaPlayer.getDuration();
            float currentTime = mMediaPlayer.getCurrentPosition();


            if (totalTime > 0) {
                // Example: position 30,000 of 120,000 ms gives 25.
                getEditorActivity().getAudioTrimBar().setCurrentPos(currentTime * 100 / totalTime);
            }
            if (musicItem.getTrimInterval() != null) {
                // Trim start as a percentage of the track duration. Example: 15,000 of 60,000 ms
                // gives 25.0.
                getEditorActivity().getAudioTrimBar().setTrimStart(musicItem.getTrimInterval().getStartTimeMs() * 100.0f / musicItem.getDuration());
            }
            if (currentTime <= totalTime) {
                getEditorActivity().getAudioTrimBar().post(runnable);
            }
        }
    };

    /**
     * Timelapse copy of runnable, bound to mMediaPlayerTL and getTimelapseActivity().
     */
    static Runnable runnableTL = new Runnable() {

        @Override
        public void run() {
            MusicItem musicItem = getTimelapseActivity().getSamcApplication().getItemStore().getCurrentProjectMusicItem();
            if (mMediaPlayerTL == null) return;
            float totalTime = mMediaPlayerTL.getDuration();
            float currentTime = mMediaPlayerTL.getCurrentPosition();


            if (totalTime > 0) {
                getTimelapseActivity().getAudioTrimBar().setCurrentPos(currentTime * 100 / totalTime);
            }
            if (musicItem.getTrimInterval() != null) {
                getTimelapseActivity().getAudioTrimBar().setTrimStart(musicItem.getTrimInterval().getStartTimeMs() * 100.0f / musicItem.getDuration());
            }
            if (currentTime <= totalTime) {
                getTimelapseActivity().getAudioTrimBar().post(runnableTL);
            }
        }
    };

    /**
     * Throws a NullPointerException before setMusicPlay(EditorActivity) has ever run, and returns
     * null once the activity has been collected.
     */
    public static EditorActivity getEditorActivity () {
        return mEditorActivity.get();
    }

    /**
     * Same rules as getEditorActivity, for the timelapse screen.
     */
    public static TimelapseActivity getTimelapseActivity () {
        return mTimelapseActivity.get();
    }

    /**
     * Cut the clip given the current editing index (position of the timeline vector) and the editing position (poisition in slider bar)
     *
     * @param context context
     */
    public static void split(Context context) {

        final EditorActivity activity = ContextUtil.toEditorActivity(context);
        // The cut uses the timeline pointer's clip index and factor, while the clip itself is read
        // at the project's current index.
        final int currentIndex = activity.getViewTimeline().getCurrentPointer().index;

        // A pointer past the last timeline item, such as the end of the whole timeline, cannot be
        // cut; a toast is shown instead.
        if(currentIndex > activity.getViewTimeline().getFrameTimelineItems().getChildCount() - 1){
            activity.getViewTimeline().post(new Runnable() {
                @Override
                public void run() {
                    activity.showToast(activity.getString(R.string.txt_cutting_at_this_position_is_not_allowed));
                }
            });
            return;
        }
        // The second part is a new VideoItem on the same file; its metadata is read from the file
        // before the fields below override some of it.
        final VideoItem item = new VideoItem(activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(activity.getSamcApplication().getCurrentProject().getCurrentIndex()).getVideoPath());

        getVideoMetaData(item);

        final VideoItem beforeSplit = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(activity.getSamcApplication().getCurrentProject().getCurrentIndex());

        final long start = beforeSplit.getTrimInterval().getStartTimeMs();
        final long end = beforeSplit.getTrimInterval().getEndTimeMs();

        final Interval trimInterval = new Interval();
        // Cut time within the trim interval. Example: trim 2000 to 10000 at factor 0.5 gives 2000
        // + 8000 * 0.5 = 6000 ms.
        final long interval = (long) (start + (end - start) * activity.getViewTimeline().getCurrentPointer().factor);

        // Each side must keep at least 1000 ms. Example: the same trim at factor 0.05 gives 2400,
        // and 2400 - 2000 = 400 is too short, so a toast is shown and nothing changes.
        if(interval - start < LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION || end - interval < LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION){
            activity.getViewTimeline().post(new Runnable() {
                @Override
                public void run() {
                    activity.showToast(activity.getString(R.string.txt_too_short_to_cut));
                    activity.getButtonRemoveVideo().setEnabled(true);
                }
            });
            return;
        }

        // The second part's trim runs from the cut to the old trim end.
        trimInterval.setStartTimeMs(interval);
        trimInterval.setEndTimeMs(end);

        item.setIndex(beforeSplit.getIndex() + 1);
        item.setTrimInterval(trimInterval);
        // Flip starts at 1 and becomes -1 below only when the source clip is mirrored.
        item.setFlip(1);
        item.setVideoFps(beforeSplit.getVideoFps());
        item.setVideoWidth(beforeSplit.getVideoWidth());
        item.setVideoHeight(beforeSplit.getVideoHeight());
        item.setDateTaken(beforeSplit.getDateTaken());

        // The content Uri is carried over only when the source has one.
        if(beforeSplit.getVideoURI() != null) item.setVideoURI(beforeSplit.getVideoURI());

        // The second part's split runs from the cut to the old split end, and both intervals of
        // the first part now end at the cut. Example: split 0 to 12000, trim 2000 to 10000 and cut
        // 6000 give a first part with split 0 to 6000 and trim 2000 to 6000, and a second part
        // with split 6000 to 12000 and trim 6000 to 10000.
        final Interval splitInterval = new Interval();
        splitInterval.setStartTimeMs(interval);
        splitInterval.setEndTimeMs(beforeSplit.getSplitInterval().getEndTimeMs());

        item.setSplitInterval(splitInterval);

        beforeSplit.getSplitInterval().setEndTimeMs(interval);
        beforeSplit.getTrimInterval().setEndTimeMs(interval);

        // Timeline thumbnail: 196x196, center-cropped from the frame nearest the second part's
        // trim start. Example: a 1920x1080 frame gives cropSize 1080 and source rect (420, 0,
        // 1500, 1080).
        Bitmap tempimage = Bitmap.createBitmap(196, 196, Bitmap.Config.ARGB_8888);

        MediaMetadataRetriever m = new MediaMetadataRetriever();
        m.setDataSource(item.getVideoPath());
        Bitmap bitmap = m.getFrameAtTime(item.getTrimInterval().getStartTimeMs() * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

        if (bitmap != null) {
            int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Canvas canvas = new Canvas(tempimage);
            canvas.drawBitmap(bitmap,
                    new Rect(
                            (bitmap.getWidth() - cropSize) / 2,
                            (bitmap.getHeight() - cropSize) / 2,
                            (bitmap.getWidth() + cropSize) / 2,
                            (bitmap.getHeight() + cropSize) / 2),
                    new Rect(0, 0, tempimage.getWidth(), tempimage.getHeight()),
                    null);
            bitmap.recycle();
        }

        final ImageView timelineItemView = ViewUtil.createTimelineItemView(activity,
                activity.getViewTimeline(), tempimage, item);

        // Only rotation 180 and flip -1 are inherited, by both the new item and its thumbnail
        // view.
        if(activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(currentIndex).getRotation() == 180){
            timelineItemView.setRotation(180);
            item.setRotation(180);
        }
        if(activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(currentIndex).getFlip() == -1) {
            timelineItemView.setScaleX(-1);
            item.setFlip(-1);
        }
        //Update state
        activity.getSamcApplication().getProjectService().updateVideoItem(activity.getSamcApplication().getCurrentProject(),
                beforeSplit);

        shiftVideoItemsAfter(activity.getSamcApplication(), currentIndex);
        activity.getSamcApplication().getProjectService().saveVideoItem(activity.getSamcApplication().getCurrentProject(), item);

        if(beforeSplit.getTimeRemapPositionsAndValue().size() > 0){
            // Segments move only when the source clip has any.
            setTimeRemapPostionAndValueWhenSplit(activity, beforeSplit, item, interval);
        }

        activity.getSamcApplication().getCurrentProject().addVideoItemAt(currentIndex + 1, item);

        // When the insertion animation ends, the pointer moves to the start of the second part,
        // the total time label is refreshed, and the project's list duration is saved if it
        // changed. The listener then removes itself so it runs once, and the remove button is
        // enabled again.
        activity.getViewTimeline().getLayoutTransition().addTransitionListener(
                new LayoutTransition.TransitionListener() {
                    @Override
                    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    }

                    @Override
                    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                        activity.getViewTimeline().setCurrentPointer(new Pointer(currentIndex + 1, 0));
                        activity.getTextTotalTime().setText(ConvertMSToTimeFormat(activity.getSamcApplication().getCurrentProject().getTotalDuration()));
                        if(activity.getSamcApplication().getCurrentProject().getTotalDuration() !=
                                activity.getSamcApplication().getCurrentProject().getTotalDurationForProjectList()){
                            activity.getSamcApplication().getCurrentProject().setTotalDurationForProjectList(
                                    activity.getSamcApplication().getCurrentProject().getTotalDuration());
                            activity.getSamcApplication().getProjectService().updateProject(activity.getSamcApplication().getCurrentProject());
                        }
                        activity.getViewTimeline().getLayoutTransition().removeTransitionListener(this);
                        activity.getButtonRemoveVideo().setEnabled(true);
                    }
                });

        // The thumbnail and its seek view are inserted on the UI thread right after the current
        // clip, which starts the transition above.
        activity.getViewTimeline().post(new Runnable() {
            @Override
            public void run() {
                activity.getViewTimeline().addTimelineItemView(timelineItemView,
                        activity.getSamcApplication().getCurrentProject().getCurrentIndex() + 1);
                addTimelineSeekView(timelineItemView.getContext(),
                        activity.getSamcApplication().getCurrentProject().getCurrentIndex() + 1);
            }
        });

    }

    /**
     * Split clip for split and trim
     *
     * @param context context
     */
    public static void splitForSplitAndTrim(Context context) {
        final SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        final int currentIndex = activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap();
        final VideoItem item = new VideoItem(activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(currentIndex).getVideoPath());

        getVideoMetaData(item);

        final VideoItem beforeSplit = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(currentIndex);

        final long start = beforeSplit.getTrimInterval().getStartTimeMs();
        final long end = beforeSplit.getTrimInterval().getEndTimeMs();

        final Interval trimInterval = new Interval();
        // The cut factor comes from the trim view's pointer rather than the shared pointer.
        final long interval = (long) (start + (end - start) * activity.getTrimVideoView().getCurrentPositionPointer());

        if(interval - start < LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION || end - interval < LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION){
            activity.getTrimVideoView().post(new Runnable() {
                @Override
                public void run() {
                    activity.showToast(activity.getString(R.string.txt_too_short_to_cut));
                }
            });
            // The no-undo flag is set on the too-short path as well as after a successful split.
            activity.getSamcApplication().getCurrentProject().setNoNeedToUpdateUndoTrimAction(true);
            return;
        }

        Bitmap tempimage = Bitmap.createBitmap(196, 196, Bitmap.Config.ARGB_8888);


        MediaMetadataRetriever m = new MediaMetadataRetriever();
        // The current clip's thumbnail is redrawn from its trim start, which the cut does not
        // move, and is set on the UI thread.
        m.setDataSource(beforeSplit.getVideoPath());
        Bitmap bitmap = m.getFrameAtTime(beforeSplit.getTrimInterval().getStartTimeMs() * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        releaseRetriever(m);

        if (bitmap != null) {
            int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Canvas canvas = new Canvas(tempimage);
            canvas.drawBitmap(bitmap,
                    new Rect(
                            (bitmap.getWidth() - cropSize) / 2,
                            (bitmap.getHeight() - cropSize) / 2,
                            (bitmap.getWidth() + cropSize) / 2,
                            (bitmap.getHeight() + cropSize) / 2),
                    new Rect(0, 0, tempimage.getWidth(), tempimage.getHeight()),
                    null);
            bitmap.recycle();
        }

        // The strip child at currentIndex is assumed to be the thumbnail of the clip being cut.
        View clips_item  = activity.getVideoClipsThumbnails().getChildAt(currentIndex);
        final ImageView currentItemView = clips_item.findViewById(R.id.img_thumbnail);
        final Bitmap currentImage = tempimage;
        currentItemView.post(new Runnable() {
            @Override
            public void run() {
                currentItemView.setImageBitmap(currentImage);
            }
        });
        if(activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(currentIndex).getRotation() == 180){
            currentItemView.setRotation(180);
        }
        if(activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(currentIndex).getFlip() == -1) {
            currentItemView.setScaleX(-1);
        }

        trimInterval.setStartTimeMs(interval);
        trimInterval.setEndTimeMs(end);

        item.setIndex(beforeSplit.getIndex() + 1);
        item.setTrimInterval(trimInterval);
        item.setFlip(1);
        item.setVideoFps(beforeSplit.getVideoFps());
        item.setVideoWidth(beforeSplit.getVideoWidth());
        item.setVideoHeight(beforeSplit.getVideoHeight());
        item.setDateTaken(beforeSplit.getDateTaken());

        final Interval splitInterval = new Interval();
        splitInterval.setStartTimeMs(interval);
        splitInterval.setEndTimeMs(beforeSplit.getSplitInterval().getEndTimeMs());

        item.setSplitInterval(splitInterval);

        beforeSplit.getSplitInterval().setEndTimeMs(interval);
        beforeSplit.getTrimInterval().setEndTimeMs(interval);

        Bitmap tempimage1 = Bitmap.createBitmap(196, 196, Bitmap.Config.ARGB_8888);


        MediaMetadataRetriever m1 = new MediaMetadataRetriever();
        m1.setDataSource(item.getVideoPath());
        Bitmap bitmap1 = m1.getFrameAtTime(item.getTrimInterval().getStartTimeMs() * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        releaseRetriever(m1);

        if (bitmap1 != null) {
            int cropSize = Math.min(bitmap1.getWidth(), bitmap1.getHeight());
            Canvas canvas1 = new Canvas(tempimage1);
            canvas1.drawBitmap(bitmap1,
                    new Rect(
                            (bitmap1.getWidth() - cropSize) / 2,
                            (bitmap1.getHeight() - cropSize) / 2,
                            (bitmap1.getWidth() + cropSize) / 2,
                            (bitmap1.getHeight() + cropSize) / 2),
                    new Rect(0, 0, tempimage1.getWidth(), tempimage1.getHeight()),
                    null);
            bitmap1.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) activity
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        // Thumbnail view for the second part, built before the clip lists change and inserted
        // later on the UI thread.
        final View imageThumbItem = inflater.inflate(R.layout.video_clips_thumbnails_item, null);
        ImageView imageView = imageThumbItem.findViewById(R.id.img_thumbnail);
        imageView.setImageBitmap(tempimage1);

        if(activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(currentIndex).getRotation() == 180){
            imageView.setRotation(180);
            item.setRotation(180);
        }
        if(activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(currentIndex).getFlip() == -1) {
            imageView.setScaleX(-1);
            item.setFlip(-1);
        }

        //Update state
        activity.getSamcApplication().getProjectService().updateVideoItem(activity.getSamcApplication().getCurrentProject(),
                beforeSplit);

        // Same persistence order as split: shift before the in-memory insertion, so the new item
        // is not renumbered.
        shiftVideoItemsAfter(activity.getSamcApplication(), currentIndex);
        activity.getSamcApplication().getProjectService().saveVideoItem(activity.getSamcApplication().getCurrentProject(), item);

        if(beforeSplit.getTimeRemapPositionsAndValue().size() > 0){
            setTimeRemapPostionAndValueWhenSplit(activity, beforeSplit, item, interval);
        }

        activity.getSamcApplication().getCurrentProject().addVideoItemAt(currentIndex + 1, item);

        // The transition is installed only for this insertion; endTransition removes the listener
        // and the transition again.
        activity.getVideoClipsThumbnails().setLayoutTransition(new LayoutTransition());
        activity.getVideoClipsThumbnails().getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        activity.getVideoClipsThumbnails().getLayoutTransition().addTransitionListener(
                new LayoutTransition.TransitionListener() {
                    @Override
                    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    }

                    @Override
                    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                        activity.getVideoClipsThumbnails().getLayoutTransition().removeTransitionListener(this);
                        activity.getVideoClipsThumbnails().setLayoutTransition(null);
                        // After the animation the second part becomes the selected clip, its trim
                        // time is shown, and the trim strip is rebuilt for it.
                        activity.getSamcApplication().getCurrentProject().setSelectedIndexForSplitTimeRemap(currentIndex + 1);
                        final VideoItem item = activity.getSamcApplication().getCurrentProject().
                                getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
                        activity.getTextTrimTime().setText(ConvertMSToTimeFormat(item.getTrimInterval().getDuration()));
                        onCaptureImagesForSplitAndTrimActivity(activity);
                        SamcTask.updateSelectedImageForSplitAndTrim(activity);

                        // A zoomed strip from a long touch is zoomed out, because the strip was
                        // rebuilt for a different clip.
                        if(activity.getTrimVideoView().getIsLongClicked()) {
                            activity.getTrimVideoView().setZoomOut();
                        }

                    }
                });


        // The view is added on the UI thread at the position right after the cut clip, which
        // triggers the transition above.
        activity.getVideoClipsThumbnails().post(new Runnable() {
            @Override
            public void run() {
                activity.getVideoClipsThumbnails().addView(imageThumbItem, currentIndex + 1);
                activity.getVideoClipsThumbnails().invalidate();
            }
        });

        imageThumbItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickVideoThumbOnTrimScreen(activity, view);
            }
        });

        // The shared pointer resets to clip 0 at factor 0.
        Pointer pointer = new Pointer(0, 0.0f);
        activity.getSamcApplication().setCurPointer(pointer);
        activity.getSamcApplication().getCurrentProject().setNoNeedToUpdateUndoTrimAction(true);
    }

    /**
     * Switches the split-and-trim selection to the tapped thumbnail, confirming the trim of the
     * clip being left first.
     */
    private static void onClickVideoThumbOnTrimScreen(final SplitAndTrimActivity activity, View view) {
        // Taps are ignored during preview playback and while thumbnails load (EMPTY).
        if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.SplitAndTrimState.PLAY_PREVIEW) ||
                activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.SplitAndTrimState.EMPTY))
            return;

        // The strip position is taken as the clip's index in the project list, so the strip must
        // hold one view per clip in list order.
        int videoOrder = activity.getVideoClipsThumbnails().indexOfChild(view);
        if(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap() == videoOrder)
            return;
        Pointer pointer = new Pointer(videoOrder, 0.0f);
        activity.getSamcApplication().setCurPointer(pointer);

        // Runs before the selection changes, so it confirms the trim of the clip being left.
        updateIntervalsOnTrimConfirm(activity);

        activity.getSamcApplication().getCurrentProject().setSelectedIndexForSplitTimeRemap(videoOrder);
        VideoItem beforeTrim = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());

        activity.getTextTrimTime().setText(ConvertMSToTimeFormat(beforeTrim.getTrimInterval().getDuration()));

        SamcTask.updateSelectedImageForSplitAndTrim(activity);

        onCaptureImagesForSplitAndTrimActivity(activity);
    }

    /**
     * Convert ms to format : hh:mm:ss
     *
     * @param ms ms
     * @return time
     */
    public static String ConvertMSToTimeFormat(long ms) {
        long totalSecs = ms / 1000;
        long hours = totalSecs / 3600;
        long minutes = (totalSecs - hours * 3600) / 60;
        long seconds = totalSecs - hours * 3600 - minutes * 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Convert us to format : hh:mm:ss.frame
     *
     * @param microSecods microSecods
     * @return time
     */
    public static String ConvertUSToTimeFormatWithFrameNum(long microSecods, VideoItem videoItem) {
        long ms = microSecods / 1000;
        // Whole seconds come straight from microseconds. Example: 61,500,000 us gives 61 s, shown
        // as 00:01:01 before the frame field.
        long totalSecs = microSecods / 1000000;
        long hours = totalSecs / 3600;
        long minutes = (totalSecs - hours * 3600) / 60;
        long seconds = totalSecs - hours * 3600 - minutes * 60;
        // The last field is a frame number within the second, not milliseconds. Example: 1,500,000
        // us at 30 fps gives 500/1000*30 = 15, shown as 00:00:01.015. Rounded: frame times fall just
        // short of n/fps (33,333 us is frame 1 at 30 fps), so truncating showed the frame before.
        double frameNum = (ms % 1000) / 1000D * videoItem.getVideoFps();

        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, Math.round(frameNum));
    }

    /**
     * Undo the previous split
     *
     * @param context context
     */
    public static void undoSplitForSplitAndTrim(Context context) {

        // Requires the selected clip to be the second part of a split, with the first part at the
        // index before it.
        final SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        VideoItem afterSplit = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
        VideoItem beforeSplit = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap() - 1);
        // The earlier part takes back the later part's trim and split ends.
        beforeSplit.getTrimInterval().setEndTimeMs(afterSplit.getTrimInterval().getEndTimeMs());
        beforeSplit.getSplitInterval().setEndTimeMs(afterSplit.getSplitInterval().getEndTimeMs());
        Project currentProject = activity.getSamcApplication().getCurrentProject();
        // The selected clip is removed from the project and from the thumbnail strip at the same
        // index, and only then is the selection moved back by one.
        currentProject.removeVideoItemAt(currentProject.getSelectedIndexForSplitTimeRemap());
        activity.getVideoClipsThumbnails().removeViewAt(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
        activity.getVideoClipsThumbnails().invalidate();
        activity.getSamcApplication().getCurrentProject().setSelectedIndexForSplitTimeRemap(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap() - 1);

        activity.getTextTrimTime().setText(ConvertMSToTimeFormat(beforeSplit.getTrimInterval().getDuration()));

        SamcTask.updateSelectedImageForSplitAndTrim(activity);

        onCaptureImagesForSplitAndTrimActivity(activity);
    }

    /**
     * Add a timeline seek item at the given position
     *
     * @param context context
     * @param index   position to insert the seek item at
     */
    public static void addTimelineSeekView(Context context, int index) {

        // Adds one seek marker at index on the editor's seek row and wires the shared click and
        // long-click listeners to it.
        final EditorActivity activity = ContextUtil.toEditorActivity(context);

        View seekView = View.inflate(context, R.layout.activity_editor_timeline_seek_item, null);
        ImageView img_Seek = seekView.findViewById(R.id.img_timeline_seek);

        img_Seek.setBackground(activity.getResources().getDrawable(R.drawable.btn_seek_normal));

        activity.getListTimelineSeek().addView(seekView, index);

        // The very first marker added is shown as selected.
        if(activity.getListTimelineSeek().getChildCount() == 1)
            img_Seek.setBackground(activity.getResources().getDrawable(R.drawable.btn_seek_selected));

        // With more than 11 clips the row is aligned to the start; otherwise it is centered.
        if(activity.getSamcApplication().getCurrentProject().getVideoItems().size() > 11) {
            FrameLayout.LayoutParams layoutParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START);
            activity.getListTimelineSeek().setLayoutParams(layoutParms);
        }else{
            FrameLayout.LayoutParams layoutParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
            activity.getListTimelineSeek().setLayoutParams(layoutParms);
        }

        seekView.setOnClickListener(ON_CLICK_TIMELINE_SEEK);
        seekView.setOnLongClickListener(ON_LONGCLICK_TIMELINE_SEEK_ITEM);
    }

    /**
     * Draw credits preview list
     *
     * @param context      context
     * @param creditDetail creditDetail
     */
    public static void loadCreditsPreviewList(Context context, final CreditDetail creditDetail) {
        // Adds one credit thumbnail to the export screen's preview list, taken from the first
        // frame of the credit's header video. The list itself is changed on the UI thread.
        final ExportActivity activity = ContextUtil.toExportActivity(context);
        final CreditStore creditStore = activity.getSamcApplication().getCreditStore();
        activity.getFrmCreditsPreviewList().scrollTo(0, 0);

        MediaMetadataRetriever m = new MediaMetadataRetriever();
        m.setDataSource(creditDetail.headerFilePath);
        // The retriever runs on the calling thread; only the view work below goes through
        // runOnUiThread.
        final Bitmap frameAtTime = m.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        releaseRetriever(m);

        LayoutInflater inflater = (LayoutInflater) activity
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(R.layout.credits_preview_list_item, null);
        final CreditItemView thumb = convertView.findViewById(R.id.img_credits);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thumb.setImageBitmap(frameAtTime);

                //Select the default position item
                if (activity.getCreditsPreviewList().getChildCount() == 0) {
                    thumb.setBackgroundResource(R.drawable.btn_rounded_bg_selected);
                    thumb.setSelected(true);
                    creditStore.setExportCreditDetail(creditDetail);
                    SamcTask.setUpVideoView(activity, creditDetail.headerFilePath);
                } else {
                    thumb.setBackgroundColor(Color.TRANSPARENT);
                }

                activity.getCreditsPreviewList().addView(convertView);
                activity.getCreditsPreviewList().invalidate();

                // A tap pauses the preview, clears the selection of every item, selects the tapped
                // one, and makes its credit the export credit.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.getVideoView().pause();
                        activity.getButtonPlayPause().setChecked(false);
                        for (int i = 0; i < activity.getCreditsPreviewList().getChildCount(); i++) {
                            ImageView imageView = activity.getCreditsPreviewList().getChildAt(i).findViewById(R.id.img_credits);
                            imageView.setBackgroundColor(Color.TRANSPARENT);
                            imageView.setSelected(false);
                        }

                        ImageView exportedImageView = view.findViewById(R.id.img_credits);
                        exportedImageView.setBackgroundResource(R.drawable.btn_rounded_bg_selected);
                        exportedImageView.setSelected(true);

                        creditStore.setExportCreditDetail(creditDetail);
                        SamcTask.setUpVideoView(activity, creditDetail.headerFilePath);

                    }
                });
            }
        });
    }

    /**
     * Load thumbnails for split and trim
     *
     * @param context context
     * @param index   index
     */
    public static void loadSplitAndTrimThumbnails(Context context, int index) {

        // Builds the split-and-trim thumbnail for the clip at index from its trim start and
        // appends it to the strip on the UI thread.
        final SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);

        LayoutInflater inflater = (LayoutInflater) activity
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(R.layout.video_clips_thumbnails_item, null);

        MediaMetadataRetriever m = new MediaMetadataRetriever();
        final VideoItem beforeTrim = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(index);
        m.setDataSource(beforeTrim.getVideoPath());
        Bitmap tempimage = Bitmap.createBitmap(196, 196, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = m.getFrameAtTime(beforeTrim.getTrimInterval().getStartTimeMs() * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        releaseRetriever(m);

        // When no frame is returned, no view is added for this index.
        if (bitmap != null) {
            int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Canvas canvas = new Canvas(tempimage);
            canvas.drawBitmap(bitmap,
                    new Rect(
                            (bitmap.getWidth() - cropSize) / 2,
                            (bitmap.getHeight() - cropSize) / 2,
                            (bitmap.getWidth() + cropSize) / 2,
                            (bitmap.getHeight() + cropSize) / 2),
                    new Rect(0, 0, tempimage.getWidth(), tempimage.getHeight()),
                    null);
            bitmap.recycle();
            final ImageView thumb = convertView.findViewById(R.id.img_thumbnail);
            final ImageView selected = convertView.findViewById(R.id.img_selected);
            // addView appends, so the callers must load the indexes in clip order for strip
            // positions to match clip indexes, which onClickVideoThumbOnTrimScreen relies on.
            activity.getVideoClipsThumbnails().post(new Runnable() {
                @Override
                public void run() {
                    thumb.setImageBitmap(tempimage);
                    selected.setBackgroundResource(R.drawable.btn_rounded_bg_normal_for_trim);
                    if(activity.getSamcApplication().getCurrentProject().
                            getVideoItems().get(index).getRotation() == 180){
                        thumb.setRotation(180);
                    }
                    if(activity.getSamcApplication().getCurrentProject().
                            getVideoItems().get(index).getFlip() == -1)
                        thumb.setScaleX(-1);
                    activity.getVideoClipsThumbnails().addView(convertView);
                    activity.getVideoClipsThumbnails().invalidate();

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SamcUtil.onClickVideoThumbOnTrimScreen(activity, view);
                        }
                    });
                }
            });
        }
    }

    /**
     * Load thumbnails for time remap.
     *
     * @param context context
     * @param index   index
     */
    public static void loadTimeRemapThumbnails(Context context, final int index) {

        // Time-remap counterpart of loadSplitAndTrimThumbnails, with its own click handler.
        final TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);

        LayoutInflater inflater = (LayoutInflater) activity
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(R.layout.video_clips_thumbnails_item, null);

        MediaMetadataRetriever m = new MediaMetadataRetriever();
        final VideoItem beforeTrim = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(index);
        m.setDataSource(beforeTrim.getVideoPath());
        Bitmap tempimage = Bitmap.createBitmap(196, 196, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = m.getFrameAtTime(beforeTrim.getTrimInterval().getStartTimeMs() * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        releaseRetriever(m);

        if (bitmap != null) {
            int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Canvas canvas = new Canvas(tempimage);
            canvas.drawBitmap(bitmap,
                    new Rect(
                            (bitmap.getWidth() - cropSize) / 2,
                            (bitmap.getHeight() - cropSize) / 2,
                            (bitmap.getWidth() + cropSize) / 2,
                            (bitmap.getHeight() + cropSize) / 2),
                    new Rect(0, 0, tempimage.getWidth(), tempimage.getHeight()),
                    null);
            bitmap.recycle();
            final ImageView thumb = convertView.findViewById(R.id.img_thumbnail);
            final ImageView selected = convertView.findViewById(R.id.img_selected);
            activity.getVideoClipsThumbnails().post(new Runnable() {
                @Override
                public void run() {
                    thumb.setImageBitmap(tempimage);
                    selected.setBackgroundResource(R.drawable.btn_rounded_bg_normal_for_trim);
                    if(activity.getSamcApplication().getCurrentProject().
                            getVideoItems().get(index).getRotation() == 180){
                        thumb.setRotation(180);
                    }
                    if(activity.getSamcApplication().getCurrentProject().
                            getVideoItems().get(index).getFlip() == -1)
                        thumb.setScaleX(-1);
                    activity.getVideoClipsThumbnails().addView(convertView);
                    activity.getVideoClipsThumbnails().invalidate();

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // As on the trim screen, taps are ignored in PLAY_PREVIEW and EMPTY,
                            // and on the clip already selected.
                            if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.TimeRemapState.PLAY_PREVIEW) ||
                                    activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.TimeRemapState.EMPTY))
                                return;

                            int videoOrder = activity.getVideoClipsThumbnails().indexOfChild(view);
                            if(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap() == videoOrder)
                                return;
                            activity.getSamcApplication().getCurrentProject().setSelectedIndexForSplitTimeRemap(videoOrder);

                            SamcTask.updateSelectedImageForTimeRemap(activity);

                            onCaptureImagesForTimeRemapActivity(activity);

                            // Switching clips clears the segment selection (-1), puts the speed
                            // selector on X12, moves the pointer to the clip start, and resets the
                            // time labels.
                            activity.getViewSpeedSegment().setCurrentSelection(-1);
                            activity.getViewSpeedSelector().setCurrentSelection(TimeRemap.TimeRemapType.X12.getNaturalIndex());
                            Pointer pointer = new Pointer(videoOrder, 0.0f);
                            activity.getSamcApplication().setCurPointer(pointer);

                            VideoItem videoItem = activity.getSamcApplication().getCurrentProject().
                                    getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
                            activity.getTextTotalTime().setText(ConvertMSToTimeFormat(videoItem.getTimelineDuration()));
                            activity.getTextCurrentTime().setText(ConvertMSToTimeFormat(0));

                        }
                    });
                }
            });
        }
    }

    /**
     * Selects the seek marker the user tapped, scrolls the timeline so that clip is at the left,
     * and moves the selected state of both rows to it. The view's context must be the
     * EditorActivity.
     */
    public static void selectTimelineSeekItem(View view) {
        final EditorActivity activity = (EditorActivity) view.getContext();
        final int index = activity.getListTimelineSeek().indexOfChild(view);

        // The previous marker and item are deselected only when the selection actually changes.
        if (activity.getSamcApplication().getCurrentProject().getCurrentIndex() != index) {
            ImageView img_Seek = activity.getListTimelineSeek().getChildAt(index).findViewById(R.id.img_timeline_seek);
            img_Seek.setBackground(activity.getResources().getDrawable(R.drawable.btn_seek_selected));

            ImageView img_Previous_Seek = activity.getListTimelineSeek().getChildAt(activity.getSamcApplication().getCurrentProject().getCurrentIndex()).findViewById(R.id.img_timeline_seek);
            img_Previous_Seek.setBackground(activity.getResources().getDrawable(R.drawable.btn_seek_normal));

            activity.getViewTimeline().getFrameTimelineItems().getChildAt(activity.getSamcApplication().getCurrentProject().getCurrentIndex()).setSelected(false);
        }

        activity.getSamcApplication().getCurrentProject().setCurrentIndex(index);

        TimelineItemVew firstItem = (TimelineItemVew)activity.getViewTimeline().getFrameTimelineItems().getChildAt(0);
        int itemWidth = firstItem.getWidth();
        int margin = (int)activity.getResources().getDimension(R.dimen.timeline_item_margine);

        // Scroll offset is the index times item width plus margin. Example: index 3, width 150 and
        // margin 10 give 480 px.
        int ToScroll = activity.getSamcApplication().getCurrentProject().getCurrentIndex() * (itemWidth + margin);
        activity.getViewTimeline().scrollTo(ToScroll, 0);

        activity.getViewTimeline().getFrameTimelineItems().getChildAt(index).setSelected(true);
    }

    /**
     * Moves the time-remap segments from the cut point on to the second part. The first segment
     * that either spans the cut or starts after it decides the move; segments before it stay with
     * the first part.
     */
    public static void setTimeRemapPostionAndValueWhenSplit(EditorActivity activity, VideoItem beforeSplit, VideoItem afterSplit, long splitTime) {
        for (int i = 0; i < beforeSplit.getTimeRemapPositionsAndValue().size(); i++) {
            // A segment that spans the cut is dropped entirely. Example: A 1000 to 3000, B 4000 to
            // 6000, C 7000 to 9000, cut at 5000: C is copied to the second part, then C and B are
            // removed, and the first part keeps only A.
            if (beforeSplit.getTimeRemapPositionsAndValue().get(i).getStartTimeMs() < splitTime &&
                    splitTime < beforeSplit.getTimeRemapPositionsAndValue().get(i).getEndTimeMs()) {
                for (int j = i + 1; j < beforeSplit.getTimeRemapPositionsAndValue().size(); j++) {
                    TimeRemap timeRemap = new TimeRemap(beforeSplit.getTimeRemapPositionsAndValue().get(j).getStartTimeMs(),
                            beforeSplit.getTimeRemapPositionsAndValue().get(j).getEndTimeMs(),
                            beforeSplit.getTimeRemapPositionsAndValue().get(j).getRemapType());
                    afterSplit.getTimeRemapPositionsAndValue().add(timeRemap);
                    activity.getSamcApplication().getProjectService().saveTimeRemapItem(activity.getSamcApplication().getCurrentProject(),
                            afterSplit, timeRemap);
                }

                // Removal runs from the end down to i, so indexes still to be removed do not
                // shift.
                for (int j = beforeSplit.getTimeRemapPositionsAndValue().size() - 1; j >= i; j--) {
                    TimeRemap timeRemap = beforeSplit.getTimeRemapPositionsAndValue().get(j);
                    activity.getSamcApplication().getProjectService().removeTimeRemapItem(activity.getSamcApplication().getCurrentProject(), timeRemap);
                    beforeSplit.getTimeRemapPositionsAndValue().remove(j);
                }
                return;
            }
            // Example: with the same segments and a cut at 3500, B starts after the cut, so B and
            // C both move to the second part.
            if (beforeSplit.getTimeRemapPositionsAndValue().get(i).getStartTimeMs() > splitTime) {
                for (int j = i; j < beforeSplit.getTimeRemapPositionsAndValue().size(); j++) {
                    TimeRemap timeRemap = new TimeRemap(beforeSplit.getTimeRemapPositionsAndValue().get(j).getStartTimeMs(),
                            beforeSplit.getTimeRemapPositionsAndValue().get(j).getEndTimeMs(),
                            beforeSplit.getTimeRemapPositionsAndValue().get(j).getRemapType());
                    afterSplit.getTimeRemapPositionsAndValue().add(timeRemap);
                    activity.getSamcApplication().getProjectService().saveTimeRemapItem(activity.getSamcApplication().getCurrentProject(),
                            afterSplit, timeRemap);
                }

                for (int j = beforeSplit.getTimeRemapPositionsAndValue().size() - 1; j >= i; j--) {
                    TimeRemap timeRemap = beforeSplit.getTimeRemapPositionsAndValue().get(j);
                    activity.getSamcApplication().getProjectService().removeTimeRemapItem(activity.getSamcApplication().getCurrentProject(), timeRemap);
                    beforeSplit.getTimeRemapPositionsAndValue().remove(j);
                }
                return;
            }
        }
    }

    /**
     * Same algorithm for the split-and-trim screen; break ends the loop and then the method, with
     * the same effect as return.
     */
    public static void setTimeRemapPostionAndValueWhenSplit(SplitAndTrimActivity activity, VideoItem beforeSplit, VideoItem afterSplit, long splitTime) {
        for (int i = 0; i < beforeSplit.getTimeRemapPositionsAndValue().size(); i++) {
            if (beforeSplit.getTimeRemapPositionsAndValue().get(i).getStartTimeMs() < splitTime &&
                    splitTime < beforeSplit.getTimeRemapPositionsAndValue().get(i).getEndTimeMs()) {
                for (int j = i + 1; j < beforeSplit.getTimeRemapPositionsAndValue().size(); j++) {
                    TimeRemap timeRemap = new TimeRemap(beforeSplit.getTimeRemapPositionsAndValue().get(j).getStartTimeMs(),
                            beforeSplit.getTimeRemapPositionsAndValue().get(j).getEndTimeMs(),
                            beforeSplit.getTimeRemapPositionsAndValue().get(j).getRemapType());
                    afterSplit.getTimeRemapPositionsAndValue().add(timeRemap);
                    activity.getSamcApplication().getProjectService().saveTimeRemapItem(activity.getSamcApplication().getCurrentProject(),
                            afterSplit, timeRemap);
                }

                for (int j = beforeSplit.getTimeRemapPositionsAndValue().size() - 1; j >= i; j--) {
                    TimeRemap timeRemap = beforeSplit.getTimeRemapPositionsAndValue().get(j);
                    activity.getSamcApplication().getProjectService().removeTimeRemapItem(activity.getSamcApplication().getCurrentProject(), timeRemap);
                    beforeSplit.getTimeRemapPositionsAndValue().remove(j);
                }
                break;
            }
            if (beforeSplit.getTimeRemapPositionsAndValue().get(i).getStartTimeMs() > splitTime) {
                for (int j = i; j < beforeSplit.getTimeRemapPositionsAndValue().size(); j++) {
                    TimeRemap timeRemap = new TimeRemap(beforeSplit.getTimeRemapPositionsAndValue().get(j).getStartTimeMs(),
                            beforeSplit.getTimeRemapPositionsAndValue().get(j).getEndTimeMs(),
                            beforeSplit.getTimeRemapPositionsAndValue().get(j).getRemapType());
                    afterSplit.getTimeRemapPositionsAndValue().add(timeRemap);
                    activity.getSamcApplication().getProjectService().saveTimeRemapItem(activity.getSamcApplication().getCurrentProject(),
                            afterSplit, timeRemap);
                }

                for (int j = beforeSplit.getTimeRemapPositionsAndValue().size() - 1; j >= i; j--) {
                    TimeRemap timeRemap = beforeSplit.getTimeRemapPositionsAndValue().get(j);
                    activity.getSamcApplication().getProjectService().removeTimeRemapItem(activity.getSamcApplication().getCurrentProject(), timeRemap);
                    beforeSplit.getTimeRemapPositionsAndValue().remove(j);
                }
                return;
            }
        }
    }


    /**
     * Builds a timeline thumbnail for clip i and appends it, with its seek marker, at the end of
     * the editor timeline.
     */
    public static void showAllVideoThumbmail(Context context, int i){
        final EditorActivity editorActivity = ContextUtil.toEditorActivity(context);
        final VideoItem copyVideoItem = editorActivity.getSamcApplication().getCurrentProject().getVideoItems().get(i);
        // A fresh VideoItem is rebuilt from the clip's file and copied fields, and its intervals
        // are copied into new Interval objects.
        final VideoItem videoItem = new VideoItem(copyVideoItem.getVideoPath());

        getVideoMetaData(videoItem);

        videoItem.setId(copyVideoItem.getId());
        videoItem.setIndex(copyVideoItem.getIndex());
        final Interval trimInterval = new Interval();
        trimInterval.setStartTimeMs(copyVideoItem.getTrimInterval().getStartTimeMs());
        trimInterval.setEndTimeMs(copyVideoItem.getTrimInterval().getEndTimeMs());
        videoItem.setTrimInterval(trimInterval);
        final Interval interval1 = new Interval();
        interval1.setStartTimeMs(copyVideoItem.getSplitInterval().getStartTimeMs());
        interval1.setEndTimeMs(copyVideoItem.getSplitInterval().getEndTimeMs());
        videoItem.setSplitInterval(interval1);

        videoItem.setDateTaken(copyVideoItem.getDateTaken());

        // Flip is normalized to -1 or 1, and rotation to 180 or 0.
        if(copyVideoItem.getFlip() == -1)
            videoItem.setFlip(-1);
        else
            videoItem.setFlip(1);
        if(copyVideoItem.getRotation() == 180)
            videoItem.setRotation(180);
        else
            videoItem.setRotation(0);

        Bitmap tempimage = Bitmap.createBitmap(196, 196, Bitmap.Config.ARGB_8888);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoItem.getVideoPath());

        Bitmap bitmap = retriever.getFrameAtTime(videoItem.getTrimInterval().getStartTimeMs() * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        releaseRetriever(retriever);
        if (bitmap != null) {
            int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Canvas canvas = new Canvas(tempimage);
            canvas.drawBitmap(bitmap,
                    new Rect(
                            (bitmap.getWidth() - cropSize) / 2,
                            (bitmap.getHeight() - cropSize) / 2,
                            (bitmap.getWidth() + cropSize) / 2,
                            (bitmap.getHeight() + cropSize) / 2),
                    new Rect(0, 0, tempimage.getWidth(), tempimage.getHeight()),
                    null);
            bitmap.recycle();
        }

        final ImageView timelineItemView = ViewUtil.createTimelineItemView(editorActivity,
                editorActivity.getViewTimeline(), tempimage, videoItem);

        editorActivity.getViewTimeline().post(new Runnable() {
            @Override
            public void run() {

                if(videoItem.getRotation() == 180)
                    timelineItemView.setRotation(180);
                if(videoItem.getFlip() == -1)
                    timelineItemView.setScaleX(-1);

                editorActivity.getViewTimeline().addTimelineItemView(timelineItemView, editorActivity.getViewTimeline().
                        getFrameTimelineItems().getChildCount());
                addTimelineSeekView(timelineItemView.getContext(), editorActivity.getListTimelineSeek().getChildCount());

                // When this is the first item on the timeline, it becomes selected and the
                // project's current index is set to 0.
                if (editorActivity.getViewTimeline().getFrameTimelineItems().getChildCount() == 1) {
                    editorActivity.getViewTimeline().getFrameTimelineItems().getChildAt(0).setSelected(true);
                    editorActivity.getSamcApplication().getCurrentProject().setCurrentIndex(0);
                }
            }
        });
    }

    public static void playPreviewForEditor(Context context){
        EditorActivity activity = ContextUtil.toEditorActivity(context);
        final SamcApplication samcApplication = (SamcApplication) context.getApplicationContext();

        // Resets the split/time-remap selection to -1, which the split-and-trim refresh treats as
        // no clip selected.
        samcApplication.getCurrentProject().setSelectedIndexForSplitTimeRemap(-1);
        // A pointer past the last clip plays from the end of the current clip (factor 1), the same
        // clamp that seek uses.
        if(activity.getViewTimeline().getCurrentPointer().index > samcApplication.getCurrentProject().getVideoItems().size() - 1){
            samcApplication.getSamcEngine().
                    playPreview(new Pointer(samcApplication.getCurrentProject().
                                    getCurrentIndex(), 1),
                            activity.getSurfaceView(),
                            new ActionBasedOnProgressUpdateListener(context,
                                    new OnProgressUpdatePreviewAction()));
        }else {
            samcApplication.getSamcEngine().
                    playPreview(activity.getViewTimeline().getCurrentPointer(),
                            activity.getSurfaceView(),
                            new ActionBasedOnProgressUpdateListener(context,
                                    new OnProgressUpdatePreviewAction()));
        }
    }

    public static void playPreviewForCutAndTrim(Context context){
        SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        final SamcApplication samcApplication = (SamcApplication) context.getApplicationContext();

        // The start factor comes from the trim view's position relative to the trim interval.
        float factor = activity.getTrimVideoView().getCurrentPositionRelatedToTrim();

        samcApplication.getSamcEngine().
                playPreview(new Pointer(samcApplication.getCurrentProject().
                                getSelectedIndexForSplitTimeRemap(), factor),
                        activity.getSurfaceView(),
                        new ActionBasedOnProgressUpdateListener(context,
                                     new com.dranoto.samc.splitandtrim.action.OnProgressUpdatePreviewAction()));
    }

    public static void playPreviewForSpeed(Context context){
        final TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
        final SamcApplication samcApplication = (SamcApplication) context.getApplicationContext();

        VideoItem videoItem = activity.getSamcApplication().getCurrentProject().
                getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
        // The total time label shows the clip's timeline duration before playback starts.
        activity.getTextTotalTime().setText(ConvertMSToTimeFormat(videoItem.getTimelineDuration()));

        samcApplication.getSamcEngine().
                playPreview(new Pointer(samcApplication.getCurrentProject().
                                getSelectedIndexForSplitTimeRemap(), activity.getViewSpeedSegment().getCurrentPositionPointer()),
                        activity.getSurfaceView(),
                        new ActionBasedOnProgressUpdateListener(context,
                                new com.dranoto.samc.timeremap.action.OnProgressUpdatePreviewAction()));
    }

    public static void isShowExitYNDialog(final SamcActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.txt_confirmation);
        builder.setMessage(R.string.txt_are_you_sure_you_want_to_exit_);

        builder.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // On exit, an empty MOVIE project is removed from the store and the current
                // project is cleared.
                if (activity.getSamcApplication().getCurrentProject().getType() == ProjectType.MOVIE
                        && activity.getSamcApplication().getCurrentProject().getVideoItems().size() == 0) {
                    activity.getSamcApplication().getProjectService().removeProject(activity.getSamcApplication().getCurrentProject());
                    activity.getSamcApplication().setCurrentProject(null);
                }
                activity.finish();
            }
        });
        builder.show();
    }

    public static boolean checkTimelineFilesExists(EditorActivity activity) {
        boolean result = true;
        for (VideoItem item : activity.getSamcApplication().getCurrentProject().getVideoItems()) {
            // Every clip is checked without short-circuiting, and an empty project returns true.
            result &= new File(item.getVideoPath()).exists();
        }
        return result;
    }

    public static List<ResolveInfo> getShareListItemsInfo(SamcActivity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");

        PackageManager packetManager = activity.getPackageManager();
        // Lists the activities that accept ACTION_SEND with MIME type video/mp4.
        return packetManager.queryIntentActivities(shareIntent, 0);
    }

    public static void showingJerkyPreviewToast(Context context) {
        SamcActivity activity = ContextUtil.toSamcActivity(context);
        activity.showToast(activity.getResources().getString(R.string.txt_preview_may_be_choppy_but_final_export_will_not_be_affected_));
    }

    /**
     * True when any segment of the clip has a nativeValue of at least 800, or of at least 400 on a
     * clip of 240 fps or more. Returns false for null.
     */
    public static boolean isIncludedJerkySpeedSegmentInVideo(Context context, VideoItem videoItem) {

        if(videoItem != null) {
            for (int i = 0; i < videoItem.getTimeRemapPositionsAndValue().size(); i++) {
                TimeRemap timeRemap = videoItem.getTimeRemapPositionsAndValue().get(i);
                if (timeRemap.getRemapType().nativeValue >= 800)
                    return true;
                else if (timeRemap.getRemapType().nativeValue >= 400
                        && videoItem.getVideoFps() >= 240)
                    return true;
            }
        }
        return false;
    }

    public static boolean isIncludedJerkySpeedSegmentInProject(Context context, Project project) {

        if(project != null) {
            int videoCount = project.getVideoItems().size();
            // The list is copied to an array first; the same per-segment rule as
            // isIncludedJerkySpeedSegmentInVideo is then applied across all clips.
            VideoItem[] videoItems = project.getVideoItems().toArray(new VideoItem[0]);
            for (int i = 0; i < videoCount; i++) {
                VideoItem videoItem = videoItems[i];
                for (int j = 0; j < videoItem.getTimeRemapPositionsAndValue().size(); j++) {
                    TimeRemap timeRemap = videoItem.getTimeRemapPositionsAndValue().get(j);

                    if (timeRemap.getRemapType().nativeValue >= 800)
                        return true;
                    else if (timeRemap.getRemapType().nativeValue >= 400
                            && videoItem.getVideoFps() >= 240)
                        return true;
                }
            }
        }
        return false;
    }

    public static boolean isCurrentPointerOnJerkySegment(Context context, VideoItem videoItem, float positionFactor) {

        if(videoItem != null) {
            for (int i = 0; i < videoItem.getTimeRemapPositionsAndValue().size(); i++) {
                TimeRemap timeRemap = videoItem.getTimeRemapPositionsAndValue().get(i);
                float startPoint = timeRemap.getStartTimeMs();
                float endPoint = timeRemap.getEndTimeMs();
                final Interval splitInterval = videoItem.getSplitInterval();
                final long originalVideoDurationMs = splitInterval.getDuration();
                // Pointer time in milliseconds within the split interval. Example: split 2000 to
                // 10000 at factor 0.5 gives 6000, so a segment from 5000 to 7000 with a
                // nativeValue of at least 800 returns true.
                final float pointerPositionMs = splitInterval.getStartTimeMs() + originalVideoDurationMs * positionFactor;
                if (timeRemap.getRemapType().nativeValue >= 800 &&
                        startPoint <= pointerPositionMs && pointerPositionMs <= endPoint)
                    return true;
                else if (timeRemap.getRemapType().nativeValue >= 400
                        && videoItem.getVideoFps() >= 240)
                    return true;
            }
        }
        return false;
    }

    /**
     * Last frame produced by getFrameAtTimeMs; it is shared with recycleCapturedBitmap, which
     * recycles it and sets it to null.
     */
    private static Bitmap consecutiveFrame = null;
    /**
     * Requests one frame at timeMs, with CLOSEST mode, at an absolute size, rotated for portrait
     * clips. The result is whatever the static field holds when generateFrame returns: if the
     * listener has not run by then, that is the previous frame or null. Exceptions are printed and
     * swallowed.
     */
    public static Bitmap getFrameAtTimeMs(String videoPath, int forGLSurfaceViewHeight, int forGLSurfaceViewWidth, float timeMs, boolean isPortrait){
        try {
            final InitParam initParam = new InitParam();
            initParam.videoPath = videoPath;
            GetFrameParam getFrameParam = new GetFrameParam();
            if(isPortrait) getFrameParam.frameEffect = new FrameEffect.Ratate(FrameEffect.Ratate.Angle.ROTATE_90);
            getFrameParam.frameTime = new FrameTime.SingleFrameTime(new FrameTime.Time((long)timeMs, FrameTime.Time.Mode.CLOSEST));
            getFrameParam.frameSize = new FrameSize.AbsoluteSize(forGLSurfaceViewHeight, forGLSurfaceViewWidth);
            VideoFrameGenerator.generateFrame(initParam, getFrameParam, new OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(OnFrameAvailableListener.FrameAvailableParam frameAvailableParam) {
                    consecutiveFrame = frameAvailableParam.createOutBitmap();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

        return consecutiveFrame;
    }

    /**
     * After this call a bitmap returned earlier by getFrameAtTimeMs is recycled and must no longer
     * be drawn.
     */
    public static void recycleCapturedBitmap(){
        if(consecutiveFrame != null){
            consecutiveFrame.recycle();
            consecutiveFrame = null;
        }
    }

    /**
     * Releases the retriever; any exception it raises is passed on unchanged.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Throwable t) {
            // rethrow throws whatever release() threw, checked or not, unchanged. Its
            // RuntimeException return type lets this line be written as a throw.
            throw SamcUtil.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Generic cast trick: T is erased at run time, so the cast does not check and the original
     * Throwable propagates, while the compiler treats it as unchecked because T is inferred as
     * RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
