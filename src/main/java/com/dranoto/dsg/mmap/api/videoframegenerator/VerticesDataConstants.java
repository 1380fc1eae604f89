package com.dranoto.dsg.mmap.api.videoframegenerator;

/**
 * Quads for ExternalTextureRender: four vertices drawn as a triangle strip, each X, Y, Z, U, V.
 * The rotations turn the picture clockwise.
 */
public interface VerticesDataConstants {

    /**
     * U and V swap against screen X and Y, so source width fills output height.
     */
    float[] TRIANGLE_VERTICES_DATA_ROTATE_90 = {
            -1.0f, -1.0f, 0, 1.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 1.f,
            -1.0f, 1.0f, 0, 0.f, 0.f,
            1.0f, 1.0f, 0, 0.f, 1.f,
    };

    /**
     * U and V both reversed; width and height keep their places.
     */
    float[] TRIANGLE_VERTICES_DATA_ROTATE_180 = {
            -1.0f, -1.0f, 0, 1.f, 1.f,
            1.0f, -1.0f, 0, 0.f, 1.f,
            -1.0f, 1.0f, 0, 1.f, 0.f,
            1.0f, 1.0f, 0, 0.f, 0.f,
    };

    float[] TRIANGLE_VERTICES_DATA_ROTATE_270 = {
            -1.0f, -1.0f, 0, 0.f, 1.f,
            1.0f, -1.0f, 0, 0.f, 0.f,
            -1.0f, 1.0f, 0, 1.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 0.f,
    };
}
