package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dranoto.dsg.mmapegl.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws one texture as a quad spanning clip space -1..1 with texture coordinates 0..1; the draw
 * handler places it with a vertex matrix and a texture-coordinate matrix. EXTERNAL draws external
 * (OES) textures, NORMAL 2D textures.
 */
public class VmTextureRender {

    public enum TextureType {
        EXTERNAL,
        NORMAL
    }

    public interface DrawFrameHandler {
        /**
         * Both matrices are identity when called; fill them for this draw.
         */
        void onBeforeSetVPMatrix(float[] vpMatrix, float[] textureMatrix);
    }

    private static final int STRIDE_BYTES = 4 * 4;

    private static final float[] QUAD = {
            // x, y, u, v
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private static final String VERTEX_SHADER =
            "uniform mat4 uVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uVPMatrix * aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_BODY =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n" +
            "}\n";

    private final TextureType type;
    private final int target;
    private final FloatBuffer quad = GlUtil.createFloatBuffer(QUAD);
    private final float[] vpMatrix = new float[16];
    private final float[] textureMatrix = new float[16];
    private int program;
    private int uVPMatrix;
    private int uTexMatrix;
    private int uAlpha;
    private int aPosition;
    private int aTexCoord;

    public VmTextureRender(TextureType type) {
        this.type = type;
        this.target = type == TextureType.EXTERNAL ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
    }

    /** Builds the program in the current context. */
    public void validate() {
        String fragmentShader = type == TextureType.EXTERNAL
                ? "#extension GL_OES_EGL_image_external : require\nuniform samplerExternalOES sTexture;\n" + FRAGMENT_SHADER_BODY
                : "uniform sampler2D sTexture;\n" + FRAGMENT_SHADER_BODY;
        program = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uVPMatrix = GLES20.glGetUniformLocation(program, "uVPMatrix");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uAlpha = GLES20.glGetUniformLocation(program, "uAlpha");
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /** Clears the current surface to black. */
    public static void clearFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * @param alpha below 1 blends the texture over what is drawn already
     */
    public void drawFrame(TextureInfo textureInfo, DrawFrameHandler handler, float alpha) {
        Matrix.setIdentityM(vpMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
        if (handler != null) {
            handler.onBeforeSetVPMatrix(vpMatrix, textureMatrix);
        }
        boolean blend = alpha < 1f;
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureInfo.textureId);
        quad.position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, quad);
        GLES20.glEnableVertexAttribArray(aPosition);
        quad.position(2);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, quad);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glUniformMatrix4fv(uVPMatrix, 1, false, vpMatrix, 0);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, textureMatrix, 0);
        GLES20.glUniform1f(uAlpha, alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        GLES20.glBindTexture(target, 0);
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
