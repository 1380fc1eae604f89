/*
 * Stand-in for the native media engine "mmap_jni", for running the app under Robolectric: the natives of
 * VideoTrimmer (the USB highlight import). save writes param.outputFile, an MP4 of the [startTime, endTime] ms
 * ranges of param.video.file in order: video and audio samples copied with the mp4parser muxer (each range starts at
 * the sync sample at or before its start), progress 0..100 to the listener.
 */
package com.dranoto.host.engine;

import android.util.Log;

import com.dranoto.dsg.mmap.api.videotrimmer.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videotrimmer.TrimInterval;
import com.dranoto.dsg.mmap.api.videotrimmer.TrimmerParam;
import com.dranoto.dsg.mmap.api.videotrimmer.VideoTrimmer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VideoTrimmer.class)
public class ShadowVideoTrimmer {

    private static final String TAG = "ShadowVideoTrimmer";

    private TrimmerParam param;

    @Implementation
    protected int nativeInit(TrimmerParam trimmerParam) {
        param = trimmerParam;
        return 0;
    }

    /** 0 when the file was written, else 1 (the engine's unspecific error). */
    @Implementation
    protected int nativeSave(final OnProgressUpdateListener listener) {
        if (param == null || param.video == null || param.video.file == null || param.outputFile == null
                || param.video.intervals == null) {
            return 1;
        }
        List<EngineMedia.Span> spans = new ArrayList<EngineMedia.Span>();
        for (TrimInterval interval : param.video.intervals) {
            spans.add(new EngineMedia.Span(param.video.file, interval.startTime, interval.endTime));
        }
        EngineMedia.Job job = new EngineMedia.Job() {
            @Override
            public boolean isStopped() {
                return false;
            }

            @Override
            public void onProgress(float percent) {
                if (listener != null) {
                    listener.onProgressUpdate(0, percent);
                }
            }
        };
        EngineMedia.Cut cut = null;
        try {
            cut = EngineMedia.Cut.prepare(spans);
            if (cut == null) {
                Log.e(TAG, "nativeSave: no video to cut in " + param.video.file);
                return 1;
            }
            job.onProgress(0);
            FileChannel out = new FileOutputStream(param.outputFile).getChannel();
            try {
                cut.writeTo(out, job);
            } finally {
                out.close();
            }
            job.onProgress(100);
            return 0;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "nativeSave " + param.video.file, e);
            EngineMedia.deletePartial(param.outputFile, 0);
            return 1;
        } finally {
            if (cut != null) {
                cut.close();
            }
        }
    }

    @Implementation
    protected int nativeUnInit() {
        param = null;
        return 0;
    }
}
