package com.dranoto.dsg.mmas.api.advancevideomixer;

public interface OnProgressUpdateListener {
    /**
     * Receives the job identifier with its progress.
     */
    void onProgressUpdate(int jobID, float progress);
}
