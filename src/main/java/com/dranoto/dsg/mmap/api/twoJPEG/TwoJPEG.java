package com.dranoto.dsg.mmap.api.twoJPEG;

import android.graphics.Bitmap;

import com.dranoto.dsg.mmapcodec.CustomImageDecoder;

import java.nio.ByteBuffer;

public class TwoJPEG {
    private static final String TAG = com.dranoto.dsg.mmap.api.twoJPEG.TwoJPEG.class.getCanonicalName();
    /**
     * One decoder per instance, handed to native code on every getBitmapBytes call.
     */
    private CustomImageDecoder decoder = new CustomImageDecoder();

    static {
        System.loadLibrary("mmap_jni");
    }

    public void init() {
        nativeInit();
    }

    public void close() {
        nativeClose();
    }

    /**
     * Read the frame of the given file into the buffer
     * @param filePath the image file path
     * @param width the frame width
     * @param height the frame height
     * @param bytes the buffer to write the bytes to
     * @return the native decode status, so that a caller can tell a failed decode from a frame
     */
    public int getBitmapBytes(String filePath, int width, int height, Bitmap.Config config, ByteBuffer bytes) {
        return nativeGetFrame(decoder, filePath, width, height, config, bytes);
    }

    private native int nativeInit();

    private native int nativeClose();

    private native int nativeGetFrame(CustomImageDecoder decoder, String filePath, int width, int height, Bitmap.Config config, ByteBuffer bytes);

}
