package com.dranoto.dsg.sdk;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.studio.view.MmsaGLSurfaceView;

/**
 * Process-wide settings shared by the editor and the decoders it drives. The app writes them on
 * its engine and export threads; the decoders read them on the native render thread, so every
 * field is volatile.
 */
public class Engine {

    /**
     * Created when the class loads, so getInstance never returns null and no lock is needed.
     */
    private static final Engine INSTANCE = new Engine();

    private volatile boolean singleVideoMode;
    private volatile boolean advancedMode;
    /**
     * The app's preview hint. Kept apart from previewEx: the app sets it to true before every
     * preview or seek, even while an export may be running on another editor call.
     */
    private volatile boolean preview;
    /**
     * Written by the editor just before each blocking native call (true for play and seek, false
     * for save); this is what the decoders follow.
     */
    private volatile boolean previewEx;
    /**
     * Starts null and stays null until the app sets a view; readers on the render thread must
     * allow for that.
     */
    private volatile MmsaGLSurfaceView mmsaGLSurfaceView;
    private volatile ImageCache imageCache;

    private Engine() {
    }

    public static Engine getInstance() {
        return INSTANCE;
    }

    public boolean isSingleVideoMode() {
        return singleVideoMode;
    }

    public void setSingleVideoMode(boolean singleVideoMode) {
        this.singleVideoMode = singleVideoMode;
    }

    public boolean isAdvancedMode() {
        return advancedMode;
    }

    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setPreviewEx(boolean previewEx) {
        this.previewEx = previewEx;
    }

    /**
     * True while the editor plays or seeks (decoders render into the preview view's slots), false
     * while it saves (decoders render into the texture encoder's slots).
     */
    public boolean isPreview() {
        // Reads previewEx, not preview. The app's hint stays true while an export runs, so
        // following it would send the save's frames into the preview slots.
        return previewEx;
    }

    public MmsaGLSurfaceView getMmsaGLSurfaceView() {
        return mmsaGLSurfaceView;
    }

    public void setMmsaGLSurfaceView(MmsaGLSurfaceView mmsaGLSurfaceView) {
        this.mmsaGLSurfaceView = mmsaGLSurfaceView;
    }

    /**
     * Optional cache of decoded timelapse images; null means each image is decoded from its file.
     */
    public ImageCache getImageCache() {
        return imageCache;
    }
}
