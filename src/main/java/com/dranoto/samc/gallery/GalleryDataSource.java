/*
 * Caches video metadata in the SQLite table gallery_items, stored under a key built from a file's
 * absolute path, modification time and length, so an edited or replaced file no longer matches.
 * Saves are posted as a Runnable to the LooperThread named CACHE_SAVE_THREAD, while
 * loadGalleryItem queries on the caller's thread. open must succeed before loads or saves, and
 * close quits the save thread and closes the helper. Every method catches and prints its
 * exceptions, so a failure appears as a null result or a missing row rather than a throw.
 */
package com.dranoto.samc.gallery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.io.File;
import java.util.Date;

public class GalleryDataSource {
	private static String TAG = GalleryDataSource.class.getName();
	/**
	 * Name under which saves are posted and by which close quits the thread.
	 */
	private static final String CACHE_SAVE_THREAD = "media.metadata.cache.save.thread";
	private SQLiteDatabase database;
    private GallerySQLiteHelper dbHelper;
    /**
     * Columns read by loadGalleryItem; _id is fetched but never read.
     */
    private String[] allColumns = {
    		"_id",
			"path",
			"duration",
			"video_fps",
			"width",
			"height",
			"date",
			"video_URI",
			"portrait",
			};

    public GalleryDataSource(Context context) {
        dbHelper = new GallerySQLiteHelper(context);
    }

    /**
     * A failure is printed and leaves database as it was, so later queries fail inside their own
     * catch blocks.
     */
    public void open() throws SQLException {
    	try {
	        database = dbHelper.getWritableDatabase();
    	} catch (Exception ex) { ex.printStackTrace(); }
    }

    public void close() {
    	try {
            LooperThread.quit(CACHE_SAVE_THREAD);
    		dbHelper.close();
    	} catch (Exception ex) { ex.printStackTrace(); }
    }
    
    public void saveGalleryItem(final GalleryItem item) {
    	try {
    		LooperThread.post(CACHE_SAVE_THREAD, new Runnable() {
				public void run() {
					saveGalleryItem_(item);
				}
    		});
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     * Reached through the posted Runnable from saveGalleryItem, but it can also be called directly
     * on any thread.
     */
    public void saveGalleryItem_(GalleryItem item) {
    	try {
	    	ContentValues values = new ContentValues();
	    	File file = new File(item.getPath());
	    	// Example: /sdcard/a.mp4 modified at 1000 ms with 2048 bytes gives
	    	// "/sdcard/a.mp410002048"; any change in time or size gives a new key.
	    	String uniqueID = file.getAbsolutePath() + file.lastModified() + file.length();
	    	values.put("path", uniqueID);
	    	values.put("duration", item.getDuration());
	    	values.put("video_fps", item.getVideoFps());
	    	values.put("height", item.getHeight());
	    	values.put("width", item.getWidth());
	    	if (null != item.getUri()) {
	    		values.put("video_URI", item.getUri().toString());
	    	} else {
	    		values.put("video_URI", 0);
	    	}
	    	if (null != item.getDateTaken())
	    		values.put("date", item.getDateTaken().getTime());
	    	else
	    		values.put("date", 0);
	    	values.put("portrait", item.isPortrait()?1:0);
	    	// Each call inserts a new row; nothing in this class removes an older row with the
	    	// same key.
	    	database.insert("gallery_items", null, values);
	    	Log.i(TAG, "::saveGalleryItem uniqueID = " + uniqueID);
    	} catch (Exception ex) { ex.printStackTrace(); }
    }
    
    public GalleryItem loadGalleryItem(String path) {
    	try {
    		File file = new File(path);
    		String uniqueID = file.getAbsolutePath() + file.lastModified() + file.length();
    		Log.i(TAG, "::loadGalleryItem uniqueID = " + uniqueID);
    		GalleryItem item = null;
    		Cursor cursor = database.query("gallery_items",
    				allColumns, "path=?", new String[] { uniqueID }, null, null, null);
    		// Only the first matching row is read; a miss or a failed query returns null.
    		if (cursor != null) {
    			if (cursor.moveToFirst() && cursor.getCount() > 0) {
    				int duration = cursor.getInt(cursor.getColumnIndex("duration"));
    				int fps = cursor.getInt(cursor.getColumnIndex("video_fps"));
    				int width = cursor.getInt(cursor.getColumnIndex("width"));
    				int height = cursor.getInt(cursor.getColumnIndex("height"));
    				long date = cursor.getLong(cursor.getColumnIndex("date"));
    				int intPortrait = cursor.getInt(cursor.getColumnIndex("portrait"));
    				int columnURI = cursor.getColumnIndex("video_URI");
    				String videoUriString = cursor.getString(columnURI);
    				
    				// The item keeps the caller's path, not the stored key.
    				item = new GalleryItem(path);
    				item.setDuration(duration);
    				item.setVideoFps(fps);
    				item.setWidth(width);
    				item.setHeight(height);
    				item.setDateTaken(new Date(date));
    				item.setPortrait(intPortrait==1);
    				// A null or empty URI string leaves the item with a null URI.
    				if (null != videoUriString && videoUriString.length() > 0)
                                        item.setUri(Uri.parse(cursor.getString(columnURI)));
                                else
                                    item.setUri(null);
    			}
    			cursor.close();
    		}
    		return item;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return null;
    	}
    }
}
