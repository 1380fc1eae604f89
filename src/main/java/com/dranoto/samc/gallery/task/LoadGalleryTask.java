/*
 * Reloads the phone video source from the MediaStore in the background, after clearing its groups.
 * Above Q, it queries only videos whose relative path starts with the DCIM folder, newest
 * modification first, and also records date, duration and size. On Q and earlier, it queries by
 * file path, newest taken first, leaving out anything under the first SD root. Each row becomes a
 * GalleryItem with its content Uri, is added to the gallery and is published so the UI thread can
 * carry over its selection. Completion is reported as the phone source.
 */
package com.dranoto.samc.gallery.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.dranoto.samc.gallery.Gallery;
import com.dranoto.samc.gallery.GalleryItem;
import com.dranoto.samc.gallery.GallerySource;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.File;
import java.util.Date;

public class LoadGalleryTask extends AsyncTask<Void, GalleryItem, Void> {
    private static String TAG = "com.dranoto.samc.gallery.LoadGalleryTask";
    /**
     * Projection for the query used on Q and earlier.
     */
    private static final String[] PROJECTION_VIDEO = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION
    };
    private Context context;
    private Gallery gallery;
    private GallerySource gallerySource;

    public LoadGalleryTask(Context context, GallerySource source, Gallery gallery) {
        super();
        this.context = context;
        this.gallery = gallery;
        this.gallerySource = source;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        gallery.clearGroups(gallerySource);
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Log.i(TAG, "::LoadGalleryTask externalUri = " + externalUri);
        Cursor cursor;
        // The test is strictly greater than Q, so Q itself takes the file-path branch, which
        // queries DATA.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            String[] projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.DURATION};


            String folderName = Environment.DIRECTORY_DCIM;
            Log.i(TAG, "::LoadGalleryTask folderName = " + folderName);
            // Prefix match on RELATIVE_PATH: with DIRECTORY_DCIM the argument is "DCIM/%", which
            // matches DCIM/Camera/ and any other folder below DCIM.
            String selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
            String[] selectionArgs = new String[]{folderName + File.separator + "%"};
            String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            cursor = context.getContentResolver().query(externalUri, projection, selection, selectionArgs, sortOrder);
            int count = cursor.getCount();
            Log.i(TAG, "::LoadGalleryTask count = " + count);
            // Rows are read by position; cancellation is checked before each row and returns at
            // once.
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return null;
                }
                cursor.moveToPosition(i);
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                // DATE_MODIFIED is in seconds, so it is converted to milliseconds for Date; e.g.
                // 1000 becomes 1000000.
                long dateTakenMillis = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
                Date date = new Date(dateTakenMillis);
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));

                int w = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                int h = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                Log.i(TAG, "::width = " + w);
                Log.i(TAG, "::height = " + h);
                Log.i(TAG, "::duration = " + duration);
                Log.i(TAG, "::date = " + date);

                Uri contentUri = ContentUris.withAppendedId(externalUri, id);
                Log.i(TAG, "::contentUri = " + contentUri);
                // The file path is resolved from the content Uri, since this branch does not query
                // DATA.
                String outputPath = StorageManagerUtil.getVideoPathFromURI(context, contentUri);
                Log.i(TAG, "::outputPath = " + outputPath);

                Log.i(TAG, "::Add file to gallery:");
                GalleryItem galleryItem = new GalleryItem(outputPath);
                galleryItem.setId(id);
                galleryItem.setDateTaken(date);
                // Duration, width and height are set together, and only when all three are
                // positive, so a row missing any one of them leaves all three unset.
                if (w > 0 && h > 0 && duration > 0) {
                    galleryItem.setDuration(duration);
                    galleryItem.setWidth(w);
                    galleryItem.setHeight(h);
                }
                // The content Uri is what thumbnail extraction opens from Q on.
                galleryItem.setUri(contentUri);
                gallery.addItem(gallerySource, galleryItem);

                publishProgress(galleryItem);
            }
            cursor.close();
        } else {

            String selection = null;
            String[] selectionArgs = null;
            // With an SD root known, rows whose DATA path starts with the first root's path are
            // left out, so those files are not listed under the phone source; e.g. a root of
            // /mnt/sd gives the argument /mnt/sd%.
            if (gallery.getSourceSD().getRootCount() > 0) {
                selection = MediaStore.Video.Media.DATA + " NOT LIKE ?";
                selectionArgs = new String[]{gallery.getSourceSD().getRootAt(0).getAbsolutePath() + "%"};
            }
            // DATE_TAKEN descending puts the newest recordings first.
            String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
            cursor = context.getContentResolver().query(externalUri, PROJECTION_VIDEO, selection, selectionArgs, sortOrder);

            int count = cursor.getCount();
            Log.i(TAG, "::LoadGalleryTask count = " + count);
            for (int i = 0; i < count; i++) {

                if (isCancelled()) {
                    return null;
                }

                cursor.moveToPosition(i);
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

                Uri contentUri = ContentUris.withAppendedId(externalUri, id);
                Log.i(TAG, "::contentUri = " + contentUri);

                GalleryItem galleryItem = new GalleryItem(dataPath);
                galleryItem.setId(id);
                galleryItem.setUri(contentUri);

                gallery.addItem(gallerySource, galleryItem);

                publishProgress(galleryItem);
            }
            cursor.close();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(GalleryItem... values) {
        // Runs on the UI thread, as in the SD card loader: an equal entry in the selection is
        // replaced in place by this new instance, marked selected, and the group adapter is
        // refreshed.
        GalleryItem item = values[0];
        boolean isSelected = gallery.getSelectedItems().contains(item);
        if (isSelected) {
            // Sync selected status
            item.setSelected(isSelected);
            int index = gallery.getSelectedItems().indexOf(item);
            gallery.getSelectedItems().remove(index);
            gallery.getSelectedItems().add(index, item);
            gallery.getGalleryGroupAdapter().notifyDataSetChanged();
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Tells the gallery that the phone source has finished loading.
        gallery.onLoadTaskCompleted(Gallery.SourceID.PHONE);

        super.onPostExecute(aVoid);
    }
}
