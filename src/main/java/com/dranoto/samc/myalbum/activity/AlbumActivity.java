package com.dranoto.samc.myalbum.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.myalbum.adapter.AlbumAdapter;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * My Album: the app's output folder (DCIM/txt_action_cam_app), that is the exported movies and the
 * frames captured in the editor, newest first. Each item can be deleted.
 */
public class AlbumActivity extends SamcActivity {

    private static final String TAG = AlbumActivity.class.getName();

    /**
     * States of this screen; it has one, which adds nothing to the base state.
     */
    public enum AlbumState {
        /**
         * The state object is created once with its enum constant and linked back to it through
         * setStateEnum, so getCurrentState always returns this same instance.
         */
        DEFAULT(new SamcActivityState()),
        ;

        private SamcActivityState instance;

        private AlbumState(SamcActivityState instance) {
            this.instance = instance;
            instance.setStateEnum(this);
        }

        public SamcActivityState getInstance() {
            return instance;
        }
    }

    /**
     * One file of the output folder. From Android Q it is known by its media store uri, before
     * that by its file.
     */
    public static class AlbumItem {
        public final String name;
        public final Uri uri;
        public final File file;
        public final boolean video;

        AlbumItem(String name, Uri uri, File file, boolean video) {
            this.name = name;
            this.uri = uri;
            this.file = file;
            this.video = video;
        }
    }

    private AlbumState currentState = AlbumState.DEFAULT;

    private final List<AlbumItem> items = new ArrayList<>();

    /**
     * Held weakly; getViewAlbumGrid looks the grid up again once the reference has been cleared.
     */
    private WeakReference<GridView> viewAlbumGrid;

    private AlbumAdapter adapter;

    @Override
    public SamcActivityState getCurrentState() {
        return currentState.getInstance();
    }

    @Override
    public void setCurrentState(Object currentState) {
        this.currentState = (AlbumState) currentState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        onCreatePost(savedInstanceState, AlbumState.class);

        if (getBackButton() != null) {
            getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The adapter shares this list object, so updateItems must only change it in place and
        // then call notifyDataSetChanged, never replace it.
        adapter = new AlbumAdapter(this, items);
        getViewAlbumGrid().setAdapter(adapter);
    }

    /**
     * New exports or captures may have been added while the screen was away, so the folder is
     * read again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateItems();
    }

    public GridView getViewAlbumGrid() {
        if (viewAlbumGrid == null || viewAlbumGrid.get() == null) {
            viewAlbumGrid = new WeakReference<>((GridView) findViewById(R.id.grid_album));
        }
        return viewAlbumGrid.get();
    }

    public void updateItems() {
        // From Android Q the videos and the images are queried separately and end up in one list,
        // which the sort below then orders as a whole.
        items.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryOutputFolder(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), true);
            queryOutputFolder(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), false);
        } else {
            listOutputFolder();
        }
        // Output names carry their time (SAC-yyyyMMdd-HHmmss), so the reverse name order puts
        // the newest first.
        Collections.sort(items, new Comparator<AlbumItem>() {
            @Override
            public int compare(AlbumItem a, AlbumItem b) {
                return b.name.compareTo(a.name);
            }
        });
        Log.i(TAG, "::updateItems: count = " + items.size());
        // The adapter is created in onCreate, which always runs before onResume, so it is set
        // whenever updateItems is reached from there.
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows of one collection whose relative path is the output folder itself.
     */
    private void queryOutputFolder(Uri collection, boolean video) {
        String folderName = StorageManagerUtil.getOutputFolderName(this);
        String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH
        };
        // The "%" makes this a prefix match, and any "%" or "_" in the folder name also acts as a
        // wildcard; only the exact comparison below decides which rows are kept.
        String selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = new String[]{
                folderName + "%"
        };

        try (Cursor cursor = getContentResolver().query(collection, projection, selection, selectionArgs, null)) {
            // A null cursor adds nothing for this collection, and the other collection is still
            // queried.
            if (cursor == null) {
                return;
            }
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
            while (cursor.moveToNext()) {
                // The prefix match also finds folders whose name starts with the output folder's;
                // only the folder itself, with or without the trailing separator, is kept.
                String relativePath = cursor.getString(pathColumn);
                if (relativePath == null) {
                    continue;
                }
                if (relativePath.endsWith(File.separator)) {
                    relativePath = relativePath.substring(0, relativePath.length() - 1);
                }
                if (!relativePath.equals(folderName)) {
                    continue;
                }
                // This content uri is what deleteItem and the thumbnail loader use for Q items.
                Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(idColumn));
                // Items from the media store have no File, so code reading item.file must check
                // uri first.
                items.add(new AlbumItem(cursor.getString(nameColumn), uri, null, video));
            }
        }
    }

    /**
     * Movies (.mp4) and frames (.jpg) in the output folder.
     */
    private void listOutputFolder() {
        File[] files = StorageManagerUtil.getOutputFolder(this).listFiles();
        // listFiles gives null when the folder is missing or cannot be read, and the list then
        // stays empty.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            // Lower case is used only for the extension test, so "A.MP4" still counts; the stored
            // name keeps its case for the sort.
            String name = file.getName().toLowerCase();
            if (name.endsWith(".mp4")) {
                items.add(new AlbumItem(file.getName(), null, file, true));
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                items.add(new AlbumItem(file.getName(), null, file, false));
            }
        }
    }

    /**
     * The position is the cell's index when the cell was built, and the list may change while the
     * dialog is open, so deleteItem checks it again.
     */
    public void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_confirmation));
        builder.setMessage(getString(R.string.txt_are_you_sure_you_want_to_delete_this_item_));
        builder.setPositiveButton(getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem(position);
            }
        });
        builder.setNegativeButton(getString(R.string.txt_no), null);
        builder.create().show();
    }

    /**
     * Removes the item from storage and from the media store, then reads the folder again. An item
     * the app may no longer delete (for example one written before a reinstall) stays.
     */
    public void deleteItem(int position) {
        // A stale or out-of-range position is ignored.
        if (position < 0 || position >= items.size()) {
            return;
        }
        AlbumItem item = items.get(position);
        try {
            if (item.uri != null) {
                // On Q, deleting a row that another install wrote throws a SecurityException
                // (RecoverableSecurityException is one), which is caught below, and the item
                // stays.
                getContentResolver().delete(item.uri, null, null);
            } else {
                if (item.file.delete()) {
                    // The media store is rescanned only after a successful delete, so it drops the
                    // row for the removed path.
                    MediaScannerConnection.scanFile(this, new String[]{item.file.getAbsolutePath()}, null, null);
                }
            }
        } catch (SecurityException e) {
            Log.i(TAG, "::deleteItem: " + item.name + ": " + e);
        }
        // The list is read again whatever the outcome, so an item that was not deleted is still
        // shown.
        updateItems();
    }
}
