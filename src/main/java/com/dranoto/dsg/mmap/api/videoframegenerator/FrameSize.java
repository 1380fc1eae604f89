/*
 * Output frame size read by VideoFrameGenerator for its EglCore and pixel buffer; AbsoluteSize
 * returns fixed constructor values.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

/**
 * Size of the frames handed out.
 */
public abstract class FrameSize {

    /**
     * Package-private abstract getters, so only classes in this package can implement them.
     */
    abstract int getWidth();

    abstract int getHeight();

    public static class AbsoluteSize extends FrameSize {
        private final int width;
        private final int height;

        public AbsoluteSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        int getWidth() {
            return width;
        }

        @Override
        int getHeight() {
            return height;
        }
    }
}
