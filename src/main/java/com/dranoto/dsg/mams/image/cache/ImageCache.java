package com.dranoto.dsg.mams.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * ImageCache is a file-based bitmap cache. Bitmaps of the same size are stored in one big file, the file is written with
 * fixed length blocks. The size of one bitmap block is determined by the bitmap config, width and height.
 * Before writing into the block, an id string is put at the beginning of the block, this is used to find the
 * correct bitmap.
 * When a retrieve is invoked, it uses the id to get the bitmap content.
 *
 * Writing bitmaps to a cache file and reading them back run on separate threads.
 *
 * User should do the following:
 * (1) Use ImageCache.createIdForFile() to create an id;
 * (2) Use ImageCache.getSync() / ImageCache.getAsync() to get bitmap, bitmaps are also cached in memory;
 * (3) Use ImageCache.push() if get fails;
 */
public class ImageCache {
    /**
     * Used as the log tag, and only for logging.
     */
    private static final String TAG = "com.dranoto.dsg.mams.image.cache.ImageCache";
    private static final String IMAGE_CACHE_THREAD = "com.dranoto.dsg.image.cache.thread";
    private static final String IMAGE_CACHE_FILE_PREFIX = "com.dranoto.dsg.image.cache.file";
    /**
     * Upper length of the in-memory key built by craeteId. Longer keys keep only their last 128
     * characters.
     */
    private static final int ID_STRING_SIZE = 128;
    /**
     * Number of fixed-size slots in each cache file. Once every slot has been written,
     * ImageCacheFile wraps around and overwrites slot 0.
     */
    private static final int MAX_CACHE_COUNT = 1000;
    /**
     * The cache folder location
     */
    private String cacheFolder;
    /**
     * store available imageCacheFile. Each ImageCacheFile is responsible for a particular size bitmap.
     */
    private Map<String, ImageCacheFile> imageCacheFiles = new HashMap<>();
    /**
     * The OnResultListener that the caller implements to obtain the result.
     */
    public interface OnResultListener {
        /**
         * Called when result is ready
         * @param bitmap The bitmap requested
         */
        void onResultReady(Bitmap bitmap);
    }
    /**
     * cache in memory.
     */
    private Map<String, WeakReference<Bitmap>> memoryCache = new HashMap<>();
    /**
     * contructor
     * @param folder the caching folder.
     */
    public ImageCache(String folder) {
        this.cacheFolder = folder;
        // The scan runs on a looper thread, so the existing files may not be registered yet when
        // the constructor returns. Until they are, get calls fall back to a miss.
        load();
    }
    /**
     * load all the available ImageCacheFile found in the cache folder.
     */
    private void load() {
        // The thread name includes hashCode so that each ImageCache instance posts to its own
        // looper.
        String threadId = IMAGE_CACHE_THREAD + this.hashCode();
        LooperThread.post(threadId, new Runnable() {
            @Override
            public void run() {
                if (cacheFolder != null) {// if cacheFolder is null, no cache to reload.
                    File folder = new File(cacheFolder);
                    if (folder.exists()) {// if not exists, no cache to reload.
                        File[] files = folder.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.startsWith(IMAGE_CACHE_FILE_PREFIX);
                            }
                        });
                        if (files != null && files.length > 0) {
                            for (File file: files) {
                                ImageCacheFile.BitmapInfo imageInfo = getBitmapInfoForFileName(file.getName());
                                if (imageInfo != null) {
                                    ImageCacheFile icf = new ImageCacheFile(file.getAbsolutePath(), MAX_CACHE_COUNT, imageInfo, new ImageCacheFile.IdInfo());
                                    synchronized (imageCacheFiles) {
                                        // The key is the bare file name, which matches what
                                        // createFileName produces for the same width and height.
                                        imageCacheFiles.put(icf.getId(), icf);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // This call follows the post, so the queued scan task is expected to run before the thread
        // stops.
        LooperThread.quit(threadId);
    }
    /**
     * get bitmap Info from file
     * @param fileName the file name to create bitmap metadata.
     * @return null if file is not in the right form, else the bitmap metadata.
     */
    private ImageCacheFile.BitmapInfo getBitmapInfoForFileName(String fileName) {
        // The prefix itself holds dots. Splitting "com.dranoto.dsg.image.cache.file.200.100.tmp"
        // gives six prefix parts, then width at index 6 (200), height at index 7 (100), and "tmp"
        // at index 8.
        String[] comp = fileName.split("\\.");
        ImageCacheFile.BitmapInfo bitmapInfo = new ImageCacheFile.BitmapInfo();
        if (comp.length > 6) {
            // Integer.valueOf throws NumberFormatException if the file name has a non-numeric part
            // in that position.
            bitmapInfo.width = Integer.valueOf(comp[6]);
            bitmapInfo.height = Integer.valueOf(comp[7]);
            return bitmapInfo;
        } else {
            return null;
        }
    }
    /**
     * push a bitmap into the imageCacheFile
     * @param id the resource id.
     * @param width the bitmap width.
     * @param height the bitmap height.
     * @param bitmap the bitmap object.
     */
    public void push(String id, int width, int height, Bitmap bitmap) {
        synchronized (memoryCache) {
            String memId = craeteId(id, width, height);
            // The bitmap is cached in memory at once, so a get that follows straight away can hit
            // memory before the file write has run.
            memoryCache.put(memId, new WeakReference<>(bitmap));
        }
        /*
         * find the cache file for this size, if no such file, then create a new one.
         */
        synchronized (imageCacheFiles) {
            String fileName = createFileName(width, height);
            ImageCacheFile icf = imageCacheFiles.get(fileName);
            if (icf == null) {
                ImageCacheFile.BitmapInfo bitmapInfo = new ImageCacheFile.BitmapInfo();
                bitmapInfo.width = width;
                bitmapInfo.height = height;
                File file = new File(cacheFolder, fileName);
                // The new ImageCacheFile is stored under getId(), which is the file name, so later
                // lookups by createFileName(width, height) find it.
                icf = new ImageCacheFile(file.getAbsolutePath(), MAX_CACHE_COUNT, bitmapInfo, new ImageCacheFile.IdInfo());
                imageCacheFiles.put(icf.getId(), icf);
            }
            // Only queues the write on the file's thread. The bitmap must not be recycled before
            // that write runs, or it is skipped.
            icf.push(id, bitmap);
        }
    }
    /**
     * put id + width + height together to avoid the name conflict.
     * @param id the resource id.
     * @param width the image width.
     * @param height the image height.
     * @return combine id with width and height to string.
     */
    private String craeteId(String id, int width, int height) {
        // The id and the two sizes are concatenated with no separator. For example, ("a", 12, 34)
        // gives "a1234".
        String memId = id + width + height;
        if (memId.length() > ID_STRING_SIZE) {
            // Keeps the tail of the key, since the end holds the sizes and usually the most
            // distinctive part of a path.
            memId = memId.substring(memId.length() - ID_STRING_SIZE);
        }
        return memId;
    }
    /**
     * create a file name use the prefix, width and height.
     * @param width the file content image width metadata.
     * @param height the file content image height metadata.
     * @return file name with bitmap size.
     */
    private String createFileName(int width, int height) {
        // Changing this format breaks getBitmapInfoForFileName, which parses width and height back
        // out by position, and also orphans existing files.
        return IMAGE_CACHE_FILE_PREFIX + "." + width + "." + height + ".tmp";
    }
    /**
     * async way to get image cache.
     * @param id the resource id.
     * @param width the bitmap width.
     * @param height the bitmap height.
     * @return if successful or not.
     */
    public boolean getAsync(String id, int width, int height, final OnResultListener onResultListener) {
        final String memId = craeteId(id, width, height);
        /*
         * Find the bitmap caching in memory.
         */
        synchronized (memoryCache) {
            WeakReference<Bitmap> bitmapWeakReference = memoryCache.get(memId);
            if (bitmapWeakReference != null && bitmapWeakReference.get() != null && !bitmapWeakReference.get().isRecycled()) {
                if (onResultListener != null) {
                    // On a memory hit the listener is called synchronously, on the caller's
                    // thread.
                    onResultListener.onResultReady(bitmapWeakReference.get());
                }
                // Returning true means a result is or will be delivered. With a file hit, the
                // listener fires later on the read thread.
                return true;
            }
        }
        /*
         * Find caching in file
         */
        synchronized (imageCacheFiles) {
            String fileName = createFileName(width, height);
            ImageCacheFile icf = imageCacheFiles.get(fileName);
            if (icf != null) {
                return icf.getAsync(id, new OnResultListener() {
                    @Override
                    public void onResultReady(Bitmap bitmap) {
                        if (onResultListener != null) {
                            onResultListener.onResultReady(bitmap);
                        }
                        synchronized (memoryCache) {
                            // The decoded bitmap is stored in memory so that the next request
                            // skips the file read.
                            memoryCache.put(memId, new WeakReference<Bitmap>(bitmap));
                        }
                    }
                });
            } else {
                // No file exists for this size, so the listener is never called.
                return false;
            }
        }
    }
    /**
     * sync way to get image cache.
     * @param id the resource id.
     * @param width the bitmap width.
     * @param height the bitmap height.
     * @return bitmap object get form cache.
     */
    public Bitmap getSync(String id, int width, int height) {
        String memId = craeteId(id, width, height);
        synchronized (memoryCache) {
            WeakReference<Bitmap> bitmapWeakReference = memoryCache.get(memId);
            if (bitmapWeakReference != null && bitmapWeakReference.get() != null && !bitmapWeakReference.get().isRecycled()) {
                return bitmapWeakReference.get();
            }
        }
        synchronized (imageCacheFiles) {
            String fileName = createFileName(width, height);
            Bitmap bitmap;
            ImageCacheFile icf = imageCacheFiles.get(fileName);
            if (icf != null) {
                // The file read happens while holding the imageCacheFiles lock, which blocks push
                // and other lookups for any size until it finishes.
                bitmap = icf.getSync(id);
                synchronized (memoryCache) {
                    // This runs even when getSync returned null, which stores an empty reference.
                    // Such entries are skipped by the null check on the next read.
                    memoryCache.put(memId, new WeakReference<>(bitmap));
                }
                return bitmap;
            }
        }
        return null;
    }
    /**
     * create id for the caller to use. This will change if file change.
     * @param fileName the file name will be combined with length and lastTime to id.
     * @return universal id for fileName.
     */
    public static String createIdForFile(String fileName) {
        File file = new File(fileName);
        // Length and modification time are part of the id, so editing the source file produces a
        // new id and the old cache entries are no longer matched.
        return file.getAbsolutePath() + file.length() + file.lastModified() + "-1";
    }
    /**
     * get sample size for image bitmap, if image size is big, then scale down the image size on disk.
     * @param fileName Full path of a file that contains bitmap data
     * @param width Desired bitmap width requested by client
     * @param height Desired bitmap height requested by client
     * @param scaleRatio Ratio applied to the requested area. The sample size is doubled as long as
     *                   the downsampled bitmap area stays at least the requested area times this ratio.
     * @return sampleSize
     */
    public static int getInSampleSize(String fileName, int width, int height, float scaleRatio) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        options.inSampleSize = 1;
        Log.i(TAG, "getInSampleSize:: options.Width: " + options.outWidth + " options.Height: " + options.outHeight);
        // The area is computed after halving again. For a 4000x3000 image, a 1000x750 request and
        // ratio 1: 2000*1500 >= 750000 gives 2, then 1000*750 >= 750000 gives 4, then 500*375
        // fails, so the result is 4.
        while (options.outWidth / (options.inSampleSize * 2) * (options.outHeight / (options.inSampleSize * 2)) >= width * height * scaleRatio) {
            options.inSampleSize = options.inSampleSize * 2;
            Log.i(TAG, "getInSampleSize:: options.inSampleSize: " + options.inSampleSize);
        }
        return options.inSampleSize;
    }
}
