/*
 * Starts file observers on external storage in the background: one on the root and one on each
 * subfolder reached by recursion, skipping folders whose names start with a dot. Each observer
 * reports moves, creations and deletions to the shared listener.
 */
package com.dranoto.samc.gallery.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.FileObserver;

import com.dranoto.samc.gallery.GalleryFileEventListener;
import com.dranoto.samc.gallery.GalleryFileObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

public class LoadFileObserversTask extends AsyncTask<Void, Void, Void> {
    /**
     * Events watched: moved from, moved to, create and delete, combined into one bit mask.
     */
    int mask = (FileObserver.MOVED_FROM |
            FileObserver.MOVED_TO |
            FileObserver.CREATE |
            FileObserver.DELETE);

    private Context context;
    private GalleryFileEventListener listener;
    /**
     * Observers by absolute folder path. Holding them here keeps them referenced, since a
     * FileObserver stops reporting once it is garbage collected.
     */
    private Map<String, GalleryFileObserver> map = new HashMap<>();

    public LoadFileObserversTask(Context context, GalleryFileEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final File rootFolder = Environment.getExternalStorageDirectory().getAbsoluteFile();
        String rootPath = rootFolder.getAbsolutePath();
        GalleryFileObserver fileObserver = new GalleryFileObserver(rootPath, mask, listener);
        fileObserver.startWatching();
        map.put(rootPath, fileObserver);

        listFolders(context, rootFolder);
        return null;
    }

    private void listFolders(Context context, File path) {
        File[] files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.getName().startsWith(".");
            }
        });
        // listFiles returns null when the folder cannot be read, which ends this branch.
        if (files == null) {
            return;
        }

        for (File f : files) {
            if (!f.isDirectory()) {
                continue;
            }

            String key = f.getAbsolutePath();
            GalleryFileObserver fileObserver = new GalleryFileObserver(key, mask, listener);
            fileObserver.startWatching();
            map.put(key, fileObserver);

            listFolders(context, f);
        }
    }
}
