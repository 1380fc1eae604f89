package com.dranoto.dsg.mmap.api.videoeditor;

import java.nio.ByteBuffer;

/**
 * All the params needed for getting the audio.
 * Only used in the getNextAudioFrame.
 */
public class GetAudioParam {
    /**
     * The buffer storing the output audio wave form in PCM
     */
    public ByteBuffer buffer;
    /**
     * The buffer size in bytes, and will be updated after calling getNextAudioFrame
     */
    public int bufferSizeBytes;
    /**
     * The timeStamp of current frame
     */
    public long timeStampMsec;

}
