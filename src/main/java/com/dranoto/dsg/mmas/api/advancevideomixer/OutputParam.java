package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * Size of the mixed output, and whether its videos loop.
 */
public class OutputParam {
    public int width;
    public int height;
    public boolean loopVideo;
}
