package com.dranoto.dsg.mmap.api.slowmo;

/**
 * Kind of slow motion effect.
 */
public enum MV_SLOW_MOTION_EX {
    /** One constant speed (SlowMoEffectParam.speedForUniformEffect) over the effect. */
    MV_SLOW_MOTION_EX_UNIFORM,
}
