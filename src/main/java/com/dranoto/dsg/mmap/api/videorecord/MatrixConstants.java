package com.dranoto.dsg.mmap.api.videorecord;

/**
 * Quads for TextureRenderEx: four vertices drawn as a triangle strip, each X, Y, Z, U, V.
 */
public interface MatrixConstants {

    float[] TRIANGLE_VERTICES_DATA_DEFAULT = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    /** Left and right swapped. */
    float[] TRIANGLE_VERTICES_DATA_MIRRO = {
            -1.0f, -1.0f, 0, 1.f, 0.f,
            1.0f, -1.0f, 0, 0.f, 0.f,
            -1.0f, 1.0f, 0, 1.f, 1.f,
            1.0f, 1.0f, 0, 0.f, 1.f,
    };

    /** Twice the size of the view, centred. */
    float[] TRIANGLE_VERTICES_DATA_ZOOM_200 = {
            -2.0f, -2.0f, 0, 0.f, 0.f,
            2.0f, -2.0f, 0, 1.f, 0.f,
            -2.0f, 2.0f, 0, 0.f, 1.f,
            2.0f, 2.0f, 0, 1.f, 1.f,
    };

    float[] TRIANGLE_VERTICES_DATA_ZOOM_80 = {
            -0.8f, -0.8f, 0, 0.f, 0.f,
            0.8f, -0.8f, 0, 1.f, 0.f,
            -0.8f, 0.8f, 0, 0.f, 1.f,
            0.8f, 0.8f, 0, 1.f, 1.f,
    };

    float[] TRIANGLE_VERTICES_DATA_ZOOM_87_5 = {
            -0.875f, -0.875f, 0, 0.f, 0.f,
            0.875f, -0.875f, 0, 1.f, 0.f,
            -0.875f, 0.875f, 0, 0.f, 1.f,
            0.875f, 0.875f, 0, 1.f, 1.f,
    };

    float[] TRIANGLE_VERTICES_DATA_ZOOM_75 = {
            -0.75f, -0.75f, 0, 0.f, 0.f,
            0.75f, -0.75f, 0, 1.f, 0.f,
            -0.75f, 0.75f, 0, 0.f, 1.f,
            0.75f, 0.75f, 0, 1.f, 1.f,
    };
}
