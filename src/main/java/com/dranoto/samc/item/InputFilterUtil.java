/*
 * Decides whether a video can be used by the editor or listed in the gallery, and warns the user
 * when it cannot. validVideoItem and checkingFileAvailable apply the same resolution, frame-rate
 * and file-size limits to a VideoItem: the first does so silently, the second shows dialogs that
 * reopen the album picker. valid and validQ screen a GalleryItem in two ways. When the data source
 * already holds a record for the path, they copy its fields in. Otherwise they read metadata from
 * the file and save the filled item. Along the way they flag 4K, over-4GB, portrait and
 * output-folder videos on the item. The two date helpers convert metadata date text to and from
 * epoch milliseconds through formatters shared by both. showUnsupportedFilesMessage lists rejected
 * device files and then moves on to the edit screen.
 */
package com.dranoto.samc.item;

import android.app.AlertDialog;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;
import com.dranoto.samc.R;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.gallery.Gallery;
import com.dranoto.samc.gallery.GalleryItem;
import com.dranoto.samc.importvideo.action.OnClickDownloadAction;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static members; the one piece of mutable state is the pair of shared date formatters
 * below.
 */
public class InputFilterUtil {

    private static final String TAG = "com.dranoto.samc.item.InputFilterUtil";
    /**
     * Limits compare the longer side with MAX_WIDTH and the shorter side with MAX_HEIGHT, so a
     * portrait 1080x1920 clip is judged exactly like a landscape 1920x1080 one.
     */
    public static final int MAX_WIDTH = 1920;
    public static final int MAX_HEIGHT = 1088;
    /**
     * Only valid and validQ let a size past the limits, and only an exact match of these two sides
     * in either order, which they flag as 4K.
     */
    public static final int UHD_WIDTH = 3840;
    public static final int UHD_HEIGHT = 2160;
    /**
     * Evaluates to 252; validVideoItem and checkingFileAvailable use it, while valid and validQ
     * use the stricter _240_FPS instead.
     */
    public static final int MAX_FPS = 12 * 21;//252;
    /**
     * This is 2^32 bytes, 4294967296. A file of exactly this length still passes, because every
     * size check in this class uses a strict greater-than.
     */
    public static final long MAX_FILE_SIZE = 0x100000000l; // 4GB
    public static final int _120_FPS = 120;
    public static final int _240_FPS = 240;

    /**
     * Quoted letters are literals, so this format matches only text ending in an uppercase Z and
     * the next one only text ending in a lowercase z. The zone applied comes from each formatter's
     * own setting, not from the text.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT_Z = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.getDefault());
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT_z = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'z'", Locale.getDefault());

    /**
     * Returns false at the first limit exceeded. There is no 4K exception here, so a 3840x2160
     * item fails here even though valid would accept it.
     */
    public static boolean validVideoItem(VideoItem videoItem) {
        Log.i(TAG, String.format("::validVideoItem: %s", videoItem.getVideoPath()));
        // Example: a 1080x1920 item gives width 1920 and height 1080, which is not above 1920 or
        // 1088, so it goes on to the frame-rate check.
        int width = Math.max(videoItem.getVideoWidth(), videoItem.getVideoHeight());
        int height = Math.min(videoItem.getVideoWidth(), videoItem.getVideoHeight());
        Log.i(TAG, String.format("::validVideoItem: width=%d,height=%d", width, height));
        if (width > MAX_WIDTH || height > MAX_HEIGHT) {
            return false;
        }

        Log.i(TAG, String.format("::validVideoItem: %d", videoItem.getVideoFps()));
        if (videoItem.getVideoFps() > MAX_FPS) {
            return false;
        }

        File file = new File(videoItem.getVideoPath());
        if (file.length() > MAX_FILE_SIZE) {
            return false;
        }

        return true;
    }

