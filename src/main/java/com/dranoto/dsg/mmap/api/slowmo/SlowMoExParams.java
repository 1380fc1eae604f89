package com.dranoto.dsg.mmap.api.slowmo;

/**
 * One slow motion effect with the part of the input saved around it (milliseconds).
 */
public class SlowMoExParams {
    public MV_SLOW_MOTION_EX effectType;
    public int startTime;
    public int duration;
    public int speedForUniformEffect;
    /**
     * E.g. saveStartTime 3000 with saveDuration 2000 keeps 3000..5000 ms of the input.
     */
    public int saveStartTime;
    /** -1: to the end of the input. */
    public int saveDuration;
}
