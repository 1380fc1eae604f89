/*
 * Decodes a video stream with MediaCodec straight onto a Surface owned by a render side, and hands
 * back the texture id that holds the latest decoded frame. The render side is the GL preview view,
 * the EGL helper in advanced preview mode, or the texture encoder when not previewing. init
 * configures the decoder either from a file read through a MediaExtractor, or from a mime type
 * picked by codec type with samples handed in by the caller, and can pre-roll decoding up to a
 * start time. getNextFrame then feeds samples and drains output until one frame is rendered, while
 * handling seek requests, end of stream and texture latching on the render thread. The slot index
 * taken during init ties this decoder to one surface, texture and frame counter on the render
 * side, and closeCodec gives that slot back.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;
import com.dranoto.dsg.mmapcodec.booster.DecoderBoosterEngine;
import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * init must run before getNextFrame, and closeCodec must run last to release the codec and both
 * extractors; the fields below carry state between these calls.
 */
public class MediaCodecTextureDecoder extends Codec implements CodecConstants {
    private static String TAG = "Video Decoder";

    /**
     * Gates the extra log lines in processFrame and onFrameAvailable.
     */
    private static final boolean VERBOSE = true;
    /**
     * Fetched once after start in initCodec; every index returned by dequeueInputBuffer in
     * processFrame points into this array.
     */
    private ByteBuffer[] inputBuffers;
    /**
     * Set only on the path with no file name, from the codec type.
     */
    private String m_pMimeType = null;
    private MediaCodec decoder;
    public ByteBuffer decodedFrameData;
    private boolean m_bDecoderStarted = false;
    /**
     * When true, initCodec decodes ahead and discards frames until the stream reaches
     * m_nStartSeek.
     */
    private boolean m_bMakeUsable = false;
    /**
     * Held in milliseconds and multiplied by 1000 wherever it is compared with or passed to
     * extractor times, which are in microseconds.
     */
    private long m_nStartSeek = 0;
    private MediaCodec.BufferInfo info;
    private MediaFormat m_pInFormat;
    /**
     * Null until processFrame sees INFO_OUTPUT_FORMAT_CHANGED, so GetOutputFormat only works after
     * that point.
     */
    private MediaFormat mFormat;
    int m_iWidth;
    int m_iHeight;
    EMvMediaCodecType m_iVideoCodecType;
    /**
     * True once an end-of-stream input buffer has been queued; a seek in processFrame clears it so
     * input resumes.
     */
    private boolean isEOS = false;
    /**
     * Set when an output buffer carries the end-of-stream flag; it makes processFrame report
     * MV_CS_EOF and mLastFrame 1 until a seek clears it.
     */
    private volatile boolean bEOFReached = false;
    /**
     * Loop condition of processFrame, reset at the start of every call.
     */
    private volatile boolean bFrameSucess = false;
    private volatile boolean bIsDecodingTaskActive = false;
    /**
     * Counts only frames actually rendered to the surface; logged on close.
     */
    private int nDecodedFrames = 0;


    int m_iOutBufferSize;
    /**
     * Texture id returned by the last processFrame call, 0 when that call produced no frame.
     */
    private int texture = 0;
    private boolean extractorUsed = false;
    private MediaExtractor m_pExtractor = null;
    /**
     * Reads the same file and track as m_pExtractor but is only ever seeked, so sync-frame times
     * can be looked up without moving the main read position.
     */
    private MediaExtractor extractorForIFrameCalculation = null;


    private boolean m_bDecoderToTexture = true;
    /**
     * Slot on the render side whose surface, SurfaceTexture, texture id and frame counter belong
     * to this decoder.
     */
    private int mIndex = 0;

    /**
     * Enabled only outside preview; input times go through pushTime before queueing and output
     * times come back through getTime before any comparison.
     */
    private TimeMap timeMap = new TimeMap();
    /**
     * Number of frames this decoder has rendered since init; processFrame compares it with the
     * render side's counter for mIndex to decide whether to wait before latching.
     */
    long frameCountToWait = 0;

    /**
     * Returns the color format that is supplied by the decoder.
     * It is not yet known at the time of decoder creation, so you
     * have to wait for the decoder to emit its format.
     */
    public int GetOutputFormat() {
        // Reads mFormat, which is only filled once processFrame has handled
        // INFO_OUTPUT_FORMAT_CHANGED.
        return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }


    /**
     * Returns true if the decoder is running
     */
    public boolean bIsDecoderStarted() {
        return m_bDecoderStarted;
    }

    /**
     * Kept so DecoderBoosterEngine and PreGeneratorEngine can look at the init parameters on every
     * frame.
     */
    private CodecInitParams codecInitParams;

