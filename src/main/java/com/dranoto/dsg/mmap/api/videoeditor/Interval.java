/*
 * Mutable pair of millisecond times; the constructor stores both as given, checking neither order
 * nor sign.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A time span in milliseconds.
 */
public class Interval {
    public int startTimeMSec;
    public int endTimeMSec;

    public Interval(int startTimeMSec, int endTimeMSec) {
        this.startTimeMSec = startTimeMSec;
        this.endTimeMSec = endTimeMSec;
    }
}
