package com.dranoto.dsg.mmap.api.resampler;

import java.nio.ByteBuffer;

/**
 * One block of PCM in or out of the resampler.
 */
public class ReSamplerFrameParam {
    /** Direct buffer holding the PCM. */
    public ByteBuffer buffer;
    /** In: bytes given or room in buffer; out: bytes returned, 0 or less when none is left. */
    public int frameSize;

    /**
     * The resampler overwrites frameSize, so reset it to the room in buffer before each call.
     */
    public ReSamplerFrameParam() {
    }
}
