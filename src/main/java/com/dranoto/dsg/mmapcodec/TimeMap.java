package com.dranoto.dsg.mmapcodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Hardcode 30 fps
 */
public class TimeMap {

  private final static long USEC = 1000000l;
  private final static int FRAME_RATE = 30;
  private final static long USEC_OVER_FRAME_RATE = 33334l;

  private long frameCount = 0l;
  private Map<Long, Long> timeMap = new HashMap<>();

  private boolean enable;

  public void clear() {
    frameCount = 0l;
    timeMap.clear();
  }

  /**
   * When enabled, replaces each incoming time with an evenly spaced key at frameCount times
   * 33,334 (first keys 0, 33,334, 66,668) and records the original for getTime.
   */
  public synchronized long pushTime(long time) {

    if (enable) {
      long key = frameCount * USEC_OVER_FRAME_RATE;
      timeMap.put(key, time);
      frameCount++;
      return key;
    }

    return time;
  }

  public long getTime(long key) {

    if (enable) {
      // Throws a NullPointerException on unboxing if the key was never pushed since the last
      // clear.
      return timeMap.get(key);
    }

    return key;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

}
