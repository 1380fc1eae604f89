package com.dranoto.dsg.mmap.api.videorecord;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

/**
 * Draws an external texture over the whole viewport.
 */
public class STextureRender extends QuadRender {

    private final float[] surfaceMatrix = new float[16];

    public STextureRender() {
        super(true);
    }

    /** Builds the program in the current context. */
    public void surfaceCreated() {
        createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXTERNAL);
    }

    /**
     * @param surfaceTexture its transform is applied when given
     * @param invert         upside down
     * @param crop           apply cropRect (fractions from the top left); null means all
     */
    public void drawFrame(SurfaceTexture surfaceTexture, boolean invert, int textureId, boolean crop, RectF cropRect) {
        setTextureMatrix(invert, crop ? cropRect : null);
        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(surfaceMatrix);
            Matrix.multiplyMM(surfaceMatrix, 0, surfaceMatrix.clone(), 0, stMatrix, 0);
            System.arraycopy(surfaceMatrix, 0, stMatrix, 0, 16);
        }
        draw(textureId);
    }
}
