package com.dranoto.dsg.mmap.api.thumbengine;

import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;

public class ThumbEngine {
    private static final String TAG = ThumbEngine.class.getCanonicalName();

    static {
        // The static block loads the native library once per class load; every native method here
        // fails with UnsatisfiedLinkError if it cannot be loaded.
        System.loadLibrary("mmap_jni");
    }

    /**
     * Initilize the frame provider for the given video file, and returns the parameters for the first frame
     * @param initParams Initialization params for codec
     * @param frameParams the output frame params
     */
    public void initCodec(CodecInitParams initParams, CodecFrameParams frameParams) {
        // The int status from the native call is dropped, so callers cannot see whether
        // initialization succeeded.
        nativeInitCodec(initParams, frameParams);
    }

    public void closeCodec() {
        nativeCloseCodec();
    }

    /**
     * get the parameters of the next frame
     * @param frameParams the output frame params
     */
    public void getNextFrame(CodecFrameParams frameParams) {
        // Fills frameParams in place; the native status code is discarded.
        nativeGetNextFrame(frameParams);
    }

    public native int nativeIsTPossible();

    private native int nativeInitCodec(CodecInitParams initParams, CodecFrameParams frameParams);

    private native int nativeCloseCodec();

    private native int nativeGetNextFrame(CodecFrameParams frameParams);
}
