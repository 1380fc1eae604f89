package com.dranoto.dsg.text;

import java.nio.ByteBuffer;

/**
 * One rendered text frame.
 */
public class TextRendererFrameParam {
    /** In: parameters for this frame; null to use the ones given to init. */
    public Object renderParam;
    /** Out. */
    public int bufferWidth;
    /** Out. */
    public int bufferHeight;
    /** Out: bytes in buffer. */
    public int bufferSize;
    /** Out: ARGB_8888 pixels. */
    public ByteBuffer buffer;
}
