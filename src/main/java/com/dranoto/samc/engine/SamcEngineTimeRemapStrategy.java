/*
 * Drives the video engine for one video item, the one at the project's selected split/time-remap
 * index, in four jobs: seeking to a still frame, playing a preview with sound, exporting, and
 * extracting thumbnails. Seek, preview and thumbnail work is posted to the shared "engine.thread"
 * looper. The seek and thumbnail runnables block that thread until their work signals completion,
 * so queued engine jobs run one after another. Preview and export both build the editor's media
 * list through prepareAndSetMedia. That method turns each time-remap range into a uniform-speed
 * effect and lengthens or shortens the timeline to match. Seek, preview and export report -1
 * before their work and -2 when done; preview and export also report -3 when they catch a
 * RuntimeException.
 */
package com.dranoto.samc.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoeditor.AnimSeg;
import com.dranoto.dsg.mmap.api.videoeditor.AudioOutCallback;
import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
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
import com.dranoto.dsg.mmap.api.videoframegenerator.FrameTime;
import com.dranoto.dsg.mmap.api.videoframegenerator.GetFrameParam;
import com.dranoto.dsg.mmap.api.videoframegenerator.InitParam;
import com.dranoto.dsg.mmap.api.videoframegenerator.OnFrameAvailableListener;
import com.dranoto.dsg.mmap.api.videoframegenerator.VideoFrameGenerator;
import com.dranoto.dsg.mmapcodec.booster.DecoderBoosterEngine;
import com.dranoto.dsg.mmas.api.advancevideomixer.VmMediaPlayer;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.studio.view.MmsaGLSurfaceView;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Time-remap variant of SamcEngineStrategy. Its own state is the latest thumbnail bitmap and its
 * timestamp, plus the most recently queued preview runnable.
 */
@SuppressWarnings("JniMissingFunction")
public class SamcEngineTimeRemapStrategy extends SamcEngineStrategy {

    private static final String TAG = "com.dranoto.samc.engine.SamcEngineEditorStrategy";
    /**
     * Latest bitmap delivered by the thumbnail generator. Each new frame replaces the reference,
     * and recycleThumbnailBitmap recycles only the one held here.
     */
    private Bitmap consecutiveFrame = null;
    /**
     * Timestamp of that latest thumbnail in milliseconds, from outTimeStampUs / 1000; for example,
     * 2,500,000 us gives 2500.
     */
    private int outTime = 0;
    /**
     * Evaluates to 50 and is handed to the editor through getMaximumAudioOutprogressDifferent
     * during preview.
     */
    private static int AUDIO_DROP_FRAME_INTERVAL = 1000 / 20;
    /**
     * Kept so the next playPreview call can remove this runnable from the engine-thread queue if
     * it has not started yet.
     */
    private Runnable runnablePreview;

    /**
     * Tells prepareAndSetMedia which job is building the media list; only PREVIEW prepares the
     * decoder booster.
     */
    private enum FromAction {
        PREVIEW,
        EXPORT,
        SEEK,
    }

    /**
     * Shows the frame at pointer.factor within the item's split interval by seeking a fresh
     * VmMediaPlayer on the engine thread. The -1 status is sent synchronously on the calling
     * thread before posting; -2 comes later from the engine thread, not from the UI thread.
     */
    @Override
    public void seekTo(final Pointer pointer, final MmsaGLSurfaceView surfaceView, final VideoEditor editor, final OnProgressUpdateListener onProgressUpdateListener) {
        VideoItem item = samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap());

        final Interval splitedTrimInterval = item.getSplitInterval();
        final String sourceFilePath = item.getVideoPath();
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // The position is the split start plus a fraction of the split duration, in microseconds.
        // For example, start 2000 ms, duration 10000 ms and factor 0.5 give 2,000,000 + 5,000,000
        // = 7,000,000 us.
        final long seekTimeUs =  (long) ((splitedTrimInterval.getStartTimeMs() * 1000L + splitedTrimInterval.getDuration() * 1000L * pointer.factor));

