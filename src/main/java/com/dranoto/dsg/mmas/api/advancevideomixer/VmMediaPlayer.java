/*
 * Plays the video track of a file or content URI by decoding it with MediaCodec onto a
 * SurfaceTexture-backed output surface, then drawing each decoded frame with OpenGL ES into every
 * registered SurfaceHolder, with an optional small bitmap overlay. play or seek moves the shared
 * State out of INIT. initDecoder then builds the extractor, EGL surfaces, renderers and decoder on
 * the GL looper thread, pushFrames feeds samples on the input thread, and pullFrames paces and
 * releases output buffers on the output thread. A buffer released for rendering reaches
 * onFrameAvailable, which draws on the GL thread and notifies renderLock; pullFrames waits on that
 * lock before taking the next frame. When pullFrames returns, closeDecoder releases everything on
 * the GL thread and the state goes back to INIT.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * onFrameAvailable is where each decoded frame arrives; it hands the drawing to the GL thread so
 * that all GL and EGL calls stay on one thread.
 */
public class VmMediaPlayer implements SurfaceTexture.OnFrameAvailableListener, VmFrame,VmPlayer {
    private static final String TAG = VmMediaPlayer.class.getName();


    /**
     * Holds the lifecycle value and doubles as the monitor for every state change and for the
     * pause wait in pullFrames. loop() is true for PLAYING, SEEKING and PAUSE, which keeps both
     * the input and output loops running; INIT, PLAYED and SEEKED end them.
     */
    public static class State {
        StateState state = StateState.INIT;
        public boolean loop(){
            if(state==StateState.PLAYING ||
                    state==StateState.SEEKING ||
                    state==StateState.PAUSE){
                return true;
            }else {
                return false;
            }
        }

        /**
         * PLAYED is set only by stop, and SEEKED only after the GL thread has drawn the seek
         * frame. Both end the decode loops without meaning the decoder is closed yet.
         */
        public enum StateState{
            INIT,
            PAUSE,
            PLAYING,
            PLAYED,
            SEEKING,
            SEEKED
        }
    }

    /**
     * Each name is suffixed with this instance's toString, so two players get distinct looper
     * threads.
     */
    private static final String INPUT_THREAD ="VmMediaPlayer.INPUT_THREAD";
    private static final String RESUME_AFTER ="VmMediaPlayer.RESUME_AFTER";
    private static final String OUTPUT_THREAD ="VmMediaPlayer.OUTPUT_THREAD";
    private static final String GL_THREAD = "VmMediaPlayer.GL_THREAD";

    private String getOutputThreadName(){
        return OUTPUT_THREAD+this;
    }

    private String getInputThreadName(){
        return INPUT_THREAD+this;
    }

    private String getResumeAfterThreadName(){
        return RESUME_AFTER+this;
    }

    /**
     * When an EGLSetup is shared through setEglSetup, GL work is posted to the thread named there
     * rather than to this player's own GL thread.
     */
    private String getGlThreadName(){
        if(glThreadName!=null)
            return glThreadName;
        return GL_THREAD+this;
    }


    //in gl thread
    protected void closeDecoder(){

        // Rendering objects go first, then the output surface, extractor and decoder. Each null
        // check lets this run after an initDecoder that failed partway.
        if(externalTextureRender!=null){
            externalTextureRender.release();
        }

        if(normalTextureRender!=null){
            normalTextureRender.release();
        }

        if(codecOutputSurface!=null){
            codecOutputSurface.release();
        }

        if(mediaExtractor!=null){
            mediaExtractor.release();
        }

        if(videoDecoder!=null){
            videoDecoder.release();
        }

        Log.i(TAG,String.format("::closeDecoder: %d,ownEglSetup=%b",toBeRemoved.size(),ownEglSetup));

        // Only holders recorded in toBeRemoved during initDecoder are destroyed, not the live
        // surfaceHolders list. A holder removed with removeSurfaceHolder while playing therefore
        // still gets its EGL surface destroyed here.
        for(SurfaceHolder surfaceHolder:toBeRemoved){
            eglSetup.destroySurface(surfaceHolder);
        }

        if(eglSetup!=null) {
            eglSetup.makeCurrent();
        }
        // An EGLSetup passed in through setEglSetup belongs to the caller, so it is neither
        // released nor is its GL thread quit. Only one created by initDecoder is torn down.
        if(ownEglSetup) {
            if (eglSetup != null) {
                eglSetup.release();
            }
            eglSetup = null;

            LooperThread.quit(getGlThreadName());
        }

        // The input, output and resume-after threads are quit every time, whether or not the
        // EGLSetup was shared.
        LooperThread.quit(getInputThreadName());
        LooperThread.quit(getOutputThreadName());

        LooperThread.quit(getResumeAfterThreadName());

        // The completion listener runs last, after every resource is released. stop() stores the
        // listener that is called here.
        if(onCompleListener!=null){
            onCompleListener.onComplete();
        }
    }


