package com.dranoto.dsg.mmap.api.gpsreader;

/**
 * GPS data at one time of the recording, filled in by the native reader.
 */
public class GpsInfo {
    /** In: the time asked for. */
    public double inputTime;

    /**
     * Set inputTime before handing this to the reader; it starts at 0.
     */
    public GpsInfo() {
    }
}
