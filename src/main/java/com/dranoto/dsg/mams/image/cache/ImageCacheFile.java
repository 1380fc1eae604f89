/*
 * Stores bitmaps of one fixed size and config in a single file laid out as a ring of maxSize equal
 * slots, each an id header of idBytesSize bytes followed by the raw pixel bytes. indexMap maps
 * each stored id to its slot and lastWriteIndex points at the next slot to overwrite, so once
 * every slot is used new pushes overwrite slots in index order, wrapping to 0. Construction queues
 * loadCache on a worker thread to rebuild the map from headers already on disk; push is posted
 * under that same thread name, getAsync reads under a second one, and getSync reads on the
 * caller's thread. The map and the file handles are touched only while the indexMap lock is held.
 */
package com.dranoto.dsg.mams.image.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents one cache file of the ImageCache, holding bitmaps of a single size.
 */
public class ImageCacheFile{
    private static final String TAG = "com.dranoto.dsg.image.cache.ImageCacheFile";
    /**
     * load and push share the write thread name, and getAsync uses the read thread name; the
     * hashCode suffix gives each instance its own pair of names.
     */
    private static final String IMAGE_CACHE_FILE_THREAD = "com.dranoto.dsg.image.cache.file.thread";
    private static final String IMAGE_CACHE_FILE_READ_THREAD = "com.dranoto.dsg.image.cache.file.read.thread";
    /**
     * Slot that the next push overwrites, kept in 0..maxSize-1 by wrapping to 0 after the last
     * slot.
     */
    private int lastWriteIndex;
    /**
     * Maps the prefixed id written in a slot header to that slot's index; it also serves as the
     * lock guarding the file handles below.
     */
    private Map<String, Integer> indexMap = new HashMap<>();

    private String cacheFile;
    /**
     * Number of slots in the ring, which bounds how many bitmaps this file holds.
     */
    private int maxSize;
    public static class BitmapInfo {
        public int width;
        public int height;
        private Bitmap.Config config = Bitmap.Config.ARGB_8888;
        private int pixelBytesSize = 4;
        /**
         * Pixel byte count of one slot, multiplied in long so large sizes cannot overflow int; for
         * 200 x 100 at ARGB_8888 it is 200 * 100 * 4 = 80000.
         */
        public long getBitmapSize() {
            return width * 1l * height * pixelBytesSize;
        }
        public Bitmap.Config getConfig() {
            return config;
        }
        /**
         * Changing the config also updates pixelBytesSize, keeping getBitmapSize in step with the
         * pixel format.
         */
        public void setConfig(Bitmap.Config config) {
            this.config = config;
            setPixelBytesSizeFor(config);
        }
        /**
         * Bytes per pixel: 4 for ARGB_8888 and any unlisted config, 2 for ARGB_4444 and RGB_565, 1
         * for ALPHA_8.
         */
        private void setPixelBytesSizeFor(Bitmap.Config config) {
            switch (config) {
                case ARGB_4444:
                    pixelBytesSize = 2;
                    break;
                case ARGB_8888:
                    pixelBytesSize = 4;
                    break;
                case RGB_565:
                    pixelBytesSize = 2;
                    break;
                case ALPHA_8:
                    pixelBytesSize = 1;
                    break;
                default:
                    pixelBytesSize = 4;
                    break;
            }
        }
    }
    /**
     * Each slot starts with idBytesSize bytes holding the zero-padded id, and loadCache counts a
     * slot as filled only when its trimmed header starts with idPrefix.
     */
    public static class IdInfo {
        public int idBytesSize = 256;
        public String idPrefix = "cache.id:";
    }
    private BitmapInfo bitmapInfo;
    private IdInfo idInfo;

    private RandomAccessFile randomAccessFileReadWrite;
    public RandomAccessFile getRandomAccessFileReadWrite() throws FileNotFoundException {
        // Opens a new read-write handle on each call rather than reusing one; push closes it in
        // its finally block after each write.
        randomAccessFileReadWrite = new RandomAccessFile(cacheFile, "rw");
        return randomAccessFileReadWrite;
    }
    public void cloaseRandomAccessFileReadWrite() {
        if (randomAccessFileReadWrite != null) {
            try {
                randomAccessFileReadWrite.close();
                randomAccessFileReadWrite = null;
            } catch (IOException e) {
                randomAccessFileReadWrite = null;
            }
        }
    }
    private RandomAccessFile randomAccessFileReadOnly;
    public RandomAccessFile getRandomAccessFileReadOnly() throws FileNotFoundException {
        // Unlike the read-write handle, this one is opened once and reused until a reader's
        // finally block closes it.
        if (randomAccessFileReadOnly == null) {
            randomAccessFileReadOnly = new RandomAccessFile(cacheFile, "r");
        }
        return randomAccessFileReadOnly;
    }
    public void cloaseRandomAccessFileReadOnly() {
        if (randomAccessFileReadOnly != null) {
            try {
                randomAccessFileReadOnly.close();
                randomAccessFileReadOnly = null;
            } catch (IOException e) {
                randomAccessFileReadOnly = null;
            }
        }
    }

