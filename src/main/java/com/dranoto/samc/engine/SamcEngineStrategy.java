/*
 * Shared base for the per-mode engine strategies. Subclasses supply seeking, preview play, export,
 * thumbnails and output duration against the VideoEditor they are handed, and this class holds the
 * helpers all modes share. seekVideo draws a single still: it builds a fresh VmMediaPlayer inside
 * a runnable on the "engine.thread" looper, blocks that thread until the frame is drawn, and
 * records the landed time in the item store. addFlipRotationEffect turns a clip's rotation and
 * flip into a multi-layer segment effect on its MediaDescriptor. startEncoder and closeEncoder
 * form a pair whose default start yields no codec.
 */
package com.dranoto.samc.engine;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoeditor.AnimSeg;
import com.dranoto.dsg.mmap.api.videoeditor.EffectID;
import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
import com.dranoto.dsg.mmap.api.videoeditor.EffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.ParamIds;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.dsg.mmas.api.advancevideomixer.VmMediaPlayer;
import com.dranoto.dsg.mmas.api.advancevideomixer.VmMediaPlayerPreviewFeature;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.engine.listener.VmMediaPlayerOnCompleListener;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the engine strategies. SamcEngine holds one instance per mode and hands each call to the
 * current one together with its VideoEditor. Frame stills are drawn with a VmMediaPlayer on the
 * "engine.thread" looper; play and export go through the VideoEditor.
 */
public abstract class SamcEngineStrategy {

    private static final String TAG = "com.dranoto.samc.engine.SamcEngineStrategy";

    /**
     * One mode per screen that drives the engine.
     */
    public enum Mode {
        EDITOR,
        SPIT_TRIM,
        TIME_REMAP,
        TIMELAPSE
    }

    /**
     * Set by SamcEngine when the strategy is created.
     */
    protected SamcApplication samcApplication;

    /**
     * The pending single-frame seek on "engine.thread"; a new request removes the pending one.
     */
    protected Runnable runnableSeekVideo;

    public abstract void seekTo(Pointer pointer, MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, OnProgressUpdateListener listener);

    public abstract void playPreview(Pointer pointer, MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, OnProgressUpdateListener listener);

    public abstract void export(Context context, SaveParam saveParam, VideoEditor videoEditor, OnProgressUpdateListener listener);

    public abstract void getAllThumbnails(String videoPath, int imageWidth, int imageHeight, int imageNo, boolean isPortrait, long startTimeUs, long endTimeUs, SamcEngine.ThumbnailUpdateListener listener);

    public abstract void recycleThumbnailBitmap();

    public abstract long getOutputVideoDuration();

    /**
     * Draws the frame at seekUs (source time) on the holder. The landed time is stored for capture.
     */
    public void seekVideo(Context context, VideoItem item, SurfaceHolder surfaceHolder, long seekUs) {
        // With no listener, the capture time written to the item store is the only outcome.
        seekVideo(context, item, surfaceHolder, seekUs, null);
    }

    /**
     * Without a frame-accurate step of its own, a strategy seeks to the given time; the listener
     * gets the time the player landed on.
     */
    public void seekVideoNextFrame(Context context, VideoItem item, long seekUs, SurfaceHolder surfaceHolder, VmMediaPlayerOnCompleListener compleListener) {
        seekVideo(context, item, surfaceHolder, seekUs, compleListener);
    }

    /**
     * Like the next-frame step, this lands on the seekUs the caller passes, so picking the
     * neighbouring frame's time is left to the caller or to a subclass override.
     */
    public void seekVideoPreviousFrame(Context context, VideoItem item, long seekUs, SurfaceHolder surfaceHolder, VmMediaPlayerOnCompleListener compleListener) {
        seekVideo(context, item, surfaceHolder, seekUs, compleListener);
    }

