/*
 * Stand-in for the native media engine "mmap_jni", for running the app under Robolectric: the natives of
 * VideoEditor that the app reaches. It renders no pictures.
 * - Preview (nativePlay): paces frames in real time at the preview frame rate (30) from the start time to the end
 *   of the timeline (the end of the last edlInterval), calling swap() once per frame and reporting
 *   onProgressUpdate(0, percent of the timeline) after each, 100 at the end; stops promptly on nativePause or
 *   nativeCancel. nativeSeek: setUpEgl, one swap, closeEgl. Audio (nativeGetNextAudioFrame) is silence: 16-bit
 *   stereo 44.1 kHz PCM in 5120-byte chunks, paced in real time.
 * - Export (nativeSave): when every medium is a video whose pieces can be appended (same codec setup), the MP4 holds
 *   the mediaInterval of each clip in timeline order, video and (when every clip has a compatible one) audio samples
 *   copied from the sources (each piece starts at the sync sample at or before its start; speed changes, effects
 *   and music are not applied). Otherwise (still images of a timelapse, mixed sources) it is a plain H.264 MP4 of the
 *   timeline duration at the save size and frame rate: the frames of an image medium show that image (decoded with
 *   BitmapFactory, scaled to the frame, no pan/zoom), all other frames are black. Written to the given file
 *   descriptor when > 0 (the engine owns it and closes it when the JVM opens java.io to reflection, see
 *   EngineMedia.openOutput), else to savePath.
 */
package com.dranoto.host.engine;

import android.util.Log;

import com.dranoto.dsg.mmap.api.videoeditor.EffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.GetAudioParam;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MediaType;
import com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewParam;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewSurface;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.dsg.mmap.api.videoeditor.TimelineType;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;

import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Implements(VideoEditor.class)
public class ShadowVideoEditor {

    private static final String TAG = "ShadowVideoEditor";

    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int AUDIO_BYTES_PER_SECOND = 44100 * 2 * 2;
    private static final int AUDIO_CHUNK_BYTES = 5120;
    private static final byte[] SILENCE = new byte[AUDIO_CHUNK_BYTES];

    private volatile boolean initialized;
    private volatile MediaDescriptor[] media;
    private volatile MusicDescriptor[] music;
    private volatile EffectsDescriptor[] videoEffects;
    private volatile PreviewParam previewParam;
    /** The end of the last edlInterval, ms. */
    private volatile int timelineMs;

    private volatile boolean paused;
    private volatile boolean cancelled;
    private final Object stopLock = new Object();

    /** Timeline position of the next audio chunk, ms, and the real time it is due. */
    private volatile double audioPositionMs;
    private volatile long audioDueNs;

    /** The return codes of VideoEditor (MV_OK, MV_CANCEL, ...), read from the class. */
    private static int code(String name) {
        Integer value = ReflectionHelpers.getStaticField(VideoEditor.class, name);
        return value;
    }

    @Implementation
    protected boolean nativeIsNeedToInit() {
        return !initialized;
    }

    @Implementation
    protected int nativeInit() {
        media = null;
        music = null;
        videoEffects = null;
        previewParam = null;
        timelineMs = 0;
        initialized = true;
        return code("MV_OK");
    }

    @Implementation
    protected int nativeClose() {
        initialized = false;
        return code("MV_OK");
    }

    @Implementation
    protected int nativeSetMedia(MediaDescriptor[] mediaDescriptors) {
        media = mediaDescriptors;
        timelineMs = timelineEnd(mediaDescriptors);
        return code("MV_OK");
    }

    @Implementation
    protected int nativeSetMusic(MusicDescriptor[] musicDescriptors) {
        music = musicDescriptors;
        return code("MV_OK");
    }

    @Implementation
    protected int nativeSetVideoEffects(EffectsDescriptor[] effectsDescriptors) {
        videoEffects = effectsDescriptors;
        return code("MV_OK");
    }

    @Implementation
    protected int nativeSetPreviewParam(PreviewParam param) {
        previewParam = param;
        return code("MV_OK");
    }

    @Implementation
    protected int nativeBuildTimeline(TimelineType type) {
        timelineMs = timelineEnd(media);
        return code("MV_OK");
    }

