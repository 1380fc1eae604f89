/*
 * Holds the metadata for one media file (path, size, date taken, duration, dimensions, frame rate
 * and flags) and turns size, duration and time into display labels. Callers fill it through
 * setters after building it from a path. Equality uses the path alone, and natural order puts
 * newer dates first. The thumbnail is held through a soft reference, so the garbage collector may
 * clear the bitmap under memory pressure and callers must be ready to make it again. Whether the
 * item can be selected is derived from the 4K and 4GB flags.
 */
package com.dranoto.samc.gallery;

import android.graphics.Bitmap;
import android.net.Uri;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryItem implements Comparable<GalleryItem> {
    private long id;
    private String path;
    /**
     * Soft reference lets the bitmap be reclaimed, so a set thumbnail can later read back as null.
     */
    private SoftReference<Bitmap> thumbnail;
    private long size;
    private boolean selected;
    private Date dateTaken;
    private Uri uri;
    private boolean is4KVideo;
    private boolean is4GBVideo;
    private long duration;
    private int width;
    private int height;
    private int videoFps;
    private boolean portrait;
    /**
     * Replaced on every getDateString call and used only there.
     */
    private SimpleDateFormat format;
    private boolean actionCamExportedVideo;
    private int mediaType;
    private int nativeFileDescriptor;

    public GalleryItem(String path) {
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns null both when no thumbnail was ever set and when the soft reference has been
     * cleared.
     */
    public Bitmap getThumbnail() {
        if (thumbnail != null) {
            return thumbnail.get();
        }
        return null;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = new SoftReference<Bitmap>(thumbnail);
    }

    public Date getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(Date dateTaken) {
        this.dateTaken = dateTaken;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Each unit starts at 900 of the unit below, so values from 900 upward already show in the
     * larger unit: 900 bytes gives 900/1024 = "0.88KB". Decimals shrink as the value grows (2
     * below 10, 1 below 100, 0 from 100). Example: 5,000,000 bytes is at least 921,600 but below
     * 10,485,760, so it prints 4.768... as "4.77MB".
     */
    public String getSizeLabel() {
        final long kb100 = 1024 * 100;
        final long mb100 = 1024 * 1024 * 100;
        final long kb10 = 1024 * 10;
        final long mb10 = 1024 * 1024 * 10;
        long gb100;
        long gb10;

        // 1024*1024*900 = 943,718,400 still fits in an int.
        if (size >= 1024 * 1024 * 900) {
            // 1024^3 = 1,073,741,824 fits in an int; the multiply by 100L or 10L is done
            // afterwards in long so the product does not wrap around.
            gb100 = 1024 * 1024 * 1024;
            gb100 = gb100 * 100L;// 100gb

            gb10 = 1024 * 1024 * 1024;
            gb10 = gb10 * 10L;// 10gb

            if (size >= gb100) {
                // String.format without a Locale uses the default locale, so the decimal separator
                // follows the device settings.
                return String.format("%.0f", size / 1024f / 1024f / 1024f)
                        + "GB";
            } else if (size >= gb10) {

                return String.format("%.1f", size / 1024f / 1024f / 1024f)
                        + "GB";
            } else {
                return String.format("%.2f", size / 1024f / 1024f / 1024f)
                        + "GB";
            }

        } else if (size >= 1024 * 900) {

            if (size >= mb100) {

                return String.format("%.0f", size / 1024f / 1024f) + "MB";
            } else if (size >= mb10) {
                return String.format("%.1f", size / 1024f / 1024f) + "MB";
            } else {
                return String.format("%.2f", size / 1024f / 1024f) + "MB";
            }
        } else if (size >= 900) {
            if (size >= kb100) {
                return String.format("%.0f", size / 1024f) + "KB";
            } else if (size >= kb10) {
                return String.format("%.1f", size / 1024f) + "KB";
            } else {
                return String.format("%.2f", size / 1024f) + "KB";
            }
        } else {
            return size + "bytes";
        }

    }

    public String getDurationLabel() {
        return timeStringMMSS(duration);
    }

    /**
     * Hours appear only from one hour up. 3,725,000 ms gives 3725 s, so 1 h, 2 m, 5 s, shown as
     * "1h02m" with seconds dropped. 95,000 ms gives "01:35".
     */
    private String timeStringMMSS(long mills) {
        long seconds = mills / 1000;
        long ss = seconds % 60;
        long mm = (seconds / 60) % 60;
        long hh = (seconds / 60 / 60) % 60;
        if (hh > 0) {
            return String.format(Locale.getDefault(), "%01dh%02dm", hh, mm, ss);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", mm, ss);
        }
    }

    public boolean isSupported() {
        // Only the exact suffixes ".mp4" and ".MP4" match, so a mixed-case ending such as ".Mp4"
        // counts as unsupported.
        return this.path.endsWith(".mp4") || this.path.endsWith(".MP4");
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public String getDateString() {
        // Twelve-hour clock with an AM/PM marker in the default locale. It shows the time of day
        // only.
        format = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return format.format(this.dateTaken);
    }

    public boolean isIs4KVideo() {
        return is4KVideo;
    }

    public void setIs4KVideo(boolean is4KVideo) {
        this.is4KVideo = is4KVideo;
    }

    public boolean isIs4GBVideo() {
        return is4GBVideo;
    }

    public void setIs4GBVideo(boolean is4GBVideo) {
        this.is4GBVideo = is4GBVideo;
    }

    /**
     * An item flagged as either 4K or 4GB can't be selected.
     */
    public boolean isSelectable() {
        return !(is4KVideo || is4GBVideo);
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    @Override
    public int compareTo(GalleryItem another) {
        // Arguments are swapped, so a later dateTaken sorts before an earlier one (newest first).
        return another.dateTaken.compareTo(this.dateTaken);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GalleryItem) {
            GalleryItem item = (GalleryItem) o;
            // Two items with the same path are equal even if all other fields differ.
            return this.path.equals(item.path);
        }
        return false;
    }

    public boolean isActionCamExportedVideo() {
        return actionCamExportedVideo;
    }

    public void setActionCamExportedVideo(boolean actionCamExportedVideo) {
        this.actionCamExportedVideo = actionCamExportedVideo;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getNativeFileDescriptor() {
        return nativeFileDescriptor;
    }

    public void setNativeFileDescriptor(int nativeFileDescriptor) {
        this.nativeFileDescriptor = nativeFileDescriptor;
    }
}
