package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * A source of frames the mixer draws: prepare runs on the GL thread before each draw, and
 * getTextureInfo names the texture to draw.
 */
public interface VmFrame {
    boolean isFrameReady();

    void prepare();

    void resume();

    void pause();

    void resumeAfter(long ns);

    TextureInfo getTextureInfo();
}
