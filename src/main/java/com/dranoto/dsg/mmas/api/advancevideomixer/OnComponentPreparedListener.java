package com.dranoto.dsg.mmas.api.advancevideomixer;

public interface OnComponentPreparedListener {
    void onPrepared(Object component);
}
