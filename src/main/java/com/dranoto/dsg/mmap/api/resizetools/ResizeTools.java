/*
 * Resizes a frame in native code: the static resize passes source and destination parameters to
 * nativeResize and discards its int result.
 */
package com.dranoto.dsg.mmap.api.resizetools;

public class ResizeTools {

    private final static String TAG = "com.dranoto.dsg.mmap.api.resizetools.ResizeTools";

    static {
        System.loadLibrary("mmap_jni");
    }

    public static void resize(ResizeFrameParam srcParam, ResizeFrameParam dstParam) {
        nativeResize(srcParam, dstParam);
    }

    private static native int nativeResize(ResizeFrameParam srcParam, ResizeFrameParam dstParam);


}
