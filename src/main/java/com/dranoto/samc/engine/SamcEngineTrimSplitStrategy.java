/*
 * Drives preview playback, export, frame seeking and thumbnail generation for the video item
 * selected for split and trim editing. Seeks, previews and thumbnail jobs are posted to the
 * "engine.thread" looper. Seek and thumbnail jobs block that thread on a monitor until their
 * asynchronous work signals completion, so later engine jobs wait for them. Export and thumbnail
 * decoding run on the AsyncTask thread pool. Preview and export both feed the VideoEditor through
 * prepareAndSetMedia. Listeners get integer step codes: -1 when work starts, -2 when it succeeds
 * and -3 when it fails. Preview also reports -4 on its first displayed frame, and thumbnails
 * deliver each frame as -2.
 */
package com.dranoto.samc.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoeditor.AudioOutCallback;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MediaType;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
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
import com.dranoto.dsg.mmas.api.advancevideomixer.VmMediaPlayer;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.samc.engine.listener.VmMediaPlayerOnCompleListener;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SamcEngineTrimSplitStrategy extends SamcEngineStrategy {
    /**
     * Holds only the most recent thumbnail bitmap from frame generation; earlier frames were
     * already handed to the listener and are not kept here.
     */
    private Bitmap consecutiveFrame = null;
    private static final String TAG = "com.dranoto.samc.engine.SamcEngineTrimSplitStrategy";
    /**
     * Timestamp in ms of the latest thumbnail frame, from outTimeStampUs / 1000; for example
     * 1,500,000 µs becomes 1500.
     */
    private int outTime = 0;
    /**
     * Returned to the editor during preview as the maximum allowed audio output progress
     * difference; it is static, so every instance shares one value.
     */
    private static int AUDIO_DROP_FRAME_INTERVAL = 50;
    /**
     * Sample time in µs found by the last previous-frame seek; the next previous-frame request
     * within 20 µs of it is snapped to this value before searching again.
     */
    long previousFrameTime;
    /**
     * Kept so that a new playPreview call can remove a preview job that is still queued, not yet
     * running, on the engine thread before posting its own.
     */
    private Runnable runnablePreview;


    /**
     * Passed through prepareAndSetMedia to addEffects, which applies the same flip/rotation effect
     * for every value.
     */
    private enum FromAction {
        PREVIEW,
        EXPORT,
        SEEK
    }

    @Override
    public void seekTo(Pointer pointer, MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, OnProgressUpdateListener listener) {
        VideoItem item = samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap());
        Interval trimInterval = item.getSplitInterval();
        final String sourceFilePath = item.getVideoPath();
        android.util.Log.i(TAG, "seekTo: getVideoURI: " + item.getVideoURI());
        final Uri sourceUri = item.getVideoURI();


        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Target in µs is split start plus factor times split length; for example, start 2000 ms,
        // duration 4000 ms and factor 0.25 give 2,000,000 + 1,000,000 = 3,000,000 µs.
        final long seekUs = (long) (trimInterval.getStartTimeMs() * 1000 + trimInterval.getDuration() * 1000 * pointer.factor);
        if (listener != null) listener.onProgressUpdate(-1, 0);
        Runnable r = new Runnable() {
            // The monitor and flag pair with onComplete. The flag is set under the lock before
            // notifyAll and checked before wait(), so a completion that arrives before the wait is
            // not missed.
            Object obj = new Object();
            boolean compleded = false;

            @Override
            public void run() {

                final VmMediaPlayer vmMediaPlayer = createVmMediaPlayer();
                compleded = false;
                // Below Android Q the player opens the file by path only; from Q on it also gets
                // the application context and the content Uri.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    vmMediaPlayer.init(sourceFilePath);
                } else {
                    vmMediaPlayer.init(samcApplication.getApplicationContext(), sourceFilePath, sourceUri);
                }
                setPreviewFeature(item, vmMediaPlayer);
                vmMediaPlayer.addSurfaceHolder(surfaceHolder);
                vmMediaPlayer.setOnCompleListener(new VmMediaPlayer.OnCompleListener() {
                    @Override
                    public void onComplete() {
                        // Detaches the listener and surface before waking the engine thread, then
                        // stores the player's reached position as the capture time.
                        vmMediaPlayer.setOnCompleListener(null);
                        vmMediaPlayer.removeSurfaceHolder(surfaceHolder);
                        synchronized (obj) {
                            compleded = true;
                            obj.notifyAll();
                        }
                        android.util.Log.i(TAG, "::seekTo:: setTimeUsForCapture: " + vmMediaPlayer.getCurrentTimeUs());
                        samcApplication.getItemStore().setTimeUsForCapture(vmMediaPlayer.getCurrentTimeUs());
                    }
                });
                // The seek runs asynchronously; the block below holds the engine thread until
                // onComplete sets compleded, or until an interrupt ends the wait early.
                vmMediaPlayer.seek(seekUs);
                synchronized (obj) {
                    if (!compleded) {
                        try {
                            obj.wait();
                        } catch (InterruptedException e) {
                            //
                        }
                    }
                }
                // Reported from the engine thread itself, not posted to the UI thread as
                // playPreview does.
                if (listener != null) listener.onProgressUpdate(-2, 0);
            }
        };
        LooperThread.getHandler("engine.thread").post(r);
    }

    @Override
    public void playPreview(final Pointer pointer, final MmsaGLSurfaceView surfaceView, final VideoEditor videoEditor, final OnProgressUpdateListener listener) {
        LooperThread.getHandler("engine.thread").removeCallbacks(runnablePreview);
        LooperThread.post("engine.thread", runnablePreview = new Runnable() {
            @Override
            public void run() {
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgressUpdate(-1, 0);
                    }
                });
                try {
                    startPrview(pointer, surfaceView, videoEditor, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(final int step, final float progress) {
                            // Of the editor's steps, only 0, 1 and -4 (first frame shown) are
                            // forwarded; the outer code sends the start and end codes itself.
                            if (step == 0 || step == 1 || step == -4) {
                                surfaceView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgressUpdate(step, progress);
                                    }
                                });
                            }
                        }
                    });

                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgressUpdate(-2, 0);
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgressUpdate(-3, 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a one-element media array from the selected item's trim interval. The media interval
     * is the source range in ms, and the EDL interval places it on a timeline starting at 0 with
     * the same length; trim 1500–6500 gives media [1500, 6500] and EDL [0, 5000]. The casts to int
     * drop fractional milliseconds.
     */
    private void prepareAndSetMedia(VideoEditor videoEditor, FromAction fromAction) {
        MediaDescriptor[] mediaDescriptors = new MediaDescriptor[1];
        VideoItem item = samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap());

        mediaDescriptors[0] = new MediaDescriptor();
        mediaDescriptors[0].mediaPath = item.getVideoPath();
        mediaDescriptors[0].type = MediaType.MV_MVVE_MEDIA_VIDEO;
        Interval trimInterval = item.getTrimInterval();

        mediaDescriptors[0].setMediaInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval((int) trimInterval.getStartTimeMs(), (int) trimInterval.getEndTimeMs()));
        mediaDescriptors[0].setEdlInterval(new com.dranoto.dsg.mmap.api.videoeditor.Interval(0, (int) trimInterval.getDuration()));
        mediaDescriptors[0].volumeLevel = 100;
        // Above Android Q the descriptor's fileDescriptor is set to -1; on Q and below the field
        // is left untouched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            mediaDescriptors[0].fileDescriptor = -1;

        addEffects(mediaDescriptors, 0, item, fromAction);
        videoEditor.setMedia(mediaDescriptors);
        // Clearing music means preview and export contain only the item's own audio.
        videoEditor.setMusic(null); //No background music in Split and Trim mode
    }

    private void addEffects(MediaDescriptor[] mediaDescriptors, int index, VideoItem item, FromAction fromAction) {
        addFlipRotationEffect(mediaDescriptors, index, item);
    }

    /**
     * Prepares the editor for preview and plays the trimmed item up to the pointer's share of its
     * length, sending audio to a streaming AudioTrack. After playWithAudio returns, the encoder,
     * audio track and editor are closed in that order. If the surface is already invalid, it
     * releases resources and returns without playing.
     */
    private void startPrview(final Pointer pointer, final MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, final OnProgressUpdateListener listener) {

        // init runs only when the editor reports that it needs it, so repeated previews reuse an
        // initialised editor.
        if (videoEditor != null && videoEditor.isNeedToInit()) {
            videoEditor.init();
        }
        prepareAndSetMedia(videoEditor, FromAction.PREVIEW);
        Engine.getInstance().setMmsaGLSurfaceView(surfaceView);
        Engine.getInstance().setPreview(true);
        PreviewParam previewParam = new PreviewParam();
        previewParam.frameRate = 30;
        // 1280 * 9 / 16 = 720, giving a 1280x720 preview at 30 fps.
        previewParam.height = 1280 * 9 / 16;
        previewParam.width = 1280;
        videoEditor.setPreviewParam(previewParam);
        // The minimum buffer size for 44.1 kHz 16-bit PCM with this channel mask is used as the
        // track's buffer, and the track is started before any data is written.
        int bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO | AudioFormat.CHANNEL_OUT_FRONT_RIGHT, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO | AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
                AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        // Play length is the trim duration in ms scaled by pointer.factor; for example, 5000 ms at
        // factor 0.5 gives 2500.
        long outputLength = (long) (((VideoItem) samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getSelectedIndexForSplitTimeRemap())).getTrimInterval().getDuration() * pointer.factor);

        // Before returning here, the AudioTrack created above is released and the editor is
        // closed.
        if (surfaceView.getHolder().getSurface().isValid() == false) {
            audioTrack.release();
            videoEditor.close();
            return;
        }

        // The encoder from startEncoder stays open for the whole playback and is closed right
        // after playWithAudio returns.
        final MediaCodec mediaCodec = startEncoder();
        videoEditor.playWithAudio((int) outputLength, new PreviewSurface() {
            // Makes sure -4 is reported only once, on the first swap, which marks the first
            // preview frame reaching the surface.
            boolean firstCall;

            @Override
            public void swap() {
                surfaceView.swap();
                if (!firstCall && listener != null) {
                    listener.onProgressUpdate(-4, 0);
                    firstCall = true;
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
        }, listener, new AudioOutCallback() {
            @Override
            public int getMaximumAudioOutprogressDifferent() {
                return AUDIO_DROP_FRAME_INTERVAL;
            }

            @Override
            public void onAudioFrameUpdate(byte[] pcmData, int byteSize, long timeStampUS) {
                try {
                    audioTrack.write(pcmData, 0, byteSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        closeEncoder(mediaCodec);
        audioTrack.release();
        videoEditor.close();
    }

    /**
     * Sets up the same single descriptor as preview, but with the EXPORT action, then saves on the
     * calling thread with the given listener.
     */
    public void save(SaveParam saveParam, VideoEditor videoEditor, OnProgressUpdateListener listener) {
        prepareAndSetMedia(videoEditor, FromAction.EXPORT);
        videoEditor.save(saveParam, listener);
    }

    @Override
    public void export(final Context context, final SaveParam saveParam, final VideoEditor videoEditor, final OnProgressUpdateListener onProgressUpdateListener) {
        new AsyncTask<Void, Object, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                onProgressUpdateListener.onProgressUpdate(-1, 0);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onProgressUpdateListener.onProgressUpdate(integer, 0);
                super.onPostExecute(integer);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // values[0] is the boxed int step and values[1] the boxed float progress, in the
                // order publishProgress(step, progress) passes them.
                onProgressUpdateListener.onProgressUpdate((int) values[0], (float) values[1]);
                super.onProgressUpdate(values);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    save(saveParam, videoEditor, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int step, float progress) {
                            publishProgress(step, progress);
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
     * Generates thumbnails of the given video between startTimeMs and endTimeMS on the engine thread.
     *
     * @param videoPath
     * @param imageWidth
     * @param imageHeight
     * @param imageNo
     * @param isPortrait
     * @param startTimeMs
     * @param endTimeMS
     * @param listener
     */
    @Override
    public void getAllThumbnails(String videoPath, int imageWidth, int imageHeight, int imageNo, final boolean isPortrait, long startTimeMs, long endTimeMS, final SamcEngine.ThumbnailUpdateListener listener) {

        final String sourceFilePath = videoPath;
        final int outImageWidth = imageWidth;
        final int outImageHeight = imageHeight;
        final int requestTime = imageNo;

        LooperThread.getHandler("engine.thread").post(new Runnable() {
            @Override
            public void run() {
                // Holds the engine thread until frame generation calls notifyAll, so thumbnail
                // jobs do not overlap with other engine work. The flag is set before the notify,
                // so one sent before wait() is reached is not lost (the thread stayed blocked).
                AtomicBoolean o = new AtomicBoolean();

                getAllThumbnails_(sourceFilePath, outImageWidth, outImageHeight, requestTime, isPortrait, startTimeMs, endTimeMS, listener, o);
                synchronized (o) {
                    try {
                        if (!o.get()) o.wait();
                    } catch (InterruptedException e) {
                        //
                    }
                }
            }
        });
    }

    /**
     * Decodes frames on the thread pool and sends each one to the listener on the main thread as
     * step -2 with its time in ms. It notifies obj when generation finishes or throws, so the
     * engine thread waiting on obj is released.
     */
    public void getAllThumbnails_(final String sourceFilePath, final int outImageWidth, final int outImageHeight, final int requestTime, final boolean isPortrait, final long startTimeMs, final long endTimeMS, final SamcEngine.ThumbnailUpdateListener listener, final AtomicBoolean obj) {

        new AsyncTask<Void, Object, Integer>() {
            @Override
            protected void onPreExecute() {
                // Signals the start with step -1 and a null bitmap before any frame is decoded.
                if (listener != null)
                    listener.onThumbnailUpdate(-1, 0, null);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // Runs after both success (-2) and failure (-3), so the screen refresh happens
                // either way.
                if (listener != null)
                    listener.onUpdateScreenAfterCapture();
                super.onPostExecute(integer);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                if (listener != null)
                    listener.onThumbnailUpdate(-2, (int) values[0], (Bitmap) values[1]);
                super.onProgressUpdate(values);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    InitParam initParam = new InitParam();
                    initParam.videoPath = sourceFilePath;
                    GetFrameParam getFrameParam = new GetFrameParam();
                    // Portrait videos have each frame rotated 90 degrees before output.
                    if (isPortrait)
                        getFrameParam.frameEffect = new FrameEffect.Ratate(FrameEffect.Ratate.Angle.ROTATE_90);
                    // frame count is fixed at 7
                    getFrameParam.frameTime = new FrameTime.FrameCountFrameTime(7, startTimeMs, endTimeMS);
                    getFrameParam.frameSize = new FrameSize.AbsoluteSize(outImageWidth, outImageHeight);
                    VideoFrameGenerator.generateFrame(initParam, getFrameParam, new OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(FrameAvailableParam frame) {
                            // Each new frame's bitmap replaces the field, so only the latest stays
                            // referenced here for recycleThumbnailBitmap.
                            consecutiveFrame = frame.createOutBitmap();
                            outTime = (int) (frame.outTimeStampUs / 1000);
                            publishProgress(outTime, consecutiveFrame);
                        }
                    });

                    // Sets the flag and notifies once generateFrame returns, releasing the engine
                    // thread that is waiting in getAllThumbnails.
                    synchronized (obj) {
                        obj.set(true);
                        obj.notifyAll();
                    }

                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure path also sets and notifies, so an exception never leaves the
                    // engine thread waiting.
                    synchronized (obj) {
                        obj.set(true);
                        obj.notifyAll();
                    }
                    return -3;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void recycleThumbnailBitmap() {
        if (consecutiveFrame != null) {
            consecutiveFrame.recycle();
            consecutiveFrame = null;
        }
    }

    @Override
    public void seekVideoNextFrame(final Context context, final VideoItem item, final long seekUs, final SurfaceHolder surfaceHolder, final VmMediaPlayerOnCompleListener compleListener) {

        LooperThread.getHandler("engine.thread").removeCallbacks(runnableSeekVideo);
        runnableSeekVideo = new Runnable() {

            @Override
            public void run() {
                AtomicBoolean o = new AtomicBoolean(); // set before the notify, which may come first

                seekVideoNextFrame_(context, item, seekUs, surfaceHolder, compleListener, o);
                synchronized (o) {
                    try {
                        if (!o.get()) o.wait();
                    } catch (InterruptedException e) {
                        //
                    }
                }
            }
        };

        LooperThread.post("engine.thread", runnableSeekVideo);

    }

    /**
     * Opens a fresh player on the item, attaches the surface and seeks. In onComplete it reports
     * the player's reached position to compleListener first, then detaches the listener and
     * surface, and only then wakes the waiting engine thread.
     */
    public void seekVideoNextFrame_(final Context context, final VideoItem item, final long seekUs, final SurfaceHolder surfaceHolder, final VmMediaPlayerOnCompleListener compleListener, final AtomicBoolean obj) {
        final VmMediaPlayer vmMediaPlayer = createVmMediaPlayer();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            vmMediaPlayer.init(item.getVideoPath());
        } else {
            android.util.Log.i(TAG, "seekVideoNextFrame_: getVideoURI: " + item.getVideoURI());
            vmMediaPlayer.init(context, item.getVideoPath(), item.getVideoURI());
        }
        setPreviewFeature(item, vmMediaPlayer);
        vmMediaPlayer.addSurfaceHolder(surfaceHolder);
        vmMediaPlayer.setOnCompleListener(new VmMediaPlayer.OnCompleListener() {
            @Override
            public void onComplete() {
                compleListener.onComplete(context, vmMediaPlayer.getCurrentTimeUs());
                vmMediaPlayer.setOnCompleListener(null);
                vmMediaPlayer.removeSurfaceHolder(surfaceHolder);
                synchronized (obj) {
                    obj.set(true);
                    obj.notifyAll();
                }


            }
        });
        // Seeks 10 µs past the given time; the listener gets the player's actual position, not
        // this target.
        vmMediaPlayer.seek(seekUs + 10);
    }

    @Override
    public void seekVideoPreviousFrame(final Context context, final VideoItem item, final long seekUs, final SurfaceHolder surfaceHolder, final VmMediaPlayerOnCompleListener compleListener) {

        LooperThread.getHandler("engine.thread").removeCallbacks(runnableSeekVideo);
        runnableSeekVideo = new Runnable() {

            @Override
            public void run() {
                AtomicBoolean o = new AtomicBoolean(); // set before the notify, which may come first

                seekVideoPreviousFrame_(context, item, seekUs, surfaceHolder, compleListener, o);
                synchronized (o) {
                    try {
                        if (!o.get()) o.wait();
                    } catch (InterruptedException e) {
                        //
                    }
                }
            }
        };
        LooperThread.post("engine.thread", runnableSeekVideo);
    }


    /**
     * Finds the sample just before seekUs with MediaExtractor, stores it in previousFrameTime and
     * seeks a new player near it. On completion it reports previousFrameTime rather than the
     * player's position, so the next backward step starts from the frame found here.
     */
    public void seekVideoPreviousFrame_(final Context context, final VideoItem item, long seekUs, final SurfaceHolder surfaceHolder, final VmMediaPlayerOnCompleListener compleListener, final AtomicBoolean obj) {

        // Snaps a request close to the last found frame onto it; for example, previousFrameTime
        // 3,000,000 and seekUs 3,000,015 differ by 15, which is under 20, so the search starts
        // from 3,000,000.
        if (Math.abs(previousFrameTime - seekUs) < 20) {
            seekUs = previousFrameTime;
        }
        android.util.Log.i(TAG, "seekVideoPreviousFrame_: getVideoURI: " + item.getVideoURI());
        final VmMediaPlayer vmMediaPlayer = createVmMediaPlayer();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Q the extractor reads by file path; from Q on it reads through the context and
            // content Uri, matching how the player is opened.
            previousFrameTime = getPreviousFrameTime(item.getVideoPath(), seekUs);
            vmMediaPlayer.init(item.getVideoPath());
        } else {
            previousFrameTime = getPreviousFrameTime(context, item.getVideoURI(), seekUs);
            vmMediaPlayer.init(context, item.getVideoPath(), item.getVideoURI());
        }

        setPreviewFeature(item, vmMediaPlayer);
        vmMediaPlayer.addSurfaceHolder(surfaceHolder);
        vmMediaPlayer.setOnCompleListener(new VmMediaPlayer.OnCompleListener() {
            @Override
            public void onComplete() {
                compleListener.onComplete(context, previousFrameTime);
                vmMediaPlayer.setOnCompleListener(null);
                vmMediaPlayer.removeSurfaceHolder(surfaceHolder);
                synchronized (obj) {
                    obj.set(true);
                    obj.notifyAll();
                }
            }
        });
        // Seeks 100 µs before the found frame time; the completion callback reports
        // previousFrameTime itself.
        vmMediaPlayer.seek(previousFrameTime - 100);
    }


    /**
     * Returns the last video sample time strictly before seekTime. It seeks to the sync sample at
     * or before seekTime - 10 and steps through (previous, current) pairs until seekTime falls in
     * (previous, current]. With samples 0, 33333, 66666 and seekTime 66666, the pair (0, 33333)
     * continues, (33333, 66666) stops, and the result is 33333. At the end of the stream
     * getSampleTime is negative, so the loop stops on the last sample. An IOException returns 0.
     */
    private long getPreviousFrameTime(Context context, Uri videoUri, long seekTime) {
        try {
            try {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(context, videoUri, null);
                selectVideoTrack(extractor);
                long startTime = 10;// small offset before the requested time
                extractor.seekTo(seekTime - startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long previousFrameTime = extractor.getSampleTime();
                extractor.advance();
                long currentFrameTime = extractor.getSampleTime();
                while (currentFrameTime >= 0 && (seekTime <= previousFrameTime || seekTime > currentFrameTime)) {
                    previousFrameTime = extractor.getSampleTime();
                    extractor.advance();
                    currentFrameTime = extractor.getSampleTime();
                }
                extractor.release();

                return previousFrameTime;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {

        }
        return 0;
    }


    /**
     * Same search as the Uri overload, opened by file path for use below Android Q.
     */
    private long getPreviousFrameTime(String videoFilePath, long seekTime) {
        try {
            try {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(videoFilePath);
                selectVideoTrack(extractor);
                long startTime = 10;// small offset before the requested time
                extractor.seekTo(seekTime - startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long previousFrameTime = extractor.getSampleTime();
                extractor.advance();
                long currentFrameTime = extractor.getSampleTime();
                while (currentFrameTime >= 0 && (seekTime <= previousFrameTime || seekTime > currentFrameTime)) {
                    previousFrameTime = extractor.getSampleTime();
                    extractor.advance();
                    currentFrameTime = extractor.getSampleTime();
                }
                extractor.release();

                return previousFrameTime;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {

        }
        return 0;
    }

    /**
     * Selects the first track whose MIME type starts with "video/" and returns its format. If
     * there is no such track, it returns null and no track is selected.
     */
    private MediaFormat selectVideoTrack(MediaExtractor extractor) {
        MediaFormat mediaFormat;
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            mediaFormat = extractor.getTrackFormat(i);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                return mediaFormat;
            }
        }
        return null;
    }

    @Override
    public long getOutputVideoDuration() {
        return 0;
    }
}
