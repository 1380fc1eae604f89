package com.dranoto.dsg.mmap.api.videorecord;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dranoto.dsg.mmapegl.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws a texture through a quad laid out as in MatrixConstants, with the shader inputs the
 * recorders' filters use: uMVPMatrix, uSTMatrix, aPosition, aTextureCoord, vTextureCoord.
 */
public abstract class QuadRender {

    private static final int STRIDE_BYTES = 5 * 4;

    protected static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    protected static final String FRAGMENT_SHADER_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final int target;
    private FloatBuffer vertices = GlUtil.createFloatBuffer(MatrixConstants.TRIANGLE_VERTICES_DATA_DEFAULT);
    protected final float[] mvpMatrix = new float[16];
    protected final float[] stMatrix = new float[16];
    private int program;
    private int uMVPMatrix;
    private int uSTMatrix;
    private int aPosition;
    private int aTextureCoord;

    protected QuadRender(boolean external) {
        target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    protected void setVertices(float[] data) {
        vertices = GlUtil.createFloatBuffer(data);
    }

    /** (Re)builds the program in the current context. */
    protected void createProgram(String vertexShader, String fragmentShader) {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        uSTMatrix = GLES20.glGetUniformLocation(program, "uSTMatrix");
    }

    /**
     * Sets stMatrix to the texture coordinates of the picture: crop (fractions of the picture from
     * its top left, null for all of it) then, if flip, upside down.
     */
    void setTextureMatrix(boolean flip, RectF crop) {
        Matrix.setIdentityM(stMatrix, 0);
        if (flip) {
            Matrix.translateM(stMatrix, 0, 0, 1, 0);
            Matrix.scaleM(stMatrix, 0, 1, -1, 1);
        }
        if (crop != null) {
            Matrix.translateM(stMatrix, 0, crop.left, 1 - crop.bottom, 0);
            Matrix.scaleM(stMatrix, 0, crop.width(), crop.height(), 1);
        }
    }

    protected void draw(int textureId) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        vertices.position(0);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aPosition);
        vertices.position(3);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aTextureCoord);
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uSTMatrix, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(target, 0);
    }
}
