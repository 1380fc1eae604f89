/*
 * Rebuilds a gallery source from its root folders. In the background it clears the source's
 * groups, walks each root recursively, and adds each file whose name ends in .mp4, in any case, as
 * a GalleryItem with a file Uri. Each item is published so the UI thread can carry over its
 * selection, and completion is reported as the SD card source.
 */
package com.dranoto.samc.gallery.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dranoto.samc.gallery.Gallery;
import com.dranoto.samc.gallery.GalleryItem;
import com.dranoto.samc.gallery.GallerySource;

import java.io.File;
import java.io.FileFilter;

public class LoadFromSDCardTask extends AsyncTask<Void, GalleryItem, Void> {
    private static String TAG = LoadFromSDCardTask.class.getCanonicalName();

    private Context context;
    private Gallery gallery;
    private GallerySource gallerySource;

    public LoadFromSDCardTask(Context context, GallerySource source, Gallery gallery) {
        super();
        this.context = context;
        this.gallery = gallery;
        this.gallerySource = source;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        gallery.clearGroups(gallerySource);

        int rootCount = gallerySource.getRootCount();
        for (int i = 0; i < rootCount; i++) {
            File rootFolder = gallerySource.getRootAt(i);
            listFiles(context, rootFolder);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(GalleryItem... values) {
        // Runs on the UI thread. When the selection holds an item equal to the new one, that entry
        // is replaced at the same index by the new instance, marked selected, so the selection
        // survives the reload.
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
        gallery.onLoadTaskCompleted(Gallery.SourceID.SD_CARD);

        super.onPostExecute(aVoid);
    }


    private void listFiles(Context context, File path) {
        // The filter keeps directories to descend into and .mp4 files; e.g. Clip.MP4 passes after
        // lower-casing.
        File[] files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }

                String fileName = file.getName();
                return fileName.toLowerCase().endsWith(".mp4");
            }
        });
        if (files == null) {
            return;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                listFiles(context, f);
            } else {
                // Checked before each file is added, so a cancelled task adds no further items.
                if (isCancelled()) {
                    return;
                }
                GalleryItem item = new GalleryItem(f.getAbsolutePath());
                // A file Uri, since from Q on thumbnails and clips are opened by Uri.
                item.setUri(Uri.fromFile(f));
                gallery.addItem(gallerySource, item);
                publishProgress(item);
            }
        }
    }

}
