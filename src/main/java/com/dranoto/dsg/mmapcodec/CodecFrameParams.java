package com.dranoto.dsg.mmapcodec;

import java.nio.ByteBuffer;

/**
 * Input and output of Codec.getNextFrame. Times are in microseconds.
 */
public class CodecFrameParams {
    /** Out. */
    public CodecConstants.EMvCodecStatus mDecodeStatus;
    public CodecConstants.EMvCodecSeekMode mSeekMode = CodecConstants.EMvCodecSeekMode.MV_CSM_NONE;
    public long mInTimeStamp;
    /** Out. */
    public long mOutTimeStamp;
    /** Out: texture holding the frame, for texture decoders. */
    public int mOutTextureId;
    /** Out: 1 on the last frame; in for the buffer encoder: 1 on the last input. */
    public int mLastFrame;
    public int mInBufferSize;
    public ByteBuffer mInBufferData;
    public int mOutBufferSize;
    public ByteBuffer mOutBufferData;
    /** 0: the codec allocates mOutBufferData. */
    public int mBufferAllocation;
    public CodecConstants.EMvBufferDataType mBufferDataType;
}
