package com.dranoto.dsg.mmap.api.videorecord;

/**
 * The MP4 file a recording is written to, and its frame size.
 */
public class SmartVideoRecorderSaveParam {
    public String savePath;
    public int width;
    public int height;
}
