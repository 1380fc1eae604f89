package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dranoto.dsg.mmap.api.videorecord.MatrixConstants;
import com.dranoto.dsg.mmap.api.videorecord.QuadRender;

/**
 * Draws an external (OES) texture over the whole viewport. Frame effects may change the quad
 * (see VerticesDataConstants) and the fragment shader, which samples "sTexture" at
 * "vTextureCoord".
 */
public class ExternalTextureRender extends QuadRender {

    public ExternalTextureRender() {
        super(true);
    }

    /**
     * @param verticesData a quad laid out as in VerticesDataConstants; null for the plain one
     */
    public void changeTriangleVerticesData(float[] verticesData) {
        setVertices(verticesData != null ? verticesData : MatrixConstants.TRIANGLE_VERTICES_DATA_DEFAULT);
    }

    /**
     * (Re)builds the program in the current context; a null shader means the plain one. The quad
     * set before stays.
     */
    public void surfaceCreated(String vertexShader, String fragmentShader) {
        createProgram(vertexShader != null ? vertexShader : VERTEX_SHADER,
                fragmentShader != null ? fragmentShader : FRAGMENT_SHADER_EXTERNAL);
    }

    /**
     * @param stMatrix the SurfaceTexture's transform of the latched frame
     * @param flipY    draw upside down, so that glReadPixels returns the top row first
     */
    void drawFrame(int textureId, float[] stMatrix, boolean flipY) {
        // Reset on every call, so the flip of one frame does not carry over into the next.
        Matrix.setIdentityM(mvpMatrix, 0);
        if (flipY) {
            Matrix.scaleM(mvpMatrix, 0, 1, -1, 1);
        }
        // Copied, not kept, so the caller may reuse its array for the next frame.
        System.arraycopy(stMatrix, 0, this.stMatrix, 0, 16);
        // Cleared to opaque black first, so any area a changed quad leaves uncovered reads black
        // instead of an older frame.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        draw(textureId);
    }
}
