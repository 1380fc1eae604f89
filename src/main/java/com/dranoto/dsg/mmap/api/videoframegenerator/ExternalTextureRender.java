package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dranoto.dsg.mmapegl.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws an external (OES) texture over the whole viewport. Frame effects may change the quad
 * (see VerticesDataConstants) and the fragment shader, which samples "sTexture" at
 * "vTextureCoord".
 */
public class ExternalTextureRender {

    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int UV_OFFSET = 3;

    private static final float[] TRIANGLE_VERTICES_DATA = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private FloatBuffer vertices = GlUtil.createFloatBuffer(TRIANGLE_VERTICES_DATA);
    private final float[] mvpMatrix = new float[16];
    private int program;
    private int uMVPMatrixHandle;
    private int uSTMatrixHandle;
    private int aPositionHandle;
    private int aTextureCoordHandle;

    /**
     * @param verticesData a quad laid out as in VerticesDataConstants; null for the plain one
     */
    public void changeTriangleVerticesData(float[] verticesData) {
        vertices = GlUtil.createFloatBuffer(verticesData != null ? verticesData : TRIANGLE_VERTICES_DATA);
    }

    /**
     * (Re)builds the program in the current context; a null shader means the plain one. The quad
     * set before stays.
     */
    public void surfaceCreated(String vertexShader, String fragmentShader) {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = GlUtil.createProgram(vertexShader != null ? vertexShader : VERTEX_SHADER,
                fragmentShader != null ? fragmentShader : FRAGMENT_SHADER);
        aPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        uMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        uSTMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
    }

    /**
     * @param stMatrix the SurfaceTexture's transform of the latched frame
     * @param flipY    draw upside down, so that glReadPixels returns the top row first
     */
    void drawFrame(int textureId, float[] stMatrix, boolean flipY) {
        Matrix.setIdentityM(mvpMatrix, 0);
        if (flipY) {
            Matrix.scaleM(mvpMatrix, 0, 1, -1, 1);
        }
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        vertices.position(0);
        GLES20.glVertexAttribPointer(aPositionHandle, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        vertices.position(UV_OFFSET);
        GLES20.glVertexAttribPointer(aTextureCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aTextureCoordHandle);
        GLES20.glUniformMatrix4fv(uMVPMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uSTMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
