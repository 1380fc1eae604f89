/*
 * Forwards mixer calls to native code in mmap_jni. init takes an AudioMixerOutInfo,
 * setAudioSourceList and setAudioEffectList pass arrays, and getNextAudioFrame and seekToTime pass
 * parameter objects. Each wrapper discards the native int result, and the class keeps no Java
 * state.
 */
package com.dranoto.dsg.mmap.api.audiomixer;

public class AudioMixer {
    private static final String TAG = AudioMixer.class.getName();

    public AudioMixer() {

    }
    public void init(AudioMixerOutInfo audioMixerOutInfo){
        nativeInit(audioMixerOutInfo);
    }

    public void close(){
        nativeClose();
    }

    /**
     * The whole array and a single AudioSourceType go across in one call, so the type is given
     * once for the array, not per element.
     */
    public void setAudioSourceList(AudioSource[] audioSourceArrayList,AudioSourceType audioSourceType){
        nativeSetAudioSourceList(audioSourceArrayList,audioSourceType);
    }

    public void setAudioEffectList(AudioEffect[] audioEffectArrayList){
        nativeSetAudioEffectList(audioEffectArrayList);
    }

    public void getNextAudioFrame(GetNextAudioParam getNextAudioParam){
        nativeGetNextAudioFrame(getNextAudioParam);
    }

    /**
     * The seek target travels inside SeekParam rather than as a plain number, and any status from
     * native code is not returned.
     */
    public void seekToTime(SeekParam seekParam){
        nativeSeekToTime(seekParam);
    }

    //------------------------------------------------------------
    // For JNI
    //------------------------------------------------------------

    private native int nativeInit(AudioMixerOutInfo audioMixerOutInfo);
    private native int nativeClose();

    private native int nativeSetAudioSourceList(AudioSource[] audioSourceArrayList,AudioSourceType audioSourceType);
    private native int nativeSetAudioEffectList(AudioEffect[] audioEffectArrayList);
    private native int nativeGetNextAudioFrame(GetNextAudioParam getNextAudioParam);
    private native int nativeSeekToTime(SeekParam seekParam);

    static {
        System.loadLibrary("mmap_jni");
    }
}
