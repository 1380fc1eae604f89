/*
 * Wraps an Android H.264 MediaCodec encoder as a single shared Codec instance that is driven one
 * frame per call. init first runs a throwaway AvcEncoder on random input until it yields SPS and
 * PPS, keeps that config header, then configures and starts the real encoder. Each getNextFrame
 * call goes through the synchronized invokeSynchronized into drainEncoder, which returns the
 * config header on the first call after init. Later calls feed at most one input frame and collect
 * at most one output buffer. closeCodec stops and releases the encoder under the same lock, so
 * frame calls and closing never overlap.
 */
package com.dranoto.dsg.mmapcodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public class MediaCodecBufferEncoder extends Codec
{
    /**
     * Created and started in init and used by every drainEncoder call until closeCodec stops and
     * releases it.
     */
    private MediaCodec mEncoder;
    /**
     * Reused for every dequeueOutputBuffer call, so its flags, offset and size describe only the
     * most recent output buffer.
     */
    MediaCodec.BufferInfo bufferInfo = null;
    private static final MediaCodecBufferEncoder INSTANCE = new MediaCodecBufferEncoder();
    private static final String TAG = "com.dranoto.studio.codec.MediaCodecBufferEncoder";
    /**
     * Set once the end-of-stream flag has been queued; after that drainEncoder only collects
     * output and never dequeues input again.
     */
    private boolean mb_WasEOFSent = false;
    /**
     * False until drainEncoder has handed out configHeader, which makes the config header the
     * first buffer of each session.
     */
    private boolean mb_WasCfgHdrSent = false;
    /**
     * Cached output buffer array, fetched lazily on the first output and cleared when the encoder
     * reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] outputBuffers = null;
    private ByteBuffer[] inputBuffers  = null;
    /**
     * Direct buffer allocated when the caller supplies none, sized width*height*2 bytes; for
     * example 1280x720 gives 1,843,200 bytes.
     */
    private ByteBuffer directBB = null;
    /**
     * SPS and PPS, each preceded by a 4-byte start code, built by AvcEncoder in init.
     */
    private byte[] configHeader = null;
    private int mWidth=0;
    private int mHeight=0;
    private enum Action{
        GET_NEXT_FRAME,
        CLOSE_CODEC
    }

    private MediaCodecBufferEncoder (){

    }
    public static MediaCodecBufferEncoder getInstance(){
        return INSTANCE;
    }

    /**
     * Blocks the calling thread in one-second steps until the helper encoder has produced SPS and
     * PPS. It then builds the real encoder with the caller's size, bit rate, frame rate and
     * I-frame interval in YUV420 semi-planar input. The status stays MV_CS_EXCEPTION until the
     * encoder has started and is then set to MV_CS_OK.
     */
    public CodecInitParams init(final CodecInitParams initParams){
        /*
         * A separate AVC Encoder is fired up only to generate the config header
         * and then shut down, as the config header for the same resolution,framerate videos is going
         * to be the same..*/

        Log.d(TAG,"Creating Encoder for Config Header with w: "+initParams.mWidth+" , h: "+initParams.mHeight);

        ConfigData config = new ConfigData();
        config.nBitrate = initParams.mBitRate;
        config.nWidth = initParams.mWidth;
        config.nHeight = initParams.mHeight;
        config.nFrameRate = initParams.mFrameRate;

        AvcEncoder ConfigEncoder = new AvcEncoder(config);

        // Each pass queues another input buffer of random bytes and polls output without waiting;
        // the one-second sleep gives the encoder time before IsConfigHeaderObtained is checked
        // again. An interrupt is only printed, and the loop continues.
        do
        {
            ConfigEncoder.generateConfigHeaderForEncoder();
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException excep)
            {
                excep.printStackTrace();
            }

        }while(!ConfigEncoder.IsConfigHeaderObtained());

        configHeader = ConfigEncoder.GetConfigheader();

        Log.d(TAG,"Encoder Gave me a config Header of Size " +configHeader.length);
        Log.d(TAG,"The Config Header is "+configHeader);

        try
        {
            // The helper encoder is no longer needed once the header bytes are copied out, so it
            // is stopped and released before the real encoder is created.
            ConfigEncoder.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        initParams.mCodecStatus     = CodecConstants.EMvCodecStatus.MV_CS_EXCEPTION;
        initParams.mMediaType       = CodecConstants.EMvMediaType.MV_MEDIA_TYPE_VIDEO;
        initParams.mCodecType       = CodecConstants.EMvMediaCodecType.MV_MEDIA_CODEC_H264;
        String mimeType             = initParams.mCodecType.getMimeType();

        Log.d(TAG, "Creating Encoder with w: "+initParams.mWidth+" , h: "+initParams.mHeight);
        Log.d(TAG, "Encoder with bitrate : "+initParams.mBitRate+" , framerate: "+initParams.mFrameRate);
        Log.d(TAG, "Encoder with IFrame Interval : "+initParams.mIFrameInterval+" mimeType "+mimeType);
        mWidth=initParams.mWidth;
        mHeight=initParams.mHeight;
        try
        {
            mEncoder = MediaCodec.createEncoderByType(mimeType);
        }
        catch (IOException excep)
        {
            excep.printStackTrace();
        }

        MediaFormat encoderFormat = MediaFormat.createVideoFormat(mimeType, initParams.mWidth, initParams.mHeight);
        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, initParams.mBitRate);
        encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, initParams.mFrameRate);
        encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, initParams.mIFrameInterval);
        encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        mEncoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        mEncoder.start();

        bufferInfo = new MediaCodec.BufferInfo();

        inputBuffers = mEncoder.getInputBuffers();
        // Cleared so that the first output of this session fetches the array from the newly
        // started encoder.
        outputBuffers = null;

        Log.i(TAG,"::init:Thread.currentThread().getName()="+Thread.currentThread().getName());

        initParams.mCodecStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
        // Reset so that the first getNextFrame after init returns the config header before any
        // encoded frame, and queues input again after an earlier session's end of stream.
        mb_WasCfgHdrSent        = false;
        mb_WasEOFSent           = false;

        return initParams;
    }

    public CodecFrameParams getNextFrame(CodecFrameParams codecFrameParam){
         // Goes through the synchronized dispatcher so that it cannot run while another frame call
         // or closeCodec holds the instance lock.
         return (CodecFrameParams)invokeSynchronized(Action.GET_NEXT_FRAME, codecFrameParam);
    }

    /**
     * Status starts as MV_CS_EXCEPTION and size as 0. A call then either returns the config header
     * alone, or queues one input frame and waits up to 10 ms for one output buffer. Output can lag
     * input, so a call may report MV_CS_BUSY with no data, and the caller keeps calling until it
     * gets MV_CS_EOF.
     */
    private CodecFrameParams drainEncoder(CodecFrameParams codecFrameParam){
        int outIndex = 0;
        codecFrameParam.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EXCEPTION;
        codecFrameParam.mOutBufferSize = 0;

        if (!mb_WasCfgHdrSent)
        {
            // A positive allocation means the caller supplied the output buffer. The header is put
            // at that buffer's current position, so the buffer needs at least configHeader.length
            // bytes remaining.
            if (codecFrameParam.mBufferAllocation > 0)
            {
                Log.d(TAG,"Copying Config Header to Native Buffer");
                codecFrameParam.mOutBufferData.put(configHeader);
            }

            else
            {
                directBB = ByteBuffer.allocateDirect(mWidth*mHeight*2);
                ((Buffer) directBB).position(0);

                codecFrameParam.mOutBufferData = directBB;
                codecFrameParam.mOutBufferData.put(configHeader);
            }
            // size is the number of bytes of the output buffer
            codecFrameParam.mOutBufferSize = configHeader.length;
            Log.d(TAG,"Sending Config header Params of length "+configHeader.length + "as the first frame");

            codecFrameParam.mBufferDataType = CodecConstants.EMvBufferDataType.MV_BDT_CFGHDR;
            codecFrameParam.mDecodeStatus   = CodecConstants.EMvCodecStatus.MV_CS_OK;
            mb_WasCfgHdrSent                = true;

            return codecFrameParam;
        }

        if (!mb_WasEOFSent)
        {
            // A timeout of -1 waits with no limit until an input buffer is free.
            int inIndex = mEncoder.dequeueInputBuffer(-1);
            if (inIndex >= 0)
            {
                int nFlags = 0;
                // A last frame of 1 is still queued with its data, but it carries the
                // end-of-stream flag, and mb_WasEOFSent stops any further input.
                if (codecFrameParam.mLastFrame == 1)
                {
                    Log.d(TAG,"Sending EOF to Encoder");
                    nFlags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    mb_WasEOFSent = true;
                }

                ByteBuffer buffer = inputBuffers[inIndex];
                ((Buffer) buffer).clear();

                Log.d(TAG,"InBufferData is "+codecFrameParam.mInBufferData+" ,Size is "+codecFrameParam.mInBufferSize+" TS is : "+codecFrameParam.mInTimeStamp+" Encoder can take in buffer of size "+buffer.capacity());

                //Muxer asked for a buffer limited to the frame size only.Encoder can handle more than that.
                if(buffer.capacity() < codecFrameParam.mInBufferSize)
                {
                    Log.d(TAG,"Limiting Encoder Input Buffer to " + buffer.capacity());
                    ((Buffer) codecFrameParam.mInBufferData).position(0);
                    ((Buffer) codecFrameParam.mInBufferData).limit(buffer.capacity());
                }

                buffer.put(codecFrameParam.mInBufferData);

                try
                {
                    mEncoder.queueInputBuffer(
                            inIndex,
                            0, // offset
                            Math.min(codecFrameParam.mInBufferSize, buffer.capacity()), // size
                            codecFrameParam.mInTimeStamp, // pts
                            nFlags
                    );
                } catch (IllegalStateException excep) {

                    Log.e(TAG, "Encoder ip sent in a result : "+inIndex + " But failed when queing input with " + excep.toString());
                }
            }
        }// if !eos

        // Waits at most 10,000 microseconds (10 ms) for an encoded buffer.
        outIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 10000);

        if (outIndex >= 0)
        {
            // The output buffer array is fetched once per session and again after the encoder
            // reports that its output buffers changed.
            if (outputBuffers == null)
            {
                outputBuffers = mEncoder.getOutputBuffers();
            }
            ByteBuffer buffer = outputBuffers[outIndex];
            // Simply ignore codec config buffers.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            {
                // The encoder's own config output is not passed on, because configHeader was
                // already sent as the first buffer; the call reports busy instead.
                codecFrameParam.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
            }

            else
            {
                //dranoto already handles getting the config header and it appends to the
                //beginning of the stream.Get the config header for consistency and skip it here.
                ((Buffer) buffer).position(bufferInfo.offset);
                ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);

                if (codecFrameParam.mBufferAllocation > 0)
                    codecFrameParam.mOutBufferData.put(buffer);
                else
                {
                    directBB = ByteBuffer.allocateDirect(mWidth*mHeight*2);
                    codecFrameParam.mOutBufferData = directBB;
                    codecFrameParam.mOutBufferData.put(buffer);
                }

                codecFrameParam.mOutBufferSize  = bufferInfo.size;
                Log.d(TAG,"Encoder sent " + bufferInfo.size + " bytes to muxer");
                codecFrameParam.mDecodeStatus   = CodecConstants.EMvCodecStatus.MV_CS_OK;
                codecFrameParam.mBufferDataType = CodecConstants.EMvBufferDataType.MV_BDT_H264;
            }

            // Released only after the bytes have been copied, because the encoder may reuse the
            // buffer once it is released.
            mEncoder.releaseOutputBuffer(outIndex, false);

            // Checked after the copy, so a final buffer that carries both data and the
            // end-of-stream flag returns its data with status MV_CS_EOF.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                Log.d(TAG,"Encoder Sent EOF.. ");
                codecFrameParam.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EOF;
            }
        }

        else
        {
            // A changed-buffers notice drops the cached array so that the next output fetches it
            // again. Every negative index, including try-again and format-changed, is reported as
            // MV_CS_BUSY.
            if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                outputBuffers = null;
            Log.e(TAG, "Encoder Sent a result " + outIndex);
            codecFrameParam.mDecodeStatus   = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
        }

        return codecFrameParam;
    }

    public void closeCodec() {
        invokeSynchronized(Action.CLOSE_CODEC);

    }

    /**
     * Runs under the instance lock. GET_NEXT_FRAME returns drainEncoder's result, and CLOSE_CODEC
     * returns null after stopping and then releasing the encoder.
     */
    private synchronized Object invokeSynchronized(Action action, Object... param) {
        Object result = null;

        switch (action) {

            case GET_NEXT_FRAME:
                result = drainEncoder((CodecFrameParams)param[0]);
                break;
            case CLOSE_CODEC:
                mEncoder.stop();
                mEncoder.release();
        }

        return result;
    }


    /**
     * Short-lived encoder used only to pull SPS and PPS out of its first output. It is configured
     * with the same size, bit rate and frame rate as the real encoder and started in the
     * constructor. The caller polls generateConfigHeaderForEncoder until IsConfigHeaderObtained is
     * true, then reads the header and closes it.
     */
    private class AvcEncoder {
        private MediaCodec mediaCodec;
        private byte[] configheader;
        /**
         * Set to true and never changed in this class, so the header always gets a start code
         * before both SPS and PPS.
         */
        private boolean mbAreStartCodesNeeded = true;
        private boolean mbConfigHeaderObtained = false;
        private byte[] sps;
        private byte[] pps;

        public AvcEncoder(ConfigData config)
        {
            // if the config data is supplied, use it
            //else just generate the config header based on defaults
            if (config == null)
            {
                // Defaults are 1280x720 at 30 fps with a bit rate of 1280*720*8 = 7,372,800.
                Log.w(TAG,"Warning!!!! Assuming default values to generate Config header");
                config = new ConfigData();
                config.nWidth  = 1280;
                config.nHeight = 720;
                config.nBitrate = config.nWidth * config.nHeight * 8;
                config.nFrameRate = 30;
            }

            try
            {
                mediaCodec = MediaCodec.createEncoderByType("video/avc");
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", config.nWidth, config.nHeight);

            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.nBitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.nFrameRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

            // Uses the frame-rate value as the I-frame interval, which MediaFormat reads in
            // seconds.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.nFrameRate);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        }

        public boolean IsConfigHeaderObtained()
        {
            return mbConfigHeaderObtained;
        }

        public byte[] GetConfigheader()
        {
            return configheader;
        }

        public void close() throws IOException
        {
            mediaCodec.stop();
            mediaCodec.release();
        }

        /**
         * Queues at most one full input buffer of random bytes at timestamp 0, then drains every
         * output that is ready, without waiting. A call may therefore find no output at all. Any
         * Throwable is printed and swallowed, leaving the header unset for the next attempt.
         */
        public void generateConfigHeaderForEncoder()
        {
            //Get the Input and Output buffers of this encoder
            try {
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

                /**
                 * The encoder requires an input stream to generate the config data,
                 * so a full input buffer of random bytes is queued.
                 * */
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    ((Buffer) inputBuffer).clear();

                    byte[] junk = new byte[inputBuffer.capacity()];
                    Random randomGenerator = new Random();

                    randomGenerator.nextBytes(junk);
                    inputBuffer.put(junk);
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.capacity(), 0, 0);
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                while (outputBufferIndex >= 0)
                {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffer.get(outData);
                    // Once SPS and PPS are known, a later output only has its first four bytes
                    // overwritten in the local copy with its payload length (size minus 4).
                    if (sps != null && pps != null) {
                        ByteBuffer frameBuffer = ByteBuffer.wrap(outData);
                        frameBuffer.putInt(bufferInfo.size - 4);
                    } else {
                        ByteBuffer spsPpsBuffer = ByteBuffer.wrap(outData);
                        // getInt consumes the first four bytes, so the search for the next start
                        // code starts at offset 4 whether or not that check matches.
                        if (spsPpsBuffer.getInt() == 0x00000001) {
                            Log.d(TAG, "parsing sps/pps");
                        }
                        // skip to the start code that precedes the pps
                        while (!(spsPpsBuffer.get() == 0x00 && spsPpsBuffer.get() == 0x00
                                && spsPpsBuffer.get() == 0x00 && spsPpsBuffer.get() == 0x01))
                        {
                        }
                        // Position is just past the second start code. For example, 4 start bytes,
                        // a 10-byte SPS, 4 start bytes and a 4-byte PPS give ppsIndex 18, so the
                        // SPS length is 18-8 = 10 (copied from offset 4) and the PPS length is
                        // 22-18 = 4.
                        int ppsIndex = spsPpsBuffer.position();
                        sps = new byte[(ppsIndex - 8)];
                        System.arraycopy(outData, 4, sps, 0, sps.length);
                        pps = new byte[outData.length - ppsIndex];
                        System.arraycopy(outData, ppsIndex, pps, 0, pps.length);

                        if (mbAreStartCodesNeeded)
                        {
                            byte[] StartCodeArray = new byte[]{0x00, 0x00, 0x00, 0x01};
                            // With the lengths above, the header is 4+10+4+4 = 22 bytes: start
                            // code, SPS, start code, PPS.
                            configheader = new byte[4 + sps.length + 4 +pps.length];
                            System.arraycopy(StartCodeArray, 0, configheader, 0, 4);
                            System.arraycopy(sps, 0, configheader, 4, sps.length);
                            System.arraycopy(StartCodeArray, 0, configheader, 4 + sps.length, 4);
                            System.arraycopy(pps, 0, configheader, 4 + sps.length + 4, pps.length);
                        }
                        else
                        {
                            configheader = new byte[sps.length + pps.length];
                            System.arraycopy(sps, 0, configheader, 0, sps.length);
                            System.arraycopy(pps, 0, configheader, sps.length, pps.length);
                        }

                        mbConfigHeaderObtained = true;

                    }
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
            }catch(Throwable t)
            {
                t.printStackTrace();
            }

        }
    }
    /**
     * Settings handed from init to AvcEncoder; a null ConfigData makes AvcEncoder use its
     * defaults.
     */
    private class ConfigData
    {
        public int nBitrate;
        public int nWidth;
        public int nHeight;
        public int nFrameRate;

    }
}
