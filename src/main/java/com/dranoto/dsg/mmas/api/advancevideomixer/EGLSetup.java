package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.opengl.EGLSurface;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmapegl.EglCore;

import java.util.HashMap;
import java.util.Map;

/**
 * The mixer's and the frame-scrub player's EGL context: made current with an offscreen surface on
 * the constructing thread, with one window surface per attached holder. All calls come from the GL
 * thread that made it.
 */
public class EGLSetup {

    private final EglCore eglCore;
    private final Map<Object, EGLSurface> surfaces = new HashMap<>();

    public EGLSetup(int width, int height) {
        eglCore = new EglCore(width, height);
    }

    public void createSurface(SurfaceHolder surfaceHolder) {
        attach(surfaceHolder);
    }

    public void destroySurface(SurfaceHolder surfaceHolder) {
        detach(surfaceHolder);
    }

    /** Back to the offscreen surface. */
    public void makeCurrent() {
        eglCore.makeCurrent();
    }

    public void makeCurrent(SurfaceHolder surfaceHolder) {
        makeCurrentOn(surfaceHolder);
    }

    public void swapBuffers(SurfaceHolder surfaceHolder) {
        swap(surfaceHolder);
    }

    /** Destroys every window surface, then the context. */
    public void release() {
        for (EGLSurface surface : surfaces.values()) {
            eglCore.destroySurface(surface);
        }
        surfaces.clear();
        eglCore.release();
    }

    /**
     * @param window a SurfaceHolder or a Surface (such as an encoder's input surface)
     */
    void attach(Object window) {
        if (!surfaces.containsKey(window)) {
            surfaces.put(window, eglCore.createWindowSurface(window));
        }
    }

    void detach(Object window) {
        EGLSurface surface = surfaces.remove(window);
        if (surface != null) {
            eglCore.destroySurface(surface);
        }
    }

    void makeCurrentOn(Object window) {
        eglCore.makeCurrent(surfaces.get(window));
    }

    void swap(Object window) {
        eglCore.swapBuffers(surfaces.get(window));
    }

    void setPresentationTime(Object window, long ns) {
        eglCore.setPresentationTime(surfaces.get(window), ns);
    }
}
