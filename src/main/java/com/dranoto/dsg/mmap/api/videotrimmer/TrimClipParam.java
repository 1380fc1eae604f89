package com.dranoto.dsg.mmap.api.videotrimmer;

public class TrimClipParam {
    /** Path of the source video. */
    public String file;
    /** The ranges to keep, in order. */
    public TrimInterval[] intervals;
}
