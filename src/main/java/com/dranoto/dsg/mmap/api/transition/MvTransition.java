/*
 * Loads the native library, sets up a transition by id in the constructor, and asks the native
 * side whether that transition can be applied to a set of video paths.
 */
package com.dranoto.dsg.mmap.api.transition;

public class MvTransition {
    private static final String TAG = "Transition";

    static {
        System.loadLibrary("mmap_jni");
    }

    public MvTransition(int transition_id) {
        nativeInit(transition_id);
    }

    public boolean isTransitionPossible(String[] video_path)
    {
        // Any nonzero native result counts as possible; zero means not.
        return ((nativeIsTPossible(video_path)!=0)?true:false);
    }

    public native int nativeInit(int transition_id);

    public native int nativeIsTPossible(String[] video_path);
}
