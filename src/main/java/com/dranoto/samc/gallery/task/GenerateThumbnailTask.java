/*
 * Loads video thumbnails into ImageViews off the UI thread. Each public entry tags the view with a
 * path, shows a held bitmap or a placeholder, and posts work to handlers looked up by thread name.
 * A worker first looks for a square thumbnail in the application's ImageCache, under a key built
 * from the file's path, size and modification time. On a miss it grabs a frame with
 * MediaMetadataRetriever, center-crops it to THUMB_SIZE, caches it, stores it on the GalleryItem
 * and posts it back through a view. Every stage compares the view's tag with the path, so a
 * recycled view never shows another item's frame, and queued runnables are tracked in toRemove so
 * they can be cancelled together.
 */
package com.dranoto.samc.gallery.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.samc.R;
import com.dranoto.samc.gallery.GalleryItem;
import com.dranoto.samc.util.ContextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class GenerateThumbnailTask {

    private static final String TAG = "com.dranoto.samc.gallery.task.GenerateThumbnailTask";
    /**
     * Names of the two handler threads: GET_THUMB_THREAD runs the cache lookup of the plain-bitmap
     * overload, and GENERATE_THUMB_THREAD runs frame extraction and the layered overload's whole
     * job.
     */
    private static final String GENERATE_THUMB_THREAD = "generate.thumb.thread";
    private static final String GET_THUMB_THREAD = "get.thumb.thread";

    /**
     * Plain-bitmap variant. With no thumbnail held, the view is cleared and a two-stage job is
     * queued: a cache lookup on GET_THUMB_THREAD, which on a miss queues frame extraction on
     * GENERATE_THUMB_THREAD. Call it on the UI thread, since it changes the view directly.
     */
    public static void generateAndSetThumbnail(final ImageView imageView, final ViewGroup parent, final GalleryItem galleryItem, final Context context) {
        // The tag is the path every later stage compares against, so setting it first makes any
        // older job still bound to this view stale.
        imageView.setTag(galleryItem.getPath());
        if (null != galleryItem.getThumbnail()) {
            imageView.setImageBitmap(galleryItem.getThumbnail());
        } else {
            imageView.setImageBitmap(null);

            Runnable loadTask = new Runnable() {
                @Override
                public void run() {
                    // The runnable leaves toRemove as soon as it starts, so a later clear cancels
                    // only work that has not begun.
                    synchronized (toRemove) {
                        toRemove.remove(this);
                    }

                    try {
                        generateAndSet(imageView, parent, galleryItem, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            synchronized (toRemove) {
                toRemove.add(loadTask);
            }
            // Posted at the front of the queue, so the most recently bound view is served before
            // older requests.
            LooperThread.getHandler(GET_THUMB_THREAD).postAtFrontOfQueue(loadTask);
        }
    }

    /**
     * Runnables still queued on either handler, shared by all overloads; every access synchronizes
     * on the list itself.
     */
    private static List<Runnable> toRemove = new ArrayList<>();

    /**
     * Removes each listed runnable from both handlers and empties the list. A runnable that is
     * already running is unaffected and finishes its stages, which may still queue a new runnable
     * afterwards.
     */
    public static void clearGalleryThumbRunables() {
        synchronized (toRemove) {
            for (Runnable r : toRemove) {
                Log.i(TAG, String.format("::clearGalleryThumbRunables: %s", r));
                LooperThread.getHandler(GENERATE_THUMB_THREAD).removeCallbacks(r);
                LooperThread.getHandler(GET_THUMB_THREAD).removeCallbacks(r);
            }
            toRemove.clear();
        }
    }

    /**
     * Bare-path variant: no cache, no toRemove entry and no tag check after extraction, and the
     * job is appended to the end of GENERATE_THUMB_THREAD's queue, so clearGalleryThumbRunables
     * cannot cancel it.
     */
    public static void generateAndSetThumbnail(final ImageView imageView, final String path, final boolean ratio16_9) {
        imageView.setTag(path);
        imageView.setImageBitmap(null);

        LooperThread.getHandler(GENERATE_THUMB_THREAD).post(new Runnable() {
            @Override
            public void run() {
                try {
                    generateAndSet(imageView, path, ratio16_9);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Layered variant: shows the empty_120_120 placeholder at once, and on completion draws the
     * thumbnail inside the gallery_group_thumb layer drawable instead of as a plain bitmap. All
     * its work runs as one job on GENERATE_THUMB_THREAD.
     */
    public static void generateAndSetThumbnail(final Context context, final ImageView imageView, final ViewGroup parent, final GalleryItem galleryItem) {

        imageView.setTag(galleryItem.getPath());
        if (null != galleryItem.getThumbnail()) {
            setImageDrawable(context, imageView, galleryItem.getThumbnail());
        } else {
            imageView.setImageResource(R.drawable.empty_120_120);
            imageView.invalidate();

            Runnable loadTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (toRemove) {
                        toRemove.remove(this);
                    }

                    try {
                        generateAndSet(context, imageView, parent, galleryItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            synchronized (toRemove) {
                toRemove.add(loadTask);
            }

            LooperThread.getHandler(GENERATE_THUMB_THREAD).postAtFrontOfQueue(loadTask);
        }
    }

    /**
     * Edge length in pixels of every square thumbnail, also passed as both size arguments of each
     * cache lookup and push.
     */
    private static int THUMB_SIZE = 192;

    @SneakyThrows
    private static void generateAndSet(final Context context, final ImageView imageView, final ViewGroup parent, final GalleryItem galleryItem) {
        if (!galleryItem.getPath().equals(imageView.getTag())) {
            // calling to generate for wrong galleryItem
            // ignore the request because imageView may be recycled and reused
            return;
        }
        ImageCache imageCache = ContextUtil.toSamcApplication(context).getImageCache();
        File file = new File(galleryItem.getPath());
        // Cache key from absolute path, byte length and last-modified time, so an edited file gets
        // a new key; e.g. /v/a.mp4 of 2048 bytes with lastModified 5000 gives
        // "/v/a.mp420485000-1".
        String thumbID = file.getAbsolutePath() + file.length() + file.lastModified() + "-" + 1;
        final Bitmap bitmapCache = imageCache.getSync(thumbID, THUMB_SIZE, THUMB_SIZE);
        if (bitmapCache != null) {
            // Storing the bitmap on the item lets the next bind show it at once, without posting
            // any job.
            galleryItem.setThumbnail(bitmapCache);
            // View.post runs the runnable on the UI thread, where the view may be changed.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    if (!galleryItem.getPath().equals(imageView.getTag())) {
                        // calling to generate for wrong galleryItem
                        // ignore the request because imageView may be recycled and reused
                        return;
                    }
                    setImageDrawable(context, imageView, bitmapCache);
                }
            });
        } else {
            // Without a current user mode, no frame is extracted and the placeholder stays.
            if(ContextUtil.toSamcApplication(context).getGallery().getCurrentUserMode() != null) {
                Log.i(TAG, String.format("::generateAndSet:+ %s", galleryItem.getPath()));
                Log.i(TAG, "::generateAndSet:+ uri: " + galleryItem.getUri());
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                // From Q on, the source is opened by the item's Uri; before Q, by its file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mediaMetadataRetriever.setDataSource(context, galleryItem.getUri());
                } else {
                    mediaMetadataRetriever.setDataSource(galleryItem.getPath());
                }
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(-1);
                mediaMetadataRetriever.release();
                Log.i(TAG, String.format("::generateAndSet:- %s", galleryItem.getPath()));

                if (!galleryItem.getPath().equals(imageView.getTag())) {
                    // calling to generate for wrong galleryItem
                    // ignore the request because imageView may be recycled and reused
                    return;
                }

                if (null != bitmap) {

                    int x = bitmap.getWidth();
                    int y = bitmap.getHeight();

                    // Center-crop to a square: for a 1920x1080 frame, length is 1080 and rSrc is
                    // (420, 0, 1500, 1080), which drawBitmap scales into the 192x192 target.
                    final Bitmap cacheBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(cacheBitmap);
                    int length = Math.min(x, y);
                    Rect rSrc = new Rect(x / 2 - length / 2, y / 2 - length / 2,
                            x / 2 + length / 2, y / 2 + length / 2);
                    Rect rDst = new Rect(0, 0, THUMB_SIZE, THUMB_SIZE);
                    canvas.drawBitmap(bitmap, rSrc, rDst, null);
                    // Caching comes before the final tag check, so the extracted thumbnail is kept
                    // even when the view has moved on.
                    imageCache.push(thumbID, THUMB_SIZE, THUMB_SIZE, cacheBitmap);
                    galleryItem.setThumbnail(cacheBitmap);

                    if (!galleryItem.getPath().equals(imageView.getTag())) {
                        // calling to generate for wrong galleryItem
                        // ignore the request because imageView may be recycled and reused
                        return;
                    }

                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!galleryItem.getPath().equals(imageView.getTag())) {
                                // calling to generate for wrong galleryItem
                                // ignore the request because imageView may be recycled and reused
                                return;
                            }
                            setImageDrawable(context, imageView, cacheBitmap);
                        }
                    });
                }
            }
        }
    }

    /**
     * Resets the view to the gallery_group_thumb resource, which must inflate to a LayerDrawable
     * holding a layer with id gallery_group_thumb1, or the cast fails. That layer is then replaced
     * by the bitmap and the view redrawn.
     */
    private static void setImageDrawable(final Context context, final ImageView imageView, final Bitmap bitmap) {
        imageView.setImageResource(R.drawable.gallery_group_thumb);
        LayerDrawable layerDrawable = (LayerDrawable) imageView.getDrawable();
        layerDrawable.setDrawableByLayerId(R.id.gallery_group_thumb1, new BitmapDrawable(context.getResources(), bitmap));
        imageView.invalidate();
    }

    /**
     * Worker for the plain-bitmap variant, run on GET_THUMB_THREAD. A cache hit is posted straight
     * to the view; a miss queues a second runnable on GENERATE_THUMB_THREAD, tracked in toRemove
     * like the first.
     */
    private static void generateAndSet(final ImageView imageView, final ViewGroup parent, final GalleryItem galleryItem, final Context context) {
        if (!galleryItem.getPath().equals(imageView.getTag())) {
            // calling to generate for wrong galleryItem
            // ignore the request because imageView may be recycled and reused
            return;
        }

        ImageCache imageCache = ContextUtil.toSamcApplication(context).getImageCache();
        File file = new File(galleryItem.getPath());
        String thumbID = file.getAbsolutePath() + file.length() + file.lastModified() + "-" + 1;
        final Bitmap bitmapCache = imageCache.getSync(thumbID, THUMB_SIZE, THUMB_SIZE);
        if (bitmapCache != null) {
            galleryItem.setThumbnail(bitmapCache);
            parent.post(new Runnable() {
                @Override
                public void run() {
                    if (!galleryItem.getPath().equals(imageView.getTag())) {
                        // calling to generate for wrong galleryItem
                        // ignore the request because imageView may be recycled and reused
                        return;
                    }
                    imageView.setImageBitmap(bitmapCache);
                }
            });
        } else {
            // Unlike the layered worker, this one has no user-mode check, and an exception while
            // opening or reading the source ends the job after printing it.
            Runnable loadTask = new Runnable() {
                @SneakyThrows
                @Override
                public void run() {
                    synchronized (toRemove) {
                        toRemove.remove(this);
                    }
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    Bitmap bitmap;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            mediaMetadataRetriever.setDataSource(context, galleryItem.getUri());
                        } else {
                            mediaMetadataRetriever.setDataSource(galleryItem.getPath());
                        }
                        bitmap = mediaMetadataRetriever.getFrameAtTime(-1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        // release runs in finally, so the retriever is freed on success and on
                        // failure alike.
                        mediaMetadataRetriever.release();
                    }

                    // The view can have been rebound while the frame was read, so the tag is
                    // checked again.
                    if (!galleryItem.getPath().equals(imageView.getTag())) {
                        // calling to generate for wrong galleryItem
                        // ignore the request because imageView may be recycled and reused
                        return;
                    }

                    if (null != bitmap) {
                        int x = bitmap.getWidth();
                        int y = bitmap.getHeight();

                        final Bitmap cacheBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(cacheBitmap);
                        int length = Math.min(x, y);
                        Rect rSrc = new Rect(x / 2 - length / 2, y / 2 - length / 2,
                                x / 2 + length / 2, y / 2 + length / 2);
                        Rect rDst = new Rect(0, 0, THUMB_SIZE, THUMB_SIZE);
                        canvas.drawBitmap(bitmap, rSrc, rDst, null);
                        imageCache.push(thumbID, THUMB_SIZE, THUMB_SIZE, cacheBitmap);
                        galleryItem.setThumbnail(cacheBitmap);

                        if (!galleryItem.getPath().equals(imageView.getTag())) {
                            // calling to generate for wrong galleryItem
                            // ignore the request because imageView may be recycled and reused
                            return;
                        }

                        parent.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!galleryItem.getPath().equals(imageView.getTag())) {
                                    // calling to generate for wrong galleryItem
                                    // ignore the request because imageView may be recycled and reused
                                    return;
                                }
                                imageView.setImageBitmap(cacheBitmap);
                            }
                        });
                    }
                }
            };
            synchronized (toRemove) {
                toRemove.add(loadTask);
            }
            LooperThread.getHandler(GENERATE_THUMB_THREAD).postAtFrontOfQueue(loadTask);
        }
    }

    /**
     * Worker for the bare-path overload. With ratio16_9, the output keeps the frame's own size and
     * holds a band whose height is the frame width divided by 1.78, centered vertically and
     * stretched to fill. Otherwise it makes the same 192-pixel center-crop as the other workers.
     */
    @SneakyThrows
    private static void generateAndSet(final ImageView imageView, final String path, final boolean ratio16_9) {
        Log.i(TAG, String.format("::generateAndSet+: %s", path));

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(-1);
        mediaMetadataRetriever.release();

        Log.i(TAG, String.format("::generateAndSet:- %s", path));

        if (null != bitmap) {
            int x = bitmap.getWidth();
            int y = bitmap.getHeight();

            Bitmap cacheBitmap;
            int length = Math.min(x, y);
            Rect rSrc;
            Rect rDst;
            if (ratio16_9) {
                cacheBitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cacheBitmap);
                // For a 1920x1080 frame, 1920/1.78 is about 1078.7, so after the int casts the
                // band runs from row 0 to row 1079.
                rSrc = new Rect(0, (int) ((double) (cacheBitmap.getHeight() - (cacheBitmap.getWidth() / 1.78)) / 2),
                        bitmap.getWidth(),
                        (int) ((double) (cacheBitmap.getHeight() + (cacheBitmap.getWidth() / 1.78)) / 2));
                rDst = new Rect(0, 0, x, y);
                canvas.drawBitmap(bitmap, rSrc, rDst, null);
            } else {
                cacheBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cacheBitmap);
                rSrc = new Rect(x / 2 - length / 2, y / 2 - length / 2,
                        x / 2 + length / 2, y / 2 + length / 2);
                rDst = new Rect(0, 0, THUMB_SIZE, THUMB_SIZE);
                canvas.drawBitmap(bitmap, rSrc, rDst, null);
            }

            final Bitmap returnedCacheBitmap = cacheBitmap;
            // The bitmap is set on the UI thread through the view itself, with no tag check.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(returnedCacheBitmap);
                }
            });
        }
    }
}
