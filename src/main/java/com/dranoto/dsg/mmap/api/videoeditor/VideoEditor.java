/*
 * Wraps a native video-editing engine, loaded from the mmap_jni library, behind a Java API for
 * describing a project, previewing it and encoding it. Callers run init, then hand over media,
 * effects, transitions, music, sounds and audio effects through the set methods. They then call
 * play, seek or save, each of which builds a manual timeline first unless one is already built,
 * and close returns the object to its uninitialized state. Most native calls go through
 * invokeSynchronized, so they run one at a time on this instance's monitor, while pause, cancel,
 * the volume updates, the template calls and audio pulling call native code directly.
 * playWithAudio adds a raised-priority thread that pulls audio frames and hands them to a callback
 * while the preview renders.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import android.util.Log;

import com.dranoto.dsg.sdk.Engine;

import java.nio.ByteBuffer;

public class VideoEditor {

    private static final String TAG = VideoEditor.class.getName();
    /**
     * Set only by the static initializer after System.loadLibrary returns; init polls it before
     * its first native call.
     */
    private static boolean libLoaded = false;

    /** Success */
    private static int MV_OK = 0;

    /** Unspecific error */
    private static int MV_ERROR = 1;

    /** Operation canceled by user */
    private static int MV_CANCEL = 2;

    /** Function time out */
    private static  int MV_TIMEOUT = 3;

    /** Buffer overflow */
    private static int MV_OVERFLOW = 4;

    /** Buffer underflow */
    private static int MV_UNDERFLOW = 5;

    /** EOF of stream */
    private static int MV_EOF = 6;

    /** Memory alloc/free fail */
    private static int MV_MEMORY_FAIL = 7;

    /** Not enough data */
    private static int MV_NOT_ENOUGH_DATA = 8;

    /** Unsupported media format */
    private static int MV_UNSUPPORTED = 9;

    /** File I/O error */
    private static int MV_FILE_IO_ERROR = 10;

    /** Bad input data */
    private static int MV_BAD_DATA_ERROR = 11;

    /** Paused by user explictly */
    private static  int MV_PAUSED = 12;

    /** Object not found */
    private static int MV_NOT_FOUND = 13;

    /**
     * Last progress value seen by playWithAudio's listener wrapper; play and seek pass the
     * caller's listener straight through and leave it unchanged.
     */
    private float currentPreviewProgress;

    public VideoEditor() {
    }

    VideoEditor(boolean flag) {
    }

    /**
     * Runs the callback while holding this instance's monitor, the same lock setState and
     * appendCurrentSetState use, so only one such native call runs at a time; Java monitors are
     * reentrant, so playWithAudio, which is synchronized itself, can still call it.
     */
    private synchronized <V> V invokeSynchronized(Invokable<V> invokable) {
        return invokable.invoke();
    }

    /**
     * Size in bytes of the buffer getNextAudioFrame allocates when given no parameter object: 20 *
     * 256 = 5120, the same as GET_AUDIO_BUFFER_SIZE.
     */
    private static final int AUDIO_BUFFER_SIZE = 20 * 256;
    private static int AUDIO_DROP_FRAME_INTERVAL = 50;
    static {
        if (!libLoaded) {
            // Runs once at class initialization, before any instance exists; if loading fails, the
            // error escapes class initialization and no VideoEditor can be created.
            System.loadLibrary("mmap_jni");
            libLoaded = true;
        }
    }
    /**
     * Largest edlInterval end time in milliseconds from the last setMedia call, 0 when there is
     * none.
     */
    private int maxEdlTime;

    private State state = State.UN_INITIALIZED;
    /**
     * Sum of the SET_* flag values added by each set call since the last init or close; for
     * example, setMedia then setMusic leaves 4 + 8 = 12.
     */
    private int currentSetState = 0;

    private synchronized void setState(State state) {
        this.state = state;
    }

    /**
     * The native setter has already run by the time this is called, and the flag is added before
     * the state check, so an uninitialized editor still reaches native code and only then throws.
     * Any other state, BUILT included, becomes READLY, which makes the next play, seek or save
     * rebuild the timeline.
     */
    private synchronized void appendCurrentSetState(int newState) {
        currentSetState += newState;
        if (this.state == State.UN_INITIALIZED) {
            throw new RuntimeException("Set****** called before initiliziing");
        } else {
            this.state = State.READLY;
        }
    }

    /**
     * The nativeInit result is discarded, so the state becomes INITIALIZED even if the native side
     * reports an error.
     */
    public void init() {
        Log.i(TAG, String.format("::init: libLoaded=%b", libLoaded));
        // Polls every millisecond; an interrupt is only logged, and the loop keeps waiting.
        while (!libLoaded) {
            try {
                Thread.sleep(1);
                Log.i(TAG, String.format("::init: libLoaded=%b", libLoaded));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeInit();
            }
        });
        setState(State.INITIALIZED);
        currentSetState = 0;
    }

    native int nativeInit();

    /**
     * Drops back to UN_INITIALIZED, so setMedia, the other flag-adding setters, play, seek and
     * save throw until init runs again.
     */
    public void close() {
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeClose();
            }
        });
        setState(State.UN_INITIALIZED);
        currentSetState = 0;
    }

    native int nativeClose();

    /**
     * <p>Call before calling set<i>**</i></p>
     *
     * @param mediaDescriptors a list of input media descriptions, each {@code MediaDescriptor}
     *                         describes one input media item
     */
    public void setMedia(final MediaDescriptor[] mediaDescriptors) {
        // Recomputed from scratch on every call; a null array leaves it at 0 and is still passed
        // to the native side.
        maxEdlTime = 0;
        if (mediaDescriptors != null) {
            for (int i = 0; i < mediaDescriptors.length; i++) {
                MediaDescriptor mDesc = mediaDescriptors[i];
                // May replace the descriptor's segEffects in place, so the caller's array is
                // changed before it reaches nativeSetMedia; a null element fails here with
                // NullPointerException.
                checkAndAddSegmentEffect(mDesc);

                // Example: intervals ending at 3000 and 5000 ms give 5000; entries without an
                // edlInterval are skipped.
                if (mDesc.edlInterval != null && maxEdlTime < mDesc.edlInterval.endTimeMSec) {
                    maxEdlTime = mDesc.edlInterval.endTimeMSec;
                }
            }
        }
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetMedia(mediaDescriptors);
            }
        });
        appendCurrentSetState(SET_MEDIA);
    }

    /**
     * The flag values are distinct powers of two: audio effects 1, effect sounds 2, media 4, music
     * 8, video effects 16, transitions 32.
     */
    private static int SET_MEDIA = 1 << 2;

    // Adds a full-frame crop effect to media that has captions, color filters or overlays
    // but no segment effects of its own.
    void checkAndAddSegmentEffect(MediaDescriptor mDesc) {
        // Descriptors that already have at least one segment effect are left alone, so a second
        // setMedia with the same array does not add another crop.
        if (mDesc.segEffects == null || mDesc.segEffects.length <= 0) {
            if (mDesc.captionText != null && mDesc.captionText.length > 0
                || mDesc.colorFilter != null && mDesc.colorFilter.length > 0
                || mDesc.imageOverlay != null && mDesc.imageOverlay.length > 0) {
                // The added effect spans the media's own edlInterval and carries four parameters,
                // each a single animation segment at time 0: TexPosX0 and TexPosY0 at 0, TexPosX3
                // and TexPosY3 at 100.
                EffectsDescriptor desc = new EffectsDescriptor();
                desc.effectID = EffectID.E_MVVE_CROP_EFFECT;
                desc.edlInterval = mDesc.edlInterval;
                desc.paramList = new EffectParam[4];
                // The parameter id sent to native code is the enum constant's ordinal, so
                // reordering that enum changes the ids.
                desc.paramList[0] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosX0.ordinal(), 1,
                    new AnimSeg[]{new AnimSeg()});
                desc.paramList[0].seg[0].time = 0;
                desc.paramList[0].seg[0].value = 0;
                desc.paramList[1] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosY0.ordinal(), 1,
                    new AnimSeg[]{new AnimSeg()});
                desc.paramList[1].seg[0].time = 0;
                desc.paramList[1].seg[0].value = 0;
                desc.paramList[2] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosX3.ordinal(), 1,
                    new AnimSeg[]{new AnimSeg()});
                desc.paramList[2].seg[0].time = 0;
                desc.paramList[2].seg[0].value = 100;
                desc.paramList[3] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosY3.ordinal(), 1,
                    new AnimSeg[]{new AnimSeg()});
                desc.paramList[3].seg[0].time = 0;
                desc.paramList[3].seg[0].value = 100;
                mDesc.segEffects = new EffectsDescriptor[]{desc};
            }
        }
    }

    native int nativeSetMedia(MediaDescriptor[] mediaDescriptors);

    /**
     * Lets each public method wrap its native call as a callback, so invokeSynchronized can run it
     * under the lock and hand back its result.
     */
    private interface Invokable<V> {
        V invoke();
    }

    /**
     * <p>Call before calling set<i>**</i></p>
     *
     * @param effectsDescriptors a list of video effect, each {@code EffectsDescriptor} describes
     *                           one video effect
     */
    public void setVideoEffects(final EffectsDescriptor[] effectsDescriptors) {
        // Like the other flag-adding setters, it ignores the native return code and then moves the
        // state to READLY.
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetVideoEffects(effectsDescriptors);
            }
        });
        appendCurrentSetState(SET_VIDEO_EFFECT);
    }

    native int nativeSetVideoEffects(EffectsDescriptor[] effectsDescriptors);

    private static int SET_VIDEO_EFFECT = 1 << 4;

    /**
     * <p>Call before calling set<i>**</i></p>
     *
     * @param transitionsDescriptors a list of video transitions, each
     *                               {@code TransitionsDescriptor} describes one video transition
     */
    public void setVideoTransitions(final TransitionsDescriptor[] transitionsDescriptors) {
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetVideoTransitions(transitionsDescriptors);
            }
        });
        appendCurrentSetState(SET_VIDEO_TRANSITION);
    }

    native int nativeSetVideoTransitions(TransitionsDescriptor[] transitionsDescriptors);

    private static int SET_VIDEO_TRANSITION = 1 << 5;

    /**
     * <p>Call before calling set<i>**</i></p>
     *
     * @param musicDescriptors a list of music items, each {@code MusicDescriptor} describes one
     *                         music item
     */
    public void setMusic(final MusicDescriptor[] musicDescriptors) {
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetMusic(musicDescriptors);
            }
        });
        appendCurrentSetState(SET_MUSIC);
    }

    native int nativeSetMusic(MusicDescriptor[] musicDescriptors);

    private static int SET_MUSIC = 1 << 3;

    /**
     * <p>Call before calling set<i>**</i></p>
     *
     * @param musicDescriptors a list of effect sounds, each {@code MusicDescriptor} describes one
     *                         effect sounds item
     */
    public void setEffectSounds(final MusicDescriptor[] musicDescriptors) {
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetEffectSounds(musicDescriptors);
            }
        });
        appendCurrentSetState(SET_EFFECT_SOUND);
    }

    native int nativeSetEffectSounds(MusicDescriptor[] musicDescriptors);

    private static int SET_EFFECT_SOUND = 1 << 1;

    /**
     * <p>Call before calling set<i>**</i></p>
     *
     * @param audioEffectsDescriptors a list of audio effects, each {@code AudioEffectsDescriptor}
     *                                describes one audio effect item
     */
    public void setAudioEffects(final AudioEffectsDescriptor[] audioEffectsDescriptors) {
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetAudioEffects(audioEffectsDescriptors);
            }
        });
        appendCurrentSetState(SET_AUDIO_EFFECT);
    }

    native int nativeSetAudioEffects(AudioEffectsDescriptor[] audioEffectsDescriptors);

    private static int SET_AUDIO_EFFECT = 1;

    /**
     * Set preview settings
     * @param previewParam Preview settings
     */
    public void setPreviewParam(final PreviewParam previewParam) {
        // Not checked against the state here, and it does not mark the timeline for rebuilding.
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetPreviewParam(previewParam);
            }
        });
    }

    native int nativeSetPreviewParam(PreviewParam previewParam);

    /**
     * Start preview from specified startTime
     * @param startTime start position
     * @param surface Surface to do rendering
     * @param listener Progress update callback
     */
    public void play(
        final int startTime, final PreviewSurface surface,
        final OnProgressUpdateListener listener
    ) {
        // Holds the lock for the whole native play call, so other locked calls wait for it, while
        // pause and cancel, which skip the lock, can still reach the native side; the return code
        // is dropped.
        invokeSynchronized(new Invokable<Integer>() {
            @Override
            public Integer invoke() {
                // Preview mode is switched on before the timeline is built; save switches it off
                // at the same point.
                Engine.getInstance().setPreviewEx(true);
                checkAndCallBuildTimeline();
                return nativePlay(startTime, surface, listener);
            }
        });
    }

    /**
     * Builds the timeline lazily: READLY builds a manual timeline and becomes BUILT, BUILT and the
     * later states reuse the existing one, and the two earlier states throw.
     */
    private void checkAndCallBuildTimeline() {
        switch (state) {
            case UN_INITIALIZED:
                throw new RuntimeException("called without initilizing");
            case INITIALIZED:
                throw new RuntimeException("called before setting parameters");
            case READLY:
                // The result is ignored, so the state becomes BUILT even if the native build
                // reports an error.
                nativeBuildTimeline(TimelineType.E_MVVE_TIMELINE_MANUAL);
                setState(State.BUILT);
            default:
                break;
        }
    }

    native int nativePlay(int startTime, PreviewSurface surface, OnProgressUpdateListener listener);

    /**
     * Start preview from specified startTime
     * @param startTime start position
     * @param surface Surface to do rendering
     * @param listener Progress update callback
     * @param audioOutCallback Audio out callback
     */
    public synchronized void playWithAudio(
        final int startTime, final PreviewSurface surface, final OnProgressUpdateListener listener,
        final AudioOutCallback audioOutCallback
    ) {
        // Created fresh on each call, so the audio thread and surface wrapper of one preview share
        // a flag and monitor that no other preview sees.
        final PreviewStatusLock mPreviewStatusLock = new PreviewStatusLock();
        mPreviewStatusLock.previewStoped = false;

        // Without a callback, no audio thread is started and no frames are pulled.
        if (null != audioOutCallback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, String.format("::run: getPriority=%d %d",
                        android.os.Process.myTid(),
                        android.os.Process.getThreadPriority(android.os.Process.myTid())));
                    // Lower values are more urgent on Android, and -20 is the lowest nice value
                    // Linux allows; only this audio thread is affected.
                    android.os.Process.setThreadPriority(-20);
                    Log.i(TAG, String.format("::run: getPriority=%d %d",
                        android.os.Process.myTid(),
                        android.os.Process.getThreadPriority(android.os.Process.myTid())));
                    // One 5120-byte array is reused for every frame, so the callback gets the same
                    // array each time, overwritten by the next frame; consumers that keep data
                    // must copy it.
                    byte[] audioFrame = new byte[GET_AUDIO_BUFFER_SIZE];
                    GetAudioParam audioParam = new GetAudioParam();
                    audioParam.bufferSizeBytes = GET_AUDIO_BUFFER_SIZE;
                    audioParam.buffer = ByteBuffer.allocateDirect(GET_AUDIO_BUFFER_SIZE);
                    // Wait for the first rendered frame before pulling audio
                    synchronized (mPreviewStatusLock.audioStartLock) {
                        try {
                            // A preview that ended before this thread took the lock skips the wait
                            // and the loop below.
                            if (!mPreviewStatusLock.previewStoped)
                                mPreviewStatusLock.audioStartLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    while (!mPreviewStatusLock.previewStoped) {
                        // Rewinds so that the native fill and the copy into audioFrame both start
                        // at position 0; the copy length is whatever bufferSizeBytes holds after
                        // the native call.
                        audioParam.buffer.rewind();
                        getNextAudioFrame(audioParam);
                        audioParam.buffer.get(audioFrame, 0, audioParam.bufferSizeBytes);
                        if (audioOutCallback != null) {
                            audioOutCallback.onAudioFrameUpdate(audioFrame,
                                audioParam.bufferSizeBytes, audioParam.timeStampMsec);
                        }
                    }
                }
            }).start();
        }
        // Records progress in currentPreviewProgress before forwarding it, and tolerates a null
        // caller listener.
        final OnProgressUpdateListener innerListener = new OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int timeStampMSec, float progress) {
                currentPreviewProgress = progress;
                if (listener != null) {
                    listener.onProgressUpdate(timeStampMSec, progress);
                }
            }
        };
        // Wraps the caller's surface so that each swap also wakes the audio thread; only the first
        // swap releases it, since later notifies find no thread waiting. All three methods
        // tolerate a null surface.
        final PreviewSurface innerSurface = new PreviewSurface() {
            @Override
            public void swap() {
                synchronized (mPreviewStatusLock.audioStartLock) {
                    mPreviewStatusLock.audioStartLock.notifyAll();
                }
                if (surface != null) {
                    surface.swap();
                }
            }

            @Override
            public void setUpEgl() {
                if (surface != null) {
                    surface.setUpEgl();
                }
            }

            @Override
            public void closeEgl() {
                if (surface != null) {
                    surface.closeEgl();
                }
            }
        };

        // The monitor is already held here; getNextAudioFrame on the audio thread is not
        // synchronized, so audio pulling does not block on it.
        invokeSynchronized(new Invokable<Integer>() {
            @Override
            public Integer invoke() {
                Engine.getInstance().setPreviewEx(true);
                checkAndCallBuildTimeline();
                return nativePlay(startTime, innerSurface,
                    innerListener);
            }
        });
        // Runs only after nativePlay returns, which ends the audio loop after its current frame;
        // the notify also releases an audio thread still waiting for a first frame.
        synchronized (mPreviewStatusLock.audioStartLock) {
            mPreviewStatusLock.previewStoped = true;
            mPreviewStatusLock.audioStartLock.notifyAll();
        }
    }

    /**
     * Per-preview handshake between rendering and the audio thread: audioStartLock is the monitor
     * for the first-frame wait, and previewStoped ends the audio loop.
     */
    private static class PreviewStatusLock {
        private boolean previewStoped;
        private Object audioStartLock = new Object();
    }

    /**
     * Passes the time, size and caller's buffer to nativeGetFrame under the lock; unlike play,
     * seek and save, it neither checks the state nor builds the timeline first, and it ignores the
     * return code.
     */
    public void getFrame(
        final int time, 
        final int width, 
        final int height,
        final ByteBuffer byteBuffer
    ) {
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeGetFrame(time, width, height, byteBuffer);
            }
        });
    }

    native int nativeGetFrame(
        int time, int width, int height, ByteBuffer byteBuffer);

    native int nativePause();

    /**
     * Not synchronized, so it can reach the native side while play, seek or save holds the lock.
     */
    public void pause() {
        nativePause();
    }

    native int nativeCancel();

    /**
     * Like pause, it bypasses the lock, so it can run during a locked call.
     */
    public void cancel() {
        nativeCancel();
    }

    /**
     * Seek to position, and keep playing
     * @param startTime playback starting position
     * @param surface Surface to do rendering
     * @param listener Progress update callback
     */
    public void seek(
        final int startTime, final PreviewSurface surface,
        final OnProgressUpdateListener listener
    ) {
        // Takes the same preview-mode and build steps as play, then passes the caller's surface
        // and listener to nativeSeek unwrapped.
        invokeSynchronized(new Invokable<Integer>() {
            @Override
            public Integer invoke() {
                Engine.getInstance().setPreviewEx(true);
                checkAndCallBuildTimeline();
                return nativeSeek(startTime, surface, listener);
            }
        });
    }

    native int nativeSeek(int startTime, PreviewSurface surface, OnProgressUpdateListener listener);

    /**
     * Encode the final product
     * @param saveParam save settings
     * @param listener Progress update callback
     */
    public void save(final SaveParam saveParam, final OnProgressUpdateListener listener) {
        // The native code is returned through the callback so it can be checked after the lock is
        // released.
        Integer errorCode = invokeSynchronized(new Invokable<Integer>() {
            @Override
            public Integer invoke() {
                Engine.getInstance().setPreviewEx(false);
                checkAndCallBuildTimeline();
                return nativeSave(saveParam, listener);
            }
        });
        // Only the success, paused and cancel codes are accepted; for example, 10, the file I/O
        // code, throws a RuntimeException that names it.
        if (errorCode != MV_OK && errorCode != MV_PAUSED && errorCode != MV_CANCEL) {
            throw new RuntimeException(
                "Video Editor save failed with error code:" + errorCode);
        }
    }

    native int nativeSave(SaveParam saveParam, OnProgressUpdateListener listener);

    /**
     * With a null argument, it allocates a new 5120-byte direct buffer on every call; passing a
     * reused GetAudioParam, as the playWithAudio thread does, avoids that. Not synchronized, and
     * the native result is discarded.
     */
    public GetAudioParam getNextAudioFrame(GetAudioParam outParam) {
        if (null == outParam) {
            outParam = new GetAudioParam();
            outParam.buffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
            outParam.bufferSizeBytes = AUDIO_BUFFER_SIZE;
        }
        nativeGetNextAudioFrame(outParam);
        return outParam;
    }

    native int nativeGetNextAudioFrame(GetAudioParam outParam);
    /**
     * Buffer size for the playWithAudio thread: 5 * 1024 = 5120 bytes.
     */
    private static int GET_AUDIO_BUFFER_SIZE = 5 * 1024;

    /**
     * <p>
     *     if you want to update volume after play timeline, you can call this method.
     * </p>
     * @param mediaDescriptors
     */
    public void updateMediaVolumes(final MediaDescriptor[] mediaDescriptors) {
        // Goes straight to native code without the lock or a state check, so volumes can change
        // while a locked play is running.
        nativeUpdateMediaVolumes(mediaDescriptors);
    }

    /**
     * <p>
     *     if you want to update volume after play timeline, you can call this method.
     * </p>
     * @param musicDescriptors
     */
    public void updateMusicVolumes(final MusicDescriptor[] musicDescriptors) {
        // Same unlocked path as updateMediaVolumes, applied to the music list.
        nativeUpdateMusicVolumes(musicDescriptors);
    }

    native int nativeUpdateMediaVolumes(MediaDescriptor[] mediaDescriptors);

    native int nativeUpdateMusicVolumes(MusicDescriptor[] musicDescriptors);

    /**
     * Builds with the caller's timeline type and marks BUILT whatever the prior state or native
     * result, so a later play, seek or save skips its own manual build until a set call moves the
     * state back to READLY.
     */
    public void buildTimeline(final TimelineType timelineType) {
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeBuildTimeline(timelineType);
            }
        });
        setState(State.BUILT);
    }

    native int nativeBuildTimeline(TimelineType type);

    /**
     * @param textEffectsDescriptors a list of all text effects
     */
    private void setTextEffects(final EffectsDescriptor[] textEffectsDescriptors) {
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetTextEffects(textEffectsDescriptors);
            }
        });
    }

    native int nativeSetTextEffects(EffectsDescriptor[] textEffectsDescriptors);

    /**
     * <p>Call before calling set<i>**</i></p>
     *
     * @param theme theme descriptor
     */
    public void setTheme(final Theme theme) {
        // Changes neither the state nor the flag sum, so once a timeline is built, this call alone
        // does not cause a rebuild.
        invokeSynchronized(new Invokable<Object>() {
            @Override
            public Object invoke() {
                return nativeSetTheme(theme);
            }
        });
    }

    native int nativeSetTheme(Theme theme);

    /**
     * <p>Call before calling set<i>**</i></p>
     *
     * @param pTemplateInfo template info
     */
    public void setTemplate(Template pTemplateInfo) {
        // Calls native code directly, outside the lock, and discards the result.
        nativeSetTemplate(pTemplateInfo);
    }

    native int nativeSetTemplate(Template pTemplateInfo);

    public TemplateSlotDesc[] getTemplateSlotList() {
        return nativeGetTemplateSlotList();
    }

    native TemplateSlotDesc[] nativeGetTemplateSlotList();

    public long getTemplateDuration() {
        return nativeGetTemplateDuration();
    }

    native long nativeGetTemplateDuration();

    /**
     * Runs under the lock; the Boolean from the callback is unboxed into the return value.
     */
    public boolean isNeedToInit() {
        return invokeSynchronized(new Invokable<Boolean>() {
            @Override
            public Boolean invoke() {
                return nativeIsNeedToInit();
            }
        });
    }


    native boolean nativeIsNeedToInit();

    /**
     * init sets INITIALIZED, the flag-adding setters set READLY, building sets BUILT and close
     * sets UN_INITIALIZED.
     */
    public enum State {
        UN_INITIALIZED,
        INITIALIZED,
        READLY,
        BUILT,
        PLAYING,
        SAVING,
    }
}
