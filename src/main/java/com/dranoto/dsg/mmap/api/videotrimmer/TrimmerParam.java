package com.dranoto.dsg.mmap.api.videotrimmer;

public class TrimmerParam {
    /** Path of the MP4 file to write. */
    public String outputFile;
    public TrimClipParam video;
}
