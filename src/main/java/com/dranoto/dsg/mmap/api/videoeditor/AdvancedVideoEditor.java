/*
 * Serialises editing calls onto one looper thread. The constructor starts a LooperThread whose
 * Handler runs each InvokableImpl, and invokeSynchronized posts the task and blocks the caller
 * until the handler has stored the result and notified it. Setup, preview and frame calls take
 * that path, while save, pause, cancel and audio pulls call the wrapped VideoEditor on the
 * caller's thread. Any Integer result other than MV_OK or MV_PAUSED clears the initilized flag.
 * playWithAudio adds a second thread that waits for a swapped frame and then pulls audio until
 * playback returns.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmapcodec.MediaCodecTextureDecoderProxy;
import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Advanced Video Editor:
 * Runs the editing calls on a dedicated looper thread that owns the EGL context.
 */
public class AdvancedVideoEditor {
    /**
     * PRE_START is reported before seek or play starts, POST_START on each swapped preview frame,
     * and POST_END after play returns.
     */
    public static final int PROGRESS_STATE_PRE_START = -101;
    public static final int PROGRESS_STATE_POST_START = -102;
    public static final int PROGRESS_STATE_PRE_END = -103;
    public static final int PROGRESS_STATE_POST_END = -104;
    private static final String TAG = AdvancedVideoEditor.class.getCanonicalName();
    /**
     * 5 * 1024 = 5120 bytes. This is the direct buffer size when getNextAudioFrame builds its own
     * GetAudioParam. Through GET_AUDIO_BUFFER_SIZE it is also the size of the audio thread's array
     * and buffer.
     */
    private static final int AUDIO_BUFFER_SIZE = 5 * 1024;
    private static int GET_AUDIO_BUFFER_SIZE = AUDIO_BUFFER_SIZE;
    private static int AUDIO_DROP_FRAME_INTERVAL = 50;
    /**
     * A result equal to either of these status codes keeps the editor marked initialised; any
     * other Integer clears the flag.
     */
    private static int MV_OK = 0;
    private static int MV_PAUSED = 12;
    private static final int INDEX_THREAD = 0;
    private VideoEditor videoEditor;
    private PreviewParam previewParam;
    private boolean previewStoped;
    /**
     * Last progress value seen by the wrapping listener in playWithAudio.
     */
    private float currentPreviewProgress;
    /**
     * Set by init from nativeInit's result, and cleared by close or by any failing
     * invokeSynchronized result.
     */
    private boolean initilized = false;
    /**
     * Holds the looper thread's Handler, which stays null until that thread has built it. It is
     * also the monitor for the request and response handshake.
     */
    private Handler[] handlers = new Handler[1];
    /**
     * Monitor on which the playWithAudio audio thread waits until the preview surface's swap
     * notifies it.
     */
    private Object audioStartLock = new Object();

    /**
     * The looper thread starts asynchronously, so handlers may still be null when this returns.
     */
    public AdvancedVideoEditor() {
        new LooperThread(INDEX_THREAD).start();
        videoEditor = new VideoEditor(false);
    }