        if (onProgressUpdateListener != null) {
            onProgressUpdateListener.onProgressUpdate(-1, 0f);
        }

        Runnable runnableSeekVideo = new Runnable() {

            // Monitor and flag shared between the engine thread and the player's completion
            // callback.
            Object lock = new Object();
            boolean completed = false;
            @Override
            public void run() {
                final VmMediaPlayer vmMediaPlayer = createVmMediaPlayer();
                completed = false;

                // From Android 10 (Q) on, the player is opened with the context and content URI as
                // well as the path; older releases use the path alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.i(TAG, "runnableSeekVideo: getVideoURI: " + item.getVideoURI());
                    vmMediaPlayer.init(surfaceView.getContext(), item.getVideoPath(), item.getVideoURI());
                } else {
                    vmMediaPlayer.init(sourceFilePath);
                }

                setPreviewFeature(item, vmMediaPlayer);

                vmMediaPlayer.addSurfaceHolder(surfaceHolder);
                // On completion the callback detaches itself and the surface holder before waking
                // the waiting engine thread, so this per-seek player no longer holds the shared
                // holder once the wait ends.
                vmMediaPlayer.setOnCompleListener(new VmMediaPlayer.OnCompleListener() {
                    @Override
                    public void onComplete() {
                        vmMediaPlayer.setOnCompleListener(null);
                        vmMediaPlayer.removeSurfaceHolder(surfaceHolder);

                        synchronized (lock) {
                            completed = true;
                            lock.notifyAll();
                        }
                    }
                });

                // The listener is attached before seeking, so a completion raised during the seek
                // still reaches it.
                vmMediaPlayer.seek(seekTimeUs);

                // Blocks the engine thread until the seek completes. Checking completed under the
                // lock covers a completion that fires before the wait begins. An interrupt simply
                // ends the wait.
                synchronized (lock) {
                    if (!completed) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignore) {
                        }
                    }
                }

                // -2 is reported once the wait ends, whether it ended by completion or by
                // interrupt.
                OnProgressUpdateListener tmpOnProgressUpdateListener = onProgressUpdateListener;
                if (tmpOnProgressUpdateListener != null) {
                    onProgressUpdateListener.onProgressUpdate(-2, 0f);
                }
            }

        };

        // Runs on the named looper thread, so it is queued behind any preview or thumbnail job
        // already posted there.
        LooperThread.getHandler("engine.thread").post(runnableSeekVideo);
    }

    /**
     * Queues a preview run on the engine thread and drops any earlier preview still waiting in the
     * queue. Every status from the run is posted to the surface view's thread: -1 first, then the
     * filtered editor statuses, then -2 when startPrview returns, or -3 if it throws a
     * RuntimeException.
     */
    @Override
    public void playPreview(final Pointer pointer, final MmsaGLSurfaceView surfaceView, final VideoEditor videoEditor, final OnProgressUpdateListener onProgressUpdateListener) {
        LooperThread.getHandler("engine.thread").removeCallbacks(runnablePreview);

        runnablePreview = new Runnable() {
            @Override
            public void run() {
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdateListener.onProgressUpdate(-1, 0f);
                    }
                });
                try {
                        startPrview(pointer, surfaceView, videoEditor, new OnProgressUpdateListener() {
                            @Override
                            public void onProgressUpdate(final int status, final float percent) {
                                // Only these editor codes are forwarded. Any others, including a
                                // -1 or -2 from the editor, are dropped, because this runnable
                                // sends its own -1 and -2.
                                if (status == 0
                                        || status == 1
                                        || status == -4 //START
                                        || status == -5
                                        || status == -6
                                        || status == -7
                                        || status == -3 //RUNTIME ERROR
                                ) {
                                    surfaceView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onProgressUpdateListener.onProgressUpdate(status, percent);
                                        }
                                    });
                                }
                            }
                        });

                        // Reached whenever startPrview returns, including its early return when
                        // the surface is not valid.
                        surfaceView.post(new Runnable() {
                            @Override
                            public void run() {
                                onProgressUpdateListener.onProgressUpdate(-2, 0f); //Complete
                            }
                        });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(-3, 0f);
                        }
                    });
                }
            }
        };

        LooperThread.post("engine.thread", runnablePreview);
    }

    /**
     * Builds a one-entry media list from the selected item and hands it to the editor. The source
     * range is the trim interval. The timeline (EDL) range starts at 0 and spans the trim
     * duration; addEffects replaces it when time-remap ranges exist.
     */
    private boolean prepareAndSetMedia(VideoEditor editor, FromAction fromAction, OnProgressUpdateListener onProgressUpdateListener) {
        MediaDescriptor[] mediaDescriptors = new MediaDescriptor[1];

        VideoItem item = samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap());

        // media descriptor
        mediaDescriptors[0] = new MediaDescriptor();
        mediaDescriptors[0].mediaPath = item.getVideoPath();
        mediaDescriptors[0].type = MediaType.MV_MVVE_MEDIA_VIDEO;

        Interval trimInterval = item.getTrimInterval();
        // Source range in milliseconds, narrowed to int; for example, trim 3000..13000 reads that
        // part of the file.
        mediaDescriptors[0].setMediaInterval(
            new com.dranoto.dsg.mmap.api.videoeditor.
                Interval((int) (trimInterval.getStartTimeMs()), (int) (trimInterval.getEndTimeMs())));
        // For that example the timeline range is 0..10000, before speed effects change its length.
        mediaDescriptors[0].setEdlInterval(
            new com.dranoto.dsg.mmap.api.videoeditor.
                Interval(0, (int) trimInterval.getDuration()));
        mediaDescriptors[0].volumeLevel = 100;

        mediaDescriptors[0].uri = item.getVideoURI();

        // fileDescriptor is set to -1 only on releases newer than Q; the URI above is set on every
        // release.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            mediaDescriptors[0].fileDescriptor = -1;
        }
        // Effects are written into the descriptors, so they must be added before setMedia receives
        // the array.
        addEffects(mediaDescriptors, 0, item, fromAction);
        editor.setMedia(mediaDescriptors);

        // Only preview prepares the decoder booster; startPrview clears it when done.
        if (fromAction == FromAction.PREVIEW) {
            DecoderBoosterEngine.getEngine().prepare(samcApplication.getApplicationContext(), mediaDescriptors);
        }
        // No separate music track is set, so preview and export carry only the clip's own audio at
        // volume 100.
        editor.setMusic(null);
        return true;
    }

    /**
     * Turns each TimeRemap of the item into one uniform-speed motion effect on the descriptor at
     * videoIndex, and computes the timeline length after all speed changes. With no time-remap
     * entries the descriptor is left unchanged except for the flip/rotation effect, which is added
     * on both paths.
     */
    private void addEffects(MediaDescriptor[] mediaDescriptors, int videoIndex, VideoItem item, FromAction fromAction) {

        if (item.getTimeRemapPositionsAndValue().size() != 0)
        {
            mediaDescriptors[videoIndex].motionEffects = new MotionEffectsDescriptor[item.getTimeRemapPositionsAndValue().size()];
            // Starts from the trim duration; each range then swaps its source length for its
            // played length.
            long timelineDuration = item.getTrimInterval().getDuration();
            Log.i("JMP TEST","mediaDescriptor["+videoIndex+"] : item.getTrimInterval()= "+ item.getTrimInterval().getDuration());
            for (int i = 0; i< item.getTimeRemapPositionsAndValue().size(); i++)
            {
                TimeRemap timeRemapItem = item.getTimeRemapPositionsAndValue().get(i);

                // Effect ranges are taken from TimeRemap as they are, narrowed to int
                // milliseconds.
                int effectStartTime = (int) timeRemapItem.getStartTimeMs();
                int effectEndTime = (int) timeRemapItem.getEndTimeMs();

                mediaDescriptors[videoIndex].motionEffects[i] = new MotionEffectsDescriptor();
                mediaDescriptors[videoIndex].motionEffects[i].disableAudio = 0; // 0 : audio follow the speed,  1 : no audio
                mediaDescriptors[videoIndex].motionEffects[i].effectInterval = new com.dranoto.dsg.mmap.api.videoeditor.Interval(effectStartTime, effectEndTime);
                mediaDescriptors[videoIndex].motionEffects[i].motionEffectID = MotionEffectID.E_MVVE_MOTION_EX_UNIFORM;
                mediaDescriptors[videoIndex].motionEffects[i].paramList = new EffectParam[1];
                mediaDescriptors[videoIndex].motionEffects[i].paramList[0] = new EffectParam();
                mediaDescriptors[videoIndex].motionEffects[i].paramList[0].numSeg = 1;
                mediaDescriptors[videoIndex].motionEffects[i].paramList[0].paramId = ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal();
                mediaDescriptors[videoIndex].motionEffects[i].paramList[0].seg = new AnimSeg[1];
                mediaDescriptors[videoIndex].motionEffects[i].paramList[0].seg[0] = new AnimSeg();
                // The speed is the remap type's nativeValue, held by one animation segment for the
                // whole range.
                mediaDescriptors[videoIndex].motionEffects[i].paramList[0].seg[0].value = timeRemapItem.getRemapType().nativeValue;

                // the remapped part plays at nativeValue percent of normal speed
                int remapDuration = (int) (effectEndTime - effectStartTime);
                // Trim 10000 ms with a range of 2000..4000 at nativeValue 50 gives 10000 - 2000 +
                // 2000 / 0.5 = 12000 ms. The division is done in float, so the same range at
                // nativeValue 30 adds 6666.67, and the total 14666.67 is truncated to 14666.
                timelineDuration = (long) (timelineDuration - remapDuration + (remapDuration/((timeRemapItem.getRemapType().nativeValue/1.0f/100f))));
            }
            // The first descriptor's timeline starts at 0. A later one begins where the previous
            // descriptor's timeline ends, keeping entries back to back. prepareAndSetMedia passes
            // index 0.
            if (videoIndex == 0)
            {
                com.dranoto.dsg.mmap.api.videoeditor.Interval EdlInterval = new com.dranoto.dsg.mmap.api.videoeditor.Interval(0, (int) (timelineDuration));
                mediaDescriptors[videoIndex].setEdlInterval(EdlInterval);
            }
            else {
                com.dranoto.dsg.mmap.api.videoeditor.Interval EdlInterval = new com.dranoto.dsg.mmap.api.videoeditor.Interval(mediaDescriptors[videoIndex - 1].edlInterval.endTimeMSec,
                    mediaDescriptors[videoIndex - 1].edlInterval.endTimeMSec + (int) (timelineDuration));
                mediaDescriptors[videoIndex].setEdlInterval(EdlInterval);
            }

        }
        addFlipRotationEffect(mediaDescriptors, videoIndex, item);
    }


    /**
     * Runs a full preview on the calling engine thread. It initializes the editor when needed,
     * loads media, points the engine at the surface, opens an audio sink, then plays from the
     * pointer position. Both the normal end and the invalid-surface return release the AudioTrack,
     * close the editor and clear the booster. Status -4 marks the first presented frame.
     */
    private void startPrview(final Pointer pointer, final MmsaGLSurfaceView surfaceView, final VideoEditor editor, final OnProgressUpdateListener onProgressUpdateListener) {
        // init runs only when isNeedToInit reports true.
        if (editor != null && editor.isNeedToInit()) {
            editor.init();
        }

        if (!prepareAndSetMedia(editor, FromAction.PREVIEW, onProgressUpdateListener)) {
            if (onProgressUpdateListener != null) {
                onProgressUpdateListener.onProgressUpdate(-3, 0f);
            }
            return;
        }

        Engine.getInstance().setMmsaGLSurfaceView(surfaceView);

        Engine.getInstance().setPreview(true);

        // Preview renders at 1280x720 and 30 frames per second, whatever the source size.
        PreviewParam previewParam = new PreviewParam();
        previewParam.frameRate = 30;
        previewParam.height = 720;
        previewParam.width = 1280;
        editor.setPreviewParam(previewParam);

        // Streaming track for 44.1 kHz stereo 16-bit PCM, sized to the platform minimum buffer.
        // play() is called before any data arrives, so each write from the audio callback is
        // output as it comes.
        int audioBufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT, audioBufSize,
            AudioTrack.MODE_STREAM);
        audioTrack.play();

        VideoItem item = samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap());
        // Start position for playback, computed by the item from the pointer's factor and cast to
        // int for playWithAudio.
        long durationAt = item.getTimelineDurationAt(pointer.factor);

        // Before returning here, audioTrack is released, the editor is closed and the booster is
        // cleared.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            audioTrack.release();
            editor.close();
            DecoderBoosterEngine.getEngine().clear();
            return;
        }

        // Opened before playback and closed right after playWithAudio returns.
        final MediaCodec encoder = startEncoder();

        editor.playWithAudio((int)durationAt, new PreviewSurface() {
            // firstSwap makes -4 fire only once, on the first swap.
            boolean firstSwap;

            @Override
            public void swap() {
                surfaceView.swap();
                if (!firstSwap) {
                    firstSwap = true;
                    if (onProgressUpdateListener != null) {
                        onProgressUpdateListener.onProgressUpdate(-4, 0f);
                    }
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
            @Override
            public void onAudioFrameUpdate(byte[] audioFrame, int audioLength, long pts) {
                try {
                    audioTrack.write(audioFrame, 0, audioLength);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int getMaximumAudioOutprogressDifferent() {
                return AUDIO_DROP_FRAME_INTERVAL;
            }
        });

        closeEncoder(encoder);

        audioTrack.release();
        editor.close();
        DecoderBoosterEngine.getEngine().clear();
    }

    /**
     * Rebuilds the media list with EXPORT, which skips the decoder booster, then has the editor
     * write the output with the given parameters and listener.
     */
    public void save(SaveParam param, VideoEditor editor, OnProgressUpdateListener onProgressUpdateListener) {
        prepareAndSetMedia(editor, FromAction.EXPORT, onProgressUpdateListener);
        editor.save(param, onProgressUpdateListener);
    }

    /**
     * Runs save on the thread-pool executor, apart from the engine thread and the default serial
     * AsyncTask queue. -1 is sent first, editor progress is relayed through publishProgress, and
     * the result code goes out last with 0 percent.
     */
    @Override
    public void export(final Context context, final SaveParam saveParam, final VideoEditor videoEditor, final OnProgressUpdateListener onProgressUpdateListener) {
        AsyncTask<Void, Object, Integer> task = new AsyncTask<Void, Object, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                onProgressUpdateListener.onProgressUpdate(-1, 0f);
            }

            @Override
            protected void onPostExecute(Integer status) {
                onProgressUpdateListener.onProgressUpdate(status, 0f);

                super.onPostExecute(status);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // publishProgress boxes progress as Integer and percent as Float, so these casts
                // unbox them; the listener is called on the main thread.
                onProgressUpdateListener.onProgressUpdate((int) values[0], (float) values[1]);
                super.onProgressUpdate(values);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Returns -3 for a RuntimeException and -2 otherwise; onPostExecute passes that on
                // as the final status.
                try {
                    save(saveParam, videoEditor, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int progress, float percent) {
                            publishProgress(progress, percent);
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return -3;
                }

                return -2;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts thumbnail extraction from the engine thread and holds that thread until the task sets
     * the shared flag, so seeks and previews posted afterwards wait for the thumbnails.
     */
    @Override
    public void getAllThumbnails(final String sourceFilePath, final int outImageWidth, final int outImageHeight, final int requestTime, final boolean isPortrait, final long startTimeUs, final long endTimeUs, final SamcEngine.ThumbnailUpdateListener listener) {
        LooperThread.getHandler("engine.thread").post(new Runnable() {
            @Override
            public void run() {
                AtomicBoolean lock = new AtomicBoolean();
                getAllThumbnails_(sourceFilePath, outImageWidth, outImageHeight, requestTime, isPortrait, startTimeUs, endTimeUs, listener, lock);
                // The task sets the flag before notifyAll, so a notify that comes before this wait
                // starts is not lost (the engine thread waited forever).
                synchronized (lock) {
                    try {
                        if (!lock.get()) lock.wait();
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        });
    }

    /**
     * Extracts frames between startTimeUs and endTimeUs on the thread-pool executor. The listener
     * gets -1 at the start, then -2 with the time in ms and the bitmap for each frame. The shared
     * flag is set and notified on both exits of doInBackground.
     */
    public void getAllThumbnails_(final String sourceFilePath,final int outImageWidth, final int outImageHeight, final int requestTime, final boolean isPortrait, final long startTimeUs, final long endTimeUs, final SamcEngine.ThumbnailUpdateListener listener, final AtomicBoolean lock) {
        AsyncTask<Void, Object, Integer> task = new AsyncTask<Void, Object, Integer>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onThumbnailUpdate(-1, 0, null);
                }
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Integer status) {
                if (listener != null) {
                    listener.onUpdateScreenAfterCapture();
                }
                super.onPostExecute(status);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                if (listener != null) {
                    listener.onThumbnailUpdate(-2, (int) values[0], (Bitmap) values[1]);
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try
                {
                    InitParam initParam = new InitParam();
                    initParam.videoPath = sourceFilePath;
                    GetFrameParam getFrameParam = new GetFrameParam();
                    //set effect
                    if (isPortrait) {
                        FrameEffect.Ratate rotate90 = new FrameEffect.Ratate(FrameEffect.Ratate.Angle.ROTATE_90);
                        getFrameParam.frameEffect = rotate90;
                    }
                    //calculate time
                    FrameTime.FrameCountFrameTime frameTime = new FrameTime.FrameCountFrameTime(7, startTimeUs, endTimeUs);
                    getFrameParam.frameTime = frameTime;
                    FrameSize.AbsoluteSize absoluteSize = new FrameSize.AbsoluteSize((int) (outImageWidth), (int) (outImageHeight));
                    getFrameParam.frameSize = absoluteSize;

                    VideoFrameGenerator.generateFrame(initParam, getFrameParam, new OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(FrameAvailableParam param) {
                            // Each frame overwrites the shared fields, so after the run they hold
                            // only the last frame; earlier bitmaps remain only with the listener.
                            consecutiveFrame = param.createOutBitmap();
                            outTime = (int) (param.outTimeStampUs / 1000);

                            publishProgress(outTime, consecutiveFrame);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // release the waiting engine thread on failure too
                    synchronized (lock) {
                        lock.set(true);
                        lock.notifyAll();
                    }
                    return -3;
                }

                // The flag is set when doInBackground ends, before onPostExecute runs on the main
                // thread, so the engine thread may resume before onUpdateScreenAfterCapture is
                // called.
                synchronized (lock) {
                    lock.set(true);
                    lock.notifyAll();
                }
                return -2;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Frees the last thumbnail bitmap held in consecutiveFrame and clears the reference, so a
     * second call does nothing.
     */
    @Override
    public void recycleThumbnailBitmap()
    {
        if (consecutiveFrame != null) {
            consecutiveFrame.recycle();
            consecutiveFrame = null;
        }
    }

    /**
     * This strategy reports 0 as the output duration.
     */
    @Override
    public long getOutputVideoDuration() {
        return 0;
    }
}
