/*
 * Caches waveform data for one audio file and time range. invokeInit records the file name, start
 * and end times and data rate, clears the cached atoms when any of them changes, then calls native
 * init. invokeGenerate returns the cache, or asks native generate for a long array and turns its
 * pairs into AudioWaveAtom objects. The public methods are synchronized on the instance and reach
 * native code only through synchronizedInvoke, so these Java calls never overlap for one
 * generator.
 */
package com.dranoto.dsg.mmap.api.audiowave;

import java.util.Arrays;

public class AudioWaveFormGenerator {

    private static final String TAG = "com.dranoto.audio.wave.AudioWaveFormGenerator";

    public AudioWaveFormGenerator(){
    }

    private String mFilename = "";
    private int mStartTimeMS;
    private int mEndTimeMS;
    private int mDataPerSecond;
    /**
     * Null means not yet built for the current settings. Otherwise this same array object is
     * returned by every invokeGenerate until a setting changes.
     */
    private AudioWaveAtom[] mAudioWaveAtoms;


    enum Action {
        INIT,
        UNINIT,
        GENERATE
    }

    synchronized public int invokeInit(String filename, int startTimeMS, int endTimeMS, int dataPerSecond) {
        // Each changed setting is stored and drops the cache. If all four settings match, the
        // cached atoms survive even though native init runs again.
        if (!mFilename.equals(filename)) {
            mFilename = filename;
            mAudioWaveAtoms = null;
        }
        if (mStartTimeMS != startTimeMS) {
            mStartTimeMS = startTimeMS;
            mAudioWaveAtoms = null;
        }
        if (mEndTimeMS != endTimeMS) {
            mEndTimeMS = endTimeMS;
            mAudioWaveAtoms = null;
        }
        if (mDataPerSecond != dataPerSecond) {
            mDataPerSecond = dataPerSecond;
            mAudioWaveAtoms = null;
        }
        return (int) synchronizedInvoke(Action.INIT, filename, startTimeMS, endTimeMS, dataPerSecond);
    }

    /**
     * Leaves the stored settings and cached atoms untouched, so a later invokeGenerate can still
     * return the cached array without calling native code.
     */
    synchronized public int invokeUniInit() {
        return (int) synchronizedInvoke(Action.UNINIT);
    }

    synchronized public AudioWaveAtom[] invokeGenerate() {
        if (mAudioWaveAtoms != null) {
            return mAudioWaveAtoms;
        }
        // Settings are captured before the native call and compared after it. generate is repeated
        // until they match, so the atoms stored belong to the settings held alongside them.
        String oldFilename = mFilename;
        int oldStartTimeMS = mStartTimeMS;
        int oldEndTimeMS = mEndTimeMS;
        int oldDataPerSecond = mDataPerSecond;
        long[] result;
        while (true) {
            result = (long[]) synchronizedInvoke(Action.GENERATE);
            if (oldFilename.equals(mFilename) &&
                    oldStartTimeMS == mStartTimeMS &&
                    oldEndTimeMS == mEndTimeMS &&
                    oldDataPerSecond == mDataPerSecond) {
                break;
            }
        }
        // A null result leaves mAudioWaveAtoms null, so the next call tries native generate again.
        if (result == null) {
            return null;
        }
        mAudioWaveAtoms = new AudioWaveAtom[result.length / 2];
        // Starts at -1, so a first pair whose first value is -1 is skipped as well.
        long lastAmplitudeValue = -1;
        // result holds pairs of values; consecutive pairs with the same first value are skipped
        int j = 0;
        // Example: {5,1,5,2,7,3} gives the pairs (5,1), (5,2) and (7,3). The second pair repeats 5
        // and is skipped, so j ends at 2.
        for (int i = 0; i < result.length; i += 2) {
            if (lastAmplitudeValue != result[i]) {
                mAudioWaveAtoms[j] = new AudioWaveAtom(result[i], result[i+1]);
                lastAmplitudeValue = result[i];
                j++;
            }
        }

        // Keeps indexes 0 to j-1, the filled slots: with j = 3, 3 atoms remain. When j is 0 the
        // result is an empty array.
        return mAudioWaveAtoms = Arrays.copyOfRange(mAudioWaveAtoms, 0, j);


    }

    /**
     * Arguments arrive as boxed Objects, and INIT needs the file name and then three ints in that
     * order. Int results come back boxed, and the callers unbox them with (int) casts.
     */
    synchronized private Object synchronizedInvoke(Action action, Object... args) {
        switch (action) {
            case INIT:
                return init((String)args[0], (int)args[1], (int)args[2], (int)args[3]);
            case UNINIT:
                return unInit();
            case GENERATE:
                return generate();
        }
        return null;
    }

    private native int init(String filename, int startTimeMS, int endTimeMS, int dataPerSecond);
    private native long[] generate();
    private native int unInit();
    //------------------------------------------------------------
    // For JNI
    //------------------------------------------------------------
    private native int nativeCancel();
    private native int nativeUpdateCBFn(OnProgressUpdateListener onProgressUpdateListener);

    static {
        System.loadLibrary("mmap_jni");
    }
}