    /**
     * Invoke the method in the specified thread
     * @param i the invokable to run
     * @return the result of the invocation
     */
    private synchronized Object invokeSynchronized(InvokableImpl i) {
        // The method is synchronized, so only one task is in flight at a time. A long play blocks
        // every other caller until it returns. This loop polls every 2 ms until the looper thread
        // has published its Handler; an interrupt is printed and polling goes on.
        while (handlers[INDEX_THREAD] == null) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        final Message message = Message.obtain();
        message.obj = i;

        // The caller holds the handler's monitor from sendMessage through wait, and handleMessage
        // must take the same monitor to notify. So the notify cannot arrive before this thread is
        // waiting. wait releases the monitor, which lets the looper thread in.
        synchronized (handlers[INDEX_THREAD]) {
            try {
                handlers[INDEX_THREAD].sendMessage(message);
                handlers[INDEX_THREAD].wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // Only Integer results are checked, so null results such as attachSurface's leave
        // initilized as it is. For example 12 keeps the flag, while 1 clears it.
        Object result = i.getResult();
        if (result instanceof Integer) {
            Integer res = (Integer) result;
            Log.i(TAG, String.format("::invokeSynchronized: %d",res));
            if (res != MV_OK && res != MV_PAUSED) {
                initilized = false;
            }
        }
        return result;
    }

    public void init() {
        Engine.getInstance().setSingleVideoMode(true);
        // EGL setup and nativeInit run on the looper thread, so the EGL context is current there.
        // Later GL work such as attachSurface, seek and play goes through the same thread.
        Object result = invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                Engine.getInstance().setAdvancedMode(true);
                EGLHelplerUtil.getInstance().setUpEGL();
                return nativeInit();
            }
        });
        // Set only when nativeInit returned MV_OK or MV_PAUSED, matching invokeSynchronized.
        Integer res = (Integer) result;
        initilized = res == MV_OK || res == MV_PAUSED;
    }

    public void close() {
        // The mode flag is reset on the caller's thread before the looper tears things down.
        Engine.getInstance().setSingleVideoMode(false);
        // EGL, the cached texture decoders and the native editor are released on the looper
        // thread.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                EGLHelplerUtil.getInstance().closeEGL();
                MediaCodecTextureDecoderProxy.closeAll();
                return nativeClose();
            }
        });
        // A second task quits the looper; here myLooper is the looper thread's own. handleMessage
        // still notifies after invoke returns, so this call does not hang.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                Looper.myLooper().quit();
                return null;
            }
        });

        initilized = false;
    }

    public void attachSurface(final SurfaceHolder holder) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {

                // Creates the EGL window surface on the looper thread and sizes the GL viewport to
                // the holder's frame. For example, a 1080x1920 frame gives glViewport(0, 0, 1080,
                // 1920).
                EGLHelplerUtil.getInstance().createSurface(holder);
                final int width = holder.getSurfaceFrame().width();
                final int height = holder.getSurfaceFrame().height();
                Log.i(TAG, String.format("::attachSurface: %d,%d", width, height));
                GLES20.glViewport(0, 0, width, height);
                return null;
            }
        });
    }

    public void setMedia(final MediaDescriptor[] mediaDescriptors) {
        // Each descriptor first goes to checkAndAddSegmentEffect on the caller's thread. A null
        // array skips that step but is still handed to nativeSetMedia.
        if (mediaDescriptors != null) {
            for (int i = 0; i < mediaDescriptors.length; i++) {
                MediaDescriptor mediaDescriptor = mediaDescriptors[i];
                videoEditor.checkAndAddSegmentEffect(mediaDescriptor);
            }
        }
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetMedia(mediaDescriptors);
            }
        });
    }

    public void setVideoEffects(final EffectsDescriptor[] effectsDescriptors) {
        // Like the other setters here, this hands the array as is to the native call on the looper
        // thread. The status is used only to update initilized.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetVideoEffects(effectsDescriptors);
            }
        });
    }

    public void setVideoTransitions(final TransitionsDescriptor[] transitionsDescriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetVideoTransitions(transitionsDescriptors);
            }
        });
    }

    public void setMusic(final MusicDescriptor[] musicDescriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetMusic(musicDescriptors);
            }
        });
    }

    public void setEffectSounds(final MusicDescriptor[] effectSoundsDescriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetEffectSounds(effectSoundsDescriptors);
            }
        });
    }

    public void setAudioEffects(final AudioEffectsDescriptor[] audioEffectsDescriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetAudioEffects(audioEffectsDescriptors);
            }
        });
    }

    public void setPreviewParam(final PreviewParam previewParam) {
        // Stored before the task runs, because the swap callbacks in seek and playWithAudio read
        // width and height from this field.
        this.previewParam = previewParam;
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                // Only frameRate, width and height are copied into a fresh PreviewParam for the
                // native call.
                PreviewParam item = new PreviewParam();
                item.frameRate = AdvancedVideoEditor.this.previewParam.frameRate;
                item.height = AdvancedVideoEditor.this.previewParam.height;
                item.width = AdvancedVideoEditor.this.previewParam.width;
                Log.i(TAG, String.format("::setPreviewParam: %d,%d",item.width,item.height));
                return nativeSetPreviewParam(item);
            }
        });
    }

    /**
     * Save the video.
     */
    public void save(SaveParam param, OnProgressUpdateListener listener) {
        // Runs on the caller's thread, outside the looper and its lock, and blocks until
        // nativeSave returns. Only MV_OK passes, so a result of MV_PAUSED also throws.
        MediaCodecTextureDecoderProxy.clearCache();
        Integer res = nativeSave(param, listener);
        if (res != MV_OK)
            throw new RuntimeException("Video Editor save failed with error code:" + res);
    }

    /**
     * pause the save progress
     */
    public void pause() {
        // Bypasses invokeSynchronized, so this can be issued while another call holds that lock.
        nativePause();
    }

    /**
     * Cancel the Exporting
     */
    public void cancel() {
        // Also calls the native layer directly, outside the looper and its lock.
        nativeCancel();
    }

    /**
     * Retrieve the next audio frame.
     *
     * @param param the param to retrieve the params including timestamp
     * @return the param
     */
    public GetAudioParam getNextAudioFrame(GetAudioParam param) {
        // A null param is replaced by a fresh one with a 5120-byte direct buffer; a supplied param
        // is used as given. This runs on the calling thread, which in playWithAudio is the audio
        // thread.
        if (param == null) {
            param = new GetAudioParam();
            param.buffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
            param.bufferSizeBytes = AUDIO_BUFFER_SIZE;
        }

        nativeGetNextAudioFrame(param);
        return param;
    }

    /**
     * Request to get frame, the frame will be stored in the buffer
     *
     * @param timeMS the time stamp of the frame
     * @param width  the given width of the frame
     * @param height the given height of the frame
     * @param buffer the buffer to store result in
     */
    public void getFrame(final int timeMS, final int width, final int height, final ByteBuffer buffer) {
        // Blocks until the looper thread has written the frame into buffer.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeGetFrame(timeMS, width, height, buffer);
            }
        });
    }

    public void seek(final int startTimeMSEC, final PreviewSurface previewSurface, final OnProgressUpdateListener listener) {
        // PRE_START is reported on the caller's thread before the seek task is queued.
        if (listener != null) {
            listener.onProgressUpdate(PROGRESS_STATE_PRE_START, 0);
        }
        // Surface callback for the native seek. Each swap resets the viewport to the stored
        // preview size, presents the frame and reports POST_START with progress 0. setUpEgl and
        // closeEgl are empty here, since init and close handle EGL on the looper thread.
        PreviewSurface preview = new PreviewSurface() {

            @Override
            public void swap() {
                GLES20.glViewport(0, 0, previewParam.width, previewParam.height);
                EGLHelplerUtil.getInstance().swap();
                if(listener!=null) {
                    listener.onProgressUpdate(PROGRESS_STATE_POST_START, 0.0f);
                }

            }

            @Override
            public void setUpEgl() {
            }

            @Override
            public void closeEgl() {
            }
        };
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSeek(startTimeMSEC, preview, listener);
            }
        });
    }

    public void playWithAudio(final int startTimeMSEC, final OnProgressUpdateListener listener, final AudioOutCallback audioOutCallback) {
        if (listener != null) {
            listener.onProgressUpdate(PROGRESS_STATE_PRE_START, 0);
        }
        // Cleared before the audio thread starts and set again only after nativePlay returns,
        // which ends that thread's loop.
        previewStoped = false;
        if (audioOutCallback != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The heap array and the direct buffer are both GET_AUDIO_BUFFER_SIZE bytes
                    // and are reused for every frame.
                    final byte[] audio = new byte[GET_AUDIO_BUFFER_SIZE];
                    GetAudioParam audioParam = new GetAudioParam();
                    audioParam.bufferSizeBytes = GET_AUDIO_BUFFER_SIZE;
                    audioParam.buffer = ByteBuffer.allocateDirect(GET_AUDIO_BUFFER_SIZE);
                    // wait for the first video frame before pulling audio
                    synchronized (audioStartLock) {
                        try {
                            // An interrupt is printed, and the thread goes on to the loop.
                            audioStartLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Each pass rewinds the buffer so the get reads from position 0, then copies
                    // bufferSizeBytes bytes out. For example, a 4096-byte frame fills
                    // audio[0..4095], and 4096 is passed to the callback with its timestamp.
                    while (!previewStoped) {
                        ((Buffer) audioParam.buffer).rewind();
                        getNextAudioFrame(audioParam);
                        audioParam.buffer.get(audio, 0, audioParam.bufferSizeBytes);
                        if (audioOutCallback != null)
                            audioOutCallback.onAudioFrameUpdate(audio, audioParam.bufferSizeBytes, audioParam.timeStampMsec);
                    }
                }
            }).start();
        }

        // Wraps the caller's listener so every native progress update is also kept in
        // currentPreviewProgress.
        final OnProgressUpdateListener onProgressUpdateListener = new OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int progressState, float progress) {
                currentPreviewProgress = progress;
                if (listener != null)
                    listener.onProgressUpdate(progressState, progress);
            }
        };

        PreviewSurface surface = new PreviewSurface() {
            public void setUpEgl() {
            }

            public void closeEgl() {
            }

            @Override
            public void swap() {
                // Every swap notifies, but once the audio thread has left its wait and entered the
                // loop, later notifies find no waiter.
                synchronized (audioStartLock) {
                    audioStartLock.notifyAll();
                }
                // The viewport comes from the PreviewParam stored by setPreviewParam, so that call
                // must come before play.
                GLES20.glViewport(0, 0, previewParam.width, previewParam.height);
                EGLHelplerUtil.getInstance().swap();
                if(listener!=null) {
                    listener.onProgressUpdate(PROGRESS_STATE_POST_START, 0.0f);
                }

            }
        };
        // Blocks the caller, and every other invokeSynchronized call, until nativePlay returns.
        // The texture decoder cache is cleared on the looper thread first.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                MediaCodecTextureDecoderProxy.clearCache();
                return nativePlay(startTimeMSEC, surface, onProgressUpdateListener);
            }
        });
        // Ends the audio loop after its current pass, then reports POST_END.
        previewStoped = true;
        if (listener != null)
            listener.onProgressUpdate(PROGRESS_STATE_POST_END, 0);
    }

    /**
     * These private wrappers forward each call unchanged to the VideoEditor built in the
     * constructor.
     */
    private int nativeGetNextAudioFrame(GetAudioParam audioParam) {
        return videoEditor.nativeGetNextAudioFrame(audioParam);
    }

    private int nativeInit() {
        return videoEditor.nativeInit();
    }

    private int nativeClose() {
        return videoEditor.nativeClose();
    }

    private int nativeSetMedia(MediaDescriptor[] mediaDescriptors) {
        return videoEditor.nativeSetMedia(mediaDescriptors);
    }

    private int nativeSetVideoEffects(EffectsDescriptor[] effects) {
        return videoEditor.nativeSetVideoEffects(effects);
    }

    private int nativeSetVideoTransitions(TransitionsDescriptor[] transitions) {
        return videoEditor.nativeSetVideoTransitions(transitions);
    }

    private int nativeSetMusic(MusicDescriptor[] music) {
        return videoEditor.nativeSetMusic(music);
    }

    private int nativeSetEffectSounds(MusicDescriptor[] effectSounds) {
        return videoEditor.nativeSetEffectSounds(effectSounds);
    }

    private int nativeSetAudioEffects(AudioEffectsDescriptor[] audioEffects) {
        return videoEditor.nativeSetAudioEffects(audioEffects);
    }

    private int nativeSetPreviewParam(PreviewParam previewParam) {
        return videoEditor.nativeSetPreviewParam(previewParam);
    }

    private int nativePlay(int start_time, PreviewSurface previewSurface, OnProgressUpdateListener listener) {
        return videoEditor.nativePlay(start_time, previewSurface, listener);
    }

    private int nativeGetFrame(int timeMS, int width, int height, ByteBuffer bitmap) {
        return videoEditor.nativeGetFrame(timeMS, width, height, bitmap);
    }

    private int nativePause() {
        return videoEditor.nativePause();
    }

    private int nativeCancel() {
        return videoEditor.nativeCancel();
    }

    private int nativeSeek(int time_msec, PreviewSurface previewSurface, OnProgressUpdateListener listener) {
        return videoEditor.nativeSeek(time_msec, previewSurface, listener);
    }

    private int nativeSave(SaveParam saveParam, OnProgressUpdateListener listener) {
        return videoEditor.nativeSave(saveParam, listener);
    }

    public boolean isInitilized() {
        return initilized;
    }

    /**
     * A task run on the looper thread. The handler passes invoke's return value to setResult, and
     * the waiting caller reads it with getResult.
     */
    private interface Invokable {
        /**
         * Invoke the process in the thread.
         *
         * @return the result of the invoke;
         */
        Object invoke();

        void setResult(Object o);

        Object getResult();
    }

    /**
     * Result holder shared by all tasks; subclasses supply only invoke.
     */
    private static abstract class InvokableImpl implements Invokable {
        private Object result;

        @Override
        public void setResult(Object o) {
            this.result = o;
        }

        @Override
        public Object getResult() {
            return result;
        }
    }

    private class LooperThread extends Thread {
        private int index;

        public LooperThread(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            // Looper.prepare must run before the Handler is built, so that the Handler binds to
            // this thread's queue. Publishing it into handlers ends invokeSynchronized's polling
            // loop.
            Looper.prepare();
            handlers[index] = new Handler() {
                public void handleMessage(Message msg) {
                    // The result is stored before notifyAll, so the woken caller reads it.
                    // Notifying under the handler's monitor pairs with the caller's wait.
                    Invokable o = (Invokable) msg.obj;
                    o.setResult((o.invoke()));
                    synchronized (handlers[INDEX_THREAD]) {
                        handlers[INDEX_THREAD].notifyAll();
                    }
                }
            };
            // Dispatches messages here until close quits the looper.
            Looper.loop();
        }
    }
}
