/*
 * Receives full paths of files and folders created or removed in a watched directory.
 */
package com.dranoto.samc.gallery;

public interface GalleryFileEventListener {
	public void onFileCreated(String filePath);

	public void onFileDeleted(String filePath);

	public void onFolderCreated(String folderPath);

	public void onFolderDeleted(String folderPath);
}