    private static int timelineEnd(MediaDescriptor[] descriptors) {
        int end = 0;
        if (descriptors != null) {
            for (MediaDescriptor descriptor : descriptors) {
                if (descriptor != null && descriptor.edlInterval != null) {
                    end = Math.max(end, descriptor.edlInterval.endTimeMSec);
                }
            }
        }
        return end;
    }

    // ---------------------------------------------------------------------------------------------- preview

    @Implementation
    protected int nativePlay(int startTime, PreviewSurface surface, OnProgressUpdateListener listener) {
        paused = false;
        cancelled = false;
        int end = timelineMs;
        int start = Math.max(0, Math.min(startTime, end));
        int frameRate = previewParam != null && previewParam.frameRate > 0
                ? previewParam.frameRate : DEFAULT_FRAME_RATE;
        audioPositionMs = start;
        audioDueNs = 0;
        if (surface != null) {
            surface.setUpEgl();
        }
        try {
            long startNs = System.nanoTime();
            long frame = 0;
            int time = start;
            while (true) {
                if (isStopped()) {
                    return stopCode();
                }
                if (surface != null) {
                    surface.swap();
                }
                if (listener != null) {
                    listener.onProgressUpdate(0, end > 0 ? time * 100f / end : 100f);
                }
                if (time >= end) {
                    return code("MV_OK");
                }
                frame++;
                if (!waitUntil(startNs + frame * 1000000000L / frameRate)) {
                    return stopCode();
                }
                time = (int) Math.min(end, start + frame * 1000L / frameRate);
            }
        } finally {
            if (surface != null) {
                surface.closeEgl();
            }
        }
    }

    @Implementation
    protected int nativeSeek(int startTime, PreviewSurface surface, OnProgressUpdateListener listener) {
        if (surface != null) {
            surface.setUpEgl();
            surface.swap();
            surface.closeEgl();
        }
        return code("MV_OK");
    }

