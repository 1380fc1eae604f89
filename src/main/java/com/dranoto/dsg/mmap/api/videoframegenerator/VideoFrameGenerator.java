/*
 * Decodes selected frames of a video's first video track and hands each out as RGBA pixels.
 * generateFrame runs the FrameTime iterator over a planning extractor to list sample times. A
 * second extractor then feeds a MediaCodec that renders into a SurfaceTexture slot, and each
 * matching frame is drawn through ExternalTextureRender, prepared by the FrameEffect chain, then
 * read back with glReadPixels. The planner also finds each time's preceding sync sample, which
 * decides between decoding on and seeking.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;

import com.dranoto.dsg.mmapegl.EglCore;
import com.dranoto.dsg.mmapegl.TextureSlots;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes still frames out of a video: decodes them into a texture, draws them through the frame
 * effects at the requested size and hands them to the listener as pixels.
 */
public class VideoFrameGenerator {

    private static final String TAG = VideoFrameGenerator.class.getName();
    private static final long TIMEOUT_US = 10000;
    /**
     * Total time, in ms, awaitFrame allows a released output buffer to reach the slot before it
     * throws.
     */
    private static final long FRAME_WAIT_MS = 2500;

    /**
     * Blocks until every frame chosen by getFrameParam.frameTime has been handed to the listener,
     * in the order they were chosen, on the calling thread.
     */
    public static void generateFrame(InitParam initParam, GetFrameParam getFrameParam,
                                     OnFrameAvailableListener listener) throws IOException {
        // Separate from the decoding extractor, so listing frames and finding sync samples never
        // move the decoder's read position.
        MediaExtractor planner = new MediaExtractor();
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        EglCore eglCore = null;
        TextureSlots slots = new TextureSlots(1);
        try {
            planner.setDataSource(initParam.videoPath);
            MediaFormat format = selectVideoTrack(planner);
            if (format == null) {
                throw new IOException("no video track in " + initParam.videoPath);
            }
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            List<Long> frameTimesUs = chooseFrames(getFrameParam.frameTime, planner, durationUs);
            Log.i(TAG, String.format("::generateFrame: %s %s", initParam.videoPath, frameTimesUs));
            // No frames: returns before any EGL context or decoder exists, so finally releases
            // only the extractors.
            if (frameTimesUs.isEmpty()) {
                return;
            }

            int width = getFrameParam.frameSize.getWidth();
            int height = getFrameParam.frameSize.getHeight();
            eglCore = new EglCore(width, height);
            ExternalTextureRender render = new ExternalTextureRender();
            render.surfaceCreated(null, null);
            for (FrameEffect effect = getFrameParam.frameEffect; effect != null; effect = effect.getNext()) {
                effect.prepare(render);
            }
            slots.create();
            int slot = slots.next();
            SurfaceTexture surfaceTexture = slots.getSurfaceTexture(slot);

            extractor.setDataSource(initParam.videoPath);
            selectVideoTrack(extractor);
            // The picture stays as stored; callers turn portrait clips themselves with FrameEffect.
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                format.setInteger(MediaFormat.KEY_ROTATION, 0);
            }
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Output goes to the slot's Surface rather than ByteBuffers, so releaseOutputBuffer's
            // render flag decides which frames get drawn.
            decoder.configure(format, slots.getSurface(slot), null, 0);
            decoder.start();

            // One buffer, 4 bytes per pixel, shared by every FrameAvailableParam and overwritten
            // by the next read.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            float[] stMatrix = new float[16];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Last sample time queued; -1 until the first, so the first wanted time seeks whenever
            // the planner finds a sync sample, with no flush.
            long lastQueuedUs = -1;
            long lastOutputUs = -1;
            // Wanted and actual time of the last frame read back; only a directly following equal
            // wanted time reuses pixels.
            long lastDeliveredUs = -1;
            long lastDeliveredPtsUs = -1;
            // Frames released with render set; awaitFrame waits for the slot's frame count to
            // reach it.
            long rendered = 0;
            for (long wantedUs : frameTimesUs) {
                if (wantedUs == lastDeliveredUs) {
                    listener.onFrameAvailable(new OnFrameAvailableListener.FrameAvailableParam(pixels, width, height, lastDeliveredPtsUs));
                    continue;
                }
                // Example with a sync frame every second, after 2.0 s was delivered and input
                // queued to 2.1 s: a next wanted 2.5 s has sync 2.0 s and decodes on, 5.2 s has
                // sync 5.0 s past 2.1 s and seeks, and 1.0 s lies behind the last output and seeks
                // back.
                planner.seekTo(wantedUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long syncUs = planner.getSampleTime();
                // Go back when the frame was already passed, jump ahead when a sync frame lies
                // between the decoding position and the frame.
                if (lastOutputUs >= wantedUs || syncUs > lastQueuedUs || inputDone) {
                    extractor.seekTo(wantedUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    // Flush drops buffers queued before the seek; skipped while nothing was queued
                    // yet.
                    if (lastQueuedUs >= 0) {
                        decoder.flush();
                    }
                    inputDone = false;
                    lastOutputUs = -1;
                }
                boolean found = false;
                boolean outputDone = false;
                while (!found && !outputDone) {
                    if (!inputDone) {
                        int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                        if (inIndex >= 0) {
                            int size = extractor.readSampleData(decoder.getInputBuffer(inIndex), 0);
                            if (size < 0) {
                                decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                lastQueuedUs = extractor.getSampleTime();
                                decoder.queueInputBuffer(inIndex, 0, size, lastQueuedUs, 0);
                                extractor.advance();
                            }
                        }
                    }
                    int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (outIndex >= 0) {
                        // The first non-empty output at or after wantedUs is taken, so times
                        // between frames round up: wanted 50,000 us at 30 fps gives the frame at
                        // 66,666 us.
                        found = info.size != 0 && info.presentationTimeUs >= wantedUs;
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        lastOutputUs = info.presentationTimeUs;
                        // Only the matching buffer is rendered; earlier ones are released without
                        // drawing.
                        decoder.releaseOutputBuffer(outIndex, found);
                    }
                }
                // End of stream without a match, such as a time past the last frame, skips all
                // later times and returns normally.
                if (!found) {
                    Log.w(TAG, String.format("::generateFrame: no frame at %d us", wantedUs));
                    break;
                }
                rendered++;
                // Rendering is asynchronous; waiting for the count keeps updateTexImage from
                // latching before this frame arrives.
                awaitFrame(surfaceTexture, slots.frameCount, slot, rendered);
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                GLES20.glViewport(0, 0, width, height);
                render.drawFrame(slots.getTextureId(slot), stMatrix, true);
                // clear puts the position at 0 for glReadPixels; RGBA byte order is the memory
                // layout ARGB_8888 bitmaps use.
                pixels.clear();
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                lastDeliveredUs = wantedUs;
                lastDeliveredPtsUs = info.presentationTimeUs;
                listener.onFrameAvailable(new OnFrameAvailableListener.FrameAvailableParam(pixels, width, height, info.presentationTimeUs));
            }
        } finally {
            if (decoder != null) {
                try {
                    // stop may throw in an error state; catching it keeps release and later
                    // cleanup running.
                    decoder.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "::generateFrame: stop", e);
                }
                decoder.release();
            }
            planner.release();
            extractor.release();
            if (eglCore != null) {
                slots.release(true);
                eglCore.release();
            }
        }
    }

    /**
     * Runs the frame time's iterator over its own extractor and collects the sample times it
     * chooses; -1 from the iterator means "decode only".
     */
    private static List<Long> chooseFrames(FrameTime frameTime, MediaExtractor planner, long durationUs) {
        List<Long> frameTimesUs = new ArrayList<>();
        FrameTime.Iterator iterator = frameTime.createIterator(planner, durationUs);
        while (iterator.hasNext()) {
            long timeUs = iterator.next(planner);
            if (timeUs >= 0) {
                frameTimesUs.add(timeUs);
            } else if (planner.getSampleTime() < 0) {
                break;
            }
        }
        return frameTimesUs;
    }

    private static void awaitFrame(SurfaceTexture surfaceTexture, long[] frameCount, int slot, long rendered) {
        // Deadline fixed once, so repeated wakeups cannot stretch the total wait beyond 2.5 s.
        long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
        synchronized (surfaceTexture) {
            while (frameCount[slot] < rendered) {
                long left = deadline - System.currentTimeMillis();
                // Also keeps 0 from reaching wait, where it would mean waiting without limit.
                if (left <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    surfaceTexture.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Selects the first track whose MIME type starts with video/ and returns its format, or null
     * with nothing selected.
     */
    private static MediaFormat selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }
}
