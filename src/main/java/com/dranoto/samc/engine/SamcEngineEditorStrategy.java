/*
 * Turns the current project's video items, optional credit clips and music into descriptor arrays
 * for the native video editor, then drives preview, seek, export and thumbnail extraction on
 * background threads. Preview and single-clip seek runnables are queued on the handler named
 * "engine.thread", and each new request removes the one still pending. Export runs on a
 * single-thread executor or an AsyncTask. Every path reports progress codes to the caller's
 * listener on the main thread. prepareAndSetMedia builds the editor's timeline before each play,
 * seek or save. It lays clips end to end on the edit timeline, stretches or shrinks clips that
 * carry time remaps, and adds fade and flip/rotate layers. Preview and save are synchronized on
 * this object, so they cannot overlap on one strategy instance.
 */
package com.dranoto.samc.engine;

import com.dranoto.samc.SamcConstants;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoeditor.AnimSeg;
import com.dranoto.dsg.mmap.api.videoeditor.AudioOutCallback;
import com.dranoto.dsg.mmap.api.videoeditor.EffectID;
import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
import com.dranoto.dsg.mmap.api.videoeditor.EffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MediaType;
import com.dranoto.dsg.mmap.api.videoeditor.MotionEffectID;
import com.dranoto.dsg.mmap.api.videoeditor.MotionEffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.ParamIds;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewParam;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewSurface;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.dsg.mmap.api.videoframegenerator.FrameEffect;
import com.dranoto.dsg.mmap.api.videoframegenerator.FrameSize;
import com.dranoto.dsg.mmap.api.videoframegenerator.GetFrameParam;
import com.dranoto.dsg.mmap.api.videoframegenerator.InitParam;
import com.dranoto.dsg.mmap.api.videoframegenerator.OnFrameAvailableListener;
import com.dranoto.dsg.mmap.api.videoframegenerator.VideoFrameGenerator;
import com.dranoto.dsg.mmapcodec.booster.DecoderBoosterEngine;
import com.dranoto.dsg.mmas.api.advancevideomixer.VmMediaPlayer;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.samc.credit.CreditDetail;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Editor-backed engine strategy. Timeline positions are kept in milliseconds and narrowed to int
 * when handed to the editor's Interval, while the seek target and frame timestamps are in
 * microseconds.
 */
public class SamcEngineEditorStrategy extends SamcEngineStrategy {

    private static final String TAG = "com.dranoto.samc.engine.SamcEngineEditorStrategy";

    /**
     * Returned unchanged from getMaximumAudioOutprogressDifferent when startPreview starts
     * playback with audio.
     */
    private static int AUDIO_DROP_FRAME_INTERVAL = 50;
    /**
     * The bitmap of the thumbnail frame decoded most recently. Each new frame replaces it, and
     * recycleThumbnailBitmap recycles it and clears it.
     */
    private Bitmap consecutiveFrame = null;
    /**
     * The preview runnable posted last. Kept so that a later seekTo or playPreview can take it off
     * the engine thread's queue before it runs.
     */
    private Runnable runnablePreview;
    /**
     * Timestamp in milliseconds of the thumbnail frame decoded most recently, written on the
     * AsyncTask's worker thread.
     */
    private int outTime = 0;


    public SamcEngineEditorStrategy() {
        super();
    }


