/*
 * Adapts Android's FileObserver to GalleryFileEventListener by turning each event into a full path
 * under the watched folder and forwarding it as a file or folder being created or deleted. Moves
 * out are reported as deletions and moves in as creations, so a listener never sees a rename as
 * such. The event code must equal one of the eight handled values exactly; any other value,
 * including other combined bits, is ignored.
 */
package com.dranoto.samc.gallery;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;

public class GalleryFileObserver extends FileObserver{

	/**
	 * Folder event codes that onEvent compares for equality alongside FileObserver's file codes.
	 */
	public static final int FOLDER_MOVED_FROM = 1073741888;
	public static final int FOLDER_MOVED_TO = 1073741952;
	public static final int FOLDER_CREATE = 1073742080;
	public static final int FOLDER_DELETE = 1073742336;
   
	private String folderPath = null;
	private GalleryFileEventListener listener;
	private static String TAG = GalleryFileObserver.class.getName();
	/**
	 * Logging switch; false keeps onEvent silent.
	 */
	private boolean DEBUG = false;

	/**
	 * Sets no listener; only the three-argument constructor supplies one.
	 */
	public GalleryFileObserver(String path) {
		super(path);
		this.folderPath = path;
	}

	public GalleryFileObserver(String path, int mask,GalleryFileEventListener listener) {
		super(path, mask);
		this.folderPath = path;
		this.listener = listener;
	}

	@Override
	public void onEvent(int event, String path) {

		// Example: folder /sdcard/DCIM and event path a.mp4 give /sdcard/DCIM/a.mp4.
		String fullPath = folderPath + File.separator +  path;
		switch(event) {
			case FileObserver.CREATE:
				if (DEBUG ) Log.i(TAG, "::onEvent FILE CREATE "+ folderPath + File.separator +  path );
				listener.onFileCreated(fullPath);
				break;
			case FileObserver.DELETE:
				if (DEBUG ) Log.i(TAG, "::onEvent FILE DELETE "+ folderPath + File.separator +  path );
				listener.onFileDeleted(fullPath);
				break;
			case FileObserver.MOVED_FROM:
				if (DEBUG ) Log.i(TAG, "::onEvent FILE MOVED_FROM "+ folderPath + File.separator +  path );
				listener.onFileDeleted(fullPath);
				break;
			case FileObserver.MOVED_TO:
				if (DEBUG ) Log.i(TAG, "::onEvent FILE MOVED_TO "+ folderPath + File.separator +  path );
				listener.onFileCreated(fullPath);
				break;
			case FOLDER_CREATE:
				if (DEBUG ) Log.i(TAG, "::onEvent [FOLDER_CREATE] "+ folderPath + File.separator +  path );
				listener.onFolderCreated(fullPath);
				break;
			case FOLDER_DELETE:
				if (DEBUG ) Log.i(TAG, "::onEvent [FOLDER_DELETE] "+ folderPath + File.separator +  path );
				listener.onFolderDeleted(fullPath);
				break;
			case FOLDER_MOVED_FROM:
				if (DEBUG ) Log.i(TAG, "::onEvent [FOLDER_MOVED_FROM] "+ folderPath + File.separator +  path );
				listener.onFolderDeleted(fullPath);
				break;
			case FOLDER_MOVED_TO:
				if (DEBUG ) Log.i(TAG, "::onEvent [FOLDER_MOVED_TO] "+ folderPath + File.separator +  path );
				listener.onFolderCreated(fullPath);
				break;
			default:
				break;
		}
		
	}

}
