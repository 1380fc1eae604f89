package com.dranoto.dsg.mmap.api.audiosizeconvertor;

public class AudioSizeConvertor {
    private static final String TAG = AudioSizeConvertor.class.getName();

    public AudioSizeConvertor(){

    }



    /**
     * Initialize AudioSizeConvertor
     */
    public void initConverter( String inputFileName, String outputFileName, int audioType) {
        // The native status is ignored, so a failed init shows up only in later calls.
        nativeInitConverter(inputFileName,outputFileName,audioType);
    }

    /**
     * Runs the audio conversion.
     * @param onProgressUpdateListener
     * receives progress updates during the conversion
     */
    public void convert(OnProgressUpdateListener onProgressUpdateListener){
        // Blocks for as long as the native conversion runs; progress arrives through the listener
        // during that time.
        nativeConvert(onProgressUpdateListener);
    }

    /**
     * To cancel the ongoing audio size conversion process
     */
    public void cancel(){
        // Conversion blocks its caller, so cancel has to come from a different thread.
        nativeCancelConvert();
    }


    /**
     * Uninitialize the AudioSizeConvertor when it is no longer used.
     *
     */
    public void unInitConverter(){
        nativeUnInitConverter();
    }



    //------------------------------------------------------------
    // For JNI
    //------------------------------------------------------------
    private native int nativeInitConverter(String input_file, String output_file, int audio_type);
    private native int nativeConvert(OnProgressUpdateListener onProgressUpdateListener);
    private native int nativeUnInitConverter();
    private native int nativeCancelConvert();





    static {
        System.loadLibrary("mmap_jni");
    }
}
