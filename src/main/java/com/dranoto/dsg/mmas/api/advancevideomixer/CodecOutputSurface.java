package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.dranoto.dsg.mmapegl.GlUtil;

/**
 * The Surface a decoder renders into, backed by an external texture of the current EGL context.
 * The owner latches each frame with getSurfaceTexture().updateTexImage() on its GL thread.
 */
public class CodecOutputSurface {

    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private volatile boolean active;

    public CodecOutputSurface() {
    }

    /**
     * Makes the texture, SurfaceTexture and Surface in the context current on the calling thread.
     */
    public void setUp(SurfaceTexture.OnFrameAvailableListener listener) {
        textureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(listener);
        surface = new Surface(surfaceTexture);
        active = true;
    }

    public Surface getSurface() {
        return surface;
    }

    public int getTextureId() {
        return textureId;
    }

    /** False after release. */
    public boolean isActive() {
        return active;
    }

    /** Needs the context it was made in. */
    public void release() {
        active = false;
        if (surface != null) {
            surface.release();
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            surface = null;
            surfaceTexture = null;
        }
    }
}
