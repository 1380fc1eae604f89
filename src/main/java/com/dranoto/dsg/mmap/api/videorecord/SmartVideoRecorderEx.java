/*
 * Records a camera preview stream to an MP4 file. Each frame that arrives on a SurfaceTexture is
 * drawn to the preview. While recording, the frame is also copied into a pooled framebuffer and
 * queued as a SaveJob. A saving worker then draws each queued frame, with an optional text
 * overlay, onto the H.264 encoder's input surface. Microphone PCM passes through an optional speed
 * resampler into an AAC encoder, and two output-draining loops feed one shared MediaMuxer that
 * starts only once both tracks exist. Work is spread over named LooperThread workers, coordinated
 * through the State monitor, the muxer monitor and the blocking deque; the expected order is init,
 * startRecording, optional pause/resume, stopRecording, release.
 */
package com.dranoto.dsg.mmap.api.videorecord;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.resampler.AudioDataParam;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ReSamplerFrameParam;
import com.dranoto.dsg.text.TextRenderHelper;
import com.dranoto.dsg.text.TextRenderParamMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Registered as the frame listener of the SurfaceTexture built on the camera thread, so every new
 * camera frame enters through onFrameAvailable.
 */
public class SmartVideoRecorderEx implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = SmartVideoRecorderEx.class.getName();
    private static final boolean LOG = false;
    /**
     * Every tenth frame (count divisible by 10) logs timing in swap and onFrameAvailable.
     */
    private static final int FRAME_COUNT = 10;
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // AAC
    /**
     * 4096 bytes of 16-bit stereo PCM is 4096 / (2 bytes * 2 channels) = 1024 sample frames per
     * read, the same 1024 samples per AAC frame used to step audio timestamps.
     */
    private static final int AUDIO_BUFFER_SIZE = 1024 * 4;
    private static final int AUDIO_SAMPLE_RATE = 44100;
    /**
     * The recorder opens with CHANNEL_IN_STEREO, so this count and the recorder's channel mask
     * have to change together.
     */
    private static final int AUDIO_CHANNEL_COUNT = 2; // Must match the input stream

    // GL
    private static final String THREAD_NAME_GL = "thread.name.gl";

    // Encoder
    private static final String THREAD_NAME_VIDEO_ENCODER = "thread.name.video.encoder";
    private static final String THREAD_NAME_VIDEO_ENCODER_OUTPUT = "thread.name.video.encoder.output";
    private static final String THREAD_NAME_AUDIO_ENCODER = "thread.name.audio.encoder";
    private static final String THREAD_NAME_AUDIO_ENCODER_OUTPUT = "thread.name.audio.encoder.output";
    private static final String THREAD_NAME_AUDIO_RECORDER = "thread.name.audio.recorder";

    // Camera
    private static final String THREAD_NAME_CAMERA = "thread.name.camera";
    private static final String THREAD_NAME_SAVING = "thread.name.saving";
    /**
     * release sends a quit message to the handler of each of these eight names.
     */
    private static final String[] THREAD_NAMES = new String[]{
            THREAD_NAME_GL,
            THREAD_NAME_VIDEO_ENCODER,
            THREAD_NAME_VIDEO_ENCODER_OUTPUT,
            THREAD_NAME_AUDIO_ENCODER,
            THREAD_NAME_AUDIO_ENCODER_OUTPUT,
            THREAD_NAME_AUDIO_RECORDER,
            THREAD_NAME_SAVING,
            THREAD_NAME_CAMERA
    };
    /**
     * Producers are swap on the GL thread plus stopRecording and release, which add the end
     * sentinel; the only consumer is the saving loop, which stops at the first job with end set.
     */
    public BlockingDeque<SaveJob> blockingDeque = new LinkedBlockingDeque<SaveJob>();
    private SmartVideoRecorderInitParam initParam;
    private SurfaceTexture surfaceTexture;
    private SmartVideoRecorderSaveParam saveParam;
    // Encoder
    private CodecInputSurface inputSurface;
    private MediaMuxer mediaMuxer;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    /**
     * -1 means no muxer track yet; the first real encoded video buffer adds the track, and the EOS
     * path resets it.
     */
    private int videoTrack = -1;
    private Surface encoderSurface;
    private int[] textures;
    private Canvas canvas;
    private Bitmap bitmap;
    /**
     * Its monitor guards the public control methods and the final muxer teardown, so state changes
     * and the deferred release check see a consistent view.
     */
    private State state = new State();
    /**
     * Divides both video time deltas and the audio resample rate; at 2f a 33 ms source gap becomes
     * 16.5 ms of output, so the result plays twice as fast.
     */
    private float currentSpeed = 1f;
    private long time;
    private TextRenderHelper textRenderHelper;
    /**
     * The overlay texture is rebuilt only when a job's TextParam is not equal to this one.
     */
    private TextParam lastTextParam;
    private int audioTrack = -1;
    /**
     * Read and written only inside the mediaMuxer monitor in startMediaMuxer, and reset in
     * startRecording.
     */
    private boolean muxerStarted;
    /**
     * When false, startRecording starts neither audio encoder nor recorder, and the muxer starts
     * and stops using the video track alone.
     */
    private boolean scopeEnableAudio = true;
    private ByteBuffer[] audioInputBuffers;
    private SmartVideoRecorderCallBack callBack;
    /**
     * One resampler is reused across frames and is reinitialised only when the target rate in
     * lastReSamplerSampleRate changes from the stored value.
     */
    ReSampler reSampler = new ReSampler();
    AudioDataParam inParam = new AudioDataParam();
    AudioDataParam outParam = new AudioDataParam();
    long lastReSamplerSampleRate = -1;
    /**
     * Direct staging buffer sized for exactly one recorder read, shared by every resample call on
     * the audio encoder thread.
     */
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
    private FrameBufferHelper frameBufferHelper;
    private STextureRender textureRenderExternal;
    private TextureRenderNormal textureRenderNormal;
    private TextureRenderNormalFliped textureRenderNormalFliped;

    /**
     * Running totals in SurfaceTexture nanoseconds of recorded source time and speed-scaled output
     * time; -1 means no frame recorded since startRecording.
     */
    private long lastSourceTimeSample = -1;
    private long lastTargetTimeSample = -1;
    /**
     * Timestamp of the previous camera frame, updated on every frame even while paused, so a pause
     * adds only one frame gap to the totals on resume.
     */
    private long lastTimeStamp = -1;
    /**
     * Most recent job taken by the saving thread; swap reads its TextParam to wake that thread
     * when getOffset returns a negative value.
     */
    private SaveJob takenJob;
    /**
     * Incremented once per camera frame and used only to thin out log lines.
     */
    private long count = 0;

    /**
     * Thread Manager
     */
    public void init(SmartVideoRecorderInitParam initParam) {
        // GL setup is handed via an AsyncTask to the GL thread, so init returns at once. The
        // SurfaceTexture reaches the caller through onSurfaceTextureInitilized only if setCallBack
        // was called before the camera-thread runnable runs.
        this.initParam = initParam;

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LooperThread.post(THREAD_NAME_GL, new Runnable() {
                    @Override
                    public void run() {
                        initSurfaceTexture();
                    }
                });
                return null;
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Created on first use; only the GL runnable in saving calls it, so all use is on the GL
     * thread.
     */
    private TextRenderHelper getTextRenderHelper() {
        if (textRenderHelper == null) {
            textRenderHelper = new TextRenderHelper();
        }
        return textRenderHelper;

    }

    /**
     * One recorded frame: the framebuffer slot holding its pixels, an optional crop, its output
     * timestamp in nanoseconds, and its text overlay. A job with end set carries nothing else and
     * stops the saving loop.
     */
    private class SaveJob {
        public boolean end = false;
        public int offset;
        public RectF cropRect;
        public long targetTimeSample;
        public TextParam textParam;
    }

    /**
     * Lifecycle is INIT, then STARTED, which can toggle with PAUSED, then STOPED, then back to
     * INIT once the video encoder reaches end of stream. requestToRelease defers teardown until
     * the muxer is finished.
     */
    private class State {
        static final int INIT = 0;
        static final int STARTED = 1;
        static final int PAUSED = 2;
        static final int STOPED = 4;

        int state = INIT;
        boolean requestToRelease;
    }

    /**
     * Runs on the saving thread until an end job arrives. Each frame is drawn by a runnable on the
     * GL thread, and this thread waits for it, so jobs finish one at a time in queue order.
     */
    private void saving() {
        lastTextParam = null;

        while (true) {
            try {
                final SaveJob takenJob = blockingDeque.take();
                this.takenJob = takenJob;

                // Signalling end of input makes the encoder emit an end-of-stream buffer, which
                // videoEncoderOutput turns into muxer shutdown; framebuffers are freed on the GL
                // thread because they belong to its context.
                if (takenJob.end) {
                    videoEncoder.signalEndOfInputStream();

                    LooperThread.post(THREAD_NAME_GL, new Runnable() {
                        @Override
                        public void run() {
                            frameBufferHelper.deleteAllFBs();;
                        }
                    });
                    return;
                }

                // A TextParam starts with needToWait true. The saver sleeps on it until setText
                // gets a non-null text, or until swap notifies it after a negative offset.
                // Clearing the flag afterwards lets later jobs sharing the same instance pass
                // without waiting.
                if (takenJob.textParam != null && takenJob.textParam.needToWait) {
                    synchronized (takenJob.textParam) {
                        if (takenJob.textParam.needToWait) {
                            takenJob.textParam.wait();
                        }
                        takenJob.textParam.needToWait = false;
                    }
                }

                // The overlay bitmap always matches the output size; on a size change a new bitmap
                // is created and the existing canvas is pointed at it.
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(saveParam.width, saveParam.height, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                } else if (saveParam.width != bitmap.getWidth() || saveParam.height != bitmap.getHeight()) {
                    bitmap = Bitmap.createBitmap(saveParam.width, saveParam.height, Bitmap.Config.ARGB_8888);
                    canvas.setBitmap(bitmap);
                }

                // Handshake with the GL runnable: done[0] is set under the lock, so a notify that
                // fires before this thread waits is not lost, and a spurious wakeup loops back to
                // wait.
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                LooperThread.post(THREAD_NAME_GL, new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, String.format("::run: saving %s", Thread.currentThread().getName()));
                        // saveParam is set to null by the video EOS path; the frame is then
                        // skipped, but done is still signalled so the saver does not hang.
                        if(saveParam != null) {
                            GLES20.glViewport(0, 0, saveParam.width, saveParam.height);

                            // Slot 1 is the encoder surface added by addEncoderSurface; slot 0 is
                            // the preview surface.
                            inputSurface.makeCurrent(1);
                            inputSurface.setPresentationTime(takenJob.targetTimeSample, 1);

                            // Draws the framebuffer copy made in swap for this job, applying the
                            // copied crop rectangle.
                            textureRenderNormalFliped.drawFrame(null, false, frameBufferHelper.renderTex[takenJob.offset], true, takenJob.cropRect);

                            //draw text
                            if ((takenJob.textParam != null && takenJob.textParam.text != null)) {
                                // TextParam does not override equals, so this is an identity
                                // check: the same instance reuses the cached texture, and only a
                                // new instance triggers re-rendering.
                                if (!takenJob.textParam.equals(lastTextParam)) {
                                    //reset everything
                                    frameBufferHelper.deleteTexTexture();

                                    // Clears the bitmap to transparent so the previous text does
                                    // not show through the new one.
                                    bitmap.eraseColor(0);

                                    // The text is put into the render map under "key.text" before
                                    // the helper reads the map.
                                    takenJob.textParam.renderParamMap.put("key.text", takenJob.textParam.text);

                                    getTextRenderHelper().setRenderParam(takenJob.textParam.renderParamMap);
                                    getTextRenderHelper().draw(canvas);
                                    frameBufferHelper.setupTextRenderToTexture(bitmap);

                                    lastTextParam = takenJob.textParam;
                                }

                                // Drawn after the camera frame, so the text sits on top in the
                                // encoded image.
                                textureRenderNormal.drawText(frameBufferHelper.renderTexText[0]);
                            }

                            // Submits the frame, stamped with targetTimeSample, to the encoder
                            // surface.
                            inputSurface.swapBuffers(1);

                            // Returns the slot to the pool; it must come after the draw that reads
                            // it.
                            frameBufferHelper.giveBackOffset(takenJob.offset);
                        }

                        // Runs even when saveParam was null, so the waiting saver always wakes.
                        synchronized (lock) {
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }
                });

                synchronized (lock) {
                    while (!done[0]) {
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }    private class AudioFrame {
        /**
         * One recorder read of AUDIO_BUFFER_SIZE bytes, with the speed captured at read time so
         * later speed changes do not affect it.
         */
        byte[] buffer;
        float speed;
    }

    /**
     * Runs on the GL thread for each camera frame. It latches the image, draws it to the preview,
     * and while STARTED copies it into a framebuffer slot and queues a SaveJob with its
     * speed-scaled timestamp.
     */
    private void swap(SmartVideoRecorderFrameParam originParam) {

        long start = System.nanoTime();

        // Latches the newest camera image into textures[0]; this must run on the thread that owns
        // the GL context, which here is the GL thread.
        surfaceTexture.updateTexImage();

        long l = surfaceTexture.getTimestamp();

        // On the very first frame this makes the delta zero instead of a huge gap from -1.
        if (lastTimeStamp < 0) {
            lastTimeStamp = l;
        }

        if (inputSurface != null) {
            // The preview is drawn at preview size into surface slot 0 before any recording work.
            GLES20.glViewport(0, 0, initParam.previewWidth, initParam.previewHeight);

            inputSurface.makeCurrent(0);

            inputSurface.setPresentationTime(l, 0);
            textureRenderExternal.drawFrame(null, false, textures[0], false, null);

            inputSurface.swapBuffers(0);

            if(saveParam != null) {
                // While PAUSED no job is queued, but the progress callback below still fires with
                // the unchanged totals.
                if (state.state == State.STARTED) {
                    try {
                        int offset = frameBufferHelper.getOffset(saveParam.width, saveParam.height);
                        // A negative offset is negated and used anyway, after waking a saver that
                        // may be waiting on the current job's text.
                        if (offset < 0) {
                            //fail to get the offset.
                            offset *= -1;
                            Log.i(TAG, String.format("::swap: testingIssue %d", offset));
                            if (takenJob.textParam != null) {
                                synchronized (takenJob.textParam) {
                                    takenJob.textParam.notifyAll();
                                }
                            }
                        }

                        // Renders the camera texture into the chosen slot at output size, then
                        // unbinds so later draws go to the window surface again.
                        frameBufferHelper.beforeRender(offset, saveParam.width, saveParam.height);

                        textureRenderExternal.drawFrame(null, false, textures[0], false, null);

                        frameBufferHelper.unBind();

                        // The first recorded frame gets time 0. Example at speed 2 with frames
                        // 33,333,333 ns apart: source advances 33,333,333 while target advances
                        // 16,666,666; the float quotient is truncated back to long by the compound
                        // assignment.
                        if (lastSourceTimeSample < 0) {
                            lastSourceTimeSample = 0;
                            lastTargetTimeSample = 0;
                        } else {
                            long sourceTimeDiff = l - lastTimeStamp;
                            lastSourceTimeSample += sourceTimeDiff;

                            //also consider about the speed
                            lastTargetTimeSample += sourceTimeDiff / currentSpeed;
                        }

                        // The crop is copied, so later changes to the caller's RectF cannot alter
                        // a queued job.
                        SaveJob saveJob = new SaveJob();
                        saveJob.targetTimeSample = lastTargetTimeSample;
                        saveJob.offset = offset;
                        saveJob.textParam = originParam.textParam;

                        if (originParam.cropRect != null) {
                            saveJob.cropRect = new RectF(originParam.cropRect.left, originParam.cropRect.top, originParam.cropRect.right, originParam.cropRect.bottom);
                        }

                        // The deque is unbounded, so adding never blocks the GL thread.
                        blockingDeque.add(saveJob);
                    } catch (Exception e) {
                        Log.i(TAG, "::swap:" + Log.getStackTraceString(e));
                    }
                }

                if(callBack != null) {
                    // Nanoseconds to milliseconds by two integer divisions, e.g. 1,500,000,000
                    // becomes 1500. Before the first recorded frame, -1 divides down to 0.
                    callBack.onProgressUpdate(lastSourceTimeSample / 1000L / 1000L, lastTargetTimeSample / 1000L / 1000L);
                }
            }
        }

        // Updated for every frame, recording or not, which is what keeps paused time out of the
        // totals.
        lastTimeStamp = l;

        long tick = System.nanoTime() - start;
        if (count % FRAME_COUNT == 0) {
            Log.i(TAG, String.format("::swap: time=%d", tick / 1000 / 1000));
        }
    }

    /**
     * Encoder Methods
     */


    private void addEncoderSurface() {
        // encoderSurface comes from initVideoEncoder; wrapping it here on the GL thread makes it
        // slot 1 for the saving draws.
        if (inputSurface != null) {
            inputSurface.creaeteSurface(1, encoderSurface);
        }
    }

    private void destroyEncoderSurface() {
        if (inputSurface != null) {
            inputSurface.destroySurface(1);
        }
    }

    /**
     * Blocking drain loop on the video output thread. It adds the muxer track on the first data
     * buffer, rebases timestamps to start at zero, and writes samples until end of stream.
     */
    private void videoEncoderOutput() {
        MediaCodec.BufferInfo mBufferInfo;

        long firstPresentationTimeUs = -1;
        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
        while (true) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // A timeout of -1 waits indefinitely, so this thread is parked until the encoder has
            // output.
            int outputBufferIdIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, -1);
            // Only a buffer-array change is handled; other negative codes, such as a format
            // change, are skipped because the track is added from getOutputFormat on the first
            // real buffer.
            if (outputBufferIdIndex < 0) {
                switch (outputBufferIdIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        encoderOutputBuffers = videoEncoder.getOutputBuffers();
                        break;
                }
            } else {
                // On end of stream the GL thread destroys the encoder surface, the codec is
                // released, and the muxer is stopped, which may block until audio finishes. The
                // state then returns to INIT so startRecording can run again.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    LooperThread.post(THREAD_NAME_GL, new Runnable() {
                        @Override
                        public void run() {
                            destroyEncoderSurface();
                        }
                    });

                    videoEncoder.stop();
                    videoEncoder.release();
                    videoTrack = -1;

                    stopMediaMuxer();

                    if(callBack != null) {
                        callBack.onSaveCompleted(saveParam.savePath);
                    }

                    saveParam = null;
                    state.state = State.INIT;

                    return;
                } else {
                    // The first data buffer adds the track, and startMediaMuxer may block here
                    // until the audio track also exists.
                    if (videoTrack < 0) {
                        videoTrack = mediaMuxer.addTrack(videoEncoder.getOutputFormat());
                        startMediaMuxer();
                    }

                    // Rebased so the first written sample is at 0, e.g. 5,000 then 38,333
                    // microseconds become 0 then 33,333.
                    if (firstPresentationTimeUs < 0) {
                        firstPresentationTimeUs = bufferInfo.presentationTimeUs;
                    }

                    mBufferInfo = new MediaCodec.BufferInfo();
                    mBufferInfo.flags = bufferInfo.flags;
                    mBufferInfo.offset = bufferInfo.offset;
                    mBufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs - firstPresentationTimeUs;
                    mBufferInfo.size = bufferInfo.size;

                    writeSampleData(videoTrack, encoderOutputBuffers[outputBufferIdIndex], mBufferInfo);

                    videoEncoder.releaseOutputBuffer(outputBufferIdIndex, false);
                }
            }
        }
    }

    /**
     * With audio on, whichever encoder adds its track second starts the muxer and wakes the other,
     * which waits on the muxer monitor until muxerStarted is true.
     */
    private void startMediaMuxer() {
        if (scopeEnableAudio) {
            synchronized (mediaMuxer) {
                if (videoTrack >= 0 && audioTrack >= 0) {
                    if (!muxerStarted) {
                        mediaMuxer.start();
                        muxerStarted = true;
                    }
                    mediaMuxer.notifyAll();
                } else {
                    try {
                        while (!muxerStarted) {
                            mediaMuxer.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // With no audio track to wait for, the muxer starts on the first video buffer.
            mediaMuxer.start();
        }
    }

    /**
     * Each encoder thread sets its own track to -1 before calling this. The first to finish still
     * sees the other track and waits; the second sees both at -1, stops and releases the muxer,
     * wakes the first, then clears mediaMuxer and runs any deferred release.
     */
    private void stopMediaMuxer() {
        if (scopeEnableAudio) {
            if (audioTrack >= 0 || videoTrack >= 0) {
                synchronized (mediaMuxer) {
                    try {
                        mediaMuxer.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mediaMuxer.stop();
                mediaMuxer.release();
                synchronized (mediaMuxer) {
                    mediaMuxer.notifyAll();
                }

                // Done under the State lock so release, which checks mediaMuxer under the same
                // lock, either defers to this point or sees it already null.
                synchronized (state) {
                    mediaMuxer = null;
                    if (state.requestToRelease) {
                        release();
                    }
                }
            }
        } else {
            mediaMuxer.stop();
            mediaMuxer.release();
            synchronized (state) {
                mediaMuxer = null;
                if (state.requestToRelease) {
                    release();
                }
            }
        }
    }


    /**
     * Init Methods
     */
    private void initVideoEncoder() {
        // Runs on the video encoder thread: H.264 at 6 Mbit/s and 30 fps, a key frame every
        // second, fed from a surface. MediaCodec requires this order: configure, then
        // createInputSurface, then start.
        MediaFormat mediaFormat = null;
        try {
            videoEncoder = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaFormat = MediaFormat.createVideoFormat("video/avc", saveParam.width, saveParam.height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 6000000);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        videoEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoderSurface = videoEncoder.createInputSurface();

        videoEncoder.start();

        // Draining blocks indefinitely, so it gets its own thread instead of sharing the
        // encoder-init thread.
        LooperThread.post(THREAD_NAME_VIDEO_ENCODER_OUTPUT, new Runnable() {
            @Override
            public void run() {
                videoEncoderOutput();
            }
        });


        // The encoder surface must be wrapped on the GL thread, which owns the EGL context.
        LooperThread.post(THREAD_NAME_GL, new Runnable() {
            @Override
            public void run() {
                addEncoderSurface();
            }
        });
    }

    /**
     * Runs on the GL thread. It wraps the preview surface as slot 0 and makes it current, so the
     * renderers and textures[0] are created in that context. The SurfaceTexture over textures[0]
     * is then built on the camera thread and handed to the callback.
     */
    private void initSurfaceTexture() {
        inputSurface = new CodecInputSurface(initParam.previewSurface);
        inputSurface.makeCurrent(0);

        frameBufferHelper = new FrameBufferHelper();

        textureRenderExternal = new STextureRender();
        textureRenderExternal.surfaceCreated();

        textureRenderNormal = new TextureRenderNormal();
        textureRenderNormal.surfaceCreated();

        textureRenderNormalFliped = new TextureRenderNormalFliped();
        textureRenderNormalFliped.surfaceCreated();

        textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        LooperThread.post(THREAD_NAME_CAMERA, new Runnable() {
            @Override
            public void run() {
                surfaceTexture = new SurfaceTexture(textures[0]);
                surfaceTexture.setOnFrameAvailableListener(SmartVideoRecorderEx.this);
                if (callBack != null) {
                    callBack.onSurfaceTextureInitilized(surfaceTexture);
                }
            }
        });
    }

    /**
     * AudioEncoder Method
     */
    private void audioEncoderOutput() {
        // Output timestamps are made up here rather than taken from the encoder. Each written
        // buffer adds 1000000 * 1024 / 44100 ≈ 23219.95 microseconds, truncated after each step:
        // 0, 23219, 46438.
        long timestampUs = 0;

        ByteBuffer[] encoderOutputBuffers = audioEncoder.getOutputBuffers();
        while (true) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // retrieve and write out encoded data.
            int outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, -1);
            if (outputBufferIndex >= 0) {
                // The track is added on the first dequeued buffer of any kind, before the
                // end-of-stream check.
                if (audioTrack < 0) {
                    audioTrack = mediaMuxer.addTrack(audioEncoder.getOutputFormat());
                    startMediaMuxer();
                }

                // On end of stream the codec is released and its track cleared before
                // stopMediaMuxer, whose two-thread handshake depends on that order.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {

                    audioEncoder.stop();
                    audioEncoder.release();

                    audioTrack = -1;

                    stopMediaMuxer();

                    break;
                } else {
                    // Only buffers with no flags are written, so codec-config and other flagged
                    // buffers are released without reaching the muxer.
                    if (bufferInfo.flags == 0) {
                        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
                        mBufferInfo.flags = 0;
                        mBufferInfo.offset = 0;
                        mBufferInfo.presentationTimeUs = timestampUs;
                        mBufferInfo.size = bufferInfo.size;

                        // The buffer position is moved to the encoder's offset, while the written
                        // info uses offset 0 and the encoder's size.
                        encoderOutputBuffers[outputBufferIndex].position(bufferInfo.offset);
                        writeSampleData(audioTrack, encoderOutputBuffers[outputBufferIndex], mBufferInfo);

                        // duration of one AAC frame of 1024 samples
                        timestampUs = (long) (timestampUs + 1000000F * 1024 / AUDIO_SAMPLE_RATE);
                    }

                    audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }

            } else switch (outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    encoderOutputBuffers = audioEncoder.getOutputBuffers();
                    break;
            }

        }
    }

    /**
     * Called from both output threads on the one shared muxer.
     */
    private void writeSampleData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo mBufferInfo) {
        mediaMuxer.writeSampleData(trackIndex, byteBuffer, mBufferInfo);
    }

    /**
     * Runs on the audio encoder thread. A null frame queues end of stream. A speed other than 1
     * resamples to inParam.sampleRate / speed: with an input rate of 44100 at speed 2 that is
     * 22050, so fewer samples are encoded and the audio shortens with the video.
     */
    private void addAudioFrame(AudioFrame audioFrame) {
        int inputBufferId = -1;

        if (audioFrame != null && audioFrame.speed != 1) {
            //if adjust the speed
            int newAudioSampleRate = (int) (inParam.sampleRate / audioFrame.speed);
            // Reinitialised only when the target rate changes, e.g. switching from speed 2 to 1.5.
            if (lastReSamplerSampleRate != newAudioSampleRate) {
                reSampler.close();

                outParam.sampleRate = newAudioSampleRate;
                reSampler.init(inParam, outParam);

                lastReSamplerSampleRate = newAudioSampleRate;
            }

            ReSamplerFrameParam reSamplerFrameParam = new ReSamplerFrameParam();
            // The 4096-byte frame exactly fills the staging buffer, written from position 0.
            byteBuffer.position(0);
            byteBuffer.put(audioFrame.buffer);
            reSamplerFrameParam.buffer = byteBuffer;
            reSamplerFrameParam.frameSize = AUDIO_BUFFER_SIZE;
            reSampler.attachFrame(reSamplerFrameParam);

            // Pulls resampled chunks back into the frame's array until the resampler reports a
            // frame size of zero or less; each chunk is queued as a full-length input buffer.
            while (true) {
                reSampler.getFrame(reSamplerFrameParam);
                byteBuffer.position(0);
                byteBuffer.get(audioFrame.buffer);

                if (reSamplerFrameParam.frameSize <= 0) {
                    break;
                }


                inputBufferId = audioEncoder.dequeueInputBuffer(-1);
                if (inputBufferId >= 0 && audioFrame.buffer != null) {
                    audioInputBuffers[inputBufferId].position(0);

                    audioInputBuffers[inputBufferId].put(audioFrame.buffer);

                    // The nanoTime value passed here does not reach the file, since
                    // audioEncoderOutput writes its own counter instead.
                    audioEncoder.queueInputBuffer(inputBufferId, 0, audioFrame.buffer.length,
                            System.nanoTime(), 0);
                }
            }
        } else {
            // Path for speed 1 and for the null end-of-stream frame.
            inputBufferId = audioEncoder.dequeueInputBuffer(-1);
            if (inputBufferId >= 0) {
                if (audioFrame != null && audioFrame.buffer != null) {

                    audioInputBuffers[inputBufferId].position(0);

                    audioInputBuffers[inputBufferId].put(audioFrame.buffer);

                    audioEncoder.queueInputBuffer(inputBufferId, 0, audioFrame.buffer.length,
                            System.nanoTime(), 0);
                } else if (inputBufferId >= 0) {
                    // An empty buffer flagged end of stream drives audioEncoderOutput to its
                    // shutdown branch.
                    audioEncoder.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
        }
    }

    /**
     * AAC-LC at 44100 Hz stereo and 128 kbit/s; the 16384-byte maximum input comfortably holds one
     * 4096-byte recorder frame.
     */
    private void initAudioEncoder() {
        MediaFormat mediaFormat = new MediaFormat();

        mediaFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AUDIO_SAMPLE_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AUDIO_CHANNEL_COUNT);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        try {
            audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            audioEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
            // Cached array indexed by the ids that dequeueInputBuffer returns in addAudioFrame.
            audioInputBuffers = audioEncoder.getInputBuffers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LooperThread.post(THREAD_NAME_AUDIO_ENCODER_OUTPUT, new Runnable() {
            @Override
            public void run() {
                audioEncoderOutput();
            }
        });
    }

    /**
     * Recorder loop on its own thread. Frames are forwarded only while STARTED, so paused audio is
     * read and dropped. On STOPED a null frame is posted and the loop exits; it is posted to the
     * same audio encoder thread after all earlier frames, so end of stream comes last.
     */
    private void startAudioRecorder() {
        // Index 3 of the stack trace logs the caller's frame.
        Log.i(TAG, String.format("::startAudioRecorder: %s", Thread.currentThread().getStackTrace()[3]));

        int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        audioRecord.startRecording();
        while (true) {
            // A fresh array per read, because the frame is handed to another thread and must not
            // be overwritten.
            final byte[] buffer = new byte[AUDIO_BUFFER_SIZE];

            audioRecord.read(buffer, 0, buffer.length);

            if (state.state == State.STARTED) {
                final AudioFrame audioFrame = new AudioFrame();
                audioFrame.buffer = buffer;
                audioFrame.speed = currentSpeed;
                LooperThread.post(THREAD_NAME_AUDIO_ENCODER, new Runnable() {
                    @Override
                    public void run() {
                        addAudioFrame(audioFrame);
                    }
                });
            }

            // Checked under the State lock so the stop seen here matches what stopRecording or
            // release set.
            synchronized (state) {
                if (state.state == State.STOPED) {
                    LooperThread.post(THREAD_NAME_AUDIO_ENCODER, new Runnable() {
                        @Override
                        public void run() {
                            addAudioFrame(null);
                        }
                    });

                    break;
                }
            }
        }

        audioRecord.stop();
        audioRecord.release();
    }


    /**
     * Public Method
     */
    public void startRecording(SmartVideoRecorderSaveParam param) throws IOException {
        // Takes effect only from INIT. It resets timing and tracks, opens the MP4 muxer, which can
        // throw IOException, then posts the saving loop, the video encoder and, if enabled, the
        // audio encoder and recorder.
        Log.i(TAG, String.format("::startRecording: ", Thread.currentThread().getStackTrace()[3]));
        synchronized (state) {
            if(state.requestToRelease) {
                new RuntimeException("Released");
            }

            // Returns silently while recording, paused or still finishing a stop, since the state
            // returns to INIT only after the video end-of-stream buffer.
            if (state.state != State.INIT) {
                return;
            }

            state.state = State.STARTED;

            saveParam = param;

            // The -1 sentinels make the next recorded frame in swap start at time 0.
            lastSourceTimeSample = -1;
            lastTargetTimeSample = -1;
            videoTrack = -1;
            audioTrack = -1;
            muxerStarted = false;

            mediaMuxer = new MediaMuxer(saveParam.savePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            LooperThread.post(THREAD_NAME_SAVING, new Runnable() {
                @Override
                public void run() {
                    saving();
                }
            });

            LooperThread.post(THREAD_NAME_VIDEO_ENCODER, new Runnable() {
                @Override
                public void run() {
                    initVideoEncoder();
                }
            });

            if (scopeEnableAudio) {
                LooperThread.post(THREAD_NAME_AUDIO_ENCODER, new Runnable() {
                    @Override
                    public void run() {
                        initAudioEncoder();
                    }
                });

                LooperThread.post(THREAD_NAME_AUDIO_RECORDER, new Runnable() {
                    @Override
                    public void run() {
                        startAudioRecorder();
                    }
                });
            }
        }
    }

    public void pauseRecording() {
        synchronized (state) {
            if(state.requestToRelease) {
                new RuntimeException("Released");
            }
            if (state.state != State.STARTED) {
                return;
            }

            // From now swap queues no frames and the recorder drops audio, while preview and
            // progress callbacks continue.
            state.state = State.PAUSED;
        }

    }

    public void resumeRecording() {
        synchronized (state) {
            if(state.requestToRelease) {
                new RuntimeException("Released");
            }
            if (state.state != State.PAUSED) {
                return;
            }

            // Recording continues with the next frame; the gap adds only one frame interval
            // because lastTimeStamp kept advancing.
            state.state = State.STARTED;
        }
    }

    public void stopRecording() {
        synchronized (state) {
            if(state.requestToRelease) {
                new RuntimeException("Released");
            }
            if (state.state != State.STARTED && state.state != State.PAUSED) {
                return;
            }

            // The recorder loop sees STOPED after its next read and sends audio end of stream.
            state.state = State.STOPED;

            // The end job goes behind any frames already queued, so they are all encoded before
            // the video end of stream.
            SaveJob saveJob = new SaveJob();
            saveJob.end = true;

            blockingDeque.add(saveJob);
        }
    }

    /**
     * SurfaceTextureListener
     */

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Logs the gap in whole milliseconds and the implied rate, e.g. a 33,000,000 ns gap gives
        // 33 ms and about 30.3 fps; a gap under 1 ms divides a float by zero and prints Infinity.
        long t = System.nanoTime();
        long tick = t - time;

        time = t;
        if (count % FRAME_COUNT == 0) {
            Log.i(TAG, String.format("::onFrameAvailable: %d,%f", tick / 1000 / 1000, 1000f / (tick / 1000 / 1000)));
        }

        // The callback's returned parameters supply the crop and text for this frame.
        if (callBack != null) {
            handleOnFrameAvailable(callBack.onFrameAvailable(surfaceTexture));
        } else {
            handleOnFrameAvailable(null);
        }

        count++;
    }

    final public void handleOnFrameAvailable(final SmartVideoRecorderFrameParam frameParam) {

        // Posted at the front of the queue so latching a new camera frame runs ahead of saving
        // draws already waiting on the GL thread.
        LooperThread.postAtFrontOfQueue(THREAD_NAME_GL, new Runnable() {
            @Override
            public void run() {
                swap(frameParam);
            }
        });
    }


    public void setCallBack(SmartVideoRecorderCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * While recording, it converts to STOPED with requestToRelease set and queues the end job;
     * stopMediaMuxer calls this again once the file is finished. Otherwise it releases the texture
     * and EGL surfaces and quits every worker thread.
     */
    public void release() {
        synchronized (state) {
            if (state.state == State.STARTED || state.state == State.PAUSED) {
                state.state = State.STOPED;
                state.requestToRelease = true;

                SaveJob saveJob = new SaveJob();
                saveJob.end = true;
                blockingDeque.add(saveJob);

                return;
            } else {
                state.requestToRelease = true;
                // A stopping recording still finishing its file is released by stopMediaMuxer.
                if (state.state == State.STOPED && mediaMuxer != null) {
                    return;
                }

                surfaceTexture.release();

                inputSurface.release();
                inputSurface = null;

                // Quits each worker named in THREAD_NAMES, including the saving and output
                // threads.
                for (String name : THREAD_NAMES) {
                    LooperThread.getHandler(name).sendEmptyMessage(LooperThread.MESSAGE_QUIT);
                }
            }
        }
    }

    public float getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * Read by swap for the next frame's timestamp and by the recorder loop for the next audio
     * frame.
     */
    public void setCurrentSpeed(float currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public void enableAudio(boolean enabled) {
        this.scopeEnableAudio = enabled;
    }

    /**
     * Called from different threads: onSurfaceTextureInitilized on the camera thread,
     * onProgressUpdate on the GL thread with millisecond times, onSaveCompleted on the video
     * output thread, and onFrameAvailable from whichever thread delivers frames.
     */
    public interface SmartVideoRecorderCallBack {
        SmartVideoRecorderFrameParam onFrameAvailable(SurfaceTexture mSurfaceTexture);

        void onSurfaceTextureInitilized(SurfaceTexture surfaceTexture);

        void onProgressUpdate(long currentSourceTime, long currentTargetTime);

        void onSaveCompleted(String filePath);
    }

    /**
     * Gates the saving thread: any job carrying this object waits on its monitor while needToWait
     * is true, which is its state until setText receives non-null text.
     */
    public static class TextParam {
        private String text;
        public TextRenderParamMap renderParamMap;

        public String getText() {
            return text;
        }

        private boolean needToWait = true;

        public void setText(String text) {
            // Only a non-null text clears needToWait and wakes waiting savers; passing null leaves
            // them blocked.
            if(text != null) {
                synchronized (this) {
                    needToWait = false;
                    notifyAll();
                }
            }

            this.text = text;
        }

    }
}