    /**
     * Posts the seek to "engine.thread", replacing a request that has not started yet. The engine
     * thread waits until the player has drawn the frame, so seeks never overlap.
     */
    private void seekVideo(final Context context, final VideoItem item, final SurfaceHolder surfaceHolder, final long seekUs, final VmMediaPlayerOnCompleListener compleListener) {
        // Only a runnable that has not begun is removed; one already running on the engine thread
        // finishes, and the new one queues behind it.
        LooperThread.getHandler("engine.thread").removeCallbacks(runnableSeekVideo);
        runnableSeekVideo = new Runnable() {
            @Override
            public void run() {
                // The listener may fire before this thread reaches the wait, so the completed
                // flag, set and read under lock, keeps that early notify from being lost. The
                // one-element array lets the anonymous listener write to it.
                final Object lock = new Object();
                final boolean[] completed = {false};
                // A new player for every seek, built through the overridable factory below.
                final VmMediaPlayer vmMediaPlayer = createVmMediaPlayer();
                try {
                    // Below API 29 the player opens the path; from API 29 it also gets the context
                    // and the content URI.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        vmMediaPlayer.init(item.getVideoPath());
                    } else {
                        vmMediaPlayer.init(context, item.getVideoPath(), item.getVideoURI());
                    }
                    // Rotation and flip are applied and the surface attached before seek, so the
                    // first drawn frame already shows them.
                    setPreviewFeature(item, vmMediaPlayer);
                    vmMediaPlayer.addSurfaceHolder(surfaceHolder);
                    // The listener is registered before seek, so a completion that happens during
                    // the seek call itself is still seen.
                    vmMediaPlayer.setOnCompleListener(new VmMediaPlayer.OnCompleListener() {
                        @Override
                        public void onComplete() {
                            // Detaching the listener and the surface first keeps later player
                            // callbacks from repeating this work or drawing on the holder.
                            vmMediaPlayer.setOnCompleListener(null);
                            vmMediaPlayer.removeSurfaceHolder(surfaceHolder);
                            // The player's current time is stored rather than seekUs, because the
                            // frame it landed on can differ from the requested time.
                            long timeUs = vmMediaPlayer.getCurrentTimeUs();
                            Log.i(TAG, "::seekVideo:: setTimeUsForCapture: " + timeUs);
                            samcApplication.getItemStore().setTimeUsForCapture(timeUs);
                            if (compleListener != null) {
                                compleListener.onComplete(context, timeUs);
                            }
                            // The caller's listener runs before the notify, so the engine thread
                            // stays blocked until that listener returns.
                            synchronized (lock) {
                                completed[0] = true;
                                lock.notifyAll();
                            }
                        }
                    });
                    vmMediaPlayer.seek(seekUs);
                } catch (RuntimeException e) {
                    // Nothing will complete a seek that failed to start, so do not wait for it.
                    e.printStackTrace();
                    return;
                }
                synchronized (lock) {
                    // When completion has already happened, the wait is skipped; otherwise the
                    // thread would block forever on a notify that has passed.
                    if (!completed[0]) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            //
                        }
                    }
                }
            }
        };
        // The field keeps the posted runnable so the next call can remove it while it is still
        // queued.
        LooperThread.post("engine.thread", runnableSeekVideo);
    }

    /**
     * seekVideo calls this once per seek; the default returns a new VmMediaPlayer.
     */
    protected VmMediaPlayer createVmMediaPlayer() {
        return new VmMediaPlayer();
    }

    /**
     * The still is drawn as the clip is edited: turned by 180 degrees when rotated, mirrored when
     * flipped (-1).
     */
    protected void setPreviewFeature(VideoItem item, VmMediaPlayer vmMediaPlayer) {
        // Only a rotation of exactly 180 sets rorate180, and only a flip of exactly -1 sets flip;
        // any other value leaves both false.
        VmMediaPlayerPreviewFeature previewFeature = new VmMediaPlayerPreviewFeature();
        previewFeature.enableRotation = false;
        previewFeature.zoomOrLetterBox = false;
        previewFeature.rorate180 = item.getRotation() == 180;
        previewFeature.flip = item.getFlip() == -1;
        previewFeature.bitmap = null;
        vmMediaPlayer.setPreviewFeature(previewFeature);
    }

    /**
     * Replaces the segment effects of mediaDescriptors[index] with one multi-layer effect over its
     * edl interval: Z rotation 180 for a rotated clip, Y rotation 180 for a flipped one (flip != 1).
     * Call it after the edl interval is final.
     */
    protected void addFlipRotationEffect(MediaDescriptor[] mediaDescriptors, int index, VideoItem item) {
        // Any rotation other than 0 counts as rotated, and any flip other than 1 as flipped; the
        // effect itself always uses 180 degrees.
        boolean rotated = item.getRotation() != 0;
        boolean flipped = item.getFlip() != 1;
        // With neither, segEffects is left as it was.
        if (!rotated && !flipped) {
            return;
        }
        List<EffectParam> params = new ArrayList<>();
        if (rotated) {
            params.add(createOneSegParam(ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_RotationDegreesZR0.ordinal(), 180));
        }
        if (flipped) {
            params.add(createOneSegParam(ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_RotationDegreesYR0.ordinal(), 180));
        }
        // Opacity 100 is added in every case. A rotated and flipped clip gets three params in the
        // order Z, Y, opacity; a rotated-only clip gets two.
        params.add(createOneSegParam(ParamIds.MVVEEffects_MultiLayerParams.EMultiLayer_OpacityR0.ordinal(), 100));

        EffectsDescriptor effectsDescriptor = new EffectsDescriptor();
        effectsDescriptor.effectID = EffectID.E_MVVE_MULTILAYER_EFFECT;
        effectsDescriptor.edlInterval = mediaDescriptors[index].edlInterval;
        effectsDescriptor.paramList = params.toArray(new EffectParam[0]);
        // Any segment effects the descriptor held before are replaced, not appended to.
        mediaDescriptors[index].segEffects = new EffectsDescriptor[]{effectsDescriptor};
    }

    /**
     * Builds a parameter from a single AnimSeg that carries only value; the other AnimSeg fields
     * keep their defaults.
     */
    private EffectParam createOneSegParam(int paramId, int value) {
        AnimSeg seg = new AnimSeg();
        seg.value = value;
        return new EffectParam(paramId, 1, new AnimSeg[]{seg});
    }

    /**
     * Nothing in a preview feeds an encoder, so none is started; the preview passes the result to
     * closeEncoder.
     */
    protected MediaCodec startEncoder() {
        return null;
    }

    /**
     * stop throws IllegalStateException on a codec in the wrong state; it is caught so release
     * still runs. A null codec, which startEncoder returns by default, is ignored.
     */
    protected void closeEncoder(MediaCodec mediaCodec) {
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaCodec.release();
        }
    }
}
