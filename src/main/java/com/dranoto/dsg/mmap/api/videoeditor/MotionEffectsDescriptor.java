package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A speed change over a span of the source clip (source milliseconds).
 */
public class MotionEffectsDescriptor {
    public MotionEffectID motionEffectID;
    /**
     * Source milliseconds: the span of the clip before any speed change, not timeline time.
     */
    public Interval effectInterval;
    public EffectParam[] paramList;
    /** 0: the audio follows the speed; 1: no audio. */
    public int disableAudio;

    public MotionEffectsDescriptor() {
    }
}
