package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Only uniform speed is declared; no speed that varies over the span exists.
 */
public enum MotionEffectID {
    /** One constant speed over the effect's span. */
    E_MVVE_MOTION_EX_UNIFORM,
}
