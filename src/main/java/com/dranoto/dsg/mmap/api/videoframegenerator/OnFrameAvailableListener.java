package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface OnFrameAvailableListener {

    /**
     * Called once per frame, before VideoFrameGenerator.generateFrame returns.
     */
    void onFrameAvailable(FrameAvailableParam frameAvailableParam);

    class FrameAvailableParam {
        /** Presentation time of the frame in the video. */
        public long outTimeStampUs;
        /**
         * Shared buffer that generateFrame overwrites for the next frame; copy it out, e.g. with
         * createOutBitmap, within the callback.
         */
        private final ByteBuffer pixels;
        private final int width;
        private final int height;

        FrameAvailableParam(ByteBuffer pixels, int width, int height, long outTimeStampUs) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.outTimeStampUs = outTimeStampUs;
        }

        /**
         * A new ARGB_8888 bitmap of the frame. The pixels are only valid during the callback.
         */
        public Bitmap createOutBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Rewound so a second call, or a repeated frame sharing this buffer, copies from the
            // start again.
            pixels.rewind();
            bitmap.copyPixelsFromBuffer(pixels);
            return bitmap;
        }
    }
}
