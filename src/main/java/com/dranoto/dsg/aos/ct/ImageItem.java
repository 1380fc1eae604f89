package com.dranoto.dsg.aos.ct;

import android.graphics.RectF;

/**
 * One image of a timelapse: where it sits on the timeline and the part of it shown at its start
 * and end (pan/zoom), in the pixels of the project's first image.
 */
public class ImageItem {
    /**
     * Only position-independent data here: the pan/zoom frames below are in the pixels of the
     * project's first image, not of this image.
     */
    private long id;
    private int index;
    public String imagePath;
    public IntervalUs intervalUs;
    public RectF startFrame;
    public RectF endFrame;
    public RectF originalRect;

    /**
     * Every field starts at 0 or null until set.
     */
    public ImageItem() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public RectF getStartFrame() {
        return startFrame;
    }

    /**
     * Keeps the given RectF itself, not a copy, so later changes to it show here; the same holds
     * for the end frame and original rect.
     */
    public void setStartFrame(RectF startFrame) {
        this.startFrame = startFrame;
    }

    public RectF getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(RectF endFrame) {
        this.endFrame = endFrame;
    }

    public RectF getOriginalRect() {
        return originalRect;
    }

    public void setOriginalRect(RectF originalRect) {
        this.originalRect = originalRect;
    }
}
