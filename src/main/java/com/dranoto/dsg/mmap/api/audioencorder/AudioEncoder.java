/*
 * Wraps a native audio encoder from the mmap_jni library; the Java object keeps no state, and each
 * public method calls one private native method. The setters pass channel count, sample rate,
 * sample size in bytes and bit rate to native code. getInputSamples and getMaxOutBufferSize report
 * sizes, while encodeFrame and getFrame hand their params objects across. Only the two int getters
 * return native results; init, close, the setters, encodeFrame and getFrame all drop them.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

public class AudioEncoder {
    private static final String TAG = AudioEncoder.class.getName();

    public AudioEncoder(){
    }

    public void init(){
        nativeInit();
    }

    public void close(){
        nativeClose();
    }

    public void setNoOfChannels(int iChannels) {
        nativeSetNoOfChannels(iChannels);
    }

    public void setSampleRate(int sample_rate) {
        nativeSetSampleRate(sample_rate);
    }

    public void setSampleSizeBytes(int sampleSizeBytes) {
        nativeSetSampleSizeBytes(sampleSizeBytes);
    }

    public void setBitRate(int memBitRate){
        nativeSetBitRate(memBitRate);
    }

    public int getInputSamples(){
        return nativeGetInputSamples();
    }

    /**
     * Pairs with getInputSamples, and the value is forwarded without any range check on the Java
     * side.
     */
    public void setInputSamples(int memSamp){
        nativeSetInputSamples(memSamp);
    }

    public int getMaxOutBufferSize(){
        return nativeGetMaxOutBufferSize();
    }

    public void encodeFrame (AudioEncoderEncodeFrameParams audioEncoderEncodeFrameParams ) {
        nativeEncodeFrame(audioEncoderEncodeFrameParams);
    }

    public void getFrame (AudioEncoderGetFrameParams audioEncoderGetFrameParams) {
        nativeGetFrame(audioEncoderGetFrameParams);
    }

    //------------------------------------------------------------
    // For JNI
    //------------------------------------------------------------

    private native int nativeInit();
    private native int nativeClose();

    private native int nativeSetNoOfChannels(int iChannels);
    private native int nativeSetSampleRate(int sample_rate);
    private native int nativeSetSampleSizeBytes(int sampleSizeBytes);
    private native int nativeSetBitRate(int memBitRate);

    private native int nativeGetInputSamples();
    private native int nativeSetInputSamples(int memSamp);
    private native int nativeGetMaxOutBufferSize();

    private native int nativeEncodeFrame(AudioEncoderEncodeFrameParams audioEncoderEncodeFrameParams);
    private native int nativeGetFrame (AudioEncoderGetFrameParams audioEncoderGetFrameParams);

    static {
        // Loads the same library as the other wrappers. Repeated loads of one library name within
        // a class loader are ignored, so loading it in several classes is harmless.
        System.loadLibrary("mmap_jni");
    }

}