    /**
     * constructor
     * @param cacheFile the cache file path.
     * @param maxSize the max number of bitmaps stored.
     * @param bitmapInfo bitmap info like height,width and pixelByteSize.
     * @param idInfo identity about bitmap resource.
     */
    public ImageCacheFile(String cacheFile, int maxSize, BitmapInfo bitmapInfo, IdInfo idInfo) {
        this.cacheFile = cacheFile;
        this.maxSize = maxSize;
        this.bitmapInfo = bitmapInfo;
        this.idInfo = idInfo;
        {// load cache
            // load only queues the scan, so until it runs on the worker thread indexMap stays
            // empty and lookups report a miss.
            load();
        }
    }
    /**
     * load cache.
     */
    private void load() {
        LooperThread.post(IMAGE_CACHE_FILE_THREAD + this.hashCode(), new Runnable() {
            @Override
            public void run() {
                loadCache();
            }
        });
    }
    /**
     * load cache bitmap file info in map and set lastWriteIndex.
     */
    private void loadCache() {
        synchronized (indexMap) {
            try {
                File file = new File(cacheFile);
                if (file.exists()) {
                    RandomAccessFile randomAccessFile = getRandomAccessFileReadOnly();
                    // A slot is header plus pixels, so slot i starts at i * length; with 80000
                    // pixel bytes and a 256-byte header, slot 3 starts at 3 * 80256 = 240768.
                    long length = bitmapInfo.getBitmapSize() + idInfo.idBytesSize;
                    for (int i = 0; i < maxSize; i++) {
                        MappedByteBuffer byteBuffer = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, i * length, idInfo.idBytesSize);
                        byte[] bytes = new byte[idInfo.idBytesSize];
                        byteBuffer.get(bytes);
                        // trim strips the zero bytes that pad a shorter id, so the key matches the
                        // string push stored in the map.
                        String id = new String(bytes).trim();
                        if (id.startsWith(idInfo.idPrefix)) {
                            indexMap.put(id, i);
                            // lastWriteIndex lands just after the last filled slot, so after
                            // reading all maxSize slots writing resumes at slot 0.
                            lastWriteIndex = (i + 1) % maxSize;
                        } else {
                            // Slots are filled in index order, so the first slot without the
                            // prefix ends the scan; any exception while reading also ends it,
                            // keeping the entries found so far.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cloaseRandomAccessFileReadOnly();
            }
        }
    }
    /**
     * get id
     * @return file name.
     */
    public String getId() {
        return new File(cacheFile).getName();
    }
    /**
     * push resource into cache file.
     * @param id bitmap resource id.
     * @param bitmap caching resource (bitmap).
     */
    public void push(final String id, final Bitmap bitmap) {
        LooperThread.post(IMAGE_CACHE_FILE_THREAD + this.hashCode(), new Runnable() {
            @Override
            public void run() {
                // A recycled bitmap has no pixels to copy, so the push is dropped without writing
                // anything.
                if (bitmap.isRecycled()) {
                    return;
                }
                Bitmap actualBitmap = null;
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                // A bitmap whose size or config differs from this file's is drawn into a new
                // bitmap of the slot's size, scaled to fill it and centred with the overflow
                // cropped, so the copied pixels match the slot's size and config.
                if (width != bitmapInfo.width || height != bitmapInfo.height || bitmap.getConfig() != bitmapInfo.getConfig()) {
                    actualBitmap = Bitmap.createBitmap(bitmapInfo.width, bitmapInfo.height, bitmapInfo.getConfig());
                    Canvas canvas = new Canvas(actualBitmap);
                    Matrix matrix = ImageCacheUtil.createMatrixForResizeRotateCropOrLetterBox(true, 0,
                            bitmapInfo.width, bitmapInfo.height, width, height);
                    canvas.drawBitmap(bitmap, matrix, null);
                } else {
                    actualBitmap = bitmap;
                }
                synchronized (indexMap) {
                    try {
                        final long byteSize = bitmapInfo.getBitmapSize() + idInfo.idBytesSize;
                        // The mapped region covers the whole slot: the header from offset 0 and
                        // the pixels from offset idBytesSize.
                        MappedByteBuffer byteBuffer = getRandomAccessFileReadWrite().getChannel().map(FileChannel.MapMode.READ_WRITE, lastWriteIndex * byteSize, byteSize);
                        byteBuffer.position(0);
                        String cacheId = createId(id);
                        byte[] idBytes = new byte[idInfo.idBytesSize];
                        byte[] bid = cacheId.getBytes();
                        // The id goes into a zeroed array of the full header size, so the unused
                        // tail stays zero bytes for loadCache to trim; its encoded bytes must fit
                        // within idBytesSize.
                        System.arraycopy(bid, 0, idBytes, 0, bid.length);
                        byteBuffer.put(idBytes);
                        byteBuffer.position(idInfo.idBytesSize);
                        actualBitmap.copyPixelsToBuffer(byteBuffer);
                        // drop the id that previously occupied this slot
                        do {
                            try {
                                // The int is boxed, so values().remove drops one entry whose value
                                // equals this slot rather than removing by position; the loop
                                // retries until the removal completes without an exception.
                                indexMap.values().remove(lastWriteIndex);
                                break;
                            } catch (Exception e) {
                                Log.w(TAG, Log.getStackTraceString(e));
                            }
                        } while (true);
                        // put also replaces any earlier slot recorded for the same id, so a
                        // re-pushed id is found only at its newest slot.
                        indexMap.put(cacheId, lastWriteIndex);
                        lastWriteIndex += 1;
                        if (lastWriteIndex >= maxSize) {
                            lastWriteIndex = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cloaseRandomAccessFileReadWrite();
                    }
                }
            }
        });
    }
    /**
     * async way to get cache resource from file.
     * @param id resoure identify.
     * @param onResultListener callback when cache resource is obtained.
     * @return success or not.
     */
    public boolean getAsync(final String id, final ImageCache.OnResultListener onResultListener) {
        // The index is resolved now, but the read happens later, so it is looked up again when the
        // read runs in case a push has reused the slot in the meantime.
        synchronized (indexMap) {
            final String cacheId = createId(id);
            final Integer index = indexMap.get(cacheId);
            if (index != null) {
                // true is returned as soon as the read is queued; the listener runs later on the
                // read thread with the indexMap lock held, and is never called if the id was
                // evicted before the read ran.
                LooperThread.post(IMAGE_CACHE_FILE_READ_THREAD + this.hashCode(), new Runnable() {
                    @Override
                    public void run() {
                        synchronized (indexMap) {
                            try {
                                Integer current = indexMap.get(cacheId);
                                if (current == null) {
                                    return;
                                }
                                Bitmap bitmap = Bitmap.createBitmap(bitmapInfo.width, bitmapInfo.height, bitmapInfo.getConfig());
                                long dataSize = bitmapInfo.getBitmapSize();
                                long byteSize = dataSize + idInfo.idBytesSize;
                                // The mapping skips the slot's header and covers only the dataSize
                                // pixel bytes.
                                MappedByteBuffer byteBuffer = getRandomAccessFileReadOnly().getChannel().map(FileChannel.MapMode.READ_ONLY, current * byteSize + idInfo.idBytesSize, dataSize);
                                byteBuffer.position(0);
                                bitmap.copyPixelsFromBuffer(byteBuffer);
                                if (onResultListener != null) {
                                    onResultListener.onResultReady(bitmap);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cloaseRandomAccessFileReadOnly();
                            }
                        }
                    }
                });
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * sync way to get cache resource from file.
     * @param id resoure identify.
     * @return Bitmap object.
     */
    public Bitmap getSync(String id) {
        Bitmap bitmap;
        synchronized (indexMap) {
            String cacheId = createId(id);
            final Integer index = indexMap.get(cacheId);
            if (index == null) {
                return null;
            }
            // If the read fails the exception is printed and this fresh, unfilled bitmap is still
            // returned, so a non-null result only means the id was present in the map.
            bitmap = Bitmap.createBitmap(bitmapInfo.width, bitmapInfo.height, bitmapInfo.getConfig());
            try {
                long dataSize = bitmapInfo.getBitmapSize();
                long byteSize = dataSize + idInfo.idBytesSize;
                MappedByteBuffer byteBuffer = getRandomAccessFileReadOnly().getChannel().map(FileChannel.MapMode.READ_ONLY, index * byteSize + idInfo.idBytesSize, dataSize);
                byteBuffer.position(0);
                bitmap.copyPixelsFromBuffer(byteBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cloaseRandomAccessFileReadOnly();
            }
        }
        return bitmap;
    }

    /**
     * create cacahe identify.
     * @param id resource identify.
     * @return cacahe identify string.
     */
    private String createId(String id) {
        // Ids are cut to their last idBytesSize / 2 - idPrefix.length() characters, 256 / 2 - 9 =
        // 119 by default, so a prefixed id is at most 128 characters.
        int cacheIdLength = idInfo.idBytesSize / 2 - idInfo.idPrefix.length();
        if (id.length() > cacheIdLength) {
            id = id.substring(id.length() - cacheIdLength);
        }
        return idInfo.idPrefix + id;
    }

}
