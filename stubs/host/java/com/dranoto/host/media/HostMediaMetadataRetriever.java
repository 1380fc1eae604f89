/*
 * Host stand-in, for running the app under Robolectric: android.media.MediaMetadataRetriever (a shadow, replacing
 * Robolectric's, which answers only what a test registered). It reads the real file given by path, file
 * descriptor or content uri (through the content resolver) with MediaFileInfo: duration, video width, height and
 * rotation, date, frame count, MIME type, track flags. Frames are plain mauve bitmaps (a colour that shows on the
 * app's dark screens) of the video's size as a device returns them (turned by the rotation; scaled frames keep the
 * aspect ratio); there is no decoding.
 * Embedded pictures (cover art) are not read: null, as for a file without one.
 */
package com.dranoto.host.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever {

    // Red equals blue, so that the colour is the same whichever byte order a host reads RGBA pixels in
    static final int FRAME_COLOR = 0xFF8D6E8D;

    private MediaFileInfo info;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        }
        Uri uri = Uri.parse(path);
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            setDataSource(path, null);
            return;
        }
        File file = new File("file".equals(uri.getScheme()) ? uri.getPath() : path);
        if (!file.isFile()) {
            throw new IllegalArgumentException(path + " does not exist");
        }
        use(MediaFileInfo.read(file));
    }

    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        // no network here: remote sources fail as an unreachable one does
        throw new IllegalArgumentException("setDataSource failed: status = 0x80000000 (" + uri + ")");
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("null uri");
        }
        File file = MediaFileInfo.fileOf(context, uri);
        if (file != null) {
            setDataSource(file.getPath());
            return;
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) {
                throw new IllegalArgumentException("null descriptor for " + uri);
            }
            setDataSource(pfd.getFileDescriptor(), 0, 0x7ffffffffffffffL);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            // length is ignored here, whereas the platform retriever reads only the given range of
            // the descriptor.
            use(MediaFileInfo.read(new FileInputStream(fd).getChannel(), offset));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void use(MediaFileInfo info) {
        if (info == null) {
            throw new RuntimeException("setDataSource failed: status = 0x80000000");
        }
        this.info = info;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (info == null) {
            return null;
        }
        MediaFileInfo.Track video = info.videoTrack();
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(info.durationMs);
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return info.mime;
            case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
                return String.valueOf(info.tracks.size());
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return info.hasAudio() ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return video != null ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video != null ? String.valueOf(video.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video != null ? String.valueOf(video.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video != null ? String.valueOf(video.rotation) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return video != null ? String.valueOf(video.getSampleCount()) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC_MIME_TYPE:
                return video != null ? video.mime : null;
            case MediaMetadataRetriever.METADATA_KEY_DATE:
                if (info.creationTime == null) {
                    return null;
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.format(info.creationTime);
            default:
                return null;
        }
    }

    /** What every getFrameAtTime and getScaledFrameAtTime comes down to; dstWidth -1 for the full size. */
    @Implementation
    protected Bitmap _getFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                     MediaMetadataRetriever.BitmapParams params) {
        // timeUs and option are ignored, so every time gives the same plain bitmap; a device picks
        // and decodes the frame they name.
        MediaFileInfo.Track video = info == null ? null : info.videoTrack();
        if (video == null || video.width <= 0 || video.height <= 0) {
            return null;
        }
        boolean turned = video.rotation == 90 || video.rotation == 270;
        int width = turned ? video.height : video.width;
        int height = turned ? video.width : video.height;
        if (dstWidth > 0 && dstHeight > 0) {
            float scale = Math.min(dstWidth / (float) width, dstHeight / (float) height);
            width = Math.max(1, Math.round(width * scale));
            height = Math.max(1, Math.round(height * scale));
        }
        Bitmap.Config config = params != null && params.getPreferredConfig() != null
                ? params.getPreferredConfig() : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.eraseColor(FRAME_COLOR);
        return bitmap;
    }
}
