/*
 * Locates storage for the app. It maps mounted storage volumes to directories, turns document and
 * MediaStore URIs into files, scans a volume for MP4 videos, builds the DCIM folders used for
 * downloads and output, and registers new files in MediaStore. Volume lookup calls
 * StorageManager's getVolumeList through reflection and keys each volume by its UUID, or by
 * "primary" for the primary emulated volume. getFileForDocumentUri and loadAllUsbDeviceVideoItems
 * both depend on that map. Reflection and shell failures are printed and skipped, so callers get
 * an empty or partial result rather than an exception.
 */
package com.dranoto.samc.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dranoto.samc.R;
import com.dranoto.samc.device.DeviceItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageManagerUtil {

    private static final String TAG = StorageManagerUtil.class.getName();

    /**
     * Returns each volume's root directory keyed by UUID or "primary". A volume with no UUID is
     * kept only when df output mentions its path, and it is then stored under a null key, which
     * HashMap allows.
     */
    public static Map<String, File> getExternalStroages(Context context) {
        List<String> l = new ArrayList<String>();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below API level 19, collect the "df" output to recognise mounted SD card paths.
            loadDfDetailList(l);
        }

        Map<String, File> sdCardMap = new HashMap<String, File>();
        try {
            StorageManager storage = (StorageManager) context.getSystemService(context.STORAGE_SERVICE);

            Class<?> storageVolumeClazz = storage.getClass();
            // Above API level 29 the volume file comes from getDirectory(), otherwise from getPathFile().
            Method volumes = storageVolumeClazz.getMethod("getVolumeList");
            Object[] vol = (Object[]) volumes.invoke(storage);

            for (Object volume : vol) {
                // removable holds the result of isPrimary, so the first branch matches only a
                // volume that is both primary and emulated. A missing getter reads as false.
                boolean removable = invokeBooleanGetMethod(volume, "isPrimary");
                boolean emulated = invokeBooleanGetMethod(volume, "isEmulated");
                File file;
                // Q is API 29, so getDirectory is used from API 30 on.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    file = (File) invokeGetMethod(volume, "getDirectory");
                }else{
                    file = (File) invokeGetMethod(volume, "getPathFile");
                }

                String uuid = (String) invokeGetMethod(volume, "getUuid");
                if (removable && emulated) {
                    sdCardMap.put("primary", file);
                } else if (uuid != null || contains(l, file.getAbsolutePath())) {
                    sdCardMap.put(uuid, file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdCardMap;
    }

    /**
     * Reads the output of the df command until it ends, one entry per line. An IOException leaves
     * lst with whatever lines were already read.
     */
    private static void loadDfDetailList(List<String> lst) {
        BufferedReader reader;
        try {
            Process process = Runtime.getRuntime().exec("df");
            InputStream input = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(input));
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                lst.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Substring match: returns true if any df line contains s, so "/mnt/sdcard2" matches a line
     * that starts with that path. An empty list gives false.
     */
    private static boolean contains(List<String> lst, String s) {
        for (String str : lst)
            if (str.contains(s)) return true;
        return false;
    }

    /**
     * A null result from a failed reflective call counts as false; a non-Boolean result would
     * throw ClassCastException.
     */
    private static boolean invokeBooleanGetMethod(Object o, String method) {
        Object b = invokeGetMethod(o, method);
        if (b != null) return ((Boolean) b).booleanValue();
        return false;
    }

    /**
     * Looks up only a public, parameterless method by name. Each reflective failure is printed and
     * yields null.
     */
    private static Object invokeGetMethod(Object o, String method) {
        Object b;
        try {
            Method m = o.getClass().getMethod(method);
            b = m.invoke(o);
            return b;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The URI is decoded first, so an encoded ':' or '/' in the document id becomes literal before
     * splitting. Media documents other than video and image, and any URI that is not a MediaStore
     * video URI, end with null.
     */
    public static File getFileForDocumentUri(Context context, Uri uri) {
        String path = Uri.decode(uri.toString());
        if (path.contains("com.android.externalstorage.documents")) {
            // Adding 10 skips the ten characters of "/document/". For
            // ".../document/primary:DCIM/a.mp4", the split gives volume key "primary" and relative
            // path "DCIM/a.mp4".
            path = path.substring(path.indexOf("/document/")+10);
            String[] pathSplit = path.split(":");
            Map<String, File> sdCardMap = getExternalStroages(context);
            // If the key is not in the map, the parent is null and the result is just the relative
            // path. A document id without ':' makes pathSplit[1] throw
            // ArrayIndexOutOfBoundsException.
            return new File(sdCardMap.get(pathSplit[0]), pathSplit[1]);
        } else if (path.contains("com.android.providers.media.documents")) {
            String[] pathSplit = path.substring(path.indexOf("/document/")+10).split(":");
            if (pathSplit[0].equals("video")) {
                // A document id such as "video:42" is rebuilt as the MediaStore video content URI
                // ending in "/42", and that URI is then resolved to a file path.
                Uri trueUri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + pathSplit[1]);
                return new File(SamcUtil.getVideoFilePath(trueUri,context.getContentResolver()));
            } else if (pathSplit[0].equals("image")) {
                Uri trueUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + pathSplit[1]);
                return new File(SamcUtil.getImageFilePath(trueUri,context.getContentResolver()));
            }
        }
        // Also reached by a media document that is neither video nor image. Such a document does
        // not contain the video content URI, so it returns null.
        if (path.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
            return new File(SamcUtil.getVideoFilePath(uri, context.getContentResolver()));
        }
        return null;
    }

    /**
     * Depth-first walk that keeps directories and names ending in ".mp4" in any letter case. The
     * context must be an ImportHighLightActivity, because its list view receives each found video.
     */
    private static void listFiles(Context context, File rootDirectory, final List<DeviceItem> usbVideoItems) {
        File[] files = rootDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() ||
                        pathname.getName().toLowerCase().endsWith(".mp4");
            }
        });

        // listFiles returns null for an unreadable directory or an I/O error, which ends this
        // branch without adding anything.
        if (files == null) {
            return;
        }

        for (final File file : files) {
            if (file.isDirectory()) {
                listFiles(context, file, usbVideoItems);
            } else {
                // The item is built here, but it is added to usbVideoItems only inside the posted
                // runnable. The shared list therefore changes on the list view's UI thread while
                // the scan itself continues on the caller's thread.
                final DeviceItem object = new DeviceItem();
                object.setFilePath(file.getAbsolutePath());

                final ListView viewImportVideoList =
                        ContextUtil.toImportHighLightActivity(context).getViewImportVideoList();

                viewImportVideoList.post(new Runnable() {
                    @Override
                    public void run() {
                        usbVideoItems.add(object);

                        ((BaseAdapter)viewImportVideoList.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * uuid is a key from getExternalStroages, such as a volume UUID or "primary"; an unknown key
     * adds nothing.
     */
    public static void loadAllUsbDeviceVideoItems(Context context, final List<DeviceItem> usbVideoItems, String uuid) {
        Map<String, File> sdCardMap = getExternalStroages(context);

        File rootDirectory = sdCardMap.get(uuid);
        if (rootDirectory != null) {
            listFiles(context, rootDirectory, usbVideoItems);
        }
    }

    /**
     * Resolves to the public DCIM directory plus the txt_from_action_cam folder name; this method
     * does not create the folder.
     */
    public static File getDownloadFolder(Context context) {
        File downloadFolder =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        context.getResources().getString(R.string.txt_from_action_cam));

        Log.i(TAG, "::getDownloadFolder path:" + downloadFolder.getAbsolutePath());

        return downloadFolder;
    }

    /**
     * Relative form "DCIM/<name>", the shape that MediaStore's RELATIVE_PATH column takes.
     */
    public static String getDownloadFolderName(Context context) {
        return Environment.DIRECTORY_DCIM + File.separator +
                context.getString(R.string.txt_from_action_cam);
    }

    public static String getDownloadFolderPath(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() +
                File.separator + context.getString(R.string.txt_from_action_cam);
    }

    /**
     * Uses the same folder name as getOutputFolderName, but assembled as an absolute File from the
     * external storage root plus DCIM.
     */
    public static File getOutputFolder(Context context) {
        File outputFolder = new File(Environment.getExternalStorageDirectory() + File.separator +
                Environment.DIRECTORY_DCIM, context.getString(R.string.txt_action_cam_app));

        Log.i(TAG, "::getOutputFolder:" + outputFolder.getAbsolutePath());

        return outputFolder;
    }

    /**
     * Sits directly under the external storage root, with no DCIM level in between.
     */
    public static File getPreviousOutputFolder(Context context) {
        File outputFolder = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.txt_action_cam_app));

        Log.i(TAG, "::getPreviousOutputFolder:" + outputFolder.getAbsolutePath());

        return outputFolder;
    }

    public static String getOutputFolderName(Context context) {
        return Environment.DIRECTORY_DCIM + File.separator +
                context.getString(R.string.txt_action_cam_app);
    }

    public static String getOutputFolderPath(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() +
                File.separator + context.getString(R.string.txt_action_cam_app);
    }

    /**
     * Queries only the DATA column and returns the first row's value. On an empty result,
     * moveToFirst fails and getString throws. A null cursor throws NullPointerException.
     */
    public static String getImagePathFromURI(Context context, Uri contentUri) {
         String[] proj = { MediaStore.Images.Media.DATA };

        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Same lookup as getImagePathFromURI, but using the video DATA column.
     */
    public static String getVideoPathFromURI(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Video.Media.DATA };

        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Inserts a MediaStore row for an existing file and returns the new content URI. relativePath,
     * for example from getOutputFolderName, fills the RELATIVE_PATH column that places the entry
     * in a folder.
     */
    public static Uri addVideoIntoMediaStore(Activity activity, String relativePath, File file) {
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();

        Log.i(TAG, String.format("::addVideoIntoMediaStore: add to collection: fileName: %s",
                fileName));

        Log.i(TAG, String.format("::addVideoIntoMediaStore: add to collection: filepath: %s",
                filePath));

        ContentResolver resolver = activity.getContentResolver();

        Uri collection;
        // From Android 10 the row goes to the primary external volume's collection; earlier
        // versions use the legacy external collection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }else{
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        ContentValues contentValues = new ContentValues();

        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Video.Media.DATA, filePath);
        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

        // insert returns null on failure, and the log line below then throws NullPointerException.
        Uri videoUri = resolver.insert(collection, contentValues);


        Log.i(TAG, String.format("::addVideoIntoMediaStore: add to collection: videoUri: %s",
                videoUri.toString()));

        return videoUri;

    }

    /**
     * Same as addVideoIntoMediaStore, but the row goes into the images collection with MIME type
     * image/jpeg.
     */
    public static Uri addImageIntoMediaStore(Activity activity, String relativePath, File file) {
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();

        Log.i(TAG, String.format("::addImageIntoMediaStore: add to collection: fileName: %s",
                fileName));

        Log.i(TAG, String.format("::addImageIntoMediaStore: add to collection: filepath: %s",
                filePath));

        Log.i(TAG, String.format("::addImageIntoMediaStore: add to collection: folderName: %s",
                relativePath));

        ContentResolver resolver = activity.getContentResolver();

        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }else{
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        ContentValues contentValues = new ContentValues();

        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Images.Media.DATA, filePath);
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        Uri imageUri = resolver.insert(collection, contentValues);


        Log.i(TAG, String.format("::addImageIntoMediaStore: add to collection: imageUri: %s",
                imageUri.toString()));

        return imageUri;

    }

}
