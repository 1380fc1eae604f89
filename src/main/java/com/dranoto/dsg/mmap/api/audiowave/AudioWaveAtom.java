package com.dranoto.dsg.mmap.api.audiowave;

/**
 * One point of an audio wave form, as the native generator returns it: a pair of values, the
 * first being the amplitude.
 */
public class AudioWaveAtom {
    public final long amplitude;
    public final long value;

    /**
     * Argument order matters: amplitude first, matching the order the generator returns.
     */
    public AudioWaveAtom(long amplitude, long value) {
        this.amplitude = amplitude;
        this.value = value;
    }
}
