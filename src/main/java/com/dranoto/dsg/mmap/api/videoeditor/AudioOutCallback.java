package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Receives the preview's audio as 16-bit stereo PCM at 44.1 kHz.
 */
public interface AudioOutCallback {
    /**
     * @param pcm         frame data; only the first sizeInBytes bytes are valid
     * @param sizeInBytes bytes of this frame
     * @param timeStampMs time of the frame on the timeline
     */
    void onAudioFrameUpdate(byte[] pcm, int sizeInBytes, long timeStampMs);

    /**
     * How far, in milliseconds, the audio may lag the video output.
     */
    int getMaximumAudioOutprogressDifferent();
}