    /**
     * Each check runs independently with no early return. A video failing several limits stacks
     * one warning dialog per failure, and every OK button starts a new file search with request
     * code REQUEST_CODE_PICK_FROM_ALBUM.
     */
    public static void checkingFileAvailable(Context context, final VideoItem videoItem, Intent intent) {
        // The activity is both the context for each dialog builder and the target of
        // performFileSearch when OK is pressed.
        final EditorActivity activity = ContextUtil.toEditorActivity(context);
        Log.i(TAG, String.format("::checkingFileAvailable: Fps=%d", videoItem.getVideoFps()));
        if (videoItem.getVideoFps() > MAX_FPS) {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(activity.getString(R.string.txt_warning));
            adb.setMessage(activity.getString(R.string.txt_video_framerate_is_beyond_device_capability__preview_cannot_be_supported));
            adb.setPositiveButton(activity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SamcUtil.performFileSearch(activity, ActivityStateConstant.REQUEST_CODE_PICK_FROM_ALBUM);
                }
            });
            adb.create().show();
        }

        // Same orientation-free sizing as validVideoItem. For example, 1088x2000 gives width 2000,
        // which is above 1920, so this warning is shown.
        int width = Math.max(videoItem.getVideoWidth(), videoItem.getVideoHeight());
        int height = Math.min(videoItem.getVideoWidth(), videoItem.getVideoHeight());
        if (width > MAX_WIDTH || height > MAX_HEIGHT) {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(activity.getString(R.string.txt_warning));
            adb.setMessage(activity.getString(R.string.txt_resolution_of_this_video_is_beyond_device_capability));
            adb.setPositiveButton(activity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SamcUtil.performFileSearch(activity, ActivityStateConstant.REQUEST_CODE_PICK_FROM_ALBUM);
                }
            });
            adb.create().show();
        }

        // The length is read from the file on disk, not from the item, so the dialog reflects the
        // file's current size.
        File file = new File(videoItem.getVideoPath());
        Log.i(TAG, String.format("::checkingFileAvailable: %d,%d", file.length(), MAX_FILE_SIZE));
        if (file.length() > MAX_FILE_SIZE) {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(activity.getString(R.string.txt_warning));
            adb.setMessage(activity.getString(R.string.txt_files_larger_than_4gb_are_not_supported));
            adb.setPositiveButton(activity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SamcUtil.performFileSearch(activity, ActivityStateConstant.REQUEST_CODE_PICK_FROM_ALBUM);
                }
            });
            adb.create().show();
        }
    }

    /*
* 1. if / File does not exist, return false. to avoid exception in MediaMetadataRetriever.setDataSource
* 2. if size <= 0l, return false
* 3. read meta data
* 3-1. if failed, return false
* 3-2. if success, return true
* */
    public static boolean valid(GalleryItem item, Gallery gallery) {
        // The elapsed time is logged only when the method reaches its final true; every early
        // return skips the log.
        long time = System.currentTimeMillis();
        if (item == null) {
            return false;
        }

        // Declared outside the try so that finally can release it. It stays null on the cached
        // branch and on every return before the metadata read.
        MediaMetadataRetriever mediaMetadataRetriever = null;

        try {
            if (item.getPath() == null) {
                return false;
            }

            File file = new File(item.getPath());

            if (!file.exists()) {
                return false;
            }

            // The flag needs the parent path to equal this folder under the external storage root
            // exactly. It is set even if the item is rejected afterwards.
            File fileActionCamFolder = new File(Environment.getExternalStorageDirectory() + "/" + gallery.getContext().getString(R.string.txt_action_cam_app));

            if (file.getParent().equals(fileActionCamFolder.getAbsolutePath())) {
                item.setActionCamExportedVideo(true);
            }

            // This rejection happens before any metadata read. toLowerCase makes upper-case
            // extensions such as .MTS match too.
            if (item.getPath().toLowerCase().endsWith(".mts") || item.getPath().toLowerCase().endsWith(".m2ts")) {
                return false;
            }

            // The size is stored before the zero check, so a rejected empty file still carries
            // size 0 on the item.
            long lSize = file.length();
            item.setSize(lSize);

            if (lSize <= 0l) {
                return false;
            }

            // Over-4GB files are not rejected here. The flag instead makes later steps accept them
            // before any frame-rate check.
            if (lSize > MAX_FILE_SIZE) {
                item.setIs4GBVideo(true);
            }

            // A non-null result means this path was read on an earlier call. Its stored fields are
            // copied in and the checks rerun without opening the file's metadata or saving again.
            GalleryItem loadItem = gallery.getDataSource().loadGalleryItem(item.getPath());
            if (loadItem != null) {
                Log.i(TAG, "::valid: load from db: ");
                item.setDuration(loadItem.getDuration());
                item.setWidth(loadItem.getWidth());
                item.setHeight(loadItem.getHeight());
                item.setDateTaken(loadItem.getDateTaken());
                item.setPortrait(loadItem.isPortrait());
                item.setVideoFps(loadItem.getVideoFps());

                if (item.getDuration() <= 0L) {
                    return false;
                }

                if (item.getHeight() <= 0 || item.getWidth() <= 0) {
                    return false;
                }

                // Above the limits, only exactly 3840x2160 in either orientation is accepted and
                // marked 4K. Any other size above the limits, such as 4096x2160, is rejected.
                if (Math.min(item.getWidth(), item.getHeight()) > MAX_HEIGHT || Math.max(item.getWidth(), item.getHeight()) > MAX_WIDTH) {
                    if (Math.min(item.getWidth(), item.getHeight()) == UHD_HEIGHT && Math.max(item.getWidth(), item.getHeight()) == UHD_WIDTH) {
                        item.setIs4KVideo(true);
                    } else {
                        return false;
                    }
                }

                // Over-4GB items skip the frame-rate limit and return true at once, so the
                // elapsed-time log is not written for them.
                if (item.isIs4GBVideo()) {
                    return true;
                } else {
                    if (item.getVideoFps() > _240_FPS) {
                        return false;
                    }
                }
            } else {
                // From here on, every rejection saves the item, filled as far as it got, before
                // returning false. The size, extension and existence rejections above save
                // nothing.
                Log.i(TAG, "::valid: mediaMetadataRetriever: ");
                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(item.getPath());

                String sDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (sDuration == null) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                // Long.valueOf throws on non-numeric text; the catch below then returns false
                // without saving.
                long duration = Long.valueOf(sDuration);
                item.setDuration(duration);

                if (duration <= 0l) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                // The file's modification time is the fallback. It is replaced only when the
                // metadata date parses to a positive value, and getDateForString returns 0 on null
                // or unparsable text.
                item.setDateTaken(new Date(file.lastModified()));

                String sHeight = mediaMetadataRetriever.extractMetadata(mediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String sWidth = mediaMetadataRetriever.extractMetadata(mediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                long creationTime = getDateForString(mediaMetadataRetriever.extractMetadata(mediaMetadataRetriever.METADATA_KEY_DATE));
                if (creationTime > 0) {
                    item.setDateTaken(new Date(creationTime));
                }

                if (sHeight == null || sWidth == null) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                // The item keeps width and height as reported. Orientation is normalized only in
                // the local variables below.
                item.setWidth(Integer.valueOf(sWidth));
                item.setHeight(Integer.valueOf(sHeight));

                int height = Math.min(item.getWidth(), item.getHeight());
                int width = Math.max(item.getWidth(), item.getHeight());

                if (height <= 0 || width <= 0) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                int rotation = Integer.valueOf(mediaMetadataRetriever.extractMetadata(mediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // Only a rotation of 90 or 270 marks the item portrait; 0, 180 or any other value
                // clears the flag.
                if (rotation == 90 || rotation == 270) {
                    item.setPortrait(true);
                } else {
                    item.setPortrait(false);
                }

                // Example: 2560x1440 gives height 1440, which is above 1088. It is not the 2160 by
                // 3840 pair, so the item is saved and rejected.
                if (height > MAX_HEIGHT || width > MAX_WIDTH) {
                    if (height == UHD_HEIGHT && width == UHD_WIDTH) {
                        item.setIs4KVideo(true);
                    } else {
                        gallery.getDataSource().saveGalleryItem(item);
                        return false;
                    }
                }

                // This return comes before the MediaReader call and before the final save. An
                // over-4GB item is therefore not saved here, and its frame rate is left as it was.
                if (item.isIs4GBVideo()) {
                    return true;
                }

                // Only videoFPS is taken from the filled StreamInfo; the third argument here is
                // always 0.
                MediaReader mediaReader = new MediaReader();
                StreamInfo streamInfo = new StreamInfo();
                mediaReader.getStreamInfo(file.getAbsolutePath(), streamInfo, 0);

                item.setVideoFps(streamInfo.videoFPS);

                // A rate of exactly 240 passes; anything above it is saved and rejected.
                if (item.getVideoFps() > _240_FPS) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                // Saving after every check has passed means a later call for this path takes the
                // cached branch with accepted values.
                gallery.getDataSource().saveGalleryItem(item);
            }

        } catch (Exception e) {
            Log.i(TAG, String.format("::valid: %s,%s", item.getPath(), Log.getStackTraceString(e)));
            return false;
        } finally {
            // finally runs on every exit after the retriever is created, early returns included,
            // so each retriever created here is released.
            if (mediaMetadataRetriever != null) {
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }

        Log.i(TAG, String.format("::valid: time=%d", System.currentTimeMillis() - time));
        return true;
    }

    /**
     * Follows valid step by step with three differences. The output-folder flag is found by
     * substring match on a folder name from StorageManagerUtil. The cached uri is copied as well.
     * The stream-info argument depends on the SDK level.
     */
    public static boolean validQ(GalleryItem item, Gallery gallery) {
        long time = System.currentTimeMillis();
        if (item == null) {
            return false;
        }

        MediaMetadataRetriever mediaMetadataRetriever = null;

        try {
            if (item.getPath() == null) {
                return false;
            }

            File file = new File(item.getPath());

            if (!file.exists()) {
                return false;
            }

            String strFolderName = StorageManagerUtil.getOutputFolderName(gallery.getContext());
            // contains rather than equals means any parent path that includes the folder name sets
            // the flag, whatever the surrounding directories.
            if (file.getParent().contains(strFolderName)) {
                item.setActionCamExportedVideo(true);
            }

            if (item.getPath().toLowerCase().endsWith(".mts") || item.getPath().toLowerCase().endsWith(".m2ts")) {
                return false;
            }

            long lSize = file.length();
            item.setSize(lSize);

            if (lSize <= 0L) {
                return false;
            }

            if (lSize > MAX_FILE_SIZE) {
                item.setIs4GBVideo(true);
            }

            GalleryItem loadItem = gallery.getDataSource().loadGalleryItem(item.getPath());
            if (loadItem != null) {
                Log.i(TAG, "::validQ: load from db");
                item.setDuration(loadItem.getDuration());
                item.setWidth(loadItem.getWidth());
                item.setHeight(loadItem.getHeight());
                item.setDateTaken(loadItem.getDateTaken());
                item.setPortrait(loadItem.isPortrait());
                item.setVideoFps(loadItem.getVideoFps());
                // Only this variant copies the uri from the cached record onto the item.
                item.setUri(loadItem.getUri());

                if (item.getDuration() <= 0L) {
                    return false;
                }

                if (item.getHeight() <= 0 || item.getWidth() <= 0) {
                    return false;
                }

                if (Math.min(item.getWidth(), item.getHeight()) > MAX_HEIGHT || Math.max(item.getWidth(), item.getHeight()) > MAX_WIDTH) {
                    if (Math.min(item.getWidth(), item.getHeight()) == UHD_HEIGHT && Math.max(item.getWidth(), item.getHeight()) == UHD_WIDTH) {
                        item.setIs4KVideo(true);
                    } else {
                        return false;
                    }
                }

                if (item.isIs4GBVideo()) {
                    return true;
                } else {
                    if (item.getVideoFps() > _240_FPS) {
                        return false;
                    }
                }
            } else {
                Log.i(TAG, "::validQ: mediaMetadataRetriever: ");
                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(item.getPath());

                String sDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (sDuration == null) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                long duration = Long.valueOf(sDuration);
                item.setDuration(duration);

                if (duration <= 0L) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                item.setDateTaken(new Date(file.lastModified()));

                String sHeight = mediaMetadataRetriever.extractMetadata(mediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String sWidth = mediaMetadataRetriever.extractMetadata(mediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                long creationTime = getDateForString(mediaMetadataRetriever.extractMetadata(mediaMetadataRetriever.METADATA_KEY_DATE));
                if (creationTime > 0) {
                    item.setDateTaken(new Date(creationTime));
                }

                if (sHeight == null || sWidth == null) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                item.setWidth(Integer.valueOf(sWidth));
                item.setHeight(Integer.valueOf(sHeight));

                int height = Math.min(item.getWidth(), item.getHeight());
                int width = Math.max(item.getWidth(), item.getHeight());

                if (height <= 0 || width <= 0) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                int rotation = Integer.valueOf(mediaMetadataRetriever.extractMetadata(mediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                if (rotation == 90 || rotation == 270) {
                    item.setPortrait(true);
                } else {
                    item.setPortrait(false);
                }

                if (height > MAX_HEIGHT || width > MAX_WIDTH) {
                    if (height == UHD_HEIGHT && width == UHD_WIDTH) {
                        item.setIs4KVideo(true);
                    } else {
                        gallery.getDataSource().saveGalleryItem(item);
                        return false;
                    }
                }

                if (item.isIs4GBVideo()) {
                    return true;
                }

                MediaReader mediaReader = new MediaReader();
                StreamInfo streamInfo = new StreamInfo();

                // On API levels above Q the third argument is -1; on Q and below it is 0, the only
                // value valid passes.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    mediaReader.getStreamInfo(file.getAbsolutePath(), streamInfo, -1);
                } else {
                    mediaReader.getStreamInfo(file.getAbsolutePath(), streamInfo, 0);
                }

                item.setVideoFps(streamInfo.videoFPS);

                if (item.getVideoFps() > _240_FPS) {
                    gallery.getDataSource().saveGalleryItem(item);
                    return false;
                }

                gallery.getDataSource().saveGalleryItem(item);
            }

        } catch (Exception e) {
            Log.i(TAG, String.format("::valid: %s,%s", item.getPath(), Log.getStackTraceString(e)));
            return false;
        } finally {
            if (mediaMetadataRetriever != null) {
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }

        Log.i(TAG, String.format("::validQ: time=%d", System.currentTimeMillis() - time));
        return true;
    }

    /**
     * Returns epoch milliseconds, or 0 when neither format parses. The GMT 'Z' form is tried
     * first, then the 'z' form in the default zone. Synchronized, since the gallery's parallel
     * scans share the formats.
     */
    public static synchronized long getDateForString(String strDate) {
        // 0 doubles as the not-parsed result, which valid and validQ screen out with their
        // creationTime > 0 test.
        long date = 0L;
        // Videos without a date tag give null; that counts as not parsable.
        if (strDate == null) {
            return date;
        }

        try {
            // The zone is set again before every use, because this same instance also serves
            // getStringForDate.
            SIMPLE_DATE_FORMAT_Z.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = SIMPLE_DATE_FORMAT_Z.parse(strDate).getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();

            try {
                // Reached only when the first format fails. A second failure leaves date at 0, and
                // both failures print a stack trace.
                date = SIMPLE_DATE_FORMAT_z.parse(strDate).getTime();
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }

        return date;
    }

    public static synchronized String getStringForDate(Date date) {
        // The result ends in a literal uppercase Z and is written in GMT, so the first format in
        // getDateForString parses it back to the same millisecond.
        SIMPLE_DATE_FORMAT_Z.setTimeZone(TimeZone.getTimeZone("GMT"));
        return SIMPLE_DATE_FORMAT_Z.format(date);
    }

    /**
     * Names are joined with " ," between them, so names A and B give "A ,B". An empty list puts an
     * empty string into the template.
     */
    public static void showUnsupportedFilesMessage(final Context context, List<DeviceItem> listDeviceItem) {
        StringBuilder stringBuilderFiles = new StringBuilder();

        for (int i = 0, nListSize = listDeviceItem.size(); i < nListSize; i++) {
            if (i > 0) {
                stringBuilderFiles.append(" ,");
            }

            DeviceItem deviceItem = listDeviceItem.get(i);
            stringBuilderFiles.append(deviceItem.getFileName());
        }

        String strMessageTemplate = context.getString(R.string.txt_the_following_files_are_unsupported__s);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.txt_warning));
        alertDialogBuilder.setMessage(String.format(strMessageTemplate, stringBuilderFiles.toString()));
        // This is the dialog's only button. OK opens the edit screen through OnClickDownloadAction
        // first and then cancels the dialog.
        alertDialogBuilder.setPositiveButton(context.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnClickDownloadAction.launchEditScreen(context);
                dialog.cancel();
            }
        });
        alertDialogBuilder.create().show();
    }
}
