/*
 * Host stand-in, for running the app under Robolectric: android.opengl.GLES20.glReadPixels (a shadow, extending
 * Robolectric's, whose other GL calls it keeps). Nothing renders here, so a read gives each RGBA pixel the plain
 * colour of HostMediaMetadataRetriever's frames, and the frame thumbnails made from it show.
 */
package com.dranoto.host.media;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(GLES20.class)
public class HostGLES20 extends ShadowGLES20 {

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // Unlike the real glReadPixels, this ignores x, y and the framebuffer; other formats or
        // types write nothing.
        if (!(pixels instanceof ByteBuffer) || format != GLES20.GL_RGBA || type != GLES20.GL_UNSIGNED_BYTE) {
            return;
        }
        // A duplicate, so that the buffer's position stays where it was, as after the native read
        ByteBuffer bytes = ((ByteBuffer) pixels).duplicate();
        int c = HostMediaMetadataRetriever.FRAME_COLOR;
        byte[] rgba = {(byte) (c >> 16), (byte) (c >> 8), (byte) c, (byte) (c >>> 24)};
        for (int i = 0; i < width * height && bytes.remaining() >= 4; i++) {
            bytes.put(rgba);
        }
    }
}
