/*
 * Each public method hands input and output file names, any options, and a progress listener
 * directly to one native call, then returns nothing. The native int result is dropped, so success
 * or failure is not visible through these methods.
 */
package com.dranoto.dsg.mmap.api.audiotools;

/**
 * This class provides some APIs for audio processing.
 */
public class AudioTools {

    private static final String TAG = AudioTools.class.getName();



    public AudioTools(){

    }


    /**
     * startTime and endTime arrive in native parameters named startMilliSec and endMilliSec, so
     * times are in milliseconds. Their order and range are not checked here.
     */
    public void cropAudio(String inputFileName, String outputFileName, int startTime, int endTime, OnProgressUpdateListener onProgressUpdateListener){
        nativeCropAudio(inputFileName,outputFileName,startTime,endTime,onProgressUpdateListener);
    }

    /**
     * toStereo is passed as an int, not a boolean, and encodingQuality is forwarded unchecked, so
     * native code decides which values are accepted.
     */
    public  void convertAudio( String inputFileName, String outputFileName,  int toStereo,  int encodingQuality,OnProgressUpdateListener onProgressUpdateListener){
        nativeConvertAudio(inputFileName,outputFileName,toStereo,encodingQuality,onProgressUpdateListener);
    }

    /**
     * Takes no options besides the two file names and the listener, which receives progress from
     * native code during the call.
     */
    public  void extractAudio( String inputFileName, String outputFileName, OnProgressUpdateListener onProgressUpdateListener){
        nativeExtractAudio(inputFileName,outputFileName,onProgressUpdateListener);
    }

    //------------------------------------------------------------
    // For JNI
    //------------------------------------------------------------
    private native int nativeCropAudio(String inputFileName, String outputFileName, int startMilliSec, int endMilliSec,OnProgressUpdateListener onProgressUpdateListener);
    private native int nativeConvertAudio( String inputFileName, String outputFileName,  int toStereo,  int encodingQuality,OnProgressUpdateListener onProgressUpdateListener);
    private native int nativeExtractAudio( String inputFileName, String outputFileName, OnProgressUpdateListener onProgressUpdateListener);
    private native int nativeConvertAndCropAudio(String inputFileName, String outputFileName, int startMilliSec, int endMilliSec,OnProgressUpdateListener onProgressUpdateListener);




    static {
        // Binds the native methods declared above; a missing library fails class initialization
        // with UnsatisfiedLinkError.
        System.loadLibrary("mmap_jni");
    }



}
