/*
 * Runs the app's media loading and editing work on AsyncTask's thread pool, then applies the
 * results to views on the UI thread. The screens served are the editor, project list, split/trim,
 * time-remap, music list and export. Most tasks read or change the application's current project.
 * Background steps build VideoItem models and square thumbnails, each cropped from the frame at a
 * clip's trim start. UI callbacks then insert timeline item views, save clips through the project
 * service, move the timeline pointer, refresh the total duration text and switch the editor from
 * EMPTY to DEFAULT. Several tasks attach a one-shot LayoutTransition listener, so the pointer
 * moves only after the timeline's add animation ends.
 */
package com.dranoto.samc.task;

import android.animation.LayoutTransition;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.gallery.GalleryItem;
import com.dranoto.samc.item.InputFilterUtil;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.music.adapter.MusicAdapter;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleyAdapter;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.util.StorageManagerUtil;
import com.dranoto.samc.view.TimelineView;
import com.dranoto.samc.view.ViewUtil;
import com.dranoto.samc.view.listener.SamcOnCompletionListener;
import com.dranoto.samc.view.listener.SamcOnPreparedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Holds only static entry points, and each one starts a new anonymous AsyncTask on
 * THREAD_POOL_EXECUTOR. Several tasks can therefore run at once, and nothing here orders their
 * completion relative to each other.
 */
public class SamcTask implements SamcConstants {
    private static final String TAG = SamcTask.class.getName();

