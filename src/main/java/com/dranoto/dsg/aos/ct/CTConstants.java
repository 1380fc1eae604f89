package com.dranoto.dsg.aos.ct;

/**
 * Shared tuning values; SIZE_LIMIT is the fraction of width and height kept when cropping.
 */
public interface CTConstants {
    float SIZE_LIMIT = 0.8f;

    // velocity in percentage of width of image per second
    float PAN_LOW = 0.008f;
    float PAN_HIGH = 0.015f;
    float ZOOM_LOW = 0.01f;
    float ZOOM_HIGH = 0.02f;

    int MINIMUM_PPS = 30;
    int HIGH_PPS = 60;

    long DESIRED_DURATION_US = (30 * 1000000L); // 30s in microsec
}
