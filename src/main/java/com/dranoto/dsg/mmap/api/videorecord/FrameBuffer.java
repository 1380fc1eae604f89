package com.dranoto.dsg.mmap.api.videorecord;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dranoto.dsg.mmapegl.GlUtil;

/**
 * A 2D texture of the current EGL context, either rendered into through a frame buffer object or
 * filled from a bitmap.
 */
public class FrameBuffer {

    private int textureId;
    private int frameBufferId;

    /** Makes the texture at width x height and a frame buffer drawing into it. */
    public void create(int width, int height) {
        textureId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // null data only reserves width x height RGBA storage; its contents stay undefined until
        // drawn into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        // Unbound, so drawing keeps going to the current surface until bind is called.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Directs drawing into the texture, over width x height. */
    public void bind(int width, int height) {
        // The viewport is not part of the frame buffer's state, so it is set here; pass the size
        // given to create.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glViewport(0, 0, width, height);
    }

    /** Directs drawing back to the current surface. */
    public void unBind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    /** Fills the texture with bitmap (first row at texture coordinate 0), making it if needed. */
    public void setupTextRenderToTexture(Bitmap bitmap) {
        // Reuses a texture made earlier, so repeated calls replace its image instead of making new
        // textures.
        if (textureId == 0) {
            textureId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Must run in the context that made the ids; 0 marks an id as already gone, so a second call
     * does nothing.
     */
    void delete() {
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