    /**
     * Imports one picked video from the Intent's document Uri, inserts it after the currently
     * selected clip, saves it and adds its timeline view. The context must convert to an
     * EditorActivity through ContextUtil, and a current project must already exist, because it is
     * used without a null check.
     */
    public static void showVideoThumbmail(Context context, Intent data) {
        final EditorActivity editorActivity = ContextUtil.toEditorActivity(context);
        new AsyncTask<Void, Void, Bitmap>() {
            // Kept as fields so that onPostExecute and its transition listener can use the values
            // computed in doInBackground.
            private int clipIndex;
            private VideoItem videoItem;

            @Override
            protected Bitmap doInBackground(Void... params) {
                File file;
                // The document Uri is mapped to a File whose absolute path feeds both MediaReader
                // and the new VideoItem.
                file = StorageManagerUtil.getFileForDocumentUri(context,data.getData());
                Log.i(TAG, "::doInBackground: showVideoThumbnail");

                MediaReader videoInfo = new MediaReader();
                StreamInfo info = new StreamInfo();


                // The third getStreamInfo argument is -1 above API 29 (Q) and 0 on Q and below;
                // what it selects is defined by MediaReader.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    videoInfo.getStreamInfo(file.getAbsolutePath(),info,-1);
                }else{
                    videoInfo.getStreamInfo(file.getAbsolutePath(),info,0);
                }

                editorActivity.getSamcApplication().initEngineInstance();
                // Insert position is 0 when the timeline has no item views; otherwise it is one
                // past the project's current index. Example: with clip 2 selected out of 5, the
                // new clip goes to index 3 and the old clips 3 and 4 follow it.
                clipIndex = editorActivity.getViewTimeline().getFrameTimelineItems().getChildCount() == 0
                        ? 0
                        : editorActivity.getSamcApplication().getCurrentProject().getCurrentIndex() + 1;

                videoItem = new VideoItem(file.getAbsolutePath());

                SamcUtil.getVideoMetaData(videoItem);

                // Trim and split each start as the whole clip, [0, duration], in two separate
                // Interval objects, so a later edit to one does not move the other.
                Interval interval = new Interval();
                interval.setStartTimeMs(0);
                interval.setEndTimeMs(videoItem.getVideoDuration());
                videoItem.setTrimInterval(interval);

                interval = new Interval();
                interval.setStartTimeMs(0);
                interval.setEndTimeMs(videoItem.getVideoDuration());
                videoItem.setSplitInterval(interval);

                // 1 is the unmirrored value; elsewhere in this file, views are mirrored only when
                // the flip is -1.
                videoItem.setFlip(1);

                // Frame rate and frame size come from MediaReader's StreamInfo, while duration
                // comes from SamcUtil.getVideoMetaData above.
                videoItem.setVideoFps(info.videoFPS);
                videoItem.setVideoWidth(info.videoFrameWidth);
                videoItem.setVideoHeight(info.videoFrameHeight);

                // doInBackground runs off the main thread, so the availability check is posted to
                // the timeline's UI thread. It runs later and does not gate the validity check
                // below.
                editorActivity.getViewTimeline().post(new Runnable() {

                    @Override
                    public void run() {
								InputFilterUtil.checkingFileAvailable(
										context, videoItem, data);
                    }
                });

                // A failed validation returns before the project is touched, and onPostExecute
                // then sees null and adds no view.
                if (! InputFilterUtil.validVideoItem(videoItem)) {
                    return null;
                }

                // The order matters: the item is placed in the model at clipIndex, given that
                // index, persisted, and only then are the items after clipIndex passed to
                // shiftVideoItemsAfter.
                editorActivity.getSamcApplication().getCurrentProject().addVideoItemAt(clipIndex, videoItem);
                videoItem.setIndex(clipIndex);
                editorActivity.getSamcApplication().getProjectService().saveVideoItem(editorActivity.getSamcApplication().getCurrentProject(), videoItem);
                SamcUtil.shiftVideoItemsAfter(editorActivity.getSamcApplication(), clipIndex);

                // Thumbnails are a fixed 196x196 ARGB bitmap. The frame is taken at the trim
                // start, converted from ms to the microseconds that getFrameAtTime expects, using
                // the nearest sync frame.
                Bitmap bitmap = Bitmap.createBitmap(196, 196, Bitmap.Config.ARGB_8888);
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(videoItem.getVideoPath());
                Bitmap originalBitmap = mediaMetadataRetriever.getFrameAtTime(videoItem.getTrimInterval().getStartTimeMs()
                        * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (originalBitmap != null) {
                    // Center-square crop: the side is the shorter frame dimension and the source
                    // rect is centered on the longer one. Example: a 1920x1080 frame gives side
                    // 1080 and source rect (420, 0, 1500, 1080), which is then scaled into
                    // 196x196.
                    int retriverThumSize = Math.min(originalBitmap.getWidth(), originalBitmap.getHeight());
                    new Canvas(bitmap).drawBitmap(originalBitmap, new Rect((originalBitmap.getWidth() - retriverThumSize)
                                    / 2, (originalBitmap.getHeight() - retriverThumSize) / 2,
                                    (originalBitmap.getWidth() + retriverThumSize) / 2,
                                    (originalBitmap.getHeight() + retriverThumSize) / 2),
                            new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                    // The full frame is recycled once it has been copied. If no frame was
                    // returned, the thumbnail stays the blank, transparent new bitmap.
                    originalBitmap.recycle();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Null here means the item failed validation, so nothing was added to the project.
                if (result == null) {
                    return;
                }
                TimelineView timeline = editorActivity.getViewTimeline();
                ImageView imageView = ViewUtil.createTimelineItemView(editorActivity, timeline, result, videoItem);

                // The listener is registered before addTimelineItemView, so it is already in place
                // for the layout change that the add causes. On its first end callback it moves
                // the pointer smoothly to the start of the new clip and unregisters itself, so it
                // acts only once.
                editorActivity.getViewTimeline().getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
                    @Override
                    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                    }

                    @Override
                    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                        editorActivity.getViewTimeline().setCurrentPointerSmooth(new Pointer(clipIndex, 0.0f));
                        editorActivity.getViewTimeline().getLayoutTransition().removeTransitionListener(this);
                    }
                });
                editorActivity.getViewTimeline().addTimelineItemView(imageView, clipIndex);
                SamcUtil.addTimelineSeekView(imageView.getContext(), clipIndex);
                // When this is the project's only clip, the pointer is reset to the start of clip
                // 0.
                if (editorActivity.getSamcApplication().getCurrentProject().getVideoItems().size() == 1)
                    editorActivity.getViewTimeline().setCurrentPointer(new Pointer(0, 0f));
                // If the new view is the only item view, it is selected and the current index is
                // set to 0, so the next import lands at index 1.
                if (editorActivity.getViewTimeline().getFrameTimelineItems().getChildCount() == 1) {
                    editorActivity.getViewTimeline().getFrameTimelineItems().getChildAt(0).setSelected(true);
                    editorActivity.getSamcApplication().getCurrentProject().setCurrentIndex(0);
                }
                // The on-screen total is refreshed from the project after the insert.
                editorActivity.getTextTotalTime().setText(
                        SamcUtil.ConvertMSToTimeFormat(editorActivity.getSamcApplication().getCurrentProject().getTotalDuration()));

                // The duration shown in the project list is written and saved only when it differs
                // from the current total, which avoids an updateProject call when nothing changed.
                if (editorActivity.getSamcApplication().getCurrentProject().getTotalDuration() != editorActivity.getSamcApplication().getCurrentProject().getTotalDurationForProjectList()) {
                    editorActivity.getSamcApplication().getCurrentProject().setTotalDurationForProjectList(editorActivity.getSamcApplication().getCurrentProject().getTotalDuration());
                    editorActivity.getSamcApplication().getProjectService().updateProject(editorActivity.getSamcApplication().getCurrentProject());
                }
                // Seeks the preview to the current pointer so the displayed frame matches the
                // timeline.
                SamcUtil.seek(timeline.getContext(), editorActivity.getViewTimeline().getCurrentPointer());
                // update editor state to default if currently state is empty
                if (editorActivity.getSamcApplication().getCurrentProject().getVideoItems().size() > 0
                        && editorActivity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.EMPTY))
                    editorActivity.switchState(editorActivity, ActivityStateConstant.EditorState.DEFAULT);

                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Imports several gallery items in list order, starting right after the selected clip, and
     * creates and saves a MOVIE project first if none exists. Items whose path no longer exists
     * are skipped and take no index. Metadata is copied from each GalleryItem instead of being
     * read from the file.
     */
    public static void showVideoThumbmailMultiple(Context context, List<GalleryItem> itemList) {
        final EditorActivity editorActivity = ContextUtil.toEditorActivity(context);
        new AsyncTask<Void, Object, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // A new project is named through the project service's default-name rule, typed as
                // MOVIE and saved before any clip is added to it.
                if (editorActivity.getSamcApplication().getCurrentProject() == null) {
                    Project project = new Project();
                    Log.i(TAG, "(showVideoThumbmailMultiple) added project!!");
                    editorActivity.getSamcApplication().setCurrentProject(project);
                    project.setName(editorActivity.getSamcApplication().getProjectService()
                            .getDefaultProjectName(editorActivity.getSamcApplication(), ProjectType.MOVIE));
					project.setType(ProjectType.MOVIE);
                    editorActivity.getSamcApplication().getProjectService().saveProject(project);
                }

                editorActivity.getSamcApplication().initEngineInstance();

				int existing_count = editorActivity.getViewTimeline().getFrameTimelineItems().getChildCount();
				// Uses the same insert rule as the single import; returnIndex keeps the first
				// insert position for onPostExecute.
				int clipIndex = (existing_count == 0 ? 0 : editorActivity.getSamcApplication().getCurrentProject().getCurrentIndex() + 1);
                int returnIndex = clipIndex;
                for (GalleryItem galleryItem : itemList) {
                    File file = new File(galleryItem.getPath());
                    if (file.exists()) {
                        final VideoItem videoItem = new VideoItem(file.getAbsolutePath());
                        // The gallery duration is narrowed to int and also stored as the original
                        // duration, so the clip starts untrimmed.
                        videoItem.setVideoDuration((int) galleryItem.getDuration());
                        videoItem.setOriginalVideoDuration((int) galleryItem.getDuration());
                        videoItem.setIsPortrait(galleryItem.isPortrait());

                        Interval interval = new Interval();
                        interval.setStartTimeMs(0);
                        interval.setEndTimeMs(videoItem.getVideoDuration());
                        videoItem.setTrimInterval(interval);

                        interval = new Interval();
                        interval.setStartTimeMs(0);
                        interval.setEndTimeMs(videoItem.getVideoDuration());
                        videoItem.setSplitInterval(interval);

                        videoItem.setFlip(1);

                        videoItem.setVideoFps(galleryItem.getVideoFps());
                        videoItem.setVideoWidth(galleryItem.getWidth());
                        videoItem.setVideoHeight(galleryItem.getHeight());

                        videoItem.setDateTaken(galleryItem.getDateTaken());
                        // The native descriptor and content Uri are carried over; on API 29 and
                        // above, onProgressUpdate opens the retriever through this Uri.
                        videoItem.setNativeFileDescriptor(galleryItem.getNativeFileDescriptor());

                        videoItem.setVideoURI(galleryItem.getUri());

                        editorActivity.getViewTimeline().post(new Runnable() {

                            @Override
                            public void run() {
								InputFilterUtil.checkingFileAvailable(context,
										videoItem, null);
                            }
                        });

                        // Only the model is changed in the background; the view, the thumbnail,
                        // the index and the database save happen per item in onProgressUpdate.
                        editorActivity.getSamcApplication().getCurrentProject()
                                .addVideoItemAt(clipIndex, videoItem);
                        SamcUtil.shiftVideoItemsAfter(editorActivity.getSamcApplication(), clipIndex);

                        // Position 0 carries the path, and onProgressUpdate reads positions 1 and
                        // 2, the index and the item.
                        publishProgress(galleryItem.getPath(), clipIndex, videoItem);
                        // Advancing by one keeps selection order. Example: three existing files
                        // with a start index of 3 land at 3, 4 and 5, while a missing file in the
                        // middle does not consume an index.
                        clipIndex++;
                    }
                }
                return returnIndex;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
				// Runs on the UI thread once per imported clip. The view is created with no bitmap
				// and filled after the frame is grabbed, so frame extraction happens on the UI
				// thread here.
				try {
					int addIndex = (Integer)values[1];
					VideoItem mVideo = (VideoItem)values[2];
					TimelineView timeline = editorActivity.getViewTimeline();
					ImageView imageView = ViewUtil.createTimelineItemView(editorActivity, timeline, null, mVideo);
					editorActivity.getViewTimeline().addTimelineItemView(imageView, addIndex);
					MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
					// On API 29 and above, the retriever is opened through the content Uri with
					// the activity as context; below that, it opens the file path.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						mediaMetadataRetriever.setDataSource(editorActivity,mVideo.getVideoURI());
					else
						mediaMetadataRetriever.setDataSource(mVideo.getVideoPath());
					Bitmap bitmap = Bitmap.createBitmap(196,
							196, Bitmap.Config.ARGB_8888);
					Bitmap originalBitmap = mediaMetadataRetriever.getFrameAtTime(mVideo
									.getTrimInterval().getStartTimeMs()
									* 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					// release declares IOException, which is caught and printed so that a failed
					// release does not stop the view update.
					try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
					if (originalBitmap != null) {
						int retriverThumSize = Math.min(originalBitmap.getWidth(),
								originalBitmap.getHeight());
						new Canvas(bitmap).drawBitmap(originalBitmap,
								new Rect((originalBitmap.getWidth() - retriverThumSize) / 2,
										(originalBitmap.getHeight() - retriverThumSize) / 2,
										(originalBitmap.getWidth() + retriverThumSize) / 2,
										(originalBitmap.getHeight() + retriverThumSize) / 2),
								new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
								null);
						originalBitmap.recycle();
					}
					imageView.setImageBitmap(bitmap);
					SamcUtil.addTimelineSeekView(imageView.getContext(), addIndex);

					// The index and save are done here, after the background addVideoItemAt, so
					// the stored index is the position the clip was inserted at.
					mVideo.setIndex(addIndex);
					editorActivity.getSamcApplication().getProjectService().saveVideoItem(editorActivity.getSamcApplication().getCurrentProject(), mVideo);

					if (editorActivity.getSamcApplication().getCurrentProject().getVideoItems().size() == 1)
						editorActivity.getViewTimeline().setCurrentPointer(new Pointer(0, 0f));
					if (editorActivity.getViewTimeline().getFrameTimelineItems().getChildCount() == 1) {
						editorActivity.getViewTimeline().getFrameTimelineItems().getChildAt(0).setSelected(true);
						editorActivity.getSamcApplication().getCurrentProject().setCurrentIndex(0);
					}
					editorActivity.getTextTotalTime().setText(SamcUtil.ConvertMSToTimeFormat(editorActivity.getSamcApplication().getCurrentProject().getTotalDuration()));
					if (editorActivity.getSamcApplication().getCurrentProject().getTotalDuration() != editorActivity.getSamcApplication().getCurrentProject().getTotalDurationForProjectList()) {
						editorActivity.getSamcApplication().getCurrentProject().setTotalDurationForProjectList(editorActivity.getSamcApplication().getCurrentProject().getTotalDuration());
						editorActivity.getSamcApplication().getProjectService().updateProject(editorActivity.getSamcApplication().getCurrentProject());
					}
					SamcUtil.seek(timeline.getContext(), editorActivity.getViewTimeline().getCurrentPointer());
					// update editor state to default if currently state is empty
					if (editorActivity.getSamcApplication().getCurrentProject().getVideoItems().size() > 0
							&& editorActivity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.EMPTY))
						editorActivity.switchState(editorActivity, ActivityStateConstant.EditorState.DEFAULT);
					super.onProgressUpdate(values);
				}catch(Throwable e){
					throw e;
				}
            }

