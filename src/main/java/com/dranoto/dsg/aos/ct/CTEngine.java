/*
 * Turns a folder of timelapse images into a timed list of image items for export, each with a crop
 * rectangle for pan and zoom. A folder setter counts the sorted files, reads the first image's
 * size into originalRect and calls recalculate. recalculate first derives frame rate, duration and
 * the trimmed index range, then walks the output timeline one frame at a time, picking a source
 * image and crop for each frame and merging runs of the same image into one item. setTrim, setPan
 * and setZoom each rerun recalculate, so the folder path must be set first, since
 * prepareMediaArray builds a File from it.
 */
package com.dranoto.dsg.aos.ct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.dranoto.samc.tlg.activity.TimelapseGalleyAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CTEngine {
    private static final String TAG = CTEngine.class.getName();
    private Context context;
    private List<ImageItem> mediaList;
    private String timelapseFolderPath;
    /**
     * One second in microseconds; used both to convert seconds and as the dividend for the
     * per-frame duration.
     */
    private final long secondsToMicroseconds = 1000 * 1000;
    /**
     * Trim bounds as fractions of the whole image list, with 0 and 1 meaning untrimmed; init
     * resets them and setTrim narrows them.
     */
    private float normalizedStart, normalizedEnd;
    /**
     * File count of the last folder loaded; it scales the trim fractions into indices.
     */
    private long totalNumberOfImages;
    private PanType panType = PanType.NO_PAN;
    private ZoomType zoomType = ZoomType.NO_ZOOM;

    /**
     * Inclusive, zero-based range of sorted images that the trim selects; set by
     * calculateExportTimelapseParams and read by prepareMediaArray.
     */
    private int firstImageIndex;
    private int lastImageIndex;

    /**
     * Output frame rate (30 or 60) and length in microseconds chosen for the trimmed selection.
     */
    private int currentFrameRate;
    private long currentDurationUs;
    /**
     * Full size of the first image, which is taken as the size of every image; each crop rect
     * starts from it and every item keeps a reference to it.
     */
    private RectF originalRect;

    public CTEngine(Context appContext) {
        //This constructor should be the only place to modify a private field context
        context = appContext;
    }

    /**
     * Clears any trim back to the full range; both folder setters call it, so a new folder never
     * inherits an old trim.
     */
    public void init() {
        normalizedStart = 0.0f;
        normalizedEnd = 1.0f;
    }

    /**
     * Callers get null, never an empty list, when no items were built.
     */
    public List<ImageItem> getMediaList() {
        if (mediaList != null && mediaList.size() != 0) {
            return mediaList;
        }

        return null;
    }
    /**
     * Lists the folder through TimelapseGalleyAdapter, passing only the folder's name, not its
     * full path; prepareMediaArray later re-lists the folder itself, choosing this way or
     * listFiles by SDK level rather than by which setter ran.
     */
    public void setTimelapseFolderPathQ(String timelapseFolder) {
        init();
        this.timelapseFolderPath = timelapseFolder;
        Log.d(TAG, "setTimelapseFolderPath : " + this.timelapseFolderPath);

        // Get files through TimelapseGalleyAdapter
        File folder = new File(this.timelapseFolderPath);
        Log.d(TAG, "setTimelapseFolderPath : folder: " + folder );
        File files[] = TimelapseGalleyAdapter.getFilesInTimelapseFolder(context, folder.getName());
        if (files != null) {
            // Sorting by path name fixes the frame order; prepareMediaArray sorts the same way, so
            // indices computed in both places refer to the same files.
            Arrays.sort(files);

            long numberOfImages = files.length;

            // totalNumberOfImages follows the folder that was set last.
            if (totalNumberOfImages != numberOfImages) {
                this.totalNumberOfImages = numberOfImages;
            }
            Log.i(TAG, "::setTimelapseFolderPath numberOfImages:" + numberOfImages);

            if (files.length > 0) {
                File firstImage = files[0];
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Reads only the header to get width and height without allocating pixels.
                bitmapOptions.inJustDecodeBounds = true;
                bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeFile(firstImage.getAbsolutePath(), bitmapOptions);

                Log.i(TAG, ":: setTimelapseFolderPath bitmap size:" + bitmapOptions.outWidth + " " + bitmapOptions.outHeight);

                originalRect = new RectF(0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight);

                //Call prepareMediaArray to update mediaList
                recalculate(context);
            }
        }
    }

    /**
     * Same loading as setTimelapseFolderPathQ but lists the path directly; nothing happens if the
     * folder does not exist, and an empty folder sets the count to zero without rebuilding the
     * media list.
     */
    public void setTimelapseFolderPath(String timelapseFolder) {
        init();
        this.timelapseFolderPath = timelapseFolder;
        Log.d(TAG, "setTimelapseFolderPath : " + this.timelapseFolderPath);

        File folder = new File(this.timelapseFolderPath);
        if (folder.exists()) {
            File files[] = folder.listFiles();
            Arrays.sort(files);
            long numberOfImages = files.length;

            if (totalNumberOfImages != numberOfImages) {
                this.totalNumberOfImages = numberOfImages;
            }

            if (files.length > 0) {
                File firstImage = files[0];
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeFile(firstImage.getAbsolutePath(), bitmapOptions);
                originalRect = new RectF(0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight);

                // now that we have originalRect, we can do calculations;

                recalculate(context);
            }
        }
    }

    /**
     * start and end are fractions of the currently trimmed range, so trims compose: from 0..1,
     * setTrim(0.2, 0.8) gives 0.2..0.8, and a following setTrim(0.5, 1) gives 0.2 + 0.5 * 0.6 =
     * 0.5 to 0.8.
     */
    public void setTrim(float start, float end) {
        // calculates normalizedStart & normalizedEnd relative to the current trim and saves them
        float previousStart = normalizedStart;
        float previousEnd = normalizedEnd;
        // 0 is dummy lower bound
        normalizedStart = previousStart + (start - 0) * (previousEnd - previousStart);
        // 1-end is percentage seekbar is trimmed
        normalizedEnd   = previousEnd - ( (1 - end) * (previousEnd - previousStart));
        Log.d(TAG, "setTrim Normalized start: " + normalizedStart + " end : "+ normalizedEnd);
        recalculate(context);
    }

    public void setPan(PanType panType) {
        this.panType = panType;
        recalculate(context);
    }

    public void setZoom(ZoomType zoomType) {
        this.zoomType = zoomType;
        recalculate(context);
    }

    /**
     * Order matters: prepareMediaArray reads the indices, frame rate and duration that
     * calculateExportTimelapseParams has just set.
     */
    private void recalculate(Context context) {//recalculate export params & media list
        calculateExportTimelapseParams();
        prepareMediaArray(context);
    }

    /**
     * Chooses rate and length from how long the selection would last at 30 images per second.
     * Under 30 s (fewer than 900 images) every image plays once at 30 fps, so 300 images give 10
     * s. From 30 to 60 s the output is 30 fps over 30 s. From 60 s (1800 images) up it is 60 fps
     * over 30 s, so images are skipped.
     */
    private void calculateExportTimelapseParams() {
        long selectedImages = (long) (totalNumberOfImages * (normalizedEnd - normalizedStart));
        // Rounding and then subtracting one turns a fraction into a zero-based index: with 1000
        // images, start 0.5 gives 499 and end 1.0 gives 999; start 0 gives -1, hence the clamp.
        firstImageIndex = Math.round(normalizedStart * totalNumberOfImages) -1;
        if (firstImageIndex < 0) {
            firstImageIndex = 0;
        }
        lastImageIndex = Math.round(normalizedEnd * totalNumberOfImages) -1;

        double secondsAtMinFPS = (double) selectedImages / (double) CTConstants.MINIMUM_PPS;
        if (secondsAtMinFPS < CTConstants.MINIMUM_PPS) {

            secondsAtMinFPS = ((double) selectedImages / (double) CTConstants.MINIMUM_PPS);
            double microsecondsAtMinFps = secondsAtMinFPS * secondsToMicroseconds;

            if (microsecondsAtMinFps >= secondsToMicroseconds){
                currentDurationUs = (long) (microsecondsAtMinFps);
                currentFrameRate = CTConstants.MINIMUM_PPS;
            }else{
                currentDurationUs = (long) (microsecondsAtMinFps);
                currentFrameRate = CTConstants.MINIMUM_PPS;
            }


        } else if (secondsAtMinFPS >= CTConstants.MINIMUM_PPS && secondsAtMinFPS < CTConstants.HIGH_PPS) {
            currentFrameRate = CTConstants.MINIMUM_PPS;
            currentDurationUs = CTConstants.DESIRED_DURATION_US;
        } else if (secondsAtMinFPS >= CTConstants.HIGH_PPS) {
            currentFrameRate = CTConstants.HIGH_PPS;
            currentDurationUs = CTConstants.DESIRED_DURATION_US;
        }
    }

    /**
     * Samples the timeline every frameDuration from 0 to currentDurationUs inclusive, maps each
     * moment to an image index and a crop rect, and appends a new ImageItem only when the file
     * differs from the previous frame's.
     */
    private void prepareMediaArray(Context context) {
        // it will be called on recalculate() only
        final File folder = new File(timelapseFolderPath);

        File[] images;

        // On Android 10 (Q) and later the files come from TimelapseGalleyAdapter, on earlier
        // versions from a direct listing; both are sorted below so they line up with the indices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            images = TimelapseGalleyAdapter.getFilesInTimelapseFolder(context, folder.getName());
        }else {
            images = folder.listFiles();
        }
        // A missing or empty folder gives no items.
        if (images == null || images.length == 0) {
            mediaList = null;
            return;
        }
        Arrays.sort(images);
        // The same list object is cleared and refilled, so a list obtained earlier from
        // getMediaList changes with each recalculation.
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        } else {
            mediaList.clear();
        }
        long frameRate = currentFrameRate;

        // Count of selected images, including both ends of the range.
        long numberOfImages = lastImageIndex + 1 - firstImageIndex ;

        // Integer division: at 30 fps each frame lasts 33,333 us, at 60 fps 16,666 us.
        long frameDuration = secondsToMicroseconds/frameRate;
        RectF startRect;

        Log.i(TAG,String.format("::prepareMediaArray: currentDurationUs=%d,currentFrameRate=%d,numberOfImages=%d,durationUsPerFrame=%d",
                currentDurationUs, currentFrameRate, numberOfImages, frameDuration));
        ImageItem mediaItem;

        // The bound is inclusive, so a 30 s timeline at 30 fps yields frames at 0 through 900 *
        // 33,333 = 29,999,700 us, 901 frames in all.
        for (long currentItemStart=0; currentItemStart <= currentDurationUs; currentItemStart+=frameDuration ) {
            // calculating the image index to be used
            float perc = currentItemStart / (float) currentDurationUs;
            // Example: first index 0, 1000 images and halfway through (perc 0.5) give 0 + 500 - 1
            // = 499; at perc 1.0 the result is 999, the last index.
            int mediaElementIndex = firstImageIndex + Math.round(perc * numberOfImages) -1;
            if (mediaElementIndex < firstImageIndex) {
                // calculation would return firstImageIndex - 1 for the first frame
                mediaElementIndex = firstImageIndex;
            }

            perc = currentItemStart / (float) currentDurationUs;
            // The rect depends only on the position in time, not on which image is shown.
            startRect = getRectForFrame(perc);

            String imagePath = images[mediaElementIndex].getAbsolutePath();
            // Consecutive frames of one file merge into a single item: it keeps the first frame's
            // start time and start rect, while later frames move its end time and end rect
            // forward.
            if (mediaList.isEmpty() || !mediaList.get(mediaList.size() -1).imagePath.equals(imagePath)) {
                mediaItem = new ImageItem();
                mediaList.add(mediaItem);
                mediaItem.intervalUs = new IntervalUs();
                mediaItem.imagePath = imagePath;
                mediaItem.intervalUs.startUs = currentItemStart;
                mediaItem.startFrame = startRect;
                mediaItem.originalRect = originalRect;
            } else {
                // same image as the previous frame, extend the last item
                mediaItem = mediaList.get(mediaList.size() -1);
            }

            // Each item ends where the next frame begins, so items cover the timeline without
            // gaps; the last one may run up to one frame past currentDurationUs.
            mediaItem.intervalUs.endUs =  currentItemStart + frameDuration;
            mediaItem.endFrame = startRect;
        }
    }

    /**
     * Builds the crop for a point in the timeline given as percentage, 0 at the start and 1 at the
     * end. A copy of originalRect is first narrowed and slid for pan, then inset on all sides for
     * zoom, so the two effects combine.
     */
    private RectF getRectForFrame(float percentage) {
        RectF rect = new RectF(originalRect);//original aspect ratio

        // Height over width; vertical insets are scaled by it so the crop keeps the image's aspect
        // ratio.
        float originalRectRatio =  (originalRect.bottom - originalRect.top)/(originalRect.right - originalRect.left);
        float currentDuration = 1.0f*currentDurationUs/1000000;
        //Pan only when a pan type is selected
        if (panType != PanType.NO_PAN) {
            float translateRate = 1.0f;
            float translateWidth = 0f;
            float cropWidth;
            float cropHeight;

            float horiTranslate = 0f;

            // Between 1 and 10 s the pan distance is velocity times duration: a 4000 px wide image
            // over 5 s without zoom moves 4000 * 0.015 * 5 = 300 px, with a 3700 px wide crop.
            if (currentDuration >= 1.0f && currentDuration < 10.0f) {

                float panVelocity;
                if (zoomType != ZoomType.NO_ZOOM) {
                    //Slowest pan rate when zooming too
                    panVelocity = CTConstants.PAN_LOW;
                    translateRate = 1.0f;//percentage of image/second
                    translateWidth = originalRect.width() * panVelocity * currentDuration;


                    cropWidth = (originalRect.right - originalRect.left - translateWidth);
                    cropHeight = cropWidth * originalRectRatio;

                    horiTranslate = translateWidth;
                } else {
                    //Panning but no zooming
                    panVelocity = CTConstants.PAN_HIGH;
                    translateRate = 1.0f;//percentage of image/second
                    translateWidth = originalRect.width() * panVelocity * currentDuration;


                    cropWidth = (originalRect.right - originalRect.left - translateWidth);
                    cropHeight = cropWidth * originalRectRatio;

                    horiTranslate = translateWidth;
                }
            }
            else {
                // Outside that band, which includes every 30 s timeline, the crop is 80% of each
                // side and it travels the remaining 20%, e.g. 800 px of a 4000 px width.
                cropWidth = originalRect.width() * CTConstants.SIZE_LIMIT;
                cropHeight = originalRect.height() * CTConstants.SIZE_LIMIT;
                horiTranslate = originalRect.width() - cropWidth;
            }

            // PAN_LEFT starts the window at the full offset and slides it to the left edge;
            // PAN_RIGHT starts at the left edge and slides right. With a 300 px offset at
            // percentage 0.5, PAN_RIGHT gives left 150 and right 3850.
            if (panType == PanType.PAN_LEFT) {
                rect.left += horiTranslate * (1 - (percentage * translateRate));
                rect.right = rect.left + cropWidth;
            } else if (panType == PanType.PAN_RIGHT) {
                rect.left += horiTranslate * (percentage * translateRate);
                rect.right = rect.left + cropWidth;
            }

            // Centers the crop vertically by trimming equal amounts from the top and the bottom.
            float vertTranslate = (originalRect.bottom - originalRect.top - cropHeight) / 2;
            rect.top += vertTranslate;
            rect.bottom -= vertTranslate;
        }

        //Zoom only when a zoom type is selected
        if (zoomType != ZoomType.NO_ZOOM) {
            float topTranslateWidth = 0f;
            // Picks the full inset per side. Between 1 and 10 s, and from 20 s up, it is half of
            // velocity times duration times width, e.g. a 30 s timeline on 4000 px gives 4000 *
            // 0.01 * 30 / 2 = 600 px. In every other case it is a fixed 10% of the width.
            if(currentDuration >= 1.0f && currentDuration < 10.0f){//use higher zoom rate
                float zoomVelocity = CTConstants.ZOOM_HIGH;
                float translateWidth = originalRect.width() * zoomVelocity * currentDuration;
                topTranslateWidth = translateWidth/2;
            }
            else if(currentDuration >= 20.0f){//use lower zoom rate
                float zoomVelocity = CTConstants.ZOOM_LOW;
                float translateWidth = originalRect.width() * zoomVelocity * currentDuration;
                topTranslateWidth = translateWidth/2;
            }
            else {//wider zoom rate
                topTranslateWidth = (originalRect.width() - originalRect.width() * CTConstants.SIZE_LIMIT) / 2;
            }

            // ZOOM_IN grows the inset from zero to the full amount over the timeline, and ZOOM_OUT
            // shrinks it from full to zero; at the end of a ZOOM_IN with a 600 px inset on a 4:3
            // image, the top and bottom each move in by 450 px.
            if(zoomType == ZoomType.ZOOM_IN){
                float zoomTranslate = topTranslateWidth * percentage;
                rect.left += zoomTranslate;
                rect.right -= zoomTranslate;
                rect.top += (zoomTranslate * originalRectRatio);
                rect.bottom -= (zoomTranslate * originalRectRatio);
            }
            else if(zoomType == ZoomType.ZOOM_OUT){
                float zoomTranslate = (1 - percentage) * topTranslateWidth;
                rect.left += zoomTranslate;
                rect.right -= zoomTranslate;
                rect.top += (zoomTranslate * originalRectRatio);
                rect.bottom -= (zoomTranslate * originalRectRatio);
            }
        }

        return rect;
    }
}