    /**
     * Creates, configures and starts the decoder on the slot's surface, and optionally pre-rolls
     * to the start time; the returned params carry MV_CS_OK only when the decoder was started and
     * any pre-roll did not end early on a failure.
     */
    private CodecInitParams initCodec(CodecInitParams pInitParams) {
        codecInitParams = pInitParams;
        frameCountToWait = 0;

        if (Engine.getInstance().isPreview()) {
            if (Engine.getInstance().isAdvancedMode()) {
                mIndex = EGLHelplerUtil.getInstance().getNextIndex();
            } else {
                mIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
            }
        } else {
            // Outside preview the encoder owns the slots; its frame counter for this slot is
            // zeroed so it starts level with frameCountToWait, which was reset to 0 above.
            mIndex = MediaCodecTextureEncoder.getInstance().getNextIndex();
            MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex] = 0L;
        }

        // Preset to failure so every early return below reports MV_CS_FAIL; it turns into MV_CS_OK
        // only once the decoder has been started.
        pInitParams.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;
        m_iWidth = pInitParams.mWidth;
        m_iHeight = pInitParams.mHeight;
        m_iVideoCodecType = pInitParams.mCodecType;
        // The integer flag counts as true for any nonzero value.
        m_bMakeUsable = pInitParams.mMakeUsable != 0;
        m_nStartSeek = pInitParams.mStartSeek;

        m_bDecoderStarted = false;

        Surface surface = null;
        // The same three-way mode choice as for the slot index, so the surface belongs to the slot
        // just taken; the decoder renders its output into it.
        if (Engine.getInstance().isPreview()) {
            if (Engine.getInstance().isAdvancedMode()) {
                surface = EGLHelplerUtil.getInstance().getSurface(mIndex);
            } else {
                surface = Engine.getInstance().getMmsaGLSurfaceView().getSurface(mIndex);
            }
        } else {
            surface = MediaCodecTextureEncoder.getInstance().getSurface(mIndex);
        }

        if (pInitParams.mFileName != null) {

            Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be " + pInitParams.mFileName);
            m_pExtractor = new MediaExtractor();
            extractorForIFrameCalculation = new MediaExtractor();
            try {
                m_pExtractor.setDataSource(pInitParams.mFileName);
                extractorForIFrameCalculation.setDataSource(pInitParams.mFileName);
            } catch (Exception e) {
                Log.e("mediaCodectextureDecoder", "Extractor Set Data Source failed");
                return pInitParams;
            }

            // set pointer to first video track
            for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
                MediaFormat format = m_pExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    m_pExtractor.selectTrack(i);

                    try {
                        decoder = MediaCodec.createDecoderByType(mime);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Passing the slot's surface makes the decoder render output buffers into it
                    // instead of exposing them as byte data.
                    decoder.configure(format, surface, null, 0);

                    break;
                }
            }


