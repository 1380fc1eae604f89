package com.dranoto.dsg.mmap.api.slowmo;

/**
 * One slow motion effect (milliseconds).
 */
public class SlowMoEffectParam {
    public MV_SLOW_MOTION_EX effectType;
    public int startTime;
    /**
     * The effect spans startTime to startTime + duration; e.g. 1000 and 500 cover 1000..1500 ms.
     */
    public int duration;
    public int speedForUniformEffect;
}
