package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.graphics.Bitmap;

/**
 * How the frame-scrub player shows its video.
 */
public class VmMediaPlayerPreviewFeature {
    /** Turn the picture by -rotation degrees. */
    public boolean enableRotation;
    public int rotation;
    /** true: fill the view, cropping; false: fit the whole frame in. */
    public boolean zoomOrLetterBox;
    public boolean rorate180;
    /** Mirror left to right. */
    public boolean flip;
    /** Drawn small in the bottom-right corner when set. */
    public Bitmap bitmap;

    public VmMediaPlayerPreviewFeature() {
    }
}
