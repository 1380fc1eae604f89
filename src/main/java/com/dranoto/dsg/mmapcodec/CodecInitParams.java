package com.dranoto.dsg.mmapcodec;

/**
 * Input and output of Codec.init.
 */
public class CodecInitParams {
    /** Source file; null when compressed frames arrive in CodecFrameParams.mInBufferData. */
    public String mFileName;
    public int mWidth;
    public int mHeight;
    public CodecConstants.EMvMediaCodecType mCodecType;
    /** Non-zero: pre-roll the decoder to mStartSeek. */
    public int mMakeUsable;
    /** Milliseconds. */
    public long mStartSeek;
    /** Index of the clip in the array given to VideoEditor.setMedia. */
    public long mSourceId;
    /** Output size of image decoders. */
    public int mReqdWidth;
    public int mReqdHeight;
    public int mBitRate;
    public int mFrameRate;
    public int mIFrameInterval;
    /** Out. */
    public CodecConstants.EMvCodecStatus mCodecStatus;
    /** Out. */
    public CodecConstants.EMvMediaType mMediaType;
}
