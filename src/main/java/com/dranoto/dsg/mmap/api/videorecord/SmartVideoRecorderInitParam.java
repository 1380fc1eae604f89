package com.dranoto.dsg.mmap.api.videorecord;

import android.view.Surface;

/**
 * Where and at which size the recorder shows its preview.
 */
public class SmartVideoRecorderInitParam {
    public Surface previewSurface;
    public int previewWidth;
    public int previewHeight;
}
