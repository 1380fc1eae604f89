package com.dranoto.dsg.mmap.api.videorecord;

import android.opengl.EGLSurface;
import android.view.Surface;

import com.dranoto.dsg.mmapegl.EglCore;

/**
 * The recorders' EGL context with two window surfaces: index 0 the preview, index 1 the video
 * encoder's input. All calls come from the GL thread that made it.
 */
public class CodecInputSurface {

    private final EglCore eglCore;
    private final EGLSurface[] surfaces = new EGLSurface[2];

    public CodecInputSurface(Surface previewSurface) {
        eglCore = new EglCore(1, 1);
        creaeteSurface(0, previewSurface);
    }

    public void creaeteSurface(int index, Surface surface) {
        // Destroys any surface already at index first, so replacing one leaves no EGL surface
        // behind.
        destroySurface(index);
        surfaces[index] = eglCore.createWindowSurface(surface);
    }

    public void destroySurface(int index) {
        if (surfaces[index] != null) {
            eglCore.destroySurface(surfaces[index]);
            surfaces[index] = null;
        }
    }

    public void makeCurrent(int index) {
        // Needs a surface at index; after destroySurface that entry is null.
        eglCore.makeCurrent(surfaces[index]);
    }

    /** Time stamp, in nanoseconds, of the next frame swapped into surface index. */
    public void setPresentationTime(long ns, int index) {
        eglCore.setPresentationTime(surfaces[index], ns);
    }

    public void swapBuffers(int index) {
        eglCore.swapBuffers(surfaces[index]);
    }

    public void release() {
        // The surfaces go before the context they were made in.
        for (int i = 0; i < surfaces.length; i++) {
            destroySurface(i);
        }
        eglCore.release();
    }
}