            @Override
            protected void onPostExecute(Integer clipIndex) {
                if (clipIndex == null) {
                    return;
                }
				Log.i(TAG,"::onPostExecute clipIndex = " + clipIndex);

				final int targetClipIndex = clipIndex;
				// On the next transition end, the pointer moves smoothly to the start of the first
				// inserted clip, and the listener then removes itself.
				editorActivity.getViewTimeline().getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
					@Override
					public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

					}

					@Override
					public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
						editorActivity.getViewTimeline().setCurrentPointerSmooth(new Pointer(targetClipIndex, 0f));
						editorActivity.getViewTimeline().getLayoutTransition().removeTransitionListener(this);
					}

				});

                // Gallery selections are cleared only after all clips have been queued.
                editorActivity.getSamcApplication().getGallery().clearSelections();
                super.onPostExecute(clipIndex);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds a timeline item view for every project clip whose file exists, in project order.
     * needLoadTimeRemapItems decides whether each clip's time-remap items are loaded once the
     * views are in place. A skipped missing file leaves a gap, because each view is added at its
     * model index, not at a compacted position.
     */
    public static void showAllVideoThumbmail(Context context, final boolean needLoadTimeRemapItems) {
        new AsyncTask<Void, Object, Integer>() {
            final EditorActivity activity = ContextUtil.toEditorActivity(context);

            @Override
            protected Integer doInBackground(Void... params) {
                // Any exception cancels the task; AsyncTask then calls onCancelled instead of
                // onPostExecute, so the pointer, time-remap and duration updates below do not
                // happen.
                try {
                    for (int index = 0; index < activity.getSamcApplication().getCurrentProject().getVideoItems()
                            .size(); index++) {
                        VideoItem videoItem = activity.getSamcApplication().getCurrentProject().getVideoItems().get(index);
                        File file = new File(videoItem.getVideoPath());
                        if (file.exists()) {
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            // Unlike the multi-import, this always opens the retriever by file
                            // path.
                            mediaMetadataRetriever.setDataSource(videoItem.getVideoPath());
                            Bitmap bitmap = Bitmap.createBitmap(196,
                                    196, Bitmap.Config.ARGB_8888);
                            Bitmap originalBitmap = mediaMetadataRetriever.getFrameAtTime(videoItem.getTrimInterval()
                                            .getStartTimeMs() * 1000,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                            mediaMetadataRetriever.release();
                            if (originalBitmap != null) {
                                int retriverThumSize = Math.min(originalBitmap.getWidth(),
                                        originalBitmap.getHeight());
                                new Canvas(bitmap).drawBitmap(originalBitmap,
                                        new Rect((originalBitmap.getWidth() - retriverThumSize) / 2,
                                                (originalBitmap.getHeight() - retriverThumSize) / 2,
                                                (originalBitmap.getWidth() + retriverThumSize) / 2,
                                                (originalBitmap.getHeight() + retriverThumSize) / 2),
                                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                                originalBitmap.recycle();
                            }
                            // Order is bitmap, model index and item, and onProgressUpdate reads
                            // them back as values 0, 1 and 2.
                            publishProgress(bitmap, index, videoItem);
                        }
                    }
                } catch (Exception e) {
                    Log.e("JMP TEST", "doInBackground:: cancel(true); ");
                    e.printStackTrace();
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                try {
                    Bitmap bitmap = (Bitmap) values[0];
                    int index = (Integer) values[1];
                    VideoItem videoItem = (VideoItem) values[2];
                    TimelineView timeline = activity.getViewTimeline();
                    ImageView imageView = ViewUtil.createTimelineItemView(activity, timeline, bitmap, videoItem);
                    // Only a rotation of 180 and a flip of -1 are reproduced on the thumbnail
                    // view; any other value leaves the view untransformed.
                    if (videoItem.getRotation() == 180) {
                        imageView.setRotation(180);
                    }
                    if (videoItem.getFlip() == -1) {
                        imageView.setScaleX(-1);
                    }
                    activity.getViewTimeline().addTimelineItemView(imageView, index);
                    SamcUtil.addTimelineSeekView(imageView.getContext(), index);
                    // The first view added gets selected and becomes the current index.
                    if (activity.getViewTimeline().getFrameTimelineItems().getChildCount() == 1) {
                        activity.getViewTimeline().getFrameTimelineItems().getChildAt(0).setSelected(true);
                        activity.getSamcApplication().getCurrentProject().setCurrentIndex(0);
                    }
                    // Seeks after every added view, so the preview follows the pointer as clips
                    // appear.
                    SamcUtil.seek(timeline.getContext(), activity.getViewTimeline().getCurrentPointer());
                    // update editor state to default if currently state is empty
                    if (activity.getSamcApplication().getCurrentProject().getVideoItems().size() > 0
                            && activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.EMPTY)) {
                        activity.switchState(activity, ActivityStateConstant.EditorState.DEFAULT);
                    }
                } catch (Exception e) {
                    // A failure cancels the task, which also means onPostExecute will not run.
                    Log.e(TAG, "onProgressUpdate:: cancel(true); ");
                    e.printStackTrace();
                    cancel(true);
                }
                super.onProgressUpdate(values);
            }

            // Defers the pointer move, time-remap loading and duration update until the timeline's
            // next layout transition ends, after the seek views added by onProgressUpdate have
            // been laid out.
            protected void onPostExecute(Integer result) {
                // To update pointer after pointers seek view do ui changes.
                activity.getViewTimeline().getLayoutTransition()
                        .addTransitionListener(new LayoutTransition.TransitionListener() {
                            // Set in startTransition and cleared at the end of endTransition.
                            private boolean transitionStarted;

                            @Override
                            public void startTransition(LayoutTransition transition, ViewGroup container, View view,
                                                        int transitionType) {
                                transitionStarted = true;

                            }

                            @Override
                            public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                                                      int transitionType) {
                                try {
                                    // The condition is always true, so the body runs on every
                                    // transition end whatever the value of transitionStarted.
                                    if (transitionStarted || !transitionStarted) {
                                        Log.i(TAG, "Pointer index: " + activity.getViewTimeline().getCurrentPointer().index + ", factor: " + activity.getViewTimeline().getCurrentPointer().factor);
                                        // After 500 ms, the pointer moves smoothly to the
                                        // application's saved pointer, which removeMissingMedia
                                        // resets to the start, and the remove-video button is
                                        // enabled again.
                                        activity.getViewTimeline().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                activity.getViewTimeline().setCurrentPointerSmooth(
                                                        activity.getSamcApplication().getCurPointer());
                                                // Re-enable the remove video button once clips are loaded.
                                                activity.getButtonRemoveVideo().setEnabled(true);
                                            }
                                        }, 500);
                                        // Time-remap items are loaded only when the caller asked
                                        // for them and the project has at least one clip; this
                                        // runs on the UI thread.
                                        if ((activity.getSamcApplication().getCurrentProject() != null)
                                                && (activity.getSamcApplication().getCurrentProject().getVideoItems() != null)
                                                && (activity.getSamcApplication().getCurrentProject()
                                                .getVideoItems().size() != 0)
                                                && needLoadTimeRemapItems) {
                                            for (int index = 0; index < activity.getSamcApplication()
                                                    .getCurrentProject().getVideoItems().size(); index++) {
                                                VideoItem videoItem = activity.getSamcApplication()
                                                        .getCurrentProject().getVideoItems().get(index);
                                                activity.getSamcApplication().getProjectService()
                                                        .loadTimeRemapItems(videoItem);
                                            }
                                        }

                                        // Update total duration
                                        if (activity.getSamcApplication().getCurrentProject() != null
                                                && activity.getSamcApplication().getCurrentProject()
                                                .getVideoItems() != null) {
                                            activity.getTextTotalTime().setText(
                                                    SamcUtil.ConvertMSToTimeFormat(activity.getSamcApplication()
                                                            .getCurrentProject().getTotalDuration()));
                                            // Same rule as the imports: the project-list duration
                                            // is saved only when it changed.
                                            if (activity.getSamcApplication().getCurrentProject()
                                                    .getTotalDuration() != activity.getSamcApplication()
                                                    .getCurrentProject().getTotalDurationForProjectList()) {
                                                activity.getSamcApplication()
                                                        .getCurrentProject()
                                                        .setTotalDurationForProjectList(
                                                                activity.getSamcApplication()
                                                                        .getCurrentProject()
                                                                        .getTotalDuration());
                                                activity.getSamcApplication()
                                                        .getProjectService()
                                                        .updateProject(
                                                                activity.getSamcApplication()
                                                                        .getCurrentProject());
                                            }
                                        }
                                    }
                                    transitionStarted = false;
                                    // Unregistering after the first end keeps this to a single run
                                    // per call of showAllVideoThumbmail.
                                    activity.getViewTimeline().getLayoutTransition()
                                            .removeTransitionListener(this);
                                } catch (Exception e) {
                                    Log.e(TAG, "endTransition:: cancel(true); ");
                                    e.printStackTrace();
                                    cancel(true);
                                }
                            }
                        });

                super.onPostExecute(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills one project-list cell. For a MOVIE project, it draws the first clip's trim-start frame
     * into an imageViewWidth square and sets that as the cell background, mirrored or rotated like
     * the clip. For any other type, it decodes the first file of the project's timelapse folder
     * and sets it as the image, so convertView must then be an ImageView. A null result paints the
     * cell black.
     */
    public static void showVideoThumbmailForProjectList(final View convertView, final Project currentProject,
                                                        final int imageViewWidth, final boolean isRatio169) {
        new AsyncTask<Void, Void, Bitmap>() {
            // Resolved from the cell's context; only the timelapse branch uses it.
            final SamcActivity activity = ContextUtil.toSamcActivity(convertView.getContext());

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // The target is square, so a wide band chosen below is stretched to fit it.
                    // Example with isRatio169 and a 1920x1080 frame: band height 1920/1.78 ≈
                    // 1078.65, top (1080 − 1078.65)/2 → 0, bottom (1080 + 1078.65)/2 → 1079, so
                    // the source rect is (0, 0, 1920, 1079).
                    Bitmap bitmap = Bitmap.createBitmap(imageViewWidth, imageViewWidth, Bitmap.Config.ARGB_8888);

                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    if (currentProject.getType() == ProjectType.MOVIE) {
                        // A MOVIE project with no clip, or whose first clip file is gone, yields
                        // null and the black background.
                        if (currentProject.getFirstVideoItem() == null) {
                            return null;
                        }

                        File file = new File(currentProject.getFirstVideoItem().getVideoPath());
                        if (!file.exists()) {
                            return null;
                        }

                        mediaMetadataRetriever.setDataSource(currentProject.getFirstVideoItem().getVideoPath());
                        Bitmap originalBitmap = mediaMetadataRetriever.getFrameAtTime(currentProject.getFirstVideoItem()
                                        .getTrimInterval().getStartTimeMs() * 1000,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (originalBitmap != null) {
                            Canvas canvas = new Canvas(bitmap);
                            if (isRatio169) {
                                canvas.drawBitmap(
                                        originalBitmap,
                                        new Rect(
                                                0,
                                                (int) ((originalBitmap.getHeight() - (double) originalBitmap.getWidth()
                                                        / 1.78) / 2.0),
                                                originalBitmap.getWidth(),
                                                (int) ((originalBitmap.getHeight() + (double) originalBitmap
                                                        .getWidth() / 1.78) / 2.0)), new Rect(0, 0, bitmap.getWidth(),
                                        bitmap.getHeight()), null);
                            } else {
                                int retriverThumSize = Math.min(originalBitmap.getWidth(), originalBitmap.getHeight());
                                canvas.drawBitmap(originalBitmap,
                                        new Rect((originalBitmap.getWidth() - retriverThumSize) / 2,
                                                (originalBitmap.getHeight() - retriverThumSize) / 2,
                                                (originalBitmap.getWidth() + retriverThumSize) / 2,
                                                (originalBitmap.getHeight() + retriverThumSize) / 2),
                                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                            }
                            originalBitmap.recycle();
                        }
                        // The retriever is released after drawing; an IOException from release is
                        // printed and the thumbnail is still returned.
                        try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                    } else {
                        String folder = activity.getSamcApplication().getProjectService()
                                .loadTimelapseItems(currentProject).getFolder();
                        File file = new File(folder);

						// On API 29 and above, the folder contents come from
						// TimelapseGalleyAdapter by folder name; below that, they come from
						// listing the folder directly. Both branches sort with File's path
						// ordering and take the first entry.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
							File[] contentsOfFolder = TimelapseGalleyAdapter.getFilesInTimelapseFolder(activity,file.getName());
							if(contentsOfFolder != null && contentsOfFolder.length > 0) {
								Log.i(TAG, "::contentsOfFolder = " + contentsOfFolder.length);
								Arrays.sort(contentsOfFolder);
								File firstImgFile = contentsOfFolder[0];
								// Create a BitmapFactory options object
								BitmapFactory.Options options = new BitmapFactory.Options();
								// A sample size of 4 decodes at a quarter of the width and height,
								// for example 4000x3000 to 1000x750. The preallocated square
								// bitmap is not used on this path.
								options.inSampleSize = 4; // Downscale by a factor
								// Decode the bitmap from the file using the options
								Bitmap decodImg = BitmapFactory.decodeFile(firstImgFile.getAbsolutePath(), options);
								return decodImg;
							}else{
								return null;
							}
						}else {
							// listFiles returns null for a missing or unreadable folder; that case
							// and an empty folder both yield the black background.
							if (file.listFiles() == null || file.listFiles().length <= 0) {
								return null;
							}
							File[] contentsOfFolder = file.listFiles();
							Arrays.sort(contentsOfFolder);
							File firstImgFile = contentsOfFolder[0];
							// Create a BitmapFactory options object
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 4; // Downscale by a factor
							// Decode the bitmap from the file using the options
							Bitmap decodImg = BitmapFactory.decodeFile(firstImgFile.getAbsolutePath(), options);
							return decodImg;
						}
                    }
                    // Reached only on the MOVIE path; if no frame was available, this is still the
                    // blank square.
                    return bitmap;
                }
                finally {
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result == null) {
                    convertView.setBackgroundColor(Color.BLACK);
                    return;
                }

                // Flip and rotation are applied to the cell view itself, so a mirrored clip shows
                // mirrored in the list too.
                if (currentProject.getType() == ProjectType.MOVIE) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(result);
                    convertView.setBackgroundDrawable(bitmapDrawable);
                    VideoItem videoItem = currentProject.getFirstVideoItem();
                    if (videoItem.getFlip() == -1) {
                        convertView.setScaleX(videoItem.getFlip());
                    }
                    if (videoItem.getRotation() == 180) {
                        convertView.setRotation(videoItem.getRotation());
                    }
                } else {
                    ((ImageView) convertView).setImageBitmap(result);
                }

                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads split/trim thumbnails for each clip index in the background through SamcUtil.
     * Afterwards, on the UI thread, it highlights the selected clip and runs the capture step.
     */
    public static void loadSplitAndTrimThumbnails(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            final SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < activity.getSamcApplication().getCurrentProject().getVideoItems().size(); i++) {
                    SamcUtil.loadSplitAndTrimThumbnails(context, i);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                updateSelectedImageForSplitAndTrim(activity);
                SamcUtil.onCaptureImagesForSplitAndTrimActivity(activity);

                super.onPostExecute(param);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gives the child at the project's selected split/time-remap index the selected background and
     * every other child the normal one. Each child must contain R.id.img_selected. An index
     * outside the child range, such as -1, leaves every child normal.
     */
    public static void updateSelectedImageForSplitAndTrim(SplitAndTrimActivity activity) {
        for (int i = 0; i < activity.getVideoClipsThumbnails().getChildCount(); i++) {
            if (i == activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap()) {
                activity.getVideoClipsThumbnails().getChildAt(i).findViewById(R.id.img_selected)
                        .setBackgroundResource(R.drawable.btn_rounded_bg_selected);
            } else {
                activity.getVideoClipsThumbnails().getChildAt(i).findViewById(R.id.img_selected)
                        .setBackgroundResource(R.drawable.btn_rounded_bg_normal_for_trim);
            }
        }
    }

    /**
     * Same flow as the split/trim loader, but for the time-remap screen and its thumbnails.
     */
    public static void loadTimeRemapThumbnails(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            final TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < activity.getSamcApplication().getCurrentProject().getVideoItems().size(); i++) {
                    SamcUtil.loadTimeRemapThumbnails(context, i);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                updateSelectedImageForTimeRemap(activity);
                SamcUtil.onCaptureImagesForTimeRemapActivity(activity);

                super.onPostExecute(param);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same highlight rule as the split/trim version, applied to the time-remap thumbnails.
     */
    public static void updateSelectedImageForTimeRemap(TimeRemapActivity activity) {
        for (int i = 0; i < activity.getVideoClipsThumbnails().getChildCount(); i++) {
            if (i == activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap()) {
                activity.getVideoClipsThumbnails().getChildAt(i).findViewById(R.id.img_selected)
                        .setBackgroundResource(R.drawable.btn_rounded_bg_selected);
            } else {
                activity.getVideoClipsThumbnails().getChildAt(i).findViewById(R.id.img_selected)
                        .setBackgroundResource(R.drawable.btn_rounded_bg_normal_for_trim);
            }
        }
    }

    /**
     * Fills the application's music map from MediaStore audio, but only when the map is still
     * empty. Each accepted track is published, stored on the UI thread and followed by an adapter
     * refresh, so the list grows as the query is read.
     */
    public static void loadMusicList(final SamcApplication mApplication, final MusicAdapter mMusicAdapter) {
        new AsyncTask<Void, Object, Void>() {
            // Counter used only in onProgressUpdate on the UI thread. Its string form is the map
            // key, so the keys run "0", "1", "2" and so on in publish order.
            int index = 0;

            @Override
            protected Void doInBackground(Void... arg0) {
                Map<String, List<MusicItem>> mapAddMusicItems = mApplication.getItemStore().getMapAddMusicItems();
                // The emptiness check and the whole query run while holding the map's lock.
                synchronized (mapAddMusicItems) {
                    if (!mapAddMusicItems.isEmpty())
                        return null;
                    final String[] projection = new String[]{MediaStore.Audio.AudioColumns._ID,
                            MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.TITLE,
                            MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.ALBUM,
                            MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.DURATION,
                            MediaStore.Audio.AudioColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.DATE_ADDED,
                            MediaStore.Audio.AudioColumns.DATE_MODIFIED};

					// Queries external audio sorted by title; a null cursor or an empty result
					// adds nothing.
					Cursor cursor = mApplication.getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null,
							null, MediaStore.Audio.Media.TITLE);
					if (cursor != null) {
						if (!cursor.moveToFirst()) {
							// There are no results
							return null;
						}
						do {
							String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
							// Only three MIME types pass the first filter; the inner test
							// additionally requires the path to end in .mp3, .m4a or .aac,
							// ignoring case. Example: audio/mp4 at "song.M4A" is accepted, while
							// audio/mpeg at "a.wav" is rejected.
							if (mimeType.equals("audio/mpeg") || mimeType.equals("audio/mp4") || mimeType.equals("audio/aac-adts")) {
								int mID = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
								String mTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
								String mArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
								String mPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
								String mAlbumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
								int mAlbumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
								int mDuration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
								String mDateAdded = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
								String mDateModified = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
								Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
								// the uri to the audio file
								Uri itemUri = ContentUris.withAppendedId(musicUri, mID);
								Log.i(TAG, "musicItem contentUri = " + itemUri);

								if ((mimeType.equals("audio/mpeg") || mimeType.equals("audio/mp4") || mimeType.equals("audio/aac-adts")) &&
										(mPath.toLowerCase().endsWith(".mp3")
												|| mPath.toLowerCase().endsWith(".m4a") || mPath.toLowerCase().endsWith(".aac"))) {
									MusicItem musicItem = new MusicItem(mID, mPath, mTitle, mArtist, mAlbumName,
											mAlbumId, mDuration, mDateAdded, mDateModified, itemUri);
									Log.i(TAG, "[lks]musicItem = " + musicItem.getTitle());
									publishProgress(mMusicAdapter, mapAddMusicItems, musicItem);
								}
							}
						} while (cursor.moveToNext());
					}
				}

                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // Values arrive as adapter, map and item, in positions 0, 1 and 2.
                Map<String, List<MusicItem>> mapAddMusicItems = (Map<String, List<MusicItem>>) values[1];
                MusicItem musicItem = (MusicItem) values[2];
                String sub = Integer.toString(index);
                // A missing key gets a new list. Because the counter advances on every call, each
                // key normally holds exactly one track.
                List<MusicItem> folder = mapAddMusicItems.get(sub);
                if (folder == null) {
                    folder = new ArrayList<MusicItem>();
                    mapAddMusicItems.put(sub, folder);
                    Log.i(TAG, "[lks] sub = " + sub);
                }
                // Duplicates are judged by MusicItem equality; the counter still advances when a
                // duplicate is skipped.
                if (!folder.contains(musicItem)) {
                    folder.add(musicItem);
                    Log.i(TAG, "[lks] musicItem.getTitle() = " + musicItem.getTitle());
                }
                index += 1;
                ((MusicAdapter) values[0]).notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Attaches the exported file to the activity's VideoView: the prepared listener is set, then
     * the path, then the completion listener. Nothing happens when the file does not exist.
     */
    public static void setUpVideoView(final ExportActivity activity, final String videoPath) {
        new AsyncTask<Void, Void, Void>() {
            // The Handler binds to the Looper of the thread that calls setUpVideoView, because
            // field initializers run when the task is constructed. The posted runnable therefore
            // runs on that thread, which needs a Looper.
            public Handler handler1 = new Handler();
            public Runnable setVideoView = new Runnable() {
                public void run() {
                    File exportedFile = new File(videoPath);
                    if (!exportedFile.exists()) {
                        return;
                    }

                    VideoView videoView = activity.getVideoView();
                    videoView.setOnPreparedListener(new SamcOnPreparedListener(activity));
                    videoView.setVideoPath(videoPath);
                    videoView.setOnCompletionListener(new SamcOnCompletionListener(activity));
                }
            };

            @Override
            protected Void doInBackground(Void... params) {
                // The background step only posts; all VideoView work happens on the handler's
                // thread.
                handler1.post(setVideoView);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SamcUtil.split off the UI thread, with no completion callback.
     */
    public static void splitTask(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SamcUtil.split(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SamcUtil.splitForSplitAndTrim off the UI thread, with no completion callback.
     */
    public static void splitForSplitAndTrimTask(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SamcUtil.splitForSplitAndTrim(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing in the background; on the UI thread it makes the given project current, starts
     * the engine and resets the split index to -1. It then either rebuilds the timeline with
     * time-remap loading and switches to DEFAULT, or switches to EMPTY when there are no clips. A
     * null project gets only the engine init.
     */
    public static void loadVideoItemFromDBTask(final Project project, final EditorActivity editorActivity) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                editorActivity.getSamcApplication().setCurrentProject(project);
                editorActivity.getSamcApplication().initEngineInstance();
                if (editorActivity.getSamcApplication().getCurrentProject() != null) {
                    editorActivity.getSamcApplication().getCurrentProject().setSplittedIndex(-1);
                    if (editorActivity.getSamcApplication().getCurrentProject().getVideoItems().size() > 0) {
                        showAllVideoThumbmail(editorActivity, true);
                        editorActivity.switchState(editorActivity, ActivityStateConstant.EditorState.DEFAULT);

                    } else {
                        editorActivity.switchState(editorActivity, ActivityStateConstant.EditorState.EMPTY);
                    }
                }

                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops clips whose media no longer exists, drops the current music item if its file is gone,
     * and deletes the project once it has neither clips nor music. Then it either opens the editor
     * or rebuilds the current editor timeline. The context must be a SamcActivity, and an
     * EditorActivity as well when needToGoEditActivity is false.
     */
    public static void removeMissingMedia(final Context context, final boolean needToGoEditActivity) {
        new AsyncTask<Void, Void, Void>() {
            final SamcActivity activity = ContextUtil.toSamcActivity(context);
            // Captured when the task is constructed on the calling thread, using the item store's
            // current project.
            SamcApplication samcApplication = activity.getSamcApplication();
            Project project = samcApplication.getItemStore().getCurrentProject();

            @Override
            protected Void doInBackground(Void... params) {
                if (project != null && project.getVideoItems() != null) {
                    Log.e("JMP TEST", "project.getVideoItems().size(): " + project.getVideoItems().size());
                    // For Video Items
                    for (int i = project.getVideoItems().size() - 1; i >= 0; i--) {
                        Log.e("JMP TEST", "current index " + i);
                        VideoItem videoItem = project.getVideoItems().get(i);
                        if (!videoItem.exists()) {
                            Log.e("JMP TEST", "removed index " + i);
                            samcApplication.getProjectService().removeVideoItem(project, videoItem);
                            samcApplication.getCurrentProject().getVideoItems().remove(i);
                        }
                    }
                    // The scroll reset is posted because this runs off the UI thread.
                    if (!needToGoEditActivity && project.getVideoItems().size() > 0) {
                        final EditorActivity editActivity = ContextUtil.toEditorActivity(context);
                        editActivity.getViewTimeline().post(new Runnable() {

                            @Override
                            public void run() {
                                editActivity.getViewTimeline().scrollTo(0, 0);
                            }
                        });
                    }
                    // Resets the saved pointer to the start; showAllVideoThumbmail later moves the
                    // timeline to this pointer.
                    samcApplication.setCurPointer(new Pointer(0, 0f));
                }

                // For Music Items
                MusicItem musicItem = samcApplication.getItemStore().getCurrentProjectMusicItem();
                // A missing music file removes the project's music rows and clears the store's
                // current music item.
                if (musicItem != null && !musicItem.exists()) {
                    samcApplication.getProjectService().removeMusicItems(project);
                    samcApplication.getItemStore().setCurrentProjectMusicItem(null);
                }

                // The project is removed only when no clips remain and no music item is set.
                if (project != null && project.getVideoItems().size() <= 0
                        && samcApplication.getItemStore().getCurrentProjectMusicItem() == null) {
                    samcApplication.getProjectService().removeProject(project);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Opens the editor with REQUEST_CODE_LAUNCH_EDITOR so the result can be matched to
                // this launch.
                if (needToGoEditActivity) {
                    // Request code REQUEST_CODE_LAUNCH_EDITOR tags the editor result for this activity.
                    activity.startActivityForResult(new Intent(activity, EditorActivity.class),
                            ActivityStateConstant.REQUEST_CODE_LAUNCH_EDITOR);
                } else {
                    final EditorActivity editActivity = ContextUtil.toEditorActivity(context);
                    // The remove button stays disabled until showAllVideoThumbmail's delayed
                    // pointer move enables it. All item and seek views are cleared first, so the
                    // rebuild starts from an empty timeline at index 0.
                    editActivity.getButtonRemoveVideo().setEnabled(false);
                    editActivity.getViewTimeline().getFrameTimelineItems().removeAllViews();
                    editActivity.getListTimelineSeek().removeAllViews();
                    editActivity.getViewTimeline().scrollTo(0, 0);
                    showAllVideoThumbmail(editActivity, false);
                    // When no clips are left, the editor goes to EMPTY after being scrolled back
                    // to the start.
                    if (editActivity.getSamcApplication().getCurrentProject().getVideoItems().size() <= 0) {
                        editActivity.getViewTimeline().scrollTo(0, 0);
                        editActivity.switchState(activity, ActivityStateConstant.EditorState.EMPTY);
                    }
                }

                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
