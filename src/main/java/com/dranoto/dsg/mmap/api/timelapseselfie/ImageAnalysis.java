/*
 * Wraps three native image checks from the mmap_jni library, each taking a width, a height and a
 * ByteBuffer of pixel data. Two of them log before and after the native call and return its value
 * unchanged.
 */
package com.dranoto.dsg.mmap.api.timelapseselfie;

import android.util.Log;

import java.nio.ByteBuffer;

public class ImageAnalysis {
    private static final String TAG = ImageAnalysis.class.getCanonicalName();

    static {
        // Runs once, when the class is first initialised, so the native methods below are bound
        // before any check can be called.
        System.loadLibrary("mmap_jni");
    }

    public double checkBrightness(int width, int height, ByteBuffer data){
        Log.d(TAG, "::checkBrightness");
        double brightness = nativeCheckBrightness(width, height, data);
        Log.d(TAG, "checkBrightness = " + brightness);
        return brightness;
    }

    public int checkSharpness(int width, int height, ByteBuffer data){
        Log.d(TAG, "::checkSharpness");
        int sharpness = nativeCheckSharpness(width, height, data);
        Log.d(TAG, "checkSharpness = " + sharpness);
        return sharpness;
    }

    public int checkBrightnessAndSharpness(int width, int height, ByteBuffer data){
        Log.d(TAG, "::checkBrightnessAndSharpness");
        // The combined check logs only on entry, not its result, and returns the native int as is.
        int fail = nativeCheckBrightnessAndSharpness(width, height, data);
        return fail;
    }

    native double nativeCheckBrightness(int width, int height, ByteBuffer data);

    native int nativeCheckSharpness(int width, int height, ByteBuffer data);

    native int nativeCheckBrightnessAndSharpness(int width, int height, ByteBuffer data);
}
