package com.dranoto.dsg.mmap.api.defish;

/**
 * Each package declares its own copy; implementations are not interchangeable across packages.
 */
public interface OnProgressUpdateListener {
    /**
     * Receives the job identifier with its progress.
     */
    void onProgressUpdate(int jobID, float progress);
}
