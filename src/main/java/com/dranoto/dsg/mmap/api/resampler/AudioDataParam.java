package com.dranoto.dsg.mmap.api.resampler;

/**
 * Format of the audio on one side of the resampler.
 */
public class AudioDataParam {
    /** Samples per second. */
    public int sampleRate;

    /**
     * sampleRate starts at 0 until the caller sets it.
     */
    public AudioDataParam() {
    }
}
