package com.dranoto.dsg.mmapegl;

import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * EGL owner of the advanced editor: setUpEGL makes an offscreen context and the decoder slots on
 * the editor's looper thread, createSurface later attaches the preview window, and swap shows each
 * frame on it. All calls come from that looper thread.
 */
public class EGLHelplerUtil {

    private static final int SLOT_COUNT = 8;
    private static final Thread NO_THREAD = new Thread();
    private static final EGLHelplerUtil INSTANCE = new EGLHelplerUtil();

    private final TextureSlots slots = new TextureSlots(SLOT_COUNT);
    /** Frames counted per slot. */
    public long[] mSurfaceFrameCount = slots.frameCount;
    private EglCore eglCore;
    private EGLSurface windowSurface;

    private EGLHelplerUtil() {
    }

    public static EGLHelplerUtil getInstance() {
        return INSTANCE;
    }

    public synchronized void setUpEGL() {
        if (eglCore != null) {
            closeEGL();
        }
        eglCore = new EglCore(1, 1);
        slots.create();
    }

    /** Replaces the window surface with one on holder and makes it current. */
    public synchronized void createSurface(SurfaceHolder holder) {
        if (windowSurface != null) {
            eglCore.destroySurface(windowSurface);
        }
        windowSurface = eglCore.createWindowSurface(holder.getSurface());
        eglCore.makeCurrent(windowSurface);
    }

    public synchronized void swap() {
        if (eglCore != null && windowSurface != null) {
            eglCore.swapBuffers(windowSurface);
        }
    }

    public synchronized void closeEGL() {
        if (eglCore == null) {
            return;
        }
        slots.release(true);
        if (windowSurface != null) {
            eglCore.destroySurface(windowSurface);
            windowSurface = null;
        }
        eglCore.release();
        eglCore = null;
    }

    public int getNextIndex() {
        return slots.next();
    }

    public Surface getSurface(int index) {
        return slots.getSurface(index);
    }

    public SurfaceTexture getSurfaceTexture(int index) {
        return slots.getSurfaceTexture(index);
    }

    public int getTextureId(int index) {
        return slots.getTextureId(index);
    }

    public void onCloseDecoder(int index) {
        slots.free(index);
    }

    public Thread getCurrentThread() {
        Thread thread = slots.getThread();
        return thread != null ? thread : NO_THREAD;
    }
}
