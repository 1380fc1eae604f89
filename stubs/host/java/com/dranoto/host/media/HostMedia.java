/*
 * Host stand-in, for running the app under Robolectric: registers at run time the media parts of the host that a
 * shadow list cannot (the shadows HostMediaMetadataRetriever, HostMediaExtractor, HostMediaCodec, HostVideoView,
 * HostMediaScannerConnection and HostParcelFileDescriptor go under shadows= in robolectric.properties; closing
 * the descriptors a content resolver hands out, and detachFd, need the JVM option
 * --add-opens java.base/java.io=ALL-UNNAMED):
 * - the media store stand-in MediaStoreProvider under authority "media", over a mounted primary external storage
 *   (getExternalStorageDirectory, the public folders and the app's external files dir made one tree, in which the
 *   app's external cache dir stays the one it may have written before this) holding the standard folders a device
 *   has;
 * - the decoders of HostMediaCodec;
 * - for Robolectric's ShadowMediaPlayer (music, credits, VideoView): every data source's real duration. Paths,
 *   file and content uris, raw resources (android.resource://) and file descriptors are read with MediaFileInfo;
 *   a missing or unreadable source fails with an IOException from setDataSource, as on a device. An
 *   AssetFileDescriptor reaches ShadowMediaPlayer without its file, so it gets the plain 60 s;
 * - for Robolectric's ShadowStatFs (which reports 0 bytes where nothing is registered): the space of the data and
 *   the external storage directories, as the host's free space where the app's files lie.
 * Robolectric resets all of these after each test: call install for every new Application.
 */
package com.dranoto.host.media;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.TypedValue;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostMedia {

    private static final String[] STANDARD_FOLDERS = {
            Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS,
    };

    /** Durations (ms) of the file descriptors handed to players, by the data source key made for them. */
    private static final Map<String, Long> FD_DURATIONS = new ConcurrentHashMap<>();

    private static volatile Context context;

    private HostMedia() {
    }

    public static MediaStoreProvider install(Application application) {
        context = application;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // one primary storage, as on a device: the public folders and Android/data/PACKAGE lie under its root
        // (Robolectric keeps getExternalStorageDirectory apart from the public folders)
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
        keepExternalCache(application.getExternalCacheDir(), root);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        for (String folder : STANDARD_FOLDERS) {
            new File(root, folder).mkdirs();
        }
        registerSpace(Environment.getDataDirectory(), application.getFilesDir());
        registerSpace(root, root);
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        HostMediaCodec.registerDecoders();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            try {
                MediaFileInfo info = MediaFileInfo.read(new FileInputStream(fd).getChannel(), offset);
                if (info != null) {
                    FD_DURATIONS.put(key, info.durationMs);
                }
            } catch (IOException ignored) {
                // unreadable: no duration, so setDataSource fails
            }
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String key = ReflectionHelpers.getField(source, "dataSource");
            Long durationMs = durationMs(key);
            if (durationMs == null) {
                throw HostMedia.<RuntimeException>sneaky(new IOException("setDataSource failed.: " + key));
            }
            return new ShadowMediaPlayer.MediaInfo((int) (long) durationMs, 0);
        });
        return provider;
    }

    /**
     * The app started (and may still be writing its external cache, e.g. resources it extracts in the background at
     * its start) before the storage is made one tree: its cache dir under the new root is made, before the switch,
     * a link to the one it writes to.
     */
    private static void keepExternalCache(File before, File root) {
        if (before == null || root.equals(before.getParentFile())) {
            return;
        }
        File after = new File(root, before.getName());
        try {
            if (!Files.exists(after.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(after.toPath(), before.toPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot keep the app's external cache " + before, e);
        }
    }

    /** Makes StatFs report for path the size and free space of the host's file system that holds real. */
    private static void registerSpace(File path, File real) {
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(path, blocks(real.getTotalSpace() / block), blocks(real.getFreeSpace() / block),
                blocks(real.getUsableSpace() / block));
    }

    private static int blocks(long count) {
        // Block counts above Integer.MAX_VALUE are capped here, while a real StatFs reports them
        // in full through its long getters.
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    /** The duration of what a player's data source names, or null when there is no such media. */
    private static Long durationMs(String key) {
        if (key == null) {
            return null;
        }
        if (key.startsWith("fd:")) {
            return FD_DURATIONS.get(key);
        }
        if (key.matches("\\d+")) {
            return MediaFileInfo.PLAIN_AUDIO_DURATION_MS;  // an AssetFileDescriptor's offset and length
        }
        Uri uri = Uri.parse(key);
        File file;
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            file = rawResource(context, uri);
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            file = MediaFileInfo.fileOf(context, uri);
            if (file == null) {
                return contentDuration(context, uri);
            }
        } else {
            file = new File("file".equals(uri.getScheme()) ? uri.getPath() : key);
        }
        MediaFileInfo info = file == null ? null : MediaFileInfo.read(file);
        return info == null ? null : info.durationMs;
    }

    private static Long contentDuration(Context context, Uri uri) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            MediaFileInfo info = pfd == null ? null
                    : MediaFileInfo.read(new FileInputStream(pfd.getFileDescriptor()).getChannel(), 0);
            return info == null ? null : info.durationMs;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A copy of the raw resource android.resource://package/id, under its own file name. */
    private static File rawResource(Context context, Uri uri) {
        try {
            int id = Integer.parseInt(uri.getLastPathSegment());
            Resources resources = context.getResources();
            TypedValue value = new TypedValue();
            resources.getValue(id, value, true);
            File copy = new File(context.getCacheDir(), "raw-" + new File(String.valueOf(value.string)).getName());
            try (InputStream in = resources.openRawResource(id)) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return copy;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
