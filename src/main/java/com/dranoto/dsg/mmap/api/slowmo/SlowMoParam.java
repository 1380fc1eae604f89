package com.dranoto.dsg.mmap.api.slowmo;

/**
 * The part of the input to save and the slow motion effects in it (milliseconds).
 */
public class SlowMoParam {
    public int saveStart;
    /**
     * E.g. saveStart 0 with saveDuration 4000 saves the input's first 4000 ms.
     */
    public int saveDuration;
    /** Ordered by startTime. */
    public SlowMoEffectParam[] effectParams;
}
