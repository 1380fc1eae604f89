package com.dranoto.dsg.mmap.api.mediareader;

import java.util.Date;

/**
 * Stream properties filled in by MediaReader.
 */
public class StreamInfo {
    /** Frames per second of the video stream. */
    public int videoFPS;
    public int videoFrameWidth;
    public int videoFrameHeight;
    /** When the recording was made, in milliseconds since 1970-01-01 UTC. */
    public long creationTime;

    public StreamInfo() {
    }

    /**
     * A new Date on every call, so changing the returned one leaves creationTime as it was.
     */
    public Date getCreationTime() {
        return new Date(creationTime);
    }
}