            // second extractor on the same video track, used to look up sync frames
            for (int i = 0; i < extractorForIFrameCalculation.getTrackCount(); i++) {
                MediaFormat format = extractorForIFrameCalculation.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractorForIFrameCalculation.selectTrack(i);
                    break;
                }
            }
        } else {
            Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be null");
            // No file: the caller supplies each sample through mInBufferData. H264 maps to
            // "video/avc" and MPEG to "video/mp4v-es"; any other type leaves m_pMimeType null.
            if (m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_H264)
                m_pMimeType = "video/avc"; //H.264 type

            if (m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_MPEG)
                m_pMimeType = "video/mp4v-es"; //MPEG-4 type

            try {
                decoder = MediaCodec.createDecoderByType(m_pMimeType);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The format carries only mime, width and height, so the stream itself must carry any
            // codec configuration the decoder needs.
            m_pInFormat = MediaFormat.createVideoFormat(m_pMimeType, m_iWidth, m_iHeight);
            decoder.configure(m_pInFormat, surface, null, 0);
        }

        if (decoder == null) {
            Log.e(TAG, "Video Decoder Initialization Failed");
            return pInitParams;
        }

        // getInputBuffers is only valid after start, hence this order.
        decoder.start();

        inputBuffers = decoder.getInputBuffers();

        info = new MediaCodec.BufferInfo();
        isEOS = false;
        Log.d(TAG, "startDecoder -");
        m_bDecoderStarted = true;

        Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
        nDecodedFrames = 0;

        Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

        pInitParams.mCodecStatus = EMvCodecStatus.MV_CS_OK;
        // Timestamp mapping is on only for non-preview decoding, and cleared so no entries remain
        // from a previous run.
        timeMap.setEnable(!Engine.getInstance().isPreview());
        timeMap.clear();

        if (m_bMakeUsable) {
            Log.d("TexDecoder", "Make Usable Active: Seek to time msec: " + m_nStartSeek);

            // For example, m_nStartSeek 2500 seeks to the sync frame at or before 2,500,000 µs; 0
            // or less keeps the extractor at the start.
            if (m_nStartSeek > 0)
                m_pExtractor.seekTo(m_nStartSeek * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean isReady = false;

            // Records every queued sample time in queue order, so the sample that follows any
            // decoded frame can be found.
            List<Long> list = new ArrayList<>();
            do {
                if (!isEOS) {
                    // Zero timeout keeps this loop polling without blocking; it repeats until a
                    // decoded frame reaches the start time.
                    int inIndex = decoder.dequeueInputBuffer(0);
                    if (inIndex >= 0) {
                        if (DecoderBoosterEngine.getEngine().isSupport() && Engine.getInstance().isPreview() && DecoderBoosterEngine.getEngine().useBooster(m_pExtractor.getSampleTime(), codecInitParams)) {
                            // skip ahead to the next sync frame when the current sample is not one
                            if (m_pExtractor.getSampleFlags() == 0) {
                                Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d",
                                        m_pExtractor.getSampleTime()));
                                m_pExtractor.seekTo(m_pExtractor.getSampleTime(),
                                        MediaExtractor.SEEK_TO_NEXT_SYNC);
                                Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d",
                                        m_pExtractor.getSampleTime()));
                            }
                        }

                        ByteBuffer buffer = inputBuffers[inIndex];
                        int easySize = m_pExtractor.readSampleData(buffer, 0);
                        // A negative size means the track has no more samples. The return that
                        // follows leaves the status MV_CS_OK, which was already set above.
                        if (easySize < 0) {
                            // End of stream -- send empty frame with EOS flag set.
                            Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                            return pInitParams;
                        } else {
                            long timeUs = m_pExtractor.getSampleTime();
                            list.add(timeUs);
                            // The value from timeMap.pushTime, not the raw extractor time, becomes
                            // the presentation time, so outputs are converted back with getTime
                            // below.
                            decoder.queueInputBuffer(inIndex, 0, easySize, timeMap.pushTime(timeUs), 0);
                            m_pExtractor.advance(); // extractor track 0
                        }
                    }
                }

                int outIndex = decoder.dequeueOutputBuffer(info, 0);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.d("DecodeActivity", "New format " + decoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        Log.d("Decode Activity", "Buffer of size " + info.size + " , time " + info.presentationTimeUs);
                        // Pre-roll frames are released without rendering, so none of them reach
                        // the surface or raise frameCountToWait.
                        decoder.releaseOutputBuffer(outIndex, false);
                        long presentationTimeUs = timeMap.getTime(info.presentationTimeUs);
                        // Ready once the sample after the decoded one is at or past the start.
                        // Example: start 2000 ms with queued times 1,933,333, 1,966,667 and
                        // 2,000,000 µs; decoding 1,966,667 finds next 2,000,000 ≥ 2,000,000, so
                        // the loop stops. With no later entry the extractor's current time is
                        // used, and indexOf of -1 yields the list's first entry.
                        int next = list.indexOf(presentationTimeUs) + 1;
                        long nextTimeUs = next < list.size() ? list.get(next) : m_pExtractor.getSampleTime();
                        isReady = nextTimeUs >= m_nStartSeek * 1000;
                        break;
                }
                // Are we finished yet?
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.e("DecodeActivity", "ERROR! OutputBuffer BUFFER_FLAG_END_OF_STREAM in Init? File too small");
                    return pInitParams;
                }
            } while (!isReady);
            Log.d("DecodeActivity", "Decoder is ready and is giving frames.");

        }

        return pInitParams;

    }

    /**
     * closes the decoder
     */
    @Override
    public void closeCodec() {
        Log.i(TAG, "::closeCodec:");
        // Hands the slot back to whichever render side it was taken from, using the same mode
        // checks as initCodec.
        if (Engine.getInstance().isPreview()) {
            if (Engine.getInstance().isAdvancedMode()) {
                EGLHelplerUtil.getInstance().onCloseDecoder(mIndex);
            } else {
                Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(mIndex);
            }
        } else {
            MediaCodecTextureEncoder.getInstance().onCloseDecoder(mIndex);
        }

        // Only a decoder that reached start is stopped and released here.
        if (m_bDecoderStarted) {
            decoder.stop();
            decoder.release();
        }

        if (m_pExtractor != null)
            m_pExtractor.release();

        Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);

        if (extractorForIFrameCalculation != null) {
            extractorForIFrameCalculation.release();
        }

        m_bDecoderStarted = false;
        Log.d(TAG, "CloseCodec -");


    }

    /**
     * Returns true if the decoder has decoded its last frame
     */
    public boolean IsEOFReached() {
        Log.d(TAG, "IsEOFReached " + bEOFReached);
        return bEOFReached;
    }

    /**
     * Decodes a frame and possibly returns a texture
     */
    private CodecFrameParams processFrame(CodecFrameParams pFrameParams) {
        // Returns with MV_CS_BUSY and no texture after a seek or when no output is ready yet,
        // MV_CS_OK with mOutTextureId once a frame is rendered, MV_CS_EOF after end of stream, and
        // MV_CS_EXCEPTION when something throws.
        Log.d(TAG, "ProcessFrame +");
        boolean bError = false;
        // Preset so a path that leaves the method without setting a status reports an exception.
        pFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;

        bFrameSucess = false;
        try {
            // A seek only repositions the extractor and flushes; it decodes nothing and returns
            // MV_CS_BUSY with the new extractor time, so the caller has to call again for a frame.
            if (m_pExtractor != null && pFrameParams.mSeekMode != EMvCodecSeekMode.MV_CSM_NONE) {
                Log.i(TAG, "Decoder Seek Requested with Flag Set to " + pFrameParams.mSeekMode);
                Log.i(TAG, "Decoder Seek to Time is :" + pFrameParams.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
                if (pFrameParams.mSeekMode == EMvCodecSeekMode.MV_CSM_PREVIOUS)
                    m_pExtractor.seekTo(pFrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                else if (pFrameParams.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT)
                    m_pExtractor.seekTo(pFrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
                else //closest
                    m_pExtractor.seekTo(pFrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                //flush Decoder
                if (m_bDecoderStarted) {
                    Log.i(TAG, "Flushing the Decoder.. ");
                    // Flushing drops queued input and pending output so no pre-seek frame is shown
                    // afterwards; MediaCodec rejects flush on a codec that has not been started,
                    // hence the check.
                    decoder.flush();
                }
                // Both end flags are cleared so decoding resumes after a seek that follows end of
                // stream.
                isEOS = false;
                bEOFReached = false;
                Log.i(TAG, "Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime());
                pFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                pFrameParams.mOutTimeStamp = m_pExtractor.getSampleTime();

                return pFrameParams;
            }
            // jump forward to the sync frame before the requested time if the extractor lags behind it
            if (m_pExtractor != null) {
                // Finds the sync frame at or before the requested time and jumps there only when
                // the main extractor is behind it. Example: request 5.2 s with sync at 5.0 s;
                // reading at 1.0 s jumps to 5.0 s, reading at 5.1 s stays. The ≥ 0 check skips the
                // jump once the extractor has run out, when it reports -1.
                extractorForIFrameCalculation.seekTo(pFrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long reqiredTime = extractorForIFrameCalculation.getSampleTime();
                if (m_pExtractor.getSampleTime() >= 0 && m_pExtractor.getSampleTime() < reqiredTime)
                    m_pExtractor.seekTo(pFrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            // Pre-generated frames are used only in plain, non-advanced preview and only on the
            // view's render thread; that path returns params from PreGeneratorEngine without
            // touching the decoder.
            if (PreGeneratorEngine.getEngine().isSupport() && Engine.getInstance().isPreview() && !Engine.getInstance().isAdvancedMode() && PreGeneratorEngine.getEngine().usePreGeneratored(pFrameParams.mInTimeStamp, codecInitParams)) {
                MmsaGLSurfaceView mmsaGLSurfaceView = Engine.getInstance().getMmsaGLSurfaceView();
                Thread current = Thread.currentThread();
                boolean isCurrentRenderThread = mmsaGLSurfaceView.getCurrentThread().equals(current);
                if (isCurrentRenderThread) {
                    pFrameParams = PreGeneratorEngine.getEngine().getCodecFrameParams(pFrameParams, codecInitParams);
                    return pFrameParams;
                }
            }

            if (m_bDecoderStarted) {
                while (!bFrameSucess) {//until we got a decoded frame, decode
                    bIsDecodingTaskActive = true;
                    int inIndex;
                    Log.i(TAG, "::processFrame:00");
                    // While input remains, the call blocks until an input buffer is free; after
                    // end of stream it polls, so the loop can keep draining output.
                    if (!isEOS)
                        inIndex = decoder.dequeueInputBuffer(-1);
                    else
                        inIndex = decoder.dequeueInputBuffer(0);
                    Log.i(TAG, "::processFrame: inIndex=" + inIndex);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        int easySize = 0;
                        if (!isEOS) {
                            if (m_pExtractor != null) {
                                Log.i(TAG, " Extractor time is  " + m_pExtractor.getSampleTime());
                                if (DecoderBoosterEngine.getEngine().isSupport() && Engine.getInstance().isPreview() && DecoderBoosterEngine.getEngine().useBooster(m_pExtractor.getSampleTime(), codecInitParams)) {
                                    // skip ahead to the next sync frame when the current sample is not one
                                    if (m_pExtractor.getSampleFlags() == 0) {
                                        Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d",
                                                m_pExtractor.getSampleTime()));
                                        m_pExtractor.seekTo(m_pExtractor.getSampleTime(),
                                                MediaExtractor.SEEK_TO_NEXT_SYNC);
                                        Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d",
                                                m_pExtractor.getSampleTime()));
                                    }
                                }
                                easySize = m_pExtractor.readSampleData(buffer, 0);
                            } else {
                                // Caller-supplied sample: both buffers are rewound to position 0,
                                // then the remaining bytes of mInBufferData are copied;
                                // mInBufferSize, not the copied length, becomes the queued size.
                                easySize = pFrameParams.mInBufferSize;
                                Log.i(TAG, "::processFrame:" + easySize);
                                Log.i(TAG, "::processFrame:" + pFrameParams.mInBufferData.capacity());
                                Log.i(TAG, "::processFrame:" + buffer.capacity());
                                ((Buffer) buffer).position(0);
                                ((Buffer) pFrameParams.mInBufferData).position(0);
                                buffer.put(pFrameParams.mInBufferData);
                            }
                        }
                        // A size of 0 or less, from the extractor or from the caller, ends the
                        // stream; the end-of-stream buffer is queued only once.
                        if (easySize <= 0) {
                            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            if (!isEOS) {
                                decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isEOS = true;
                            }
                        } else {
                            if (m_pExtractor != null) {
                                // The extractor time is read before advance, so the queued time
                                // and the logged time are those of the sample just read.
                                decoder.queueInputBuffer(inIndex, 0, easySize, timeMap.pushTime(m_pExtractor.getSampleTime()), 0);
                                Log.d(TAG, "Submitting in frame with size " + easySize + ", inTimeStamp : " + m_pExtractor.getSampleTime() + " to buffer index " + inIndex);

                                m_pExtractor.advance(); // extractor track 0
                            } else {
                                Log.d(TAG, "Submitting frame " + inIndex + " to dec, size = " + easySize);
                                // Caller samples are queued with the caller's timestamp as given,
                                // without going through timeMap.
                                decoder.queueInputBuffer(inIndex, 0, easySize, pFrameParams.mInTimeStamp, 0);

                                Log.d(TAG, "Submitted frame " + inIndex + " to dec, size = " + easySize);
                            }
                        }
                    }
                    boolean isSuccess = false;
                    Log.i(TAG, "::processFrame:before dequeueOutputBuffer");
                    // Output is polled with zero timeout, so each pass queues at most one sample
                    // and then checks for one output.
                    int outIndex = decoder.dequeueOutputBuffer(info, 0);
                    Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex=" + outIndex);
                    // Converted before the switch; for status codes such as INFO_TRY_AGAIN_LATER
                    // the value comes from an earlier buffer and is not used.
                    long outputPresentationTimeUs = timeMap.getTime(info.presentationTimeUs);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            break;
                        // No output yet: the call returns MV_CS_BUSY with texture 0 and skips
                        // latching; the sample already queued stays in the decoder for the next
                        // call.
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            if (VERBOSE) Log.d(TAG, "dequeueOutputBuffer timed out!");
                            pFrameParams.mOutTextureId = 0;
                            pFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                            return pFrameParams;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            mFormat = decoder.getOutputFormat();
                            Log.d(TAG, "The Output Format is : " + GetOutputFormat());
                            break;

                        default:
                            Log.d(TAG, "Surface decoder given buffer " + outIndex + " (size=" + info.size + ")");
                            if (VERBOSE) Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);

                            //just dequeue wrong frame with size = 0; just in case delay before getting frames
                            boolean doRender = (info.size != 0 && pFrameParams.mInTimeStamp <= outputPresentationTimeUs);

                            decoder.releaseOutputBuffer(outIndex, doRender);
                            if (doRender) {
                                nDecodedFrames++;
                                isSuccess = true;
                                pFrameParams.mOutTimeStamp = outputPresentationTimeUs;

                                // One step per rendered frame; the latch code below waits until
                                // the render side's counter for this slot reaches this value.
                                frameCountToWait++;
                            }
                            break;
                    }

                    if (isSuccess) {
                        bFrameSucess = true;
                    }

                    // All decoded frames have been rendered, we can stop playing now
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        bEOFReached = true;
                        bFrameSucess = true;
                    }
                    bIsDecodingTaskActive = false;
                    Log.d(TAG, "GetFrameTask -");
                }
            }
        } catch (Exception e) {
            // Leaves bFrameSucess as it was when the exception hit, so the branch below reports
            // MV_CS_EXCEPTION unless a frame had already been marked done.
            bError = true;
            Log.e(TAG, "We had an Exception when handling Process Frame.. : [MV_ERROR] " + e);
        }
        Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);


        if (bFrameSucess) {
            if (Engine.getInstance().isPreview()) {
                if (Engine.getInstance().isAdvancedMode()) {
                    EGLHelplerUtil mmsaGLSurfaceView = EGLHelplerUtil.getInstance();
                    Thread current = Thread.currentThread();
                    Log.i(TAG, String.format("::processFrame: %s,%s", mmsaGLSurfaceView.getCurrentThread(), current));
                    // updateTexImage must run on the thread that owns the GL context, so only the
                    // render thread latches; other threads just read the texture id, which can
                    // still hold the previous image.
                    boolean isCurrentRenderThread = mmsaGLSurfaceView.getCurrentThread().equals(current);
                    if (isCurrentRenderThread) {
                        SurfaceTexture surfaceTexture = mmsaGLSurfaceView.getSurfaceTexture(mIndex);
                        surfaceTexture.updateTexImage();
                        Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                    } else {
                        Log.i(TAG, "::processFrame:not from encoder thread");
                    }
                    texture = mmsaGLSurfaceView.getTextureId(mIndex);
                } else {
                    MmsaGLSurfaceView mmsaGLSurfaceView = Engine.getInstance().getMmsaGLSurfaceView();
                    Thread current = Thread.currentThread();
                    boolean isCurrentRenderThread = mmsaGLSurfaceView.getCurrentThread().equals(current);
                    if (isCurrentRenderThread) {
                        SurfaceTexture surfaceTexture = mmsaGLSurfaceView.getSurfaceTexture(mIndex);
                        Log.i(TAG, String.format("::processFrame: %s %s", surfaceTexture, Thread.currentThread().getName()));
                        // Holds the SurfaceTexture's monitor so it can wait on it. Example:
                        // counter 4 with frameCountToWait 5 waits up to 30 ms, or less if the
                        // monitor is notified, and then latches either way.
                        synchronized (surfaceTexture) {
                            try {
                                long count = mmsaGLSurfaceView.mSurfaceFrameCount[mIndex];
                                Log.i(TAG, String.format("::processFrame: %d %d",
                                        count, frameCountToWait));
                                if (count < frameCountToWait) {
                                    surfaceTexture.wait(30);
                                }
                                surfaceTexture.updateTexImage();
                                Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    texture = mmsaGLSurfaceView.getTextureId(mIndex);
                }
            } else {
                Thread current = Thread.currentThread();
                boolean isCurrentRenderThread = MediaCodecTextureEncoder.getInstance().getCurrentThread().equals(current);
                if (isCurrentRenderThread) {
                    SurfaceTexture surfaceTexture = MediaCodecTextureEncoder.getInstance().getSurfaceTexture(mIndex);
                    synchronized (surfaceTexture) {
                        try {
                            long count = MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex];
                            if (count < frameCountToWait) {
                                // The non-preview path waits without a timeout until the monitor
                                // is notified, then latches.
                                surfaceTexture.wait();
                            }
                            surfaceTexture.updateTexImage();
                            Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "::processFrame:not from encoder thread");
                }
                texture = MediaCodecTextureEncoder.getInstance().getTextureId(mIndex);
            }
            pFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
        } else {
            // No frame: texture 0 and MV_CS_EXCEPTION after an exception, otherwise MV_CS_BUSY.
            texture = 0;

            if (bError) {
                pFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
            } else {
                pFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
            }
        }


        pFrameParams.mOutTextureId = texture;
        // End of stream overrides whatever status was set above and marks this as the last frame.
        pFrameParams.mLastFrame = (bEOFReached) ? 1 : 0;
        if (bEOFReached) {
            pFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;
        }
        return pFrameParams;
    }


    public int getTexture() {
        return texture;
    }


    @Override
    public CodecInitParams init(CodecInitParams pInitParams) {
        // Any exception from initCodec is logged, and the params return with the last status set,
        // MV_CS_FAIL once the preset in initCodec has run.
        Log.i(TAG, String.format("::init: start", pInitParams));
        try {
            return initCodec(pInitParams);
        } catch (Exception e) {
            Log.i(TAG, String.format("::init: exception", e));
            e.printStackTrace();
        } finally {
            Log.i(TAG, String.format("::init: end", pInitParams));
        }
        return pInitParams;
    }

    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams pFrameParams) {
        // All frame work, including seeks, happens in processFrame; this only forwards the params.
        return processFrame(pFrameParams);
    }

    /**
     * Both arrays hold width,height pairs: painVideoSizes gives H.264 encoders and painTexSizes
     * gives H.264 decoders. Example: painTexSizes {1920,1080,1280,720} with painVideoSizes
     * {1920,1080} probes 3 codecs, one encoder then two decoders. Returns true only if all of them
     * were created and configured.
     */
    public static boolean isTransitionPosible(int[] painTexSizes, int[] painVideoSizes) {
        // checks whether all requested encoders and decoders can be created and configured at the same time
        if (Engine.getInstance().isSingleVideoMode())
            return false;

        MediaCodec[] arr;
        int minSize = painTexSizes.length / 2 + painVideoSizes.length / 2;
        arr = new MediaCodec[minSize];

        try {
            int j = 0;
            for (int i = 0; i < painVideoSizes.length; i += 2) {
                arr[j++] = MediaCodec.createEncoderByType("video/avc"); //H.264

                //We have the size here
                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", painVideoSizes[i], painVideoSizes[i + 1]);
                // Fixed probe settings: 8,000,000 bit/s, 24 fps, a sync frame every second and
                // surface input.
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                arr[j - 1].configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            for (int i = 0; i < painTexSizes.length; i += 2) {
                MediaCodec decoder = MediaCodec.createDecoderByType("video/avc"); //H.264
                if (decoder == null)
                    return false;
                //We have the size here
                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", painTexSizes[i], painTexSizes[i + 1]);
                decoder.configure(mediaFormat, null, null, 0);

                arr[j++] = decoder;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Every codec created is released whatever the outcome, each release in its own try so
            // one failure does not stop the rest.
            for (int j = 0; j < minSize; j++) {
                try {
                    if (arr[j] != null)
                        arr[j].release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }


    //Texture Renderer for Textures
    private static class STextureRender {

        private EGLDisplay mEGLDisplay;
        private EGLContext mEGLContext;
        private EGLSurface mEGLSurface;

        /**
         * Stays -1 until createTexture runs with a context current.
         */
        private int mTextureID = -1;
        private float[] mSTMatrix = new float[16];

        /**
         * The pbuffer is created at this fixed size, independent of the video size.
         */
        private int mWidth = 1920;
        private int mHeight = 1088;

        private EGL10 mEgl;

        public STextureRender() {

            mEgl = (EGL10) EGLContext.getEGL();
        }


        /**
         * Returns the surface texture id.
         */
        public int getTextureId() {
            return mTextureID;
        }

        public EGL10 getEGL() {
            return mEgl;
        }

        /**
         * Gets and initializes the default display, picks an RGB565 ES 2.0 pbuffer config, then
         * creates a context and a pbuffer surface; each failing step throws RuntimeException. Must
         * run before makeCurrent.
         */
        private void eglSetup() {
            mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }

            int[] version = new int[2];
            if (!mEgl.eglInitialize(mEGLDisplay, version)) {
                mEGLDisplay = null;
                throw new RuntimeException("unable to initialize EGL14");
            }

            // Configure EGL for pbuffer and OpenGL ES 2.0, RGB565.
            int[] attribList = {
                    EGL10.EGL_RED_SIZE, 5,
                    EGL10.EGL_GREEN_SIZE, 6,
                    EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL10.EGL_NONE
            };
            // Only one matching config is requested, and configs[0] is used for both the context
            // and the surface.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!mEgl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length,
                    numConfigs)) {
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            }

            // Configure context for OpenGL ES 2.0.
            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };

            // EGL_NO_CONTEXT as share context means no GL objects are shared with another context.
            mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("eglCreateContext");
            if (mEGLContext == null) {
                throw new RuntimeException("null context");
            }

            int[] surfaceAttribs = {
                    EGL14.EGL_WIDTH, mWidth,
                    EGL14.EGL_HEIGHT, mHeight,
                    EGL14.EGL_NONE
            };
            mEGLSurface = mEgl.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
            checkEglError("eglCreatePbufferSurface");
            if (mEGLSurface == null) {
                throw new RuntimeException("surface was null");
            }
        }


        /**
         * Binds the pbuffer and context to the calling thread; createTexture needs this binding to
         * find a current display and context.
         */
        public void makeCurrent() {
            if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        /**
         * Unbinds the context, then destroys surface and context and terminates the display;
         * clearing mEGLSurface turns a second call into a no-op, and exceptions are only logged.
         */
        public void eglDestroy() {
            try {
                if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE) {
                    mEgl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                            EGL10.EGL_NO_CONTEXT);
                    mEgl.eglDestroySurface(mEGLDisplay, mEGLSurface);
                    mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
                    mEgl.eglTerminate(mEGLDisplay);

                    mEGLSurface = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the transform matrix of the SurfaceTexture, optionally flipping it vertically.
         */
        public void drawFrame(SurfaceTexture st, boolean invert) {
            // In the column-major 4x4 matrix, index 5 scales y and index 13 translates y. Example:
            // from identity, inverting gives [5] = -1 and [13] = 1, mapping y to 1 - y.
            Log.e(TAG, "drawFrame");

            st.getTransformMatrix(mSTMatrix);
            if (invert) {
                mSTMatrix[5] = -mSTMatrix[5];
                mSTMatrix[13] = 1.0f - mSTMatrix[13];
            }
        }


        /**
         * Generates a texture in the current EGL context.
         */
        public void createTexture() {
            // Requires a current display and context, normally bound by makeCurrent, and throws
            // when either is missing.
            Log.e(TAG, "createTexture mEGL = " + mEgl);

            EGLDisplay iDisplay = mEgl.eglGetCurrentDisplay();
            Log.i(TAG, "::createTexture:iDisplay=" + iDisplay);
            if (iDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL10 display");
            }

            EGLContext iContext = mEgl.eglGetCurrentContext();
            if (iContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("unable to get EGL10 context");
            }
            Log.i(TAG, "::createTexture:iContext=" + iContext);

            int[] textures = new int[1];
            // Generates one texture name in the current context; it is only named here and is
            // later bound by the SurfaceTexture.
            GLES20.glGenTextures(1, textures, 0);
            mTextureID = textures[0];
            Log.e(TAG, "createTexture mTextureID = " + mTextureID);
        }

        /**
         * Checks for GLES20.glGetError
         * @param op
         */
        public void checkGlError(String op) {
            int error;
            // Drains every queued GL error, logging each one rather than throwing.
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.e(TAG, op + ": glError " + error);
            }
        }

        /**
         * Checks for egl errors
         * @param op
         */
        private void checkEglError(String op) {
            int error;
            // Throws on the first EGL error, naming the operation and the error code in hex.
            while ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
                throw new RuntimeException(op + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }

    }

    /**
     * A Surface that a decoder can render into, backed by a SurfaceTexture on the offscreen
     * texture; onFrameAvailable raises a flag and awaitNewImage consumes it and latches the frame.
     */
    public static class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
        private STextureRender mTextureRender;
        private Surface mSurface;

        /**
         * Set by the frame-available callback and cleared by awaitNewImage.
         */
        private boolean mFrameAvailable;

        private SurfaceTexture mSurfaceTexture;

        public CodecOutputSurface() {

            setup();
        }


        /**
         * Order matters: the context must be current before createTexture, and the SurfaceTexture
         * needs the texture id before the Surface can wrap it.
         */
        private void setup() {

            mTextureRender = new STextureRender();
            mTextureRender.eglSetup();
            mTextureRender.makeCurrent();

            mTextureRender.createTexture();

            Log.d(TAG, "textureID=" + mTextureRender.getTextureId());
            mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
            mSurfaceTexture.setOnFrameAvailableListener(this);
            mSurface = new Surface(mSurfaceTexture);
        }

        /**
         * Discard all resources held by this class, notably the EGL context.
         */
        public void release() {
            // After release, mTextureRender is null, so getTextureID and drawImage can no longer
            // be called.
            mSurface.release();
            mTextureRender.eglDestroy();
            mTextureRender = null;
            mSurface = null;
            mSurfaceTexture = null;
        }


        /**
         * Returns the Surface that we draw onto.
         */
        public Surface getSurface() {
            return mSurface;
        }


        public int getTextureID() {
            return mTextureRender.getTextureId();
        }


        /**
         * Latches the next buffer into the texture, if the onFrameAvailable callback
         * has signaled that new data is available.
         */
        public void awaitNewImage() {
            // Returns at once, without waiting, when no frame has been flagged; the flag is
            // cleared before latching, so a frame that arrives during the update sets it again.
            if (mFrameAvailable == false) return;
            mFrameAvailable = false;

            EGL10 mEgl = mTextureRender.getEGL();

            Log.e(TAG, "awaitNewImage get egl = " + mEgl);

            boolean isEGLCreatedNow = true;

            // A missing display is only logged; only a missing current context skips
            // updateTexImage.
            if (mEgl.eglGetCurrentDisplay() == EGL10.EGL_NO_DISPLAY) {
                Log.e(TAG, "awaitNewImage no display!");
            }

            if (mEgl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
                Log.e(TAG, "awaitNewImage no context!");
                isEGLCreatedNow = false;
            }

            mTextureRender.checkGlError("before updateTexImage");

            if (isEGLCreatedNow)
                try {
                    // Exceptions from updateTexImage are logged and swallowed, leaving the texture
                    // with its previous image.
                    mSurfaceTexture.updateTexImage();
                } catch (Exception e) {
                    Log.e(TAG, "Exception Occured on update tex Image, Your Screen Image may not be accurate");
                    e.printStackTrace();
                }
        }

        public void drawImage(boolean invert) {

            // Only refreshes and optionally flips the transform matrix; no GL drawing happens
            // here.
            mTextureRender.drawFrame(mSurfaceTexture, invert);
        }


        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            if (VERBOSE) Log.d(TAG, "new frame available");

            // Only raises the flag; latching waits for the next awaitNewImage call.
            mFrameAvailable = true;

        }
    }
}
