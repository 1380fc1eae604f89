package com.dranoto.dsg.mmap.api.videoframegenerator;

/**
 * generateFrame opens videoPath twice, once to choose frames and once to decode.
 */
public class InitParam {
    /** The video file to take frames from. */
    public String videoPath;
}
