package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.view.Surface;

import com.dranoto.dsg.mmapegl.TextureSlots;

/**
 * Owner of the texture decoders' output slots while the editor saves. The native engine renders
 * the export in its own EGL context; the slots are made in that context, on that thread, when the
 * first decoder asks for one, and made again when a later export brings a new context.
 */
public class MediaCodecTextureEncoder {

    private static final int SLOT_COUNT = 8;
    private static final Thread NO_THREAD = new Thread();
    private static final MediaCodecTextureEncoder INSTANCE = new MediaCodecTextureEncoder();

    private final TextureSlots slots = new TextureSlots(SLOT_COUNT);
    /** Frames counted per slot; the decoder zeroes a slot's count when it takes the slot. */
    public long[] mSurfaceFrameCount = slots.frameCount;
    private EGLContext slotContext;

    private MediaCodecTextureEncoder() {
    }

    public static MediaCodecTextureEncoder getInstance() {
        return INSTANCE;
    }

    public synchronized int getNextIndex() {
        EGLContext current = EGL14.eglGetCurrentContext();
        if (!slots.isCreated() || !current.equals(slotContext)) {
            // The textures of an earlier context cannot be deleted from this one.
            slots.release(false);
            slots.create();
            slotContext = current;
        }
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
