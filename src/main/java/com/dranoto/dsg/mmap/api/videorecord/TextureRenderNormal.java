package com.dranoto.dsg.mmap.api.videorecord;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * Draws a 2D texture (a frame buffer or an uploaded bitmap) over the whole viewport.
 */
public class TextureRenderNormal extends QuadRender {

    public TextureRenderNormal() {
        super(false);
    }

    /** Builds the program in the current context. */
    public void surfaceCreated() {
        createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
    }

    /** Whether this render turns textures upside down when invert is not set. */
    boolean isFlipped() {
        return false;
    }

    /**
     * @param surfaceTexture unused: 2D textures have no transform
     * @param invert         upside down, as needed for uploaded bitmaps, whose first row is the top
     * @param crop           apply cropRect (fractions from the top left); null means all
     */
    public void drawFrame(SurfaceTexture surfaceTexture, boolean invert, int textureId, boolean crop, RectF cropRect) {
        setTextureMatrix(invert != isFlipped(), crop ? cropRect : null);
        draw(textureId);
    }

    /** Blends a text texture (an uploaded bitmap with transparency) over the frame. */
    public void drawText(int textureId) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawFrame(null, true, textureId, false, null);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