    //in out thread
    protected void pullFrames() {
        Log.i(TAG,"::pullFrames:");

        // Both anchors stay at -1 until the first frame that will be rendered. They then fix the
        // mapping between the play clock and presentation timestamps.
        long initTime = -1;
        long initDecoderTimeUs = -1;

        while (state.loop()) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A timeout of -1 blocks until the decoder produces output. Negative return values are
            // info codes, not buffer indices, and are skipped.
            int outIndex = videoDecoder.dequeueOutputBuffer(info, -1);

            if (outIndex < 0) {
                continue;
            }

            boolean render = false;
            // An empty buffer, such as one carrying only the end-of-stream flag, is released
            // without rendering.
            if (info.size != 0) {
                render = true;
            }
            if (render) {
                Log.i(TAG,"::pullFrames:before waiting");
                // The extractor was sought to the previous sync frame, so frames before the target
                // are decoded but dropped. For example, with a target of 3,000,000 µs and a
                // keyframe at 2,000,000 µs, every frame from 2.0 s up to 3.0 s is discarded.
                if(info.presentationTimeUs<seekTimeUs){
                    render = false;
                }else {

                    // While paused, this thread blocks on the state monitor until resume() or
                    // stop() calls notifyAll.
                    synchronized (state) {
                        if (state.state == State.StateState.PAUSE)
                            try {
                                state.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                }
            }
            if (render) {
                long currentTime =  currentPlayTimeUs();
                Log.i(TAG,String.format("::pullFrames: currentTimeUs=%d,presentationTimeUs=%d",currentTime,info.presentationTimeUs));
                if(initTime<0){
                    initTime = currentTime;
                }
                if(initDecoderTimeUs<0){
                    initDecoderTimeUs = info.presentationTimeUs;
                }
                // The expected timestamp is the play time elapsed since the first rendered frame
                // plus that frame's timestamp. Example: the first frame has pts 2,000,000 at clock
                // 500,000; a later frame with pts 2,040,000 at clock 520,000 expects 2,020,000, so
                // it sleeps 20 ms. A frame whose pts is below the expected value is late and is
                // dropped.
                long expectedPresentationUs = currentTime - initTime + initDecoderTimeUs;
                if(info.presentationTimeUs >=expectedPresentationUs){
                    long timeDiff =info.presentationTimeUs - expectedPresentationUs;
                    Log.i(TAG,String.format("::pullFrames: timeDiffUs=%d",timeDiff));
                    try {
                        // Thread.sleep takes milliseconds, so the microsecond gap is divided by
                        // 1000 and truncated.
                        Thread.sleep(timeDiff/1000,0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    render = false;
                }
            }

            // The buffer is released and waited on while renderLock is held. The GL thread's
            // notifyAll, which also needs renderLock, therefore cannot happen between the release
            // and the wait and be missed.
            synchronized (renderLock) {
                // Once the GL thread has drawn the seek frame and set SEEKED, the loop stops
                // without releasing this buffer. flush below then discards it.
                if (state.state == State.StateState.SEEKED) {
                    break;
                }
                videoDecoder.releaseOutputBuffer(outIndex, render);
                if (render) {
                    try {
                        // Waits until onFrameAvailable has drawn the frame or failed. If the frame
                        // listener returns false, that notify is withheld, and this thread waits
                        // for another notifyAll on renderLock, for example one made through
                        // getRenderLock().
                        renderLock.wait();
                        currentTimeUs = info.presentationTimeUs;
                        if (onCurrentTimeUpdateListener != null)
                            onCurrentTimeUpdateListener.onCurrentTimeUpdate(this, info.presentationTimeUs);
                        frameReady = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The end-of-stream flag queued by pushFrames ends the loop after its buffer has been
            // released.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                Log.i(TAG,"::pullFrames:done");
                break;
            }
        }
        videoDecoder.flush();
    }

    private Context context;
    /**
     * Play clock state: lastPuaseDurarionUs is the play time accumulated before the latest resume,
     * and lastResumeTimeUs is the wall time of that resume.
     */
    private long lastPuaseDurarionUs = 0;
    private long lastResumeTimeUs = 0;
    /**
     * Returns accumulated play time plus the time since the last resume. Example: 3,000,000 µs
     * stored at pause, then 0.5 s after resume this returns 3,500,000. Before any resume,
     * lastResumeTimeUs is 0, but pullFrames only uses differences between readings.
     */
    private long currentPlayTimeUs(){
        Log.i(TAG,String.format("::currentPlayTimeUs: %d",lastPuaseDurarionUs));
        return lastPuaseDurarionUs + (System.nanoTime()/1000 - lastResumeTimeUs);
    }

    /**
     * Frames with timestamps below this value are dropped by pullFrames.
     */
    private long seekTimeUs;
    /**
     * Feeds extractor samples into decoder input buffers until the extractor runs dry, the state
     * ends the loop or an error occurs. With loop set, it wraps to the start and offsets
     * timestamps by dstTimeUs so they keep increasing across passes.
     */
    protected void pushFrames(boolean loop,long seekTime) {
        maxSampleTimeUs = 0;
        currentTimeUs = 0;
        seekTimeUs = seekTime;

        ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
        // SEEK_TO_PREVIOUS_SYNC starts at the keyframe at or before seekTime, so that decoding
        // begins on a frame the decoder can decode alone.
        mediaExtractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        long dstTimeUs = 0;

        while (state.loop()) {
            try {
                // Blocks with timeout -1 until an input buffer is free.
                int decoderIndex = videoDecoder.dequeueInputBuffer(-1);
                if (decoderIndex >= 0) {
                    long timeUs = mediaExtractor.getSampleTime();

                    // Tracks the largest raw extractor timestamp, without the loop offset;
                    // isLooped compares against it.
                    if(maxSampleTimeUs<timeUs)
                        maxSampleTimeUs = timeUs;

                    // A size of 0 or less means there are no samples left, which leads to the
                    // end-of-stream branch.
                    int chunkSize = mediaExtractor.readSampleData(inputBuffers[decoderIndex], 0);
                    if (chunkSize > 0) {
                        timeUs +=dstTimeUs;
                        videoDecoder.queueInputBuffer(decoderIndex, 0, chunkSize, timeUs, mediaExtractor.getSampleFlags());

                        mediaExtractor.advance();
                        // After advance, getSampleFlags returns -1 once no sample is left. When
                        // looping, the extractor rewinds and dstTimeUs takes the last queued
                        // timestamp. Example: with a last sample at 9,960,000 µs, a second-pass
                        // sample at raw 40,000 is queued at 10,000,000.
                        if (loop && mediaExtractor.getSampleFlags() < 0) {
                            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            dstTimeUs = timeUs;
                        }
                        if (!loop && mediaExtractor.getSampleFlags() < 0) {
                            // a seek point past the last sample falls back to that sample
                            if (seekTimeUs > timeUs)
                                seekTimeUs = timeUs;
                        }
                    } else {
                        // An empty buffer flagged END_OF_STREAM tells the decoder that input is
                        // finished. pullFrames ends when this flag comes out.
                        videoDecoder.queueInputBuffer(decoderIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception ends feeding without queuing end of stream.
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Either supplied by setEglSetup, leaving ownEglSetup false, or created by initDecoder,
     * setting it true. closeDecoder releases it only in the second case.
     */
    private EGLSetup eglSetup;
    private boolean ownEglSetup;
    /**
     * Runs on the GL thread because it creates EGL surfaces, textures and renderers. The decoder
     * is configured last, onto the output surface built here.
     */
    private void initDecoder(){
        Log.i(TAG,"::initDecoder:");
        try {

            {//use to get rotation info
                // Uses the URI with the context when one is set, otherwise the file path, the same
                // rule as for the extractor below.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                if(videoURI!=null)
                    retriever.setDataSource(context,videoURI);
                else
                    retriever.setDataSource(videoFilePath);
                // The rotation and duration come from the metadata, because the track format read
                // below is not used for them.
                // A file without a rotation entry is not rotated.
                String rotation = retriever
                        .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                this.rotation = rotation != null ? Integer.valueOf(rotation) : 0;

                // A missing duration entry makes Long.valueOf throw. The catch in play or seek
                // then calls closeDecoder and resets to INIT.
                this.durationMs =Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                retriever.release();
            }

             mediaExtractor = new MediaExtractor();
            if(videoURI!=null) {
                mediaExtractor.setDataSource(context, videoURI, null);
            }else {
                mediaExtractor.setDataSource(videoFilePath);
            }
            // Selects the first video track and stores its format in videoFormat. With no video
            // track, videoFormat is left unchanged.
            selectVideoTrack(this.mediaExtractor);

            // Without a shared EGLSetup, a private one of fixed size 1280x720 is created.
            if(this.eglSetup==null){
                //init gl
                int width = 1280;
                int height = 720;
                eglSetup =new EGLSetup(width,height);
                ownEglSetup = true;
            }

            // Records exactly the holders that get an EGL surface now, so closeDecoder destroys
            // the same set.
            toBeRemoved.clear();

            for(SurfaceHolder surfaceHolder:surfaceHolders){
                toBeRemoved.add(surfaceHolder);
                this.eglSetup.createSurface(surfaceHolder);
            }

            codecOutputSurface = new CodecOutputSurface();
            codecOutputSurface.setUp(this);

            //init textrenders
            this.externalTextureRender = new VmTextureRender(VmTextureRender.TextureType.EXTERNAL);
            this.externalTextureRender.validate();

            this.normalTextureRender = new VmTextureRender(VmTextureRender.TextureType.NORMAL);
            this.normalTextureRender.validate();


            //init decoder
            videoDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));

            // The decoded width and height give sourceAspectRatio in the draw handler and the size
            // reported by getTextureInfo.
            this.height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            this.width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);


            // Configuring with the output surface sends decoded frames to the SurfaceTexture
            // rather than to CPU-readable buffers. There is no crypto, and flag 0 selects decode
            // mode.
            videoDecoder.configure(videoFormat, codecOutputSurface.getSurface(), null, 0);
            videoDecoder.start();

            Log.i(TAG,String.format("::initDecoder: videoDecoder=%s",videoDecoder));
        } catch (IOException e) {
            e.printStackTrace();
            // IOException is rethrown unchecked so the Exception catch in play or seek performs
            // cleanup.
            throw new RuntimeException(e);
        }
    }

    /**
     * Must be called before play or seek, because initDecoder creates its own EGLSetup only when
     * none is set. glThreadName should name the thread that owns the context, since all GL work is
     * posted there.
     */
    public void setEglSetup(EGLSetup eglSetup,String glThreadName) {
        this.eglSetup = eglSetup;
        this.ownEglSetup = false;
        this.glThreadName = glThreadName;
    }
    private String glThreadName;


    /**
     * Takes the first track whose MIME type starts with "video/" and returns null when there is
     * none. initDecoder ignores the return value and relies on videoFormat.
     */
    private MediaFormat selectVideoTrack(MediaExtractor extractor) {
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(i);
                this.videoFormat=format;
                return format;
            }
        }
        return null;
    }

    //in gl thread
    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // The callback only posts work, so the drawing and the updateTexImage call happen on the
        // GL thread.
        LooperThread.post(getGlThreadName(), new Runnable() {
            @Override
            public void run() {
                try {
                    // When the output surface is inactive, nothing is drawn and renderLock is not
                    // notified.
                    if(!codecOutputSurface.isActive()){
                        return;
                    }
                    // Latches the newest decoded frame into the external texture, which
                    // getTextureInfo then describes.
                    surfaceTexture.updateTexImage();
                    frameReady = true;
                    boolean needRender = true;
                    // The frame listener can return false to skip the renderLock notify at the
                    // end, which keeps pullFrames waiting.
                    if (onFrameAvailableListener != null) {

                        needRender = onFrameAvailableListener.OnFrameAvailable(VmMediaPlayer.this);

                    }

                    // For each holder: make its surface current, set the viewport to its size,
                    // clear, draw the video and optional overlay, then swap.
                    for(final SurfaceHolder surfaceHolder:surfaceHolders){
                        eglSetup.makeCurrent(surfaceHolder);

                        final Rect targetRect = surfaceHolder.getSurfaceFrame();

                        GLES20.glViewport(0, 0, targetRect.width(), targetRect.height());

                        final float targetAspectRatio =  targetRect.width() * 1.0f/targetRect.height();

                        VmTextureRender.clearFrame();

                        TextureInfo texture = getTextureInfo();
                        externalTextureRender.drawFrame(texture,
                                new VmTextureRender.DrawFrameHandler() {
                                    @Override
                                    public void onBeforeSetVPMatrix(float[] vpMatrix,float[] textureMatrix) {
                                        // Files tagged with a 90-degree rotation take this branch.
                                        // Its aspect factors use 1/sourceAspectRatio where the
                                        // other branch uses sourceAspectRatio, so the decoded
                                        // width and height are treated as swapped. This branch
                                        // also skips the texture y-flip.
                                        if(rotation==90){
                                            Matrix.setIdentityM(vpMatrix,0);
                                            Matrix.setIdentityM(textureMatrix,0);

                                            final float sourceAspectRatio = width*1.0f/height;

                                            // rotateM then scaleM multiplies the matrix as R·S, so
                                            // the quad is scaled along its own axes first and then
                                            // rotated by the preview rotation. A preview rotation
                                            // other than 90 or 270 takes the default case.
                                            if(previewFeature.enableRotation) {
                                                Matrix.rotateM(vpMatrix,0,-previewFeature.rotation,0,0,1);

                                                switch (previewFeature.rotation) {
                                                    default:
                                                        if (previewFeature.zoomOrLetterBox) {
                                                            // The translate keeps the texture centre at 0.5:
                                                            // with s = 1/(source·target) and t = source·target/2
                                                            // − 1/2, s·(t + 0.5) = 0.5. The x range is therefore
                                                            // cropped symmetrically.
                                                            Matrix.scaleM(textureMatrix, 0, 1 / sourceAspectRatio / targetAspectRatio, 1, 1);
                                                            Matrix.translateM(textureMatrix,0,targetAspectRatio*sourceAspectRatio*0.5f -0.5f,0,0);
                                                        } else {
                                                            Matrix.scaleM(vpMatrix, 0, 1 / sourceAspectRatio / targetAspectRatio, 1, 1);
                                                        }
                                                        break;
                                                    case 90:
                                                    case 270:
                                                        if (previewFeature.zoomOrLetterBox) {
                                                            Matrix.scaleM(textureMatrix, 0, targetAspectRatio / sourceAspectRatio, 1, 1);
                                                            Matrix.translateM(textureMatrix,0, sourceAspectRatio / targetAspectRatio * 0.5f -0.5f,0,0);
                                                        } else {
                                                            Matrix.scaleM(vpMatrix, 0, sourceAspectRatio / targetAspectRatio, 1, 1);
                                                        }
                                                        break;
                                                }
                                            }else {
                                                if (previewFeature.zoomOrLetterBox) {
                                                    Matrix.scaleM(textureMatrix, 0, 1 / sourceAspectRatio / targetAspectRatio, 1, 1);
                                                    Matrix.translateM(textureMatrix,0,targetAspectRatio*sourceAspectRatio*0.5f -0.5f,0,0);
                                                } else {
                                                    Matrix.scaleM(vpMatrix, 0, 1 / sourceAspectRatio / targetAspectRatio, 1, 1);
                                                }

                                                // rorate180 turns the quad 180 degrees about z. flip
                                                // turns it 180 degrees about y, mirroring it
                                                // horizontally.
                                                if(previewFeature.rorate180)
                                                    Matrix.rotateM(vpMatrix,0,180,0,0,1);

                                                if(previewFeature.flip)
                                                    Matrix.rotateM(vpMatrix,0,180,0,1,0);
                                            }

                                            return;
                                        }else {
                                            Matrix.setIdentityM(vpMatrix, 0);
                                            Matrix.setIdentityM(textureMatrix,0);

                                            // Setting entry 5 to -1 and entry 13 to 1 maps texture
                                            // y to 1 − y, a vertical flip.
                                            textureMatrix[5] = -textureMatrix[5];
                                            textureMatrix[13] = 1 - textureMatrix[13];
                                            final float sourceAspectRatio = width*1.0f/height;
                                            if(previewFeature.enableRotation) {
                                                Matrix.rotateM(vpMatrix,0,-previewFeature.rotation,0,0,1);

                                                switch (previewFeature.rotation) {
                                                    default:
                                                        // Example: a 16:9 source (1.778) shown in a square
                                                        // target (1.0) scales texture x by 0.5625 and
                                                        // translates it by 0.389. This samples x from 0.219
                                                        // to 0.781, centred on 0.5. In the other case,
                                                        // vpMatrix scales x by 1.778 instead.
                                                        if (previewFeature.zoomOrLetterBox) {
                                                            Matrix.scaleM(textureMatrix, 0, targetAspectRatio / sourceAspectRatio, 1, 1);
                                                            Matrix.translateM(textureMatrix,0, sourceAspectRatio / targetAspectRatio * 0.5f -0.5f,0,0);
                                                        } else {
                                                            Matrix.scaleM(vpMatrix, 0, sourceAspectRatio / targetAspectRatio, 1, 1);
                                                        }
                                                        break;
                                                    case 90:
                                                    case 270:
                                                        if (previewFeature.zoomOrLetterBox) {
                                                            Matrix.scaleM(textureMatrix, 0, 1 / sourceAspectRatio / targetAspectRatio, 1, 1);
                                                            Matrix.translateM(textureMatrix,0,targetAspectRatio*sourceAspectRatio*0.5f -0.5f,0,0);
                                                        } else {
                                                            Matrix.scaleM(vpMatrix, 0, 1 / sourceAspectRatio / targetAspectRatio, 1, 1);
                                                        }
                                                        break;
                                                }
                                            }else {
                                                if (previewFeature.zoomOrLetterBox) {
                                                    Matrix.scaleM(textureMatrix, 0, targetAspectRatio / sourceAspectRatio, 1, 1);
                                                    Matrix.translateM(textureMatrix,0, sourceAspectRatio / targetAspectRatio * 0.5f -0.5f,0,0);
                                                } else {
                                                    Matrix.scaleM(vpMatrix, 0, sourceAspectRatio / targetAspectRatio, 1, 1);
                                                }

                                                if(previewFeature.rorate180)
                                                    Matrix.rotateM(vpMatrix,0,180,0,0,1);

                                                if(previewFeature.flip)
                                                    Matrix.rotateM(vpMatrix,0,180,0,1,0);
                                            }
                                        }
                                    }
                                },1.0f);



                        // The overlay texture is created from the bitmap and released again for
                        // every holder on every frame.
                        if(previewFeature!=null && previewFeature.bitmap!=null){
                            ImageTexture imageTexture = new ImageTexture();
                            imageTexture.create(previewFeature.bitmap);

                            final float sourceAspectRatio = previewFeature.bitmap.getWidth()*1.0f/previewFeature.bitmap.getHeight();

                            normalTextureRender.drawFrame(imageTexture.getTextureInfo(),
                                    new VmTextureRender.DrawFrameHandler() {
                                        @Override
                                        public void onBeforeSetVPMatrix(float[] vpMatrix,float[] textureMatrix) {
                                            Matrix.setIdentityM(vpMatrix,0);
                                            Matrix.setIdentityM(textureMatrix,0);

                                            textureMatrix[5] = -textureMatrix[5];
                                            textureMatrix[13] = 1 - textureMatrix[13];

                                            // If the quad spans -1..1, the overlay is 10% of the
                                            // surface width, keeps the bitmap's aspect ratio, and
                                            // sits 5% of the width from the right edge. For a
                                            // square bitmap on a 16:9 target, it spans y from
                                            // -0.822 to -0.467.
                                            Matrix.translateM(vpMatrix,0,0.8f,-1f+0.2f*targetAspectRatio/sourceAspectRatio,0);
                                            Matrix.scaleM(vpMatrix,0,0.1f,0.1f *targetAspectRatio/ sourceAspectRatio ,0);


                                        }
                                    },1.0f);
                            imageTexture.release();
                        }



                        // Presents the drawn frame on this holder's surface.
                        eglSetup.swapBuffers(surfaceHolder);
                    }

                    // A seek is complete once one frame has been drawn. The output thread sees
                    // SEEKED and stops. Set before the output thread is woken: woken first, it
                    // could loop on and wait for output that never comes once input has stopped.
                    synchronized (state){
                        if(VmMediaPlayer.this.state.state== State.StateState.SEEKING) {
                            VmMediaPlayer.this.state.state = State.StateState.SEEKED;
                        }
                    }
                    // Wakes pullFrames, which waits on renderLock after releasing the buffer. The
                    // notify is skipped when the listener returned false.
                    synchronized (renderLock) {
                        if(needRender)
                            renderLock.notifyAll();
                    }

                }catch (Exception e){
                    // A failed draw still ends a seek and notifies, so the output thread does not
                    // stay blocked in its renderLock wait.
                    e.printStackTrace();
                    synchronized (state){
                        if(VmMediaPlayer.this.state.state== State.StateState.SEEKING) {
                            VmMediaPlayer.this.state.state = State.StateState.SEEKED;
                        }
                    }
                    synchronized (renderLock) {
                            renderLock.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * EGL surfaces are created only for holders listed when initDecoder runs. A holder removed
     * here is still destroyed by closeDecoder through toBeRemoved.
     */
    public void removeSurfaceHolder(SurfaceHolder surfaceHolder) {
        surfaceHolders.remove(surfaceHolder);
    }

    public void addSurfaceHolder(SurfaceHolder surfaceHolder) {
        surfaceHolders.add(surfaceHolder);
    }

    /**
     * Does nothing; all setup happens in initDecoder, reached through play or seek.
     */
    @Override
    public void prepare() {

    }

    /**
     * Reset by play and pushFrames; read only by isLooped.
     */
    private long maxSampleTimeUs;
    /**
     * Returns without effect when no source is set or the state is not INIT. Otherwise it enters
     * PAUSE, and then PLAYING if resumeNow is set, or later through resume() or resumeAfter. The
     * decoder is built on the GL thread, then feeding and pacing start on their own threads, and
     * closeDecoder follows on the GL thread once pullFrames returns.
     */
    @Override
    public void play(final boolean loop,final boolean resumeNow,final long seekUs) {
        maxSampleTimeUs = 0;
        currentTimeUs = 0;
        if(videoFilePath==null && videoURI==null){
            return;
        }

        synchronized (state){
            if(state.state!= State.StateState.INIT)
                return;
            state.state = State.StateState.PAUSE;
            lastPuaseDurarionUs = 0;
            // resume() locks the same monitor again, which is allowed because Java monitors are
            // reentrant.
            if(resumeNow)
                resume();
        }
        LooperThread.post(getGlThreadName(), new Runnable() {
            @Override
            public void run() {
                try {
                    initDecoder();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failed setup is undone and the state returns to INIT, so play or seek can be
                    // called again.
                    closeDecoder();
                    synchronized (state) {
                        state.state = State.StateState.INIT;
                    }
                    return;
                }
                LooperThread.post(getInputThreadName(), new Runnable() {
                    @Override
                    public void run() {
                        pushFrames(loop,seekUs);
                    }
                });

                LooperThread.post(getOutputThreadName(), new Runnable() {
                    @Override
                    public void run() {
                        pullFrames();
                        // closeDecoder is posted back to the GL thread because it releases GL
                        // objects and EGL surfaces.
                        LooperThread.post(getGlThreadName(), new Runnable() {
                            @Override
                            public void run() {
                                closeDecoder();
                                synchronized (state) {
                                    state.state = State.StateState.INIT;
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private VmOnFrameAvailableListener onFrameAvailableListener;
    public interface VmOnFrameAvailableListener{
        public boolean OnFrameAvailable(VmMediaPlayer videoFrame);
    }
    public void setOnFrameAvailableListener(VmOnFrameAvailableListener onFrameAvailableListener){
        this.onFrameAvailableListener = onFrameAvailableListener;
    }

    /**
     * Set on the GL thread after updateTexImage and cleared by pullFrames after the draw has been
     * signalled.
     */
    private boolean frameReady = false;
    @Override
    public boolean isFrameReady() {
        return frameReady;
    }

    public CodecOutputSurface getCodecOutputSurface() {
        return codecOutputSurface;
    }

    /**
     * An empty class used only as the monitor shared by pullFrames and the GL draw. getRenderLock
     * exposes it.
     */
    public static class RenderLock{
    }

    public RenderLock getRenderLock() {
        return renderLock;
    }

    /**
     * Only PLAYING or PAUSE become PLAYED. Both loops then exit on their next check, and notifyAll
     * wakes a paused output thread. The listener is stored even when the state is left unchanged,
     * and it runs in the next closeDecoder.
     */
    @Override
    public void stop(OnCompleListener onCompleListener) {
        synchronized (state){
            Log.i(TAG,String.format("::stop: %s,%s",onCompleListener,state.state));
            if( state.state== State.StateState.PLAYING || state.state== State.StateState.PAUSE) {
                state.state = State.StateState.PLAYED;
                state.notifyAll();
            }

        }
        this.onCompleListener = onCompleListener;

    }

    /**
     * Shows a single frame at seekUs: it decodes without looping from the previous keyframe,
     * pullFrames drops earlier frames, and the GL thread sets SEEKED after drawing the first frame
     * at or after the target. The output loop then stops, and the decoder is closed and reset to
     * INIT. It only starts from INIT.
     */
    @Override
    public void seek(final long seekUs) {
        if(videoFilePath==null && videoURI==null){
            return;
        }

        synchronized (state){
            if(state.state!= State.StateState.INIT)
                return ;
            state.state = State.StateState.SEEKING;
        }
        LooperThread.post(getGlThreadName(), new Runnable() {
            @Override
            public void run() {

                try {
                    initDecoder();
                    LooperThread.post(getInputThreadName(), new Runnable() {
                        @Override
                        public void run() {
                            pushFrames(false,seekUs);
                        }
                    });

                    LooperThread.post(getOutputThreadName(), new Runnable() {
                        @Override
                        public void run() {
                            pullFrames();
                            LooperThread.post(getGlThreadName(), new Runnable() {
                                @Override
                                public void run() {
                                    closeDecoder();
                                    synchronized (state) {
                                        state.state = State.StateState.INIT;
                                    }
                                }
                            });
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    closeDecoder();
                    synchronized (state) {
                        state.state = State.StateState.INIT;
                    }
                }
            }
        });
    }

    /**
     * Called by closeDecoder once all resources are released.
     */
    private OnCompleListener onCompleListener;
    public interface OnCompleListener{
        public void onComplete();
    }

    public void setOnCompleListener(OnCompleListener onCompleListener){
        this.onCompleListener = onCompleListener;
    }

    /**
     * Only PAUSE becomes PLAYING. The resume wall time restarts the play clock, and notifyAll
     * releases pullFrames from its pause wait.
     */
    @Override
    public void resume() {
        synchronized (state){
            if(state.state== State.StateState.PAUSE) {
                state.state = State.StateState.PLAYING;
                lastResumeTimeUs = System.nanoTime()/1000;
                state.notifyAll();
            }
        }
    }

    /**
     * Only PLAYING becomes PAUSE. A pending resumeAfter is cancelled so it cannot undo this pause.
     * The play time so far is stored, freezing the clock; for example, 1 s stored, resumed, then
     * paused 2 s later stores 3,000,000 µs.
     */
    @Override
    public void pause() {
        synchronized (state){
            if(state.state== State.StateState.PLAYING) {
                if(resumeAfter!=null){
                    Handler handler = LooperThread.getHandler(getResumeAfterThreadName());
                    handler.removeCallbacks(resumeAfter);
                }
                state.state = State.StateState.PAUSE;
                lastPuaseDurarionUs = currentPlayTimeUs();
            }
        }
    }



    /**
     * Built fresh on each call from the output surface's texture id, the metadata rotation and the
     * decoded size.
     */
    @Override
    public TextureInfo getTextureInfo() {
        return new TextureInfo(codecOutputSurface.getTextureId(), VmTextureRender.TextureType.EXTERNAL,rotation,width,height);
    }

    @Override
    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public OnCurrentTimeUpdateListener getOnCurrentTimeUpdateListener() {
        return onCurrentTimeUpdateListener;
    }

    public void setOnCurrentTimeUpdateListener(OnCurrentTimeUpdateListener onCurrentTimeUpdateListener) {
        this.onCurrentTimeUpdateListener = onCurrentTimeUpdateListener;
    }

    public long getDurationMs() {
        return durationMs;
    }

    private Runnable resumeAfter;
    /**
     * Takes nanoseconds, while postDelayed takes milliseconds, so 1,500,000,000 ns becomes 1500
     * ms. Only the latest runnable is kept in resumeAfter, so pause can cancel just that one. The
     * runnable clears the field before resuming.
     */
    @Override
    public void resumeAfter(long ns) {
        resumeAfter = new Runnable() {
            @Override
            public void run() {
                resumeAfter = null;
                resume();
            }
        };
        Handler handler = LooperThread.getHandler(getResumeAfterThreadName());
        handler.postDelayed(resumeAfter,ns/1000000);
    }

    /**
     * True only after looping has shifted timestamps past the largest raw sample time. Example:
     * for a clip whose last sample is at 9,960,000 µs, a second-pass frame drawn at 10,000,000
     * makes this true.
     */
    public boolean isLooped(){
        return currentTimeUs>maxSampleTimeUs;
    }

    public VmMediaPlayerPreviewFeature getPreviewFeature() {
        return previewFeature;
    }

    public void setPreviewFeature(VmMediaPlayerPreviewFeature previewFeature) {
        this.previewFeature = previewFeature;
    }

    /**
     * Starts as a default instance, because the video draw handler reads its fields without a null
     * check.
     */
    private VmMediaPlayerPreviewFeature previewFeature = new VmMediaPlayerPreviewFeature();


    /**
     * The timestamp of the last frame drawn, including any loop offset; pullFrames sets it after
     * the draw is signalled.
     */
    private long currentTimeUs;
    private long durationMs;
    private List<SurfaceHolder> toBeRemoved = new ArrayList<>();

    private MediaFormat videoFormat;
    /**
     * Rotation in degrees from the file metadata, or 0 when the entry is missing. Only 90 selects
     * the special draw branch.
     */
    private int rotation;
    private String videoFilePath;
    private CodecOutputSurface codecOutputSurface;
    private VmTextureRender externalTextureRender;
    private VmTextureRender normalTextureRender;
    private MediaExtractor mediaExtractor;
    private RenderLock renderLock = new RenderLock();
    private int height;
    private int width;
    private List<SurfaceHolder> surfaceHolders = new ArrayList<>();
    private MediaCodec videoDecoder;

    private OnCurrentTimeUpdateListener onCurrentTimeUpdateListener;
    private Uri videoURI;



    private State state = new State();


    /**
     * Sets only the file path; the URI and context keep any earlier values.
     */
    public void init(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    /**
     * When videoURI is not null, it takes precedence over the path and is read through context.
     */
    public void init(Context context, String videoFilePath,Uri videoURI) {
        this.videoFilePath = videoFilePath;
        this.videoURI = videoURI;
        this.context = context;
    }

}
