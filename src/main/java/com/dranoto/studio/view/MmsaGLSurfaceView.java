package com.dranoto.studio.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.dranoto.dsg.mmapegl.EglCore;
import com.dranoto.dsg.mmapegl.TextureSlots;

/**
 * Preview view of the editor. The native engine's render thread calls setUpEGL when playback or a
 * seek starts, swap once per frame and closeEGL at the end; in between the texture decoders take
 * their output slots (see TextureSlots) from this view. Outside setUpEGL..closeEGL the view holds
 * no EGL surface, so the frame-scrub player may attach its own to the same holder.
 */
public class MmsaGLSurfaceView extends SurfaceView {

    private static final String TAG = MmsaGLSurfaceView.class.getName();
    private static final int SLOT_COUNT = 8;
    /** Never started; returned by getCurrentThread while no render thread owns the view. */
    private static final Thread NO_THREAD = new Thread();

    private final TextureSlots slots = new TextureSlots(SLOT_COUNT);
    /** Frames counted per slot; decoders wait until it reaches the frames they rendered. */
    public long[] mSurfaceFrameCount = slots.frameCount;
    private EglCore eglCore;
    private EGLSurface windowSurface;

    public MmsaGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the EGL context and a window surface on this view's holder, current on the calling
     * thread, and the decoder slots in that context.
     *
     * @return 0, or -1 if EGL could not be set up
     */
    public synchronized int setUpEGL(int flags) {
        try {
            // A second setUpEGL without closeEGL releases the old context and slots first, so they
            // are not leaked.
            if (eglCore != null) {
                closeEGL();
            }
            eglCore = new EglCore(1, 1);
            windowSurface = eglCore.createWindowSurface(getHolder().getSurface());
            // Must be current on this thread before slots.create(), which needs the context.
            eglCore.makeCurrent(windowSurface);
            slots.create();
            return 0;
        } catch (RuntimeException e) {
            Log.e(TAG, "::setUpEGL:", e);
            // Releases whatever part was built before the failure. If the context itself failed,
            // eglCore is null and this returns at once.
            closeEGL();
            return -1;
        }
    }

    /**
     * Shares the lock with setUpEGL and closeEGL, so a swap never runs while the surface is being
     * destroyed.
     */
    public synchronized void swap() {
        if (eglCore != null) {
            eglCore.swapBuffers(windowSurface);
        }
    }

    /**
     * Frees the slots and the window surface, then the context.
     */
    public synchronized void closeEGL() {
        if (eglCore == null) {
            return;
        }
        // Slots go first, while the context they were made in still exists.
        slots.release(true);
        eglCore.destroySurface(windowSurface);
        windowSurface = null;
        eglCore.release();
        eglCore = null;
    }

    /**
     * Not synchronized; these calls go straight to the slots.
     */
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

    /** The render thread between setUpEGL and closeEGL; otherwise a thread that never runs. */
    public Thread getCurrentThread() {
        Thread thread = slots.getThread();
        // Lets callers compare threads without a null check.
        return thread != null ? thread : NO_THREAD;
    }
}
