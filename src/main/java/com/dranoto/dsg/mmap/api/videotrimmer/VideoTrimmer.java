package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * Cuts time ranges out of a video into a new MP4 file, in the native engine.
 * Order: init, save (blocks until the file is written), unInit.
 */
public class VideoTrimmer {

    private static final String TAG = VideoTrimmer.class.getName();

    static {
        System.loadLibrary("mmap_jni");
    }

    public VideoTrimmer() {
    }

    public void init(TrimmerParam trimmerParam) {
        nativeInit(trimmerParam);
    }

    public void save(OnProgressUpdateListener onProgressUpdateListener) {
        nativeSave(onProgressUpdateListener);
    }

    public void unInit() {
        nativeUnInit();
    }

    private native int nativeInit(TrimmerParam trimmerParam);

    private native int nativeSave(OnProgressUpdateListener onProgressUpdateListener);

    private native int nativeUnInit();
}
