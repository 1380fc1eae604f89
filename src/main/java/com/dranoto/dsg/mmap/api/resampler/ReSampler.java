/*
 * Passes audio resampling calls to native code: each public method hands its parameter objects to
 * a matching native method and drops the int it returns, so a native status never reaches the
 * caller.
 */
package com.dranoto.dsg.mmap.api.resampler;

public class ReSampler {

    private final static String TAG = "com.dranoto.dsg.mmap.api.resampler.ReSampler";
    static {
        // Runs once when the class initializes, so the native methods are bound before any of them
        // is first called.
        System.loadLibrary("mmap_jni");
    }

    public void init(AudioDataParam inParam, AudioDataParam outParam){
        this.nativeInit(inParam, outParam);
    }

    public void close(){
        this.nativeClose();
    }

    public void attachFrame(ReSamplerFrameParam frame_param){
        this.nativeAttachFrame(frame_param);
    }

    public void getFrame(ReSamplerFrameParam frame_param){
        this.nativeGetFrame(frame_param);
    }

    private native int nativeInit(AudioDataParam inParam, AudioDataParam outParam);

    private native int nativeClose();

    private native int nativeAttachFrame(ReSamplerFrameParam frame_param);

    private native int nativeGetFrame(ReSamplerFrameParam frame_param);


}
