package com.dranoto.samc.engine;

/**
 * Settings for one audio source clip.
 */
public class SoundParams {
    /**
     * Source audio file path
     */
    public String path;
    /**
     * Start time within the audio source
     */
    public int startTime;
    /**
     * Duration taken from the audio source
     */
    public int duration;
    /**
     * Defaults to full level, 100.
     */
    public int volumeLevel = 100;

}
