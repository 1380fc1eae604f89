/*
 * Wraps a native audio decoder from the mmap_jni library; each public method forwards its
 * arguments to one private native method. The Java object keeps no fields apart from TAG, so
 * decoder state lives on the native side. The methods fall into two groups. The first is stream
 * decoding: init with an AudioDecoderInitParams object, decodeFrame per frame, and getters for
 * sample rate, channels, sample count, sample size and duration. The second is file-based: init
 * with a path, file type and method type, then seek and getFrame.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import java.nio.ByteBuffer;

public class AudioDecoder {
    private static final String TAG = AudioDecoder.class.getName();

    public AudioDecoder(){
    }

    /**
     * Returns nothing, because the int from nativeInit is not passed back; close and decodeFrame
     * drop their native results the same way.
     */
    public void init(AudioDecoderInitParams audioDecoderInitParams){
        nativeInit(audioDecoderInitParams);
    }

    public void close(){
        nativeClose();
    }

    public void decodeFrame (AudioDecoderDecodeFrameParams frameParams ) {
        nativeDecodeFrame(frameParams);
    };

    public int getSampleRate(){
        return  nativeGetSampleRate();
    }

    public void setMp4Stream(int ofs){
        nativeSetMp4Stream(ofs);
    }
    public void setSampleRate(int rate) {
        nativeSetSampleRate(rate);
    }


    public int getNumChannels() {
        return  nativeGetNumChannels();
    }

    public int getNumSamples() {
        return  nativeGetNumSamples();
    }

    public int getSampleSize() {
        return  nativeGetSampleSize();
    }

    public int getDuration() {
        return  nativeGetDuration();
    }


    private ByteBuffer getOutputBuffer() {
        return nativeGetOutputBuffer();
    }

    //------------------------------------------------------------
    // File based decoding
    //------------------------------------------------------------

    public int init(String path, int fileType, int METHOD_TYPE) {
        // An overload of init that differs by argument list. Unlike the params-based init, it
        // hands the native int result back to the caller.
        return nativeInitFile(path, fileType, METHOD_TYPE);
    }

    /**
     * The position is given in milliseconds, and the native int result is returned unchanged.
     */
    public int seek(int millisec) {
        return nativeSeek(millisec);
    }

    /**
     * Uses the same AudioDecoderDecodeFrameParams type as decodeFrame, but returns the native int
     * instead of dropping it.
     */
    public int getFrame(AudioDecoderDecodeFrameParams audioDecoderDecodeFrameParams) {
        return nativeGetFrame(audioDecoderDecodeFrameParams);
    }

    private int reset() {
        return nativeReset();
    }

    private int skipFrames(int millisec) {
        return nativeSkipFrames(millisec);
    }

    private int getProgress() {
        return nativeGetProgress();
    }

    private int getTimeStamp() { return  nativeGetTimeStamp();}

    private int resetMP3FileInfo(){ return nativeResetMp3FileInfo();}
    private int resetMP3FullDecodeFlag(){return nativeResetMp3FullDecodeFlag();}
    private int setMp3FullDecodeFlag() {return nativeSetMp3FullDecodeFlag();}
    //------------------------------------------------------------
    // For JNI
    //------------------------------------------------------------

    private native int nativeInit(AudioDecoderInitParams audioDecoderInitParams);
    private native int nativeClose();
    private native int nativeDecodeFrame(AudioDecoderDecodeFrameParams audioDecoderDecodeFrameParams);
    private native int nativeGetSampleRate();
    private native int nativeSetMp4Stream(int ofs);
    private native int nativeSetSampleRate(int rate);
    private native int nativeGetNumChannels();
    private native int nativeGetNumSamples();
    private native int nativeGetSampleSize();
    private native int nativeGetDuration();
    private native ByteBuffer nativeGetOutputBuffer();

    private native int nativeInitFile(String path, int fileType, int METHOD_TYPE);
    private native int nativeSeek(int millisec);
    private native int nativeGetFrame(AudioDecoderDecodeFrameParams audioDecoderDecodeFrameParams);
    private native int nativeReset();
    private native int nativeSkipFrames(int millisec);
    private native int nativeGetProgress();
    private native int nativeGetTimeStamp();
    private native int nativeResetMp3FileInfo();
    private native int nativeResetMp3FullDecodeFlag();
    private native int nativeSetMp3FullDecodeFlag();

    static {
        // Runs once, when the class is initialized, so the library is bound before the first
        // native call. If the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("mmap_jni");
    }
}
