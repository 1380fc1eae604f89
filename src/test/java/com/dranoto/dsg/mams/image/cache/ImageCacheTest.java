package com.dranoto.dsg.mams.image.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The thumbnail cache that the gallery and the camera import read: bitmaps survive in their size's file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ImageCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A single colour, so any pixel can be compared after the round trip.
     */
    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Opens the folder anew, as the next start of the app would, until its file holds the id. */
    private static Bitmap reload(File folder, String id, int w, int h) throws InterruptedException {
        // Up to 50 tries of about 100 ms each, roughly five seconds, before giving up with null.
        for (int i = 0; i < 50; i++) {
            // A new cache on each try, so the bitmap must come from the file, not from memory of
            // the cache that pushed it.
            ImageCache fresh = new ImageCache(folder.getAbsolutePath());
            Thread.sleep(100); // the folder scan and the file's index load run on their own threads
            Bitmap b = fresh.getSync(id, w, h);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void pushedThumbnailIsReadBackFromItsFileByANewCache() throws Exception {
        File folder = tmp.newFolder("cache");
        ImageCache cache = new ImageCache(folder.getAbsolutePath());
        // Two ids of the same size go into one file, and both are read back below.
        cache.push("clip.mp4", 16, 8, solid(16, 8, Color.RED));
        cache.push("other.mp4", 16, 8, solid(16, 8, Color.BLUE));

        Bitmap red = reload(folder, "clip.mp4", 16, 8);
        assertNotNull(red);
        assertEquals(16, red.getWidth());
        // Checking a pixel shows the content survived, not just the dimensions.
        assertEquals(Color.RED, red.getPixel(3, 3));
        assertEquals(Color.BLUE, reload(folder, "other.mp4", 16, 8).getPixel(0, 0));
        // another size is another file: nothing is stored for it
        assertNull(new ImageCache(folder.getAbsolutePath()).getSync("clip.mp4", 8, 8));
    }

    @Test
    public void bitmapOfAnotherSizeIsScaledIntoTheSlot() throws Exception {
        File folder = tmp.newFolder("cache");
        new ImageCache(folder.getAbsolutePath()).push("big.jpg", 10, 10, solid(40, 20, Color.GREEN));
        Bitmap b = reload(folder, "big.jpg", 10, 10);
        assertNotNull(b);
        // The 40x20 source comes back 10 high, so it was scaled to the size asked for. The green
        // centre shows its content kept.
        assertEquals(10, b.getHeight());
        assertEquals(Color.GREEN, b.getPixel(5, 5));
    }
}
