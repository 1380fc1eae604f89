package com.dranoto.dsg.mmap.api.videorecord;

import android.graphics.RectF;

/**
 * Text and crop for one recorded frame.
 */
public class SmartVideoRecorderFrameParam {
    /** Text drawn over the frame; null for none. */
    public SmartVideoRecorderEx.TextParam textParam;
    /** Part of the frame saved, as fractions of its width and height from the top left; null for all. */
    public RectF cropRect;
}
