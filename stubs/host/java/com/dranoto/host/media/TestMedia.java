/*
 * Test media for running the app under Robolectric: real small files made on the spot, in pure Java. An H.264
 * MP4 (jcodec's SequenceEncoder: every frame a different grey, a sync frame every 25 frames as jcodec writes them)
 * and a JPEG still (javax.imageio, which Robolectric itself uses to read image sizes).
 */
package com.dranoto.host.media;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class TestMedia {

    private TestMedia() {
    }

    /**
     * Writes an H.264 MP4 of frames frames at fps frames per second (width and height even numbers); its
     * duration is frames / fps seconds.
     */
    public static File writeMp4(File file, int width, int height, int frames, int fps) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        SeekableByteChannel out = NIOUtils.writableChannel(file);
        try {
            SequenceEncoder encoder = SequenceEncoder.createWithFps(out, Rational.R(fps, 1));
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            for (int i = 0; i < frames; i++) {
                // grey from dark to light over the clip (jcodec stores samples minus 128)
                Arrays.fill(picture.getPlaneData(0), (byte) (-100 + (200 * i) / Math.max(1, frames - 1)));
                encoder.encodeNativeFrame(picture);
            }
            encoder.finish();
        } finally {
            NIOUtils.closeQuietly(out);
        }
        return file;
    }

    /** Writes a JPEG still of one colour (0xRRGGBB). */
    public static File writeJpeg(File file, int width, int height, int rgb) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
        return file;
    }
}
