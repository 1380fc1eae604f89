/*
 * Holds the in-memory media gallery: phone, SD card and USB sources, each holding groups keyed by
 * a date built from an item's date taken. It also keeps the current mode, source, group and
 * selection. reloadGallery rebuilds the SD and USB roots, opens the data source and starts a
 * background load task per source, and each task is handed this Gallery. Both adapters are
 * constructed around this object and are notified after mode changes and after additions to the
 * current source or group. A MediaStore video observer only sets a reload flag, while folder
 * observers live in a map keyed by absolute path.
 */
package com.dranoto.samc.gallery;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.dranoto.samc.gallery.adapter.GalleryGroupAdapter;
import com.dranoto.samc.gallery.adapter.GalleryItemAdapter;
import com.dranoto.samc.gallery.task.LoadFromSDCardTask;
import com.dranoto.samc.gallery.task.LoadGalleryTask;
import com.dranoto.samc.item.InputFilterUtil;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Gallery implements GalleryFileEventListener{
    private static String TAG = Gallery.class.getCanonicalName();
    public static enum UserMode{SOURCE, GROUP};
    public static enum SourceID{PHONE, SD_CARD};

    private Map<String, GalleryFileObserver> mapObservers = new HashMap<>();
    private GalleryContentObserver observer;

    public UserMode getCurrentUserMode() {
        return userMode;
    }

    public GalleryGroup getCurrentGroup() {
        return currentGroup;
    }

    /**
     * In SOURCE mode an optional first argument picks the source: 0 is phone, 1 is SD and 2 is
     * USB. A missing argument picks phone, and any other index keeps the previous source. In GROUP
     * mode objects[0] must be the GalleryGroup to open. A null mode clears both the current source
     * and the current group.
     */
    public void setCurrentUserMode(UserMode userMode, Object...objects) {
        this.userMode = userMode;

        if (userMode == null) {
            currentSource = null;
            currentGroup = null;
            galleryItemAdapter.notifyDataSetChanged();
            galleryGroupAdapter.notifyDataSetChanged();
            return;
        }

        switch (userMode) {

            case SOURCE:
                int index = 0;
                if (objects.length > 0) {
                    index = (Integer) objects[0];
                    switch (index) {
                        case 0:
                            currentSource = sourcePhone;
                            break;
                        case 1:
                            currentSource = sourceSD;
                            break;
                        case 2:
                            currentSource = sourceUSB;
                            break;
                        default:
                            break;
                    }
                }
                else
                    currentSource = sourcePhone;

                // Restores the group last opened in this source. It is looked up again by date so
                // the live instance is used. If the lookup fails, the mode falls back to SOURCE
                // and the stale memory is cleared.
                currentGroup = currentSource.getLastSelectedGroup();
                if (currentGroup != null) {
                    //check if current group exists
                    Log.i(TAG, "sss::setCurrentUserMode date = " + currentGroup.getDate());
                    if (currentSource.getGroup(currentGroup.getDate()) != null) {
                        this.userMode = UserMode.GROUP;
                        currentGroup = currentSource.getGroup(currentGroup.getDate());
                    } else {
                        this.userMode = UserMode.SOURCE;
                        currentGroup = null;
                        currentSource.setLastSelectedGroup(null);
                    }
                }
                break;
            case GROUP:
                currentGroup = (GalleryGroup) objects[0];
                // Remembered on the group's own source, so a later SOURCE switch to that source
                // reopens it.
                currentGroup.getGallerySource().setLastSelectedGroup(currentGroup);
                break;
            default:
                break;
        }
        galleryItemAdapter.notifyDataSetChanged();
        galleryGroupAdapter.notifyDataSetChanged();

    }

    private UserMode userMode;
    private GallerySource currentSource;
    private GalleryGroup currentGroup;

    /**
     * Events that folder observers listen for: deletions, creations and moves in either direction.
     */
    int mask = FileObserver.DELETE | FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.MOVED_FROM;

    private List<GalleryItem> selectedItems = new ArrayList<>();

    private LoadGalleryTask loadGalleryTask;
    private LoadFromSDCardTask loadFromSDCardTask;

    private boolean needToReload = false;

    private GalleryItemAdapter galleryItemAdapter;
    private GalleryGroupAdapter galleryGroupAdapter;

    private Context context;

    public void onLoadTaskCompleted(SourceID srcID){
        if(galleryCallbackListener != null){
            galleryCallbackListener.onLoadTaskCompleted(srcID);
        }
    }

    /**
     * Only the phone and SD sources are reset. The USB source keeps its remembered group.
     */
    public void resetAllSources(){
        sourcePhone.setLastSelectedGroup(null);
        sourceSD.setLastSelectedGroup(null);
    }

    /**
     * Needs a current source; before any SOURCE switch it is null.
     */
    public void resetCurrentSource(){
        currentSource.setLastSelectedGroup(null);
    }

    public Gallery(Context context) {
        this.context = context;
        galleryGroupAdapter = new GalleryGroupAdapter(this);
        galleryItemAdapter = new GalleryItemAdapter(this);
        dataSource = new GalleryDataSource(context);
    }

    public int getCurrentGroupCount(){
        if(currentSource != null)
            return currentSource.getGroupCount();
        return 0;
    }

    public void checkSelectedItems() {
        // Uses the iterator's remove to drop entries whose file no longer exists, which avoids a
        // ConcurrentModificationException during the loop.
        for (Iterator<GalleryItem> iterator = selectedItems.iterator(); iterator.hasNext();) {
            GalleryItem photo = iterator.next();
            File file = new File(photo.getPath());
            if(!file.exists()) {
                iterator.remove();
            }
        }
    }

    public List<GalleryItem> getSelectedItems(){
        return selectedItems;
    }

    public void clearSelections(){
        for(GalleryItem item: selectedItems)
            item.setSelected(false);
        selectedItems.clear();
    }

    public int getCurrentItemCount() {
        if (currentGroup != null)
            return currentGroup.getItemCount();
        return 0;
    }

    public GalleryGroup getGruopAt(int position) {
        if(currentSource != null)
            return currentSource.getGrooupAt(position);
        return null;
    }

    public GalleryItem getItemAt(int position) {
        if (currentGroup != null)
            return currentGroup.getItemAt(position);
        return null;
    }

    /**
     * Created when the field initialises, so it posts to the looper of the thread that constructs
     * Gallery. That thread must have a looper.
     */
    private Handler handler = new Handler();
    /**
     * Items that fail the input filter are dropped. On versions above Q the validQ variant is
     * used. A source's groups are changed on the handler's thread, with the group adapter
     * notified, only when the source is the current one. An item for the open group is also
     * posted, with the item adapter notified. All other additions happen on the calling thread
     * with no notification.
     */
    public void addItem(final GallerySource gallerySource, final GalleryItem galleryItem) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if(!InputFilterUtil.validQ(galleryItem, Gallery.this)){
                return;
            }
        }
        else{
            if(!InputFilterUtil.valid(galleryItem, Gallery.this)){
                return;
            }
        }
        // The group key is a java.sql.Date carrying the same milliseconds as the date taken.
        // getGroup decides which dates share a group.
        final java.sql.Date date = new java.sql.Date(galleryItem.getDateTaken().getTime());
        // Checked before the current-group branch, so an item for the open group of the current
        // source takes this path. Only the group adapter is notified here.
        if (gallerySource.equals(currentSource)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GalleryGroup group = gallerySource.getGroup(date);
                    if (group != null) {
                        addItem(gallerySource, galleryItem, group);
                        getGalleryGroupAdapter().notifyDataSetChanged();
                    } else {
                        // No group exists for this date yet, so one is created, added to the
                        // source and then filled.
                        GalleryGroup group1 = new GalleryGroup(gallerySource, date);
                        gallerySource.addGroup(group1);
                        addItem(gallerySource, galleryItem, group1);
                        getGalleryGroupAdapter().notifyDataSetChanged();
                    }
                }
            });
        } else {
            if (currentGroup != null) {
                if (currentGroup.getGallerySource().equals(gallerySource) && currentGroup.getDate().equals(date)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addItem(gallerySource, galleryItem, currentGroup);
                            getGalleryItemAdapter().notifyDataSetChanged();
                        }
                    });
                } else {
                    GalleryGroup group = gallerySource.getGroup(date);
                    if (group != null) {
                        addItem(gallerySource, galleryItem, group);
                    } else {
                        GalleryGroup group1 = new GalleryGroup(gallerySource, date);
                        gallerySource.addGroup(group1);
                        addItem(gallerySource, galleryItem, group1);
                    }
                }

            } else {
                GalleryGroup group = gallerySource.getGroup(date);
                if (group != null) {
                    addItem(gallerySource, galleryItem, group);
                } else {
                    GalleryGroup group1 = new GalleryGroup(gallerySource, date);
                    gallerySource.addGroup(group1);
                    addItem(gallerySource, galleryItem, group1);
                }
            }
        }
    }

    private void addItem(GallerySource gallerySource, GalleryItem galleryItem, GalleryGroup galleryGroup) {
        galleryGroup.addItem(galleryItem);
    }

    public GalleryGroupAdapter getGalleryGroupAdapter() {
        return galleryGroupAdapter;
    }

    public GalleryItemAdapter getGalleryItemAdapter() {
        return galleryItemAdapter;
    }

    /**
     * Watches MediaStore videos, so a change marks the gallery for reload when GalleryActivity
     * resumes.
     */
    public void registerObserver() {
        // The guard keeps the observer from being registered twice. unregisterObserver nulls it so
        // registering can happen again.
        if (observer == null) {
            observer = new GalleryContentObserver(handler);
            context.getContentResolver().registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
    }

    public void unregisterObserver() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    /**
     * Roots are rebuilt before the data source is opened and the loads start, so the tasks scan
     * the current storage layout.
     */
    public void reloadGallery() {
        updadeSourceRoots();

        this.getDataSource().open();
        loadFromPhone();
        loadFromSDCard();
        loadFromUSB();

        // The flag is cleared as soon as the loads are started, not when they finish.
        this.needToReload = false;
    }

    /**
     * The key "primary" is skipped. Any other location whose lower-cased path contains "usb", such
     * as /storage/usbotg, goes to USB, and the rest go to SD. Phone roots are cleared here but not
     * added back.
     */
    public void updadeSourceRoots() {
        sourceUSB.clearRoots();
        sourceSD.clearRoots();
        sourcePhone.clearRoots();

        Map<String, File> externalLocations = StorageManagerUtil.getExternalStroages(context);
        for (String key : externalLocations.keySet()) {
            if ("primary".equals(key))
                continue;
            File file = externalLocations.get(key);
            Log.i(TAG, String.format("::loadFromPhone: %s", file));
            if (file.getAbsolutePath().toLowerCase().contains("usb"))
                sourceUSB.addRoot(file);
            else
                sourceSD.addRoot(file);
        }
    }

    private void loadFromPhone() {
        // A load still running from an earlier reload is cancelled with interruption before its
        // replacement starts. Running on the thread pool lets the source loads run in parallel.
        if (this.loadGalleryTask != null) {
            loadGalleryTask.cancel(true);
        }
        loadGalleryTask = new LoadGalleryTask(context, sourcePhone, this);
        loadGalleryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Watches the external storage root and then, through listFolders, every non-hidden folder
     * below it. The time taken is logged.
     */
    private void loadFileObservers(){
        long t1 = System.currentTimeMillis();
        File externalFolder = Environment.getExternalStorageDirectory().getAbsoluteFile();
        String path = externalFolder.getAbsolutePath();

        GalleryFileObserver fileObserver = new GalleryFileObserver(path, this.mask, this);

        fileObserver.startWatching();
        mapObservers.put(path, fileObserver);

        listFolders(externalFolder);
        long t2 = System.currentTimeMillis();

        Log.i(TAG, "::onCreate map size = " + mapObservers.size() + " time = " + (t2 - t1));
    }

    /**
     * Recurses depth-first and skips folders whose names start with a dot. Each folder gets an
     * observer stored under its absolute path. A repeated path replaces the earlier map entry.
     */
    private void listFolders(File externalFolder) {
        File[] files = externalFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if(pathname.isDirectory() && !pathname.getName().startsWith("."))
                    return true;
                return false;
            }
        });
        for (File file : files) {
            if(file.isDirectory()){
                String path = file.getAbsolutePath();
                GalleryFileObserver fileObserver = new GalleryFileObserver(path, this.mask, this);

                fileObserver.startWatching();
                mapObservers.put(path, fileObserver);

                listFolders(file);
            }
        }
    }

    private void loadFromSDCard() {
        if (this.loadFromSDCardTask != null) {
            loadFromSDCardTask.cancel(true);
        }
        loadFromSDCardTask = new LoadFromSDCardTask(context, sourceSD, this);
        loadFromSDCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadFromUSB() {
        // Uses the same task class as the SD card, run over the USB source. No reference to the
        // task is kept in a field.
        LoadFromSDCardTask loadFromUSBTask = new LoadFromSDCardTask(context, sourceUSB, this);
        loadFromUSBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	public Context getContext(){
		return context;
	}

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Toggles membership using GalleryItem equality. It does not touch the item's selected flag,
     * although clearSelections resets it.
     */
    public void onGalleryItemClicked(GalleryItem item) {
        if (selectedItems.contains(item))
            selectedItems.remove(item);
        else
            selectedItems.add(item);
        Log.i(TAG, "::onGalleryItemClicked " + selectedItems.size());
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public void clearGroups(GallerySource gallerySource) {
        // Empties the list that the source returns, so any group or item reference held elsewhere
        // may point at a group that no longer exists.
        gallerySource.getGalleryGroups().clear();
    }
    /**
     * Both onChange overloads end in the two-argument one, so any video change, whatever the URI,
     * only sets needToReload.
     */
    class GalleryContentObserver extends ContentObserver{

        public GalleryContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            needToReload = true;
        }
    }

    private GallerySource sourceUSB = new GallerySource();
    private GallerySource sourceSD = new GallerySource();
    private GallerySource sourcePhone = new GallerySource();

    public GallerySource getSourceUSB() {
        return sourceUSB;
    }

    public void setSourceUSB(GallerySource sourceUSB) {
        this.sourceUSB = sourceUSB;
    }

    public GallerySource getSourceSD() {
        return sourceSD;
    }

    public void setSourceSD(GallerySource sourceSD) {
        this.sourceSD = sourceSD;
    }

    public GallerySource getSourcePhone() {
        return sourcePhone;
    }

    public void setSourcePhone(GallerySource sourcePhone) {
        this.sourcePhone = sourcePhone;
    }

    @Override
    public void onFileCreated(String path) {
        Log.i(TAG, "::onFileCreated " + path);
    }

    @Override
    public void onFileDeleted(String path) {
        Log.i(TAG, "::onFileDeleted " + path);
    }

    /**
     * A new folder gets its own observer so changes inside it are seen. This keeps the map in step
     * with the tree.
     */
    @Override
    public void onFolderCreated(String path) {
        GalleryFileObserver fileObserver = new GalleryFileObserver(path, this.mask, this);

        fileObserver.startWatching();
        mapObservers.put(path, fileObserver);

        Log.i(TAG, "::onFolderCreated " + path);
    }

    @Override
    public void onFolderDeleted(String path) {
        // Removing the entry before stopping the observer keeps a deleted path from lingering in
        // the map. An unknown path is ignored.
        GalleryFileObserver fileObserver = mapObservers.remove(path);
        if(fileObserver != null)
            fileObserver.stopWatching();

        Log.i(TAG, "::onFolderDeleted " + path);
    }

    private GalleryDataSource dataSource;

    public GalleryDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(GalleryDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isNeedToReload() {
        return needToReload;
    }

    public void setNeedToReload(boolean needToReload) {
        this.needToReload = needToReload;
    }

    /**
     * Receives the source id when a load finishes. onLoadTaskCompleted drops the call when no
     * listener is set.
     */
    public static interface GalleryCallbackListener {
        public void onLoadTaskCompleted(SourceID srcID);
    }

    private GalleryCallbackListener galleryCallbackListener;

    public GalleryCallbackListener getGalleryCallbackListener() {
        return galleryCallbackListener;
    }

    public void setGalleryCallbackListener(GalleryCallbackListener listener) {
        this.galleryCallbackListener = listener;
    }
}
