package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Where the native engine renders a preview. It calls setUpEgl on its render thread before the
 * first frame, swap after each frame and closeEgl at the end, all on that thread.
 */
public interface PreviewSurface {
    /**
     * Runs on the render thread; guard any state shared with other threads.
     */
    void swap();

    void setUpEgl();

    void closeEgl();
}
