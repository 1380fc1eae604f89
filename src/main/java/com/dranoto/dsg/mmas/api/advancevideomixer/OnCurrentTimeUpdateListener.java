package com.dranoto.dsg.mmas.api.advancevideomixer;

public interface OnCurrentTimeUpdateListener {
    /**
     * @param source the player whose time moved
     * @param time   its current time, in the player's unit
     */
    void onCurrentTimeUpdate(Object source, long time);
}
