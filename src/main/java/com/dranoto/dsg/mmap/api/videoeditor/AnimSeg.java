package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * One key of an animated effect parameter: the value at a time on the effect's own 0..1000 scale.
 */
public class AnimSeg {
    /**
     * 0 is the effect's start and 1000 its end; e.g. 500 is halfway.
     */
    public int time;
    public int value;

    public AnimSeg() {
    }
}
