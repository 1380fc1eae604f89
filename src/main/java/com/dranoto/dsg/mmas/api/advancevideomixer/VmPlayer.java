package com.dranoto.dsg.mmas.api.advancevideomixer;

public interface VmPlayer {
    long getCurrentTimeUs();

    /**
     * @param loop      start again at the end
     * @param resumeNow play at once instead of waiting for resume
     * @param seekUs    where to start
     */
    void play(boolean loop, boolean resumeNow, long seekUs);

    void seek(long us);

    /**
     * @param onCompleListener told when the player has stopped; may be null
     */
    void stop(VmMediaPlayer.OnCompleListener onCompleListener);
}
