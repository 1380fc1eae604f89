package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * One video effect over a span of the timeline, with its parameters.
 */
public class EffectsDescriptor {
    public EffectID effectID;
    /**
     * Timeline milliseconds, unlike MotionEffectsDescriptor's effectInterval, which is in source
     * milliseconds.
     */
    public Interval edlInterval;
    public EffectParam[] paramList;

    public EffectsDescriptor() {
    }
}