    @Implementation
    protected int nativeGetNextAudioFrame(GetAudioParam param) {
        if (param.buffer == null) {
            param.bufferSizeBytes = 0;
            return code("MV_ERROR");
        }
        int size = Math.min(param.buffer.capacity(), AUDIO_CHUNK_BYTES) & ~3;
        // Written like native code through the address: the buffer's position stays where the caller put it.
        ByteBuffer target = param.buffer.duplicate();
        target.clear();
        target.put(SILENCE, 0, size);
        param.bufferSizeBytes = size;
        param.timeStampMsec = (long) audioPositionMs;
        audioPositionMs += size * 1000.0 / AUDIO_BYTES_PER_SECOND;
        long chunkNs = size * 1000000000L / AUDIO_BYTES_PER_SECOND;
        long now = System.nanoTime();
        if (audioDueNs == 0 || now - audioDueNs > 1000000000L) {
            audioDueNs = now;
        }
        audioDueNs += chunkNs;
        long sleepNs = audioDueNs - now;
        if (sleepNs > 0) {
            try {
                Thread.sleep(sleepNs / 1000000, (int) (sleepNs % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return code("MV_OK");
    }

    @Implementation
    protected int nativePause() {
        paused = true;
        synchronized (stopLock) {
            stopLock.notifyAll();
        }
        return code("MV_OK");
    }

    @Implementation
    protected int nativeCancel() {
        cancelled = true;
        synchronized (stopLock) {
            stopLock.notifyAll();
        }
        return code("MV_OK");
    }

    private boolean isStopped() {
        return paused || cancelled;
    }

    private int stopCode() {
        return cancelled ? code("MV_CANCEL") : code("MV_PAUSED");
    }

    /** Waits until the System.nanoTime() deadline; false when stopped first. */
    private boolean waitUntil(long deadlineNs) {
        synchronized (stopLock) {
            while (!isStopped()) {
                long left = deadlineNs - System.nanoTime();
                if (left <= 0) {
                    return true;
                }
                try {
                    stopLock.wait(left / 1000000, (int) (left % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------- export

    @Implementation
    protected int nativeSave(SaveParam saveParam, final OnProgressUpdateListener listener) {
        paused = false;
        cancelled = false;
        final List<MediaDescriptor> clips = inTimelineOrder(media);
        final int width = saveParam.width > 0 ? saveParam.width : 1280;
        final int height = saveParam.height > 0 ? saveParam.height : 720;
        int frameRate = saveParam.frameRate > 0 ? saveParam.frameRate : DEFAULT_FRAME_RATE;
        EngineMedia.Job job = new EngineMedia.Job() {
            @Override
            public boolean isStopped() {
                return ShadowVideoEditor.this.isStopped();
            }

            @Override
            public void onProgress(float percent) {
                if (listener != null) {
                    listener.onProgressUpdate(0, percent);
                }
            }
        };
        job.onProgress(0);
        EngineMedia.Cut cut = null;
        FileChannel out = null;
        try {
            cut = prepareCut(clips);
            out = EngineMedia.openOutput(saveParam.savePath, saveParam.savedFileDescriptor);
            if (cut != null) {
                cut.writeTo(out, job);
                out.close();
            } else {
                EngineMedia.encodePlain(out, width, height, frameRate, timelineMs, new EngineMedia.Frames() {
                    private MediaDescriptor shown;
                    private Picture picture;

                    @Override
                    public Picture pictureAt(long timeMs) {
                        MediaDescriptor at = null;
                        for (MediaDescriptor clip : clips) {
                            if (clip.edlInterval.startTimeMSec <= timeMs && timeMs < clip.edlInterval.endTimeMSec) {
                                at = clip;
                                break;
                            }
                        }
                        if (at == null || at.type != MediaType.MV_MVVE_MEDIA_IMAGE) {
                            return null;
                        }
                        if (at != shown) {
                            shown = at;
                            picture = EngineMedia.imagePicture(at.mediaPath, width, height);
                        }
                        return picture;
                    }
                }, job);
            }
            out = null;
            job.onProgress(100);
            return code("MV_OK");
        } catch (EngineMedia.StoppedException e) {
            closeQuietly(out);
            EngineMedia.deletePartial(saveParam.savePath, saveParam.savedFileDescriptor);
            return stopCode();
        } catch (IOException e) {
            Log.e(TAG, "nativeSave: " + e);
            closeQuietly(out);
            EngineMedia.deletePartial(saveParam.savePath, saveParam.savedFileDescriptor);
            return code("MV_FILE_IO_ERROR");
        } catch (RuntimeException e) {
            Log.e(TAG, "nativeSave", e);
            closeQuietly(out);
            EngineMedia.deletePartial(saveParam.savePath, saveParam.savedFileDescriptor);
            return code("MV_ERROR");
        } finally {
            if (cut != null) {
                cut.close();
            }
        }
    }

    /** The media with an edlInterval, by timeline start. */
    private static List<MediaDescriptor> inTimelineOrder(MediaDescriptor[] descriptors) {
        List<MediaDescriptor> list = new ArrayList<MediaDescriptor>();
        if (descriptors != null) {
            for (MediaDescriptor descriptor : descriptors) {
                if (descriptor != null && descriptor.edlInterval != null) {
                    list.add(descriptor);
                }
            }
        }
        Collections.sort(list, new Comparator<MediaDescriptor>() {
            @Override
            public int compare(MediaDescriptor a, MediaDescriptor b) {
                return Integer.compare(a.edlInterval.startTimeMSec, b.edlInterval.startTimeMSec);
            }
        });
        return list;
    }

    /** The appended clips, or null when some medium is not a video or the clips cannot be appended. */
    private static EngineMedia.Cut prepareCut(List<MediaDescriptor> clips) {
        List<EngineMedia.Span> spans = new ArrayList<EngineMedia.Span>();
        for (MediaDescriptor clip : clips) {
            if (clip.type != MediaType.MV_MVVE_MEDIA_VIDEO || clip.mediaPath == null) {
                return null;
            }
            spans.add(clip.mediaInterval != null
                    ? new EngineMedia.Span(clip.mediaPath, clip.mediaInterval.startTimeMSec,
                    clip.mediaInterval.endTimeMSec)
                    : new EngineMedia.Span(clip.mediaPath, 0, Integer.MAX_VALUE));
        }
        try {
            return EngineMedia.Cut.prepare(spans);
        } catch (IOException e) {
            Log.w(TAG, "clips cannot be appended: " + e);
            return null;
        } catch (RuntimeException e) {
            Log.w(TAG, "clips cannot be appended: " + e);
            return null;
        }
    }

    private static void closeQuietly(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // the partial output is dropped anyway
            }
        }
    }
}
