package com.dranoto.dsg.mmap.api.videoframegenerator;

/**
 * Which frames to take, how to transform them and at which size.
 */
public class GetFrameParam {
    /** First effect of the chain applied to each frame; null for none. */
    public FrameEffect frameEffect;
    /**
     * Required: generateFrame reads its width and height directly, with no default.
     */
    public FrameSize frameSize;
    /** Which frames; by default the first frame of the video. */
    public FrameTime frameTime = new FrameTime.SingleFrameTime();
}