    /**
     * Shows the frame at a point inside one clip by seeking a standalone VmMediaPlayer, not the
     * full editor timeline. A pointer with a negative index cancels pending work and does nothing
     * more. The engine thread blocks until the player's completion callback fires, so queued work
     * behind it waits for the frame. The listener gets -1 at the start and -2 at the end.
     */
    @Override
    public void seekTo(Pointer pointer, MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, OnProgressUpdateListener onProgressUpdateListener) {
        // Both pending runnables are removed first, so rapid scrubbing runs only the latest
        // request instead of replaying every step.
        LooperThread.getHandler("engine.thread").removeCallbacks(runnablePreview);
        LooperThread.getHandler("engine.thread").removeCallbacks(runnableSeekVideo);

        if(pointer.index < 0) return;
        // The runnable is stored in the inherited field so the next seekTo or playPreview can take
        // it off the queue.
        runnableSeekVideo = new Runnable() {
            // Lock and flag private to this runnable instance. The completion callback sets the
            // flag and notifies, and the finally block waits for that before reporting -2.
            Object lock = new Object();
            boolean completed = false;

            @Override
            public void run() {
                if(onProgressUpdateListener != null){
                    onProgressUpdateListener.onProgressUpdate(-1, 0);
                }

                // These early returns leave before the try block, so the listener sees -1 without
                // a following -2.
                if (samcApplication.getCurrentProject() == null) return;
                List<VideoItem> videoItems = samcApplication.getCurrentProject().getVideoItems();
                if (videoItems.size() <= pointer.index) return;

                VideoItem videoItem = videoItems.get(pointer.index);

                Interval trimInterval = videoItem.getTrimInterval();
                String filePath = videoItem.getVideoPath();

                final SurfaceHolder surfaceHolder = surfaceView.getHolder();
                // Target in microseconds: trim start plus the pointer's fraction of the trimmed
                // length. With start 2000 ms, duration 10000 ms and factor 0.25, the target is
                // 2,000,000 + 10,000,000 × 0.25 = 4,500,000 µs.
                long timeTarget = (long) (trimInterval.getStartTimeMs() * 1000L + trimInterval.getDuration() * 1000L * pointer.factor);
                try {

                    final VmMediaPlayer vmMediaPlayer = createVmMediaPlayer();
                    // Reset before the player is set up, so a completion from this seek alone
                    // releases the wait below.
                    completed = false;
                    // From Android 10 (Q) on, the player is also given the application context and
                    // the clip's URI. Older releases open it by path alone.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                        vmMediaPlayer.init(samcApplication.getApplicationContext(), filePath, videoItem.getVideoURI());

                    } else vmMediaPlayer.init(filePath);

                    setPreviewFeature(videoItem, vmMediaPlayer);

                    vmMediaPlayer.addSurfaceHolder(surfaceHolder);
                    // Registered before seek(timeTarget), so the callback cannot fire before a
                    // listener is in place.
                    vmMediaPlayer.setOnCompleListener( () -> {
                        // Clears itself and detaches the surface so this player does not draw into
                        // the shared surface after delivering its frame.
                        vmMediaPlayer.setOnCompleListener(null);
                        vmMediaPlayer.removeSurfaceHolder(surfaceHolder);

                        // Flag and notify happen under the same lock the waiter checks, so a
                        // completion that arrives before the wait starts is not lost.
                        synchronized (lock) {
                            completed = true;
                            lock.notifyAll();
                        }

                        Log.i(TAG, "::seekTo:: setTimeUsForCapture: " + vmMediaPlayer.getCurrentTimeUs());
                        // The position the player reached is stored as the capture time, which can
                        // differ from timeTarget because the seek may not land exactly on it.
                        samcApplication.getItemStore().setTimeUsForCapture(vmMediaPlayer.getCurrentTimeUs());
                    });
                    vmMediaPlayer.seek(timeTarget);

                } catch(Exception e){
                    e.printStackTrace();
                } finally{
                    // The completed check runs under the lock, so the wait is skipped when
                    // completion has already happened. An interrupt ends the wait silently.
                    synchronized (lock) {
                        if(!completed) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                // ignore exception
                            }
                        }
                    }
                    if(onProgressUpdateListener != null){
                        onProgressUpdateListener.onProgressUpdate(-2, 0);
                    }
                }
            }
        };
        // Runs on the "engine.thread" looper, which serializes it with preview runnables posted by
        // playPreview.
        LooperThread.getHandler("engine.thread").post(runnableSeekVideo);
    }


    /**
     * Plays the whole timeline from the pointer on the engine thread. Progress from startPreview
     * is filtered and reposted to the surface view's thread. The listener gets -1 before playback,
     * -2 when startPreview returns and -3 if it throws a RuntimeException.
     */
    @Override
    public void playPreview(Pointer pointer, MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, OnProgressUpdateListener onProgressUpdateListener) {
        // Cancels a pending single-clip seek and an earlier preview that has not started yet. A
        // preview already running is not stopped by this.
        LooperThread.getHandler("engine.thread").removeCallbacks(runnableSeekVideo);
        LooperThread.getHandler("engine.thread").removeCallbacks(runnablePreview);

        // The new runnable is assigned to runnablePreview inside the post call, so the field
        // always refers to the runnable queued last.
        LooperThread.post("engine.thread", runnablePreview = new Runnable() {
            @Override
            public void run() {

                // Listener calls are posted to the surface view, so they run on its thread and not
                // on the engine thread.
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdateListener.onProgressUpdate(-1, 0);
                    }
                });
                try {
                    startPreview(pointer, surfaceView, videoEditor,new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(final int status, final float percentage) {
                            // Only statuses 0, 1, -3, -4, -5, -6 and -7 reach the caller. Any
                            // other code the editor reports during playback is dropped here, and
                            // -1 and -2 come only from this method's own posts.
                            if (status == 0
                                    || status == 1 || status == -4
                                    || status == -5 || status == -6
                                    || status == -7 || status == -3) {

                                surfaceView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressUpdateListener.onProgressUpdate(status,percentage);
                                    }
                                });
                            }
                        }
                    });
                    // Posted only after startPreview returns, which happens after playback ends
                    // and resources are released.
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(-2, 0);
                        }
                    });

                }  catch (RuntimeException e) {
                    e.printStackTrace();
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(-3, 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the media and music descriptor arrays for one of three layouts and hands them to the
     * editor. If a clip is selected for split time remap, the timeline holds only that clip. An
     * export with credit details gets a header credit, the project clips and a footer credit.
     * Otherwise the timeline holds all project clips. Every path shown returns true.
     */
    private boolean prepareAndSetMedia(VideoEditor videoEditor, FromAction fromAction, OnProgressUpdateListener onProgressUpdateListener) {

        // -1 means no clip is selected for split remap. Any other value indexes the project's
        // video items.
        if (samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap() != -1) {
            com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] mediaDescriptor = new com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[1];
            final VideoItem selectedVideoItem = samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap());
            mediaDescriptor[0] = new com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor();
            mediaDescriptor[0].mediaPath = selectedVideoItem.getVideoPath();
            mediaDescriptor[0].type = MediaType.MV_MVVE_MEDIA_VIDEO;
            long videoDuration = 0;

            // Trimmed length in milliseconds, used as the edit-timeline length so the clip starts
            // at 0.
            videoDuration = selectedVideoItem.getTrimInterval().getEndTimeMs() - selectedVideoItem.getTrimInterval().getStartTimeMs();

            // Media interval is the trimmed window in the source. Edl interval is where that
            // window sits on the output timeline. Here the source window 3000–8000 maps to 0–5000.
            mediaDescriptor[0].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval((int) selectedVideoItem.getTrimInterval().getStartTimeMs(),(int) selectedVideoItem.getTrimInterval().getEndTimeMs()));
            mediaDescriptor[0].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(0, (int) videoDuration));
            mediaDescriptor[0].volumeLevel = (int) 100;

            // The file descriptor is set to -1 only above Android 10 (Q), which is API 30 and
            // later.
            if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {

                mediaDescriptor[0].fileDescriptor = -1;
            }

            // Called after the edl interval is set, because addEffects may replace it for remapped
            // clips and copies it into any flip or rotate layer.
            addEffects(mediaDescriptor,  0, selectedVideoItem,fromAction);


            videoEditor.setMedia(mediaDescriptor);
            // No music in this layout, so only the selected clip's own audio plays.
            videoEditor.setMusic(null);
        } else {

            // The credit layout applies only to EXPORT. Preview and seek with credit details
            // present still take the plain layout below.
            if((samcApplication.getCreditStore().getExportCreditDetail() != null) && (fromAction == FromAction.EXPORT)) {

                // Two extra slots: index 0 for the header credit and the last index for the
                // footer. With 3 clips the array has 5 entries, and the clips take indexes 1 to 3.
                int totalPlayableItems = 2 + samcApplication.getCurrentProject().getVideoItems().size();
                com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] mediaDescriptor = new com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[totalPlayableItems];
                int mediaItemCount = 0;
                int edlTimeCounter = 0;
                final VideoItem[] videoItemList = samcApplication.getCurrentProject().getVideoItems().toArray(new VideoItem[0]);
                final MusicItem musicItem = samcApplication.getItemStore().getCurrentProjectMusicItem();

                CreditDetail creditDetail = samcApplication.getCreditStore().getExportCreditDetail();

                // The credit clip is wrapped in a VideoItem so its duration can be read from file
                // metadata. It is used untrimmed, from 0 to its full length.
                VideoItem videoItem = new VideoItem(creditDetail.headerFilePath);
                SamcUtil.getVideoMetaData(videoItem);
                mediaDescriptor[mediaItemCount] = new com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor();
                mediaDescriptor[mediaItemCount].mediaPath = videoItem.getVideoPath();
                mediaDescriptor[mediaItemCount].type = MediaType.MV_MVVE_MEDIA_VIDEO;
                long videoDuration = videoItem.getVideoDuration();
                // the music track starts after the header credit
                long headerDuration = videoDuration;
                mediaDescriptor[mediaItemCount].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(0, (int) videoDuration));
                mediaDescriptor[mediaItemCount].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(0, (int) videoDuration));
                // From here edlTimeCounter holds the end of the last placed descriptor, so each
                // later clip starts where the previous one ended.
                edlTimeCounter = edlTimeCounter + (int) videoDuration;
                mediaDescriptor[mediaItemCount].volumeLevel = (int) 100;

                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {

                    mediaDescriptor[mediaItemCount].fileDescriptor = -1;
                }

                Log.i("JMP TEST", "EXPORT WITH CREDITS");
                Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].mediaInterval.startTimeMSec= " + mediaDescriptor[mediaItemCount].mediaInterval.startTimeMSec);
                Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].mediaInterval.endTimeMSec= " + mediaDescriptor[mediaItemCount].mediaInterval.endTimeMSec);
                Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].edlInterval.startTimeMSec= " + mediaDescriptor[mediaItemCount].edlInterval.startTimeMSec);
                Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].edlInterval.endTimeMSec= " + mediaDescriptor[mediaItemCount].edlInterval.endTimeMSec);


                // The loop runs once per project clip. Clip i is written to slot i + 1, behind the
                // header. No clips means no iterations, and the footer follows the header
                // directly.
                for (mediaItemCount = 0; mediaItemCount < totalPlayableItems - 2; mediaItemCount++) {
                    VideoItem selectedVideoItem2 = new VideoItem();
                    // The new VideoItem created on the line above is discarded at once. Only the
                    // array element is used.
                    selectedVideoItem2 = videoItemList[mediaItemCount];

                    mediaDescriptor[mediaItemCount+1] = new com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor();
                    mediaDescriptor[mediaItemCount+1].mediaPath = selectedVideoItem2.getVideoPath();
                    mediaDescriptor[mediaItemCount+1].type = MediaType.MV_MVVE_MEDIA_VIDEO;
                    videoDuration = (selectedVideoItem2.getTrimInterval().getEndTimeMs() - selectedVideoItem2.getTrimInterval().getStartTimeMs());

                    mediaDescriptor[mediaItemCount+1].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval((int) selectedVideoItem2.getTrimInterval().getStartTimeMs(), (int) selectedVideoItem2.getTrimInterval().getEndTimeMs()));
                    // Clips are placed back to back. After a 3000 ms header, clips of 5000 ms and
                    // 4000 ms get edl 3000–8000 and 8000–12000.
                    mediaDescriptor[mediaItemCount+1].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(edlTimeCounter, edlTimeCounter + (int) videoDuration));

                    if (musicItem == null) {
                        mediaDescriptor[mediaItemCount+1].volumeLevel = (int) 100;
                    }
                    else{
                        // With music present, the clip's own audio is reduced in proportion to the
                        // music volume (see calculateVoluemLevelForVideo). Without music it stays
                        // at 100.
                        mediaDescriptor[mediaItemCount+1].volumeLevel = calculateVoluemLevelForVideo(musicItem);
                    }

                    mediaDescriptor[mediaItemCount+1].uri = selectedVideoItem2.getVideoURI();

                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {

                        mediaDescriptor[mediaItemCount+1].fileDescriptor = -1;
                    }

                    // Effects are added before the fades. addEffects assigns a new segEffects
                    // array for flipped or rotated clips, which would discard fades added earlier,
                    // while addEffect appends.
                    addEffects(mediaDescriptor,  mediaItemCount + 1 , selectedVideoItem2, fromAction);

                    // The counter is read back from the descriptor, not computed from the trim, so
                    // a remap-adjusted length from addEffects moves all later clips.
                    edlTimeCounter = mediaDescriptor[mediaItemCount+1].edlInterval.endTimeMSec;

                    // The first project clip fades in and the last fades out, both in the credit
                    // color. With a single clip, both fades go on the same descriptor.
                    if (mediaItemCount == 0)
                        addFadeInEffect(mediaDescriptor[mediaItemCount+1],creditDetail.color);
                    if (mediaItemCount == (totalPlayableItems - 2 - 1))
                        addFadeOutEffect(mediaDescriptor[mediaItemCount+1],creditDetail.color);

                    Log.i("JMP TEST", "mediaDescriptor[" + (mediaItemCount + 1) + "].mediaInterval.startTimeMSec= " + mediaDescriptor[mediaItemCount + 1].mediaInterval.startTimeMSec);
                    Log.i("JMP TEST", "mediaDescriptor[" + (mediaItemCount + 1) + "].mediaInterval.endTimeMSec= " + mediaDescriptor[mediaItemCount + 1].mediaInterval.endTimeMSec);
                    Log.i("JMP TEST", "mediaDescriptor[" + (mediaItemCount + 1) + "].edlInterval.startTimeMSec= " + mediaDescriptor[mediaItemCount + 1].edlInterval.startTimeMSec);
                    Log.i("JMP TEST", "mediaDescriptor[" + (mediaItemCount + 1) + "].edlInterval.endTimeMSec= " + mediaDescriptor[mediaItemCount + 1].edlInterval.endTimeMSec);

                }

                // The footer's duration comes from its file metadata, like the header's.
                VideoItem videoItem2 = new VideoItem(creditDetail.footerFilePath);
                SamcUtil.getVideoMetaData(videoItem2);
                videoDuration = videoItem2.getVideoDuration();
                // the footer credit takes the last slot
                mediaItemCount = totalPlayableItems - 1;
                // The footer starts at edlTimeCounter. The counter is not advanced past the
                // footer, so the music calculation below ends at the last project clip.
                mediaDescriptor[mediaItemCount] = new com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor();
                mediaDescriptor[mediaItemCount].mediaPath = videoItem2.getVideoPath();
                mediaDescriptor[mediaItemCount].type = MediaType.MV_MVVE_MEDIA_VIDEO;
                mediaDescriptor[mediaItemCount].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(0, (int) videoDuration));
                mediaDescriptor[mediaItemCount].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(edlTimeCounter, edlTimeCounter + (int) videoDuration));

                mediaDescriptor[mediaItemCount].volumeLevel = (int) (100);

                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {

                    mediaDescriptor[mediaItemCount].fileDescriptor = -1;
                }

                Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].mediaInterval.startTimeMSec= " + mediaDescriptor[mediaItemCount].mediaInterval.startTimeMSec);
                Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].mediaInterval.endTimeMSec= " + mediaDescriptor[mediaItemCount].mediaInterval.endTimeMSec);
                Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].edlInterval.startTimeMSec= " + mediaDescriptor[mediaItemCount].edlInterval.startTimeMSec);
                Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].edlInterval.endTimeMSec= " + mediaDescriptor[mediaItemCount].edlInterval.endTimeMSec);

                // Only one music track is supported. If the project has no music, the slot stays
                // null and setMusic(null) is used instead.
                int totalMusicItem = 1;
                com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor[] musicDescriptor = new com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor[totalMusicItem];
                if (musicItem == null) {

                } else {
                    musicDescriptor[0] = new com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor();
                    musicDescriptor[0].mediaPath = musicItem.getData();
                    // Music covers the span from the end of the header to the end of the last
                    // clip. If the trimmed music is longer than that span, it is cut to fit.
                    // Otherwise it plays to its end and stops early. With header 3000, clips
                    // ending at 12000 and music trimmed from 5000 of 60000, the span is 9000, so
                    // media is 5000–14000 and edl is 3000–12000.
                    if ((edlTimeCounter - headerDuration) > (musicItem.getDuration() - (int) musicItem.getTrimInterval().getStartTimeMs())) {
                        musicDescriptor[0].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval((int) musicItem.getTrimInterval().getStartTimeMs(), musicItem.getDuration()));
                        musicDescriptor[0].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(0 +  (int) headerDuration, (int) ((musicItem.getDuration()) - musicItem.getTrimInterval().getStartTimeMs() + headerDuration)));
                    } else {
                        musicDescriptor[0].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval((int) musicItem.getTrimInterval().getStartTimeMs(), (int) ((musicItem.getTrimInterval().getStartTimeMs()) + edlTimeCounter - headerDuration)));
                        // Edl starts at headerDuration, so the music begins after the header
                        // credit and does not play under it.
                        musicDescriptor[0].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(0 +  (int) headerDuration , 0 + edlTimeCounter));
                    }
                    // Fade durations come from shared constants. Volume follows the project music
                    // volume through calculateVoluemLevelForMusic.
                    musicDescriptor[0].volumeLevel = calculateVoluemLevelForMusic(musicItem);
                    musicDescriptor[0].fadeInDuration = SamcConstants.MUSIC_FADE_IN_DURATION;
                    musicDescriptor[0].fadeOutDuration = SamcConstants.MUSIC_FADE_OUT_DURATION;
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {

                        musicDescriptor[0].fileDescriptor = -1;
                    }
                }

                videoEditor.setMedia(mediaDescriptor);
                if (musicItem == null) {
                    videoEditor.setMusic(null);
                } else {
                    videoEditor.setMusic(musicDescriptor);
                }
            }
            else {
                // Plain layout used by preview, seek and export without credits. The clips start
                // at edl 0 in project order.
                int totalPlayableItems = samcApplication.getCurrentProject().getVideoItems().size();
                com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] mediaDescriptor = new com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[totalPlayableItems];
                int mediaItemCount = 0;
                int edlTimeCounter = 0;
                final VideoItem[] videoItemList = samcApplication.getCurrentProject().getVideoItems().toArray(new VideoItem[0]);
                final MusicItem musicItem = samcApplication.getItemStore().getCurrentProjectMusicItem();

                // Same per-clip steps as the credit loop, but clip i goes to slot i and no fades
                // are added.
                for (mediaItemCount = 0; mediaItemCount < totalPlayableItems; mediaItemCount++) {
                    VideoItem selectedVideoItem2 = new VideoItem();
                    selectedVideoItem2 = videoItemList[mediaItemCount];

                    mediaDescriptor[mediaItemCount] = new com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor();
                    mediaDescriptor[mediaItemCount].mediaPath = selectedVideoItem2.getVideoPath();
                    mediaDescriptor[mediaItemCount].type = MediaType.MV_MVVE_MEDIA_VIDEO;
                    long videoDuration = (selectedVideoItem2.getTrimInterval().getEndTimeMs() - selectedVideoItem2.getTrimInterval().getStartTimeMs());

                    mediaDescriptor[mediaItemCount].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval((int) selectedVideoItem2.getTrimInterval().getStartTimeMs(), (int) selectedVideoItem2.getTrimInterval().getEndTimeMs()));
                    mediaDescriptor[mediaItemCount].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(edlTimeCounter, edlTimeCounter + (int) videoDuration));
                    if (musicItem == null) {
                        mediaDescriptor[mediaItemCount].volumeLevel = (int) 100;
                    }
                    else{
                        mediaDescriptor[mediaItemCount].volumeLevel = calculateVoluemLevelForVideo(musicItem);
                    }

                    mediaDescriptor[mediaItemCount].uri = selectedVideoItem2.getVideoURI();

                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {

                        mediaDescriptor[mediaItemCount].fileDescriptor = -1;
                    }

                    addEffects(mediaDescriptor, mediaItemCount, selectedVideoItem2, fromAction);

                    // Read back after addEffects so the next clip starts where a remap-adjusted
                    // clip ends.
                    edlTimeCounter = mediaDescriptor[mediaItemCount].edlInterval.endTimeMSec;

                    Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].mediaInterval.startTimeMSec= " + mediaDescriptor[mediaItemCount].mediaInterval.startTimeMSec);
                    Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].mediaInterval.endTimeMSec= " + mediaDescriptor[mediaItemCount].mediaInterval.endTimeMSec);
                    Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].edlInterval.startTimeMSec= " + mediaDescriptor[mediaItemCount].edlInterval.startTimeMSec);
                    Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "].edlInterval.endTimeMSec= " + mediaDescriptor[mediaItemCount].edlInterval.endTimeMSec);
                }
                int totalMusicItem = 1;
                com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor[] musicDescriptor = new com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor[totalMusicItem];
                if (musicItem == null) {

                } else {
                    musicDescriptor[0] = new com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor();
                    musicDescriptor[0].mediaPath = musicItem.getData();
                    // Music is not fitted to the video length here. It runs from its trim start to
                    // its full duration, starting at edl 0. Duration 60000 and trim start 5000
                    // give media 5000–60000 and edl 0–55000.
                    musicDescriptor[0].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval((int) musicItem.getTrimInterval().getStartTimeMs(), musicItem.getDuration()));
                    musicDescriptor[0].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(0, musicItem.getDuration() - (int) musicItem.getTrimInterval().getStartTimeMs()));
                    musicDescriptor[0].volumeLevel = calculateVoluemLevelForMusic(musicItem);
                    musicDescriptor[0].fadeInDuration = SamcConstants.MUSIC_FADE_IN_DURATION;
                    musicDescriptor[0].fadeOutDuration = SamcConstants.MUSIC_FADE_OUT_DURATION;

                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q ) {

                        musicDescriptor[0].fileDescriptor = -1;
                    }
                }

                videoEditor.setMedia(mediaDescriptor);
                // The decoder booster is prepared with the descriptors only for preview.
                // startPreview clears it when playback ends or the surface is invalid.
                if (fromAction == FromAction.PREVIEW) {
                    DecoderBoosterEngine.getEngine().prepare(samcApplication.getApplicationContext(), mediaDescriptor);
                }
                if (musicItem == null) {
                    videoEditor.setMusic(null);
                } else {
                    videoEditor.setMusic(musicDescriptor);
                }
            }
        }
        return true;
    }

    /**
     * Video volume falls as the music volume rises. With music at 30 the boost is 130, so 130 × 70
     * / 100 = 91. Music at 0 gives 100, and music at 100 gives 0.
     */
    private int calculateVoluemLevelForVideo(MusicItem musicItem)
    {
        int volumeLevelForVideo = musicItem.getMusicVolume();
        // Integer arithmetic: the multiply happens before the divide by 100, so the result is
        // truncated only once.
        volumeLevelForVideo = (caluculateMaxVolumneLevel(volumeLevelForVideo, 1) * (100 - volumeLevelForVideo)) / 100;
        return volumeLevelForVideo;
    }

    /**
     * Music volume rises with its setting. With volume 30 the result is 130 × 30 / 100 = 39.
     * Volume 70 gives 130 × 70 / 100 = 91, and 100 gives 100.
     */
    private int calculateVoluemLevelForMusic(MusicItem musicItem)
    {
        int volumeLevelForMusic = musicItem.getMusicVolume();
        volumeLevelForMusic = (caluculateMaxVolumneLevel(volumeLevelForMusic, 1) * volumeLevelForMusic) / 100;
        return volumeLevelForMusic;
    }

    /**
     * Fades the clip out over its last 700 ms of timeline. A clip at edl 8000–12000 fades from
     * 11300 to 12000.
     */
    private void addFadeOutEffect(com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor mediaDescriptor, int color) {

        EffectsDescriptor effectsDescriptor = createFadeInOutEffect(false, color);
        // The window is computed from the descriptor's current edl interval, so it must be called
        // after any remap adjustment. A clip shorter than 700 ms gives a window that starts before
        // the clip.
        effectsDescriptor.edlInterval = new com.dranoto.dsg.mmap.api.videoeditor.Interval(mediaDescriptor.edlInterval.endTimeMSec - 700, mediaDescriptor.edlInterval.endTimeMSec);
        addEffect(mediaDescriptor, effectsDescriptor);
    }

    /**
     * Builds a fade effect with two animated parameters, a constant color and a blend factor. The
     * blend moves between 100 and 0 across key times 0 and 1000. fadeIn goes from 100 to 0, and
     * fade-out goes the other way.
     */
    private EffectsDescriptor createFadeInOutEffect(boolean fadeIn, int color) {

        EffectsDescriptor effectsDescriptor = new EffectsDescriptor();
        effectsDescriptor.effectID = EffectID.E_MVVE_FADE_EFFECT;
        // Index 0 holds the color and index 1 the blend factor. The param ids are the ordinals of
        // the fade parameter enum.
        effectsDescriptor.paramList = new EffectParam[2];
        effectsDescriptor.paramList[0] = new EffectParam();
        effectsDescriptor.paramList[0].numSeg = 2;
        effectsDescriptor.paramList[0].paramId = ParamIds.MVVEEffects_FadeParams.EFade_RGBColor.ordinal();
        effectsDescriptor.paramList[0].seg = new AnimSeg[2];
        effectsDescriptor.paramList[0].seg[0] = new AnimSeg();
        effectsDescriptor.paramList[0].seg[0].time = 0;
        effectsDescriptor.paramList[0].seg[0].value = color;
        effectsDescriptor.paramList[0].seg[1] = new AnimSeg();
        // Both color keys have the same value, so the color does not change during the fade.
        effectsDescriptor.paramList[0].seg[1].time = 1000;
        effectsDescriptor.paramList[0].seg[1].value = color;

        effectsDescriptor.paramList[1] = new EffectParam();
        effectsDescriptor.paramList[1].numSeg = 2;
        effectsDescriptor.paramList[1].paramId = ParamIds.MVVEEffects_FadeParams.EFade_BlendFactor.ordinal();

        effectsDescriptor.paramList[1].seg = new AnimSeg[2];
        // Only the blend keys differ between the two directions. The interval and color are set
        // identically.
        if (fadeIn) {
            effectsDescriptor.paramList[1].seg[0] = new AnimSeg();
            effectsDescriptor.paramList[1].seg[0].time = 0;
            effectsDescriptor.paramList[1].seg[0].value = 100;

            effectsDescriptor.paramList[1].seg[1] = new AnimSeg();
            effectsDescriptor.paramList[1].seg[1].time = 1000;
            effectsDescriptor.paramList[1].seg[1].value = 0;
        } else {
            effectsDescriptor.paramList[1].seg[0] = new AnimSeg();
            effectsDescriptor.paramList[1].seg[0].time = 0;
            effectsDescriptor.paramList[1].seg[0].value = 0;

            effectsDescriptor.paramList[1].seg[1] = new AnimSeg();
            effectsDescriptor.paramList[1].seg[1].time = 1000;
            effectsDescriptor.paramList[1].seg[1].value = 100;
        }
        return effectsDescriptor;
    }

    /**
     * Appends one effect to the clip's segEffects and keeps any effects already there, creating
     * the array when it is null.
     */
    private void addEffect(com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor mediaDescriptor, EffectsDescriptor descriptor) {
        if (mediaDescriptor.segEffects != null) {
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
            // adding, and the result is turned back into a new array.
            List<EffectsDescriptor> descriptors = new ArrayList<>(Arrays.asList(mediaDescriptor.segEffects));
            descriptors.add(descriptor);
            mediaDescriptor.segEffects = descriptors.toArray(new EffectsDescriptor[0]);
        } else {
            mediaDescriptor.segEffects = new EffectsDescriptor[]{descriptor};
        }
    }

    /**
     * Fades the clip in over its first 700 ms of timeline. A clip at edl 3000–8000 fades from 3000
     * to 3700.
     */
    private void addFadeInEffect(com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor mediaDescriptor, int color) {

        EffectsDescriptor effectsDescriptor = createFadeInOutEffect(true, color);
        effectsDescriptor.edlInterval = new com.dranoto.dsg.mmap.api.videoeditor.Interval(mediaDescriptor.edlInterval.startTimeMSec, mediaDescriptor.edlInterval.startTimeMSec + 700);
        addEffect(mediaDescriptor, effectsDescriptor);
    }

    /**
     * Applies per-clip time remaps and flip/rotate layers to the descriptor at the given index.
     * Remaps become uniform-speed motion effects and change the clip's edl length. Flip and
     * rotation become a single multilayer effect that replaces segEffects. fromAction is not read
     * here.
     */
    private void addEffects(MediaDescriptor[] mediaDescriptor, int mediaItemCount, VideoItem selectedVideoItem2, FromAction fromAction) {
        // Clips without remaps keep the edl interval their caller set.
        if (selectedVideoItem2.getTimeRemapPositionsAndValue().size() == 0) {


        } else {
            long videoDuration = 0;
            mediaDescriptor[mediaItemCount].motionEffects = new MotionEffectsDescriptor[selectedVideoItem2.getTimeRemapPositionsAndValue().size()];
            // Starts from the trimmed length and is then corrected one remapped section at a time.
            videoDuration = (long)(selectedVideoItem2.getTrimInterval().getDuration());

            Log.i("JMP TEST", "mediaDescriptor[" + mediaItemCount + "] : item.getTrimInterval()= " + selectedVideoItem2.getTrimInterval().getDuration());

            // Each remap entry gives one motion effect over its own interval, with a single speed
            // key taken from the remap type's native value.
            for (int i = 0; i < selectedVideoItem2.getTimeRemapPositionsAndValue().size(); i++) {
                final TimeRemap timeRemap = selectedVideoItem2.getTimeRemapPositionsAndValue().get(i);
                int startTimeMilli = (int)timeRemap.getStartTimeMs();
                int endTimeMilli = (int)timeRemap.getEndTimeMs();

                mediaDescriptor[mediaItemCount].motionEffects[i] = new MotionEffectsDescriptor();
                mediaDescriptor[mediaItemCount].motionEffects[i].disableAudio = 0;
                mediaDescriptor[mediaItemCount].motionEffects[i].effectInterval = new com.dranoto.dsg.mmap.api.videoeditor.Interval(startTimeMilli, endTimeMilli);
                mediaDescriptor[mediaItemCount].motionEffects[i].motionEffectID = MotionEffectID.E_MVVE_MOTION_EX_UNIFORM;
                mediaDescriptor[mediaItemCount].motionEffects[i].paramList = new EffectParam[1];
                mediaDescriptor[mediaItemCount].motionEffects[i].paramList[0] = new EffectParam();
                mediaDescriptor[mediaItemCount].motionEffects[i].paramList[0].numSeg = 1;
                mediaDescriptor[mediaItemCount].motionEffects[i].paramList[0].paramId = ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal();
                mediaDescriptor[mediaItemCount].motionEffects[i].paramList[0].seg = new AnimSeg[1];
                mediaDescriptor[mediaItemCount].motionEffects[i].paramList[0].seg[0] = new AnimSeg();
                // The speed value is the native value as is. The length calculation below reads it
                // as a percentage.
                mediaDescriptor[mediaItemCount].motionEffects[i].paramList[0].seg[0].value = timeRemap.getRemapType().nativeValue;
                // the remapped section lasts its length divided by the speed factor
                videoDuration = (long) (videoDuration - (endTimeMilli - startTimeMilli)
                        + (endTimeMilli - startTimeMilli) / (timeRemap.getRemapType().nativeValue / 1.0F / 100.0F));
            }

            // Index 0 starts at 0. Other indexes start where the previous descriptor ends, which
            // in the credit layout is the header for the first project clip. The new edl interval
            // replaces the one the caller set from the trim.
            if (mediaItemCount == 0) {
                com.dranoto.dsg.mmap.api.videoeditor.Interval edlInterval = new com.dranoto.dsg.mmap.api.videoeditor.Interval(0, (int) videoDuration);
                mediaDescriptor[mediaItemCount].setEdlInterval(edlInterval);
            } else {
                // With the previous clip ending at 8000 and a corrected length of 12000, this clip
                // becomes 8000–20000.
                com.dranoto.dsg.mmap.api.videoeditor.Interval edlInterval = new com.dranoto.dsg.mmap.api.videoeditor.Interval(mediaDescriptor[mediaItemCount - 1].edlInterval.endTimeMSec, mediaDescriptor[mediaItemCount - 1].edlInterval.endTimeMSec + (int) videoDuration);
                mediaDescriptor[mediaItemCount].setEdlInterval(edlInterval);
            }
        }



        // Three exclusive cases: rotated and flipped give a Z rotation, flip value not 1 with no
        // rotation gives a Y rotation, and rotated with flip value not 1 gives both. No rotation
        // with flip value 1 adds nothing. Each angle written is 180, and opacity stays at 100.
        if (selectedVideoItem2.getRotation() != 0 && selectedVideoItem2.getFlip() == 1) {

            mediaDescriptor[mediaItemCount].segEffects = new EffectsDescriptor[1];
            mediaDescriptor[mediaItemCount].segEffects[0] = new EffectsDescriptor();
            // The layer covers the clip's whole edl interval, taken after the remap adjustment
            // above.
            mediaDescriptor[mediaItemCount].segEffects[0].edlInterval = mediaDescriptor[mediaItemCount].edlInterval;
            mediaDescriptor[mediaItemCount].segEffects[0].effectID = EffectID.E_MVVE_MULTILAYER_EFFECT;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList = new EffectParam[2];

            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0] = new EffectParam();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].paramId = ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_RotationDegreesZR0.ordinal();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].numSeg = 1;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg = new AnimSeg[1];
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg[0] = new AnimSeg();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg[0].value = (180);

            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1] = new EffectParam();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].paramId = ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_OpacityR0.ordinal();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].numSeg = 1;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg = new AnimSeg[1];
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg[0] = new AnimSeg();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg[0].value = (100);
        }

        // Only the Y rotation and opacity are set, for a clip whose flip value is not 1 and whose
        // rotation is 0.
        if (selectedVideoItem2.getFlip() != 1 && selectedVideoItem2.getRotation() == 0){

            mediaDescriptor[mediaItemCount].segEffects = new EffectsDescriptor[1];
            mediaDescriptor[mediaItemCount].segEffects[0] = new EffectsDescriptor();
            mediaDescriptor[mediaItemCount].segEffects[0].edlInterval = mediaDescriptor[mediaItemCount].edlInterval;
            mediaDescriptor[mediaItemCount].segEffects[0].effectID = EffectID.E_MVVE_MULTILAYER_EFFECT;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList = new EffectParam[2];

            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0] = new EffectParam();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].paramId = ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_RotationDegreesYR0.ordinal();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].numSeg = 1;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg = new AnimSeg[1];
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg[0] = new AnimSeg();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg[0].value = (180);

            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1] = new EffectParam();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].paramId = ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_OpacityR0.ordinal();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].numSeg = 1;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg = new AnimSeg[1];
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg[0] = new AnimSeg();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg[0].value = (100);
        }

        // Both rotations are set, with opacity moved to index 2, so this list has three entries,
        // not two.
        if (selectedVideoItem2.getRotation() != 0 && selectedVideoItem2.getFlip() != 1){

            mediaDescriptor[mediaItemCount].segEffects = new EffectsDescriptor[1];
            mediaDescriptor[mediaItemCount].segEffects[0] = new EffectsDescriptor();
            mediaDescriptor[mediaItemCount].segEffects[0].edlInterval = mediaDescriptor[mediaItemCount].edlInterval;
            mediaDescriptor[mediaItemCount].segEffects[0].effectID = EffectID.E_MVVE_MULTILAYER_EFFECT;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList = new EffectParam[3];

            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0] = new EffectParam();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].paramId = ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_RotationDegreesZR0.ordinal();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].numSeg = 1;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg = new AnimSeg[1];
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg[0] = new AnimSeg();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[0].seg[0].value = 180;

            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1] = new EffectParam();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].paramId = ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_RotationDegreesYR0.ordinal();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].numSeg = 1;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg = new AnimSeg[1];
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg[0] = new AnimSeg();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[1].seg[0].value = 180;

            mediaDescriptor[mediaItemCount].segEffects[0].paramList[2] = new EffectParam();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[2].paramId = ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_OpacityR0.ordinal();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[2].numSeg = 1;
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[2].seg = new AnimSeg[1];
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[2].seg[0] = new AnimSeg();
            mediaDescriptor[mediaItemCount].segEffects[0].paramList[2].seg[0].value = 100;
        }
    }

    /**
     * Synchronized with save on this object, so preview and export cannot overlap on one instance.
     * It blocks while playing. Setup and teardown order: init, set media, configure the engine and
     * 1280×720 at 30 fps, start the audio track, play, then release audio, close the encoder,
     * close the editor and clear the booster.
     */
    private synchronized void startPreview(Pointer pointer, MmsaGLSurfaceView surfaceView, VideoEditor
            videoEditor, OnProgressUpdateListener onProgressUpdateListener) {
        // A null editor skips init, but the calls below use it without a check.
        if (videoEditor != null && videoEditor.isNeedToInit()) {
            videoEditor.init();
        }
        // This branch reports -3 and returns without creating the audio track, so nothing needs
        // releasing yet.
        if (!prepareAndSetMedia(videoEditor, FromAction.PREVIEW, onProgressUpdateListener)) {
            if (onProgressUpdateListener != null) {
                onProgressUpdateListener.onProgressUpdate(-3, 0);
            }
            return;
        }

        Engine.getInstance().setMmsaGLSurfaceView(surfaceView);
        Engine.getInstance().setPreview(true);

        PreviewParam previewParam = new PreviewParam();

        previewParam.frameRate = 30;

        previewParam.height = 720;
        previewParam.width = 1280;

        videoEditor.setPreviewParam(previewParam);

        // Streaming 44.1 kHz stereo 16-bit PCM, the format the audio callback's bytes are written
        // in as they arrive.
        int bufferSize2 = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize2, AudioTrack.MODE_STREAM);
        // Started before playback, so audio frames from the callback play as soon as they are
        // written.
        audioTrack.play();

        // Playback starts from the pointer's project time. A time at or past the total duration
        // restarts from 0.
        int playTime = (int) samcApplication.getCurrentProject().getTimeAt(pointer);
        if (samcApplication.getCurrentProject().getTotalDuration() <= playTime) {
            playTime = 0;
        }

        // In split-remap mode the timeline holds only the selected clip, so the start time is the
        // pointer's fraction of that clip's trimmed length. A 10000 ms trim and factor 0.3 give
        // 3000.
        if (samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap() != -1) {
            final VideoItem selectedVideoItem = samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap());
            playTime = (int) ((selectedVideoItem.getTrimInterval().getEndTimeMs() - selectedVideoItem.getTrimInterval().getStartTimeMs()) * pointer.factor);
        }

        // If the surface became invalid, the method returns here, after the audio track that
        // was already started is released, the editor is closed and the booster is cleared.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            audioTrack.release();
            videoEditor.close();
            DecoderBoosterEngine.getEngine().clear();
            return;
        }

        // The encoder is started only for projects with at most one clip. Otherwise null is passed
        // to closeEncoder.
        MediaCodec mediaCodec = null;
        if (samcApplication.getCurrentProject().getVideoItems().size() <= 1) {
            mediaCodec = startEncoder();
        }

        final MediaCodec finalMediaCodec = mediaCodec;
        // playWithAudio is expected to block until playback ends, because the release and close
        // calls below run right after it returns.
        videoEditor.playWithAudio(playTime, new PreviewSurface() {
            // Makes sure -4 is reported once per playback, on the first buffer swap, not on every
            // frame.
            boolean firstSwap = false;
            @Override
            public void swap() {
                surfaceView.swap();
                if (!firstSwap && onProgressUpdateListener != null){
                    onProgressUpdateListener.onProgressUpdate(-4, 0);
                    firstSwap = true;
                }
            }

            @Override
            public void setUpEgl() {
                surfaceView.setUpEGL(0);
            }

            @Override
            public void closeEgl() {
                surfaceView.closeEGL();
            }

        }, onProgressUpdateListener, new AudioOutCallback() {
            // Audio frames go straight into the AudioTrack. A write failure is logged and the
            // frame is skipped, and playback is not stopped.
            @Override
            public void onAudioFrameUpdate(byte[] bytes, int sizeInBytes, long presentationTimeUs) {
                try {

                    audioTrack.write(bytes, 0, sizeInBytes);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int getMaximumAudioOutprogressDifferent() {
                return AUDIO_DROP_FRAME_INTERVAL;
            }
        });

        // Teardown runs after playback returns normally. If playWithAudio throws, these calls are
        // skipped and the exception reaches playPreview.
        audioTrack.release();
        closeEncoder(finalMediaCodec);
        videoEditor.close();

        DecoderBoosterEngine.getEngine().clear();
    }

    /**
     * Renders the frame at the pointer through the full editor timeline, on the caller's thread,
     * with no audio and no init check. A project with no clips returns at once.
     */
    public void seek(Pointer pointer, MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, OnProgressUpdateListener onProgressUpdateListener) {
        if (samcApplication.getCurrentProject().getVideoItems().isEmpty()) {
            return;
        }

        // SEEK takes the plain layout, and the booster is not prepared for it.
        prepareAndSetMedia(videoEditor, FromAction.SEEK, onProgressUpdateListener);
        Engine.getInstance().setMmsaGLSurfaceView(surfaceView);
        Engine.getInstance().setPreview(true);

        PreviewParam previewParam = new PreviewParam();

        previewParam.frameRate = 30;

        previewParam.height = 720;
        previewParam.width = 1280;

        videoEditor.setPreviewParam(previewParam);

        // Unlike startPreview, a time at or past the end is pulled back 50 ms instead of
        // restarting. A total of 10000 gives 9950.
        int playTime = (int) samcApplication.getCurrentProject().getTimeAt(pointer);
        if (samcApplication.getCurrentProject().getTotalDuration() <= playTime) {
            playTime = (int) (samcApplication.getCurrentProject().getTotalDuration() - 50);
        }

        // With no valid surface, nothing is drawn. The media set above stays on the editor.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            return;
        }
        videoEditor.seek(playTime, new PreviewSurface() {


            @Override
            public void swap() {
                surfaceView.swap();
            }

            @Override
            public void setUpEgl() {
                surfaceView.setUpEGL(0);
            }

            @Override
            public void closeEgl() {
                surfaceView.closeEGL();
            }

        }, onProgressUpdateListener);
    }

    /**
     * Runs the export on the caller's thread and blocks until the editor's save returns, then
     * closes the editor. Synchronized with startPreview on this object.
     */
    public synchronized void save(SaveParam saveParam, VideoEditor videoEditor, OnProgressUpdateListener onProgressUpdateListener) {
        if (videoEditor != null && videoEditor.isNeedToInit()) {
            videoEditor.init();
        }
        // EXPORT picks the credit layout when the credit store has export details.
        prepareAndSetMedia(videoEditor, FromAction.EXPORT,onProgressUpdateListener);
        // The application flag is set before saving starts, so other code can tell the timeline
        // was built.
        samcApplication.setCompletePreparedAndSetMedia(true);
        videoEditor.save(saveParam, onProgressUpdateListener);
        videoEditor.close();
    }

    /**
     * Runs save on a new single-thread executor and sends all progress to the main looper. The
     * listener gets -1 first, then forwarded progress, then -2 on success or -3 on a
     * RuntimeException.
     */
    @Override
    public void export(Context context, SaveParam saveParam, VideoEditor videoEditor, OnProgressUpdateListener onProgressUpdateListener) {
        // A new executor is created for each call. Two exports can start together, but the
        // synchronized save runs them one after the other.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        Log.i(TAG, "::export start: ");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdateListener.onProgressUpdate(-1, 0);
                    }
                });
                try {
                    // Save progress arrives on the worker thread and is reposted to the main
                    // thread unchanged, with no status filter, unlike playPreview.
                    save(saveParam, videoEditor, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(final int status, final float percentage) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onProgressUpdateListener.onProgressUpdate(status, percentage);
                                }
                            });
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(-2, 0);
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(-3, 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * AsyncTask form of export. Progress goes through publishProgress and onProgressUpdate, and
     * the return value is delivered to the listener in onPostExecute.
     */
    public void export0(SaveParam saveParam, VideoEditor videoEditor, OnProgressUpdateListener onProgressUpdateListener) {
        new AsyncTask<Void, Object, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                onProgressUpdateListener.onProgressUpdate(-1, 0);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // The final status reported is -2 after save completes or -3 after a
                // RuntimeException.
                onProgressUpdateListener.onProgressUpdate(integer, 0);
                super.onPostExecute(integer);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                onProgressUpdateListener.onProgressUpdate((int) values[0], (float) values[1]);
                super.onProgressUpdate(values);
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    save(saveParam, videoEditor, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int status, float percentage) {
                            // Status and percentage are boxed into an Object array and cast back
                            // in onProgressUpdate on the main thread.
                            publishProgress((Object) status, (Object) percentage);
                        }
                    });
                    return -2;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return -3;
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decodes timeline thumbnails from one source file on the AsyncTask pool and sends each frame
     * to the listener on the main thread. The listener gets -1 once at start, then -2 with the
     * frame time in milliseconds and the bitmap, and finally onUpdateScreenAfterCapture. rotation,
     * initialStartTimeMs and duration are not read here.
     */
    @Override
    public void getAllThumbnails(String sourceFilePath, int timelineThumbWidth, int timelineThumbHeight, int rotation, boolean isPortrait, long initialStartTimeMs, long duration, SamcEngine.ThumbnailUpdateListener listener) {
        new AsyncTask<Void, Object, Integer>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onThumbnailUpdate(-1, 0, null);
                }
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Integer integer) {

                // Called whether generation returned -2 or -3, so the screen is refreshed after a
                // failure too.
                if (listener != null) {
                    listener.onUpdateScreenAfterCapture();
                }
                super.onPostExecute(integer);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // values[0] is the frame time in milliseconds and values[1] the bitmap, in the
                // order publishProgress sends them.
                if (listener != null) {
                        listener.onThumbnailUpdate(-2, (int) values[0], (Bitmap) values[1]);
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected Integer doInBackground(Void... voids) {

                try {


                    InitParam initParam = new InitParam();
                    initParam.videoPath = sourceFilePath;

                    GetFrameParam getFrameParam = new GetFrameParam();
                    // Portrait sources get a 90-degree rotation before scaling to the requested
                    // thumbnail size.
                    if (isPortrait) {
                        getFrameParam.frameEffect = new FrameEffect.Ratate(FrameEffect.Ratate.Angle.ROTATE_90);
                    }
                    getFrameParam.frameSize = new FrameSize.AbsoluteSize(timelineThumbWidth, timelineThumbHeight);
                    VideoFrameGenerator.generateFrame(initParam, getFrameParam, new OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(FrameAvailableParam frameAvailableParam) {
                            // Each frame overwrites the shared field, so only the newest bitmap
                            // can be recycled later through recycleThumbnailBitmap.
                            consecutiveFrame = frameAvailableParam.createOutBitmap();
                            // Microseconds to milliseconds with integer division: 1,500,000 µs
                            // becomes 1500.
                            outTime = (int) (frameAvailableParam.outTimeStampUs / 1000);
                            publishProgress((Object) outTime, (Object) consecutiveFrame);

                        }
                    });
                    // Returned after generateFrame returns. Any exception it throws gives -3
                    // instead.
                    return -2;

                } catch (Exception e) {
                    e.printStackTrace();
                    return -3;
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Recycles only the bitmap currently held in consecutiveFrame and clears the field, so a
     * second call does nothing.
     */
    @Override
    public void recycleThumbnailBitmap() {
        if (consecutiveFrame != null) {
            consecutiveFrame.recycle();
            consecutiveFrame = null;
        }
    }

    /**
     * Returns 100 plus v times the volume's distance from the nearer end of 0–100. The boost peaks
     * at 150 when volume is 50 and is 100 at 0 or 100. With v = 1, volume 30 gives 130 and volume
     * 80 gives 120.
     */
    private int caluculateMaxVolumneLevel(int volume, float v) {
        int maxVolume;

        if(volume < 50) {
            maxVolume = volume;
        } else {
            maxVolume = 100 - volume;
        }

        // The float product is cast to int, so a fractional v would be truncated before the result
        // is used.
        maxVolume = (int)((maxVolume * v) + 100);

        return maxVolume;
    }


    /**
     * Chooses the timeline layout in prepareAndSetMedia. Only EXPORT can select the credit layout,
     * and only PREVIEW prepares the decoder booster.
     */
    private enum FromAction {
        PREVIEW,
        EXPORT,
        SEEK,
    }


    /**
     * Returns 0 in every case. It does not compute a length from the timeline built above.
     */
    @Override
    public long getOutputVideoDuration() {
        return 0;
    }
}
