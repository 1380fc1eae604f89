/*
 * Stand-in for the native media engine "mmap_jni", for running the app under Robolectric: MediaReader's
 * nativeGetStreamInfo, the one MediaReader native the app reaches. It reads the file's boxes with isoparser: frame size
 * from the first video track's sample entry, frame rate = its sample count over its duration (rounded), creation time
 * from the movie header. A file that holds no creation time (or cannot be read) gets its last-modified time there.
 */
package com.dranoto.host.engine;

import android.util.Log;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(MediaReader.class)
public class ShadowMediaReader {

    private static final String TAG = "ShadowMediaReader";

    /** 0 when the file's video stream was read, else 1 (the engine's unspecific error). */
    @Implementation
    protected int nativeGetStreamInfo(String strVideoFilePath, StreamInfo aStreamInfo, int nIsAudio) {
        try {
            EngineMedia.VideoInfo info = EngineMedia.readVideoInfo(strVideoFilePath);
            aStreamInfo.videoFrameWidth = info.width;
            aStreamInfo.videoFrameHeight = info.height;
            aStreamInfo.videoFPS = info.fps;
            aStreamInfo.creationTime = info.creationTimeMs != 0
                    ? info.creationTimeMs : new File(strVideoFilePath).lastModified();
            return 0;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "nativeGetStreamInfo " + strVideoFilePath + ": " + e);
            aStreamInfo.creationTime = strVideoFilePath != null ? new File(strVideoFilePath).lastModified() : 0;
            return 1;
        }
    }
}
