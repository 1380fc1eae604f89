package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dranoto.dsg.mmapegl.GlUtil;

/**
 * A bitmap uploaded into a 2D texture of the current EGL context.
 */
public class ImageTexture {

    private int textureId;
    private int width;
    private int height;

    public ImageTexture() {
    }

    public void create(Bitmap bitmap) {
        textureId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public TextureInfo getTextureInfo() {
        return new TextureInfo(textureId, VmTextureRender.TextureType.NORMAL, 0, width, height);
    }

    /** Deletes the texture; needs the context it was made in. */
    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
