package com.dranoto.dsg.mmap.api.videorecord;

/**
 * A TextureRenderNormal that turns textures upside down unless asked to invert.
 */
public class TextureRenderNormalFliped extends TextureRenderNormal {

    @Override
    boolean isFlipped() {
        return true;
    }
}
