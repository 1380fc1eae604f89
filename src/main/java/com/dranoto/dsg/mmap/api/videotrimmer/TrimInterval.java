package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * A range of the source video in milliseconds.
 */
public class TrimInterval {
    public int startTime;
    public int endTime;
}
