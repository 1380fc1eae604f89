package com.dranoto.dsg.mmapegl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

/**
 * The decoder output slots of one EGL context: each slot is an external (OES) texture with the
 * SurfaceTexture and Surface a texture decoder renders into. A decoder takes a slot with next(),
 * renders into its Surface, waits on its SurfaceTexture until frameCount[i] has counted the frame,
 * then latches it on the thread that made the slots; free(i) gives the slot back.
 * <p>
 * Frame-available callbacks run on a looper of their own, never on the thread that waits for
 * them: each one counts the frame and wakes the waiters of that SurfaceTexture.
 */
public class TextureSlots {

    private static final String FRAME_THREAD = "TextureSlots.FRAME_THREAD";

    public final long[] frameCount;
    private final int[] textureIds;
    private final SurfaceTexture[] surfaceTextures;
    private final Surface[] surfaces;
    private final boolean[] inUse;
    private Thread thread;
    /** Counts create calls, so each set of slots has a looper of its own name. */
    private int generation;

    public TextureSlots(int size) {
        frameCount = new long[size];
        textureIds = new int[size];
        surfaceTextures = new SurfaceTexture[size];
        surfaces = new Surface[size];
        inUse = new boolean[size];
    }

    private String getFrameThreadName() {
        return FRAME_THREAD + this + "#" + generation;
    }

    /**
     * Makes every slot in the EGL context that is current on the calling thread; that thread
     * becomes the one that may latch frames.
     */
    public synchronized void create() {
        thread = Thread.currentThread();
        generation++;
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            final int index = i;
            surfaceTextures[i] = new SurfaceTexture(textureIds[i]);
            surfaceTextures[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    synchronized (surfaceTexture) {
                        frameCount[index]++;
                        surfaceTexture.notifyAll();
                    }
                }
            }, LooperThread.getHandler(getFrameThreadName()));
            surfaces[i] = new Surface(surfaceTextures[i]);
            frameCount[i] = 0;
            inUse[i] = false;
        }
    }

    public synchronized boolean isCreated() {
        return thread != null;
    }

    /**
     * Hands out a free slot with its frame count zeroed.
     */
    public synchronized int next() {
        for (int i = 0; i < inUse.length; i++) {
            if (!inUse[i]) {
                inUse[i] = true;
                frameCount[i] = 0;
                return i;
            }
        }
        throw new IllegalStateException("no free decoder slot");
    }

    public synchronized void free(int index) {
        if (index >= 0 && index < inUse.length) {
            inUse[index] = false;
        }
    }

    public Surface getSurface(int index) {
        return surfaces[index];
    }

    public SurfaceTexture getSurfaceTexture(int index) {
        return surfaceTextures[index];
    }

    public int getTextureId(int index) {
        return textureIds[index];
    }

    /** The thread that made the slots, or null when none are made. */
    public synchronized Thread getThread() {
        return thread;
    }

    /**
     * Releases every slot. Deletes the textures only if deleteTextures is set, which needs the
     * slots' context current on the calling thread.
     */
    public synchronized void release(boolean deleteTextures) {
        if (thread == null) {
            return;
        }
        for (int i = 0; i < surfaces.length; i++) {
            surfaces[i].release();
            surfaceTextures[i].setOnFrameAvailableListener(null);
            surfaceTextures[i].release();
            surfaces[i] = null;
            surfaceTextures[i] = null;
            inUse[i] = false;
        }
        if (deleteTextures) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        }
        LooperThread.quit(getFrameThreadName());
        thread = null;
    }
}
