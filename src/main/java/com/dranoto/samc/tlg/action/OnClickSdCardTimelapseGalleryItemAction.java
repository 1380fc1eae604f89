/*
 * Handles a tap on a time-lapse cluster in the gallery list by copying its images from the SD card
 * into a download folder, then handing that folder back to the calling activity. execute picks a
 * path from the image count: too few images shows a notice, a count in a summarize range opens a
 * full-or-summarized choice, and other counts copy everything unless the target folder already
 * holds that many files. From Android Q on, the target folder is found through MediaStore queries
 * and each successfully copied image is registered there; below Q it is a plain directory under
 * the download folder. Both downloadCluster variants copy on an AsyncTask, report progress in a
 * ProgressDialog, and finish the activity with the folder path as a result extra.
 */
package com.dranoto.samc.tlg.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.AdapterViewItemAction;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleyAdapter;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the tapped item through getAdapterView() and getPosition() from AdapterViewItemAction; the
 * dialogs and copy helpers are static.
 */
public class OnClickSdCardTimelapseGalleryItemAction extends AdapterViewItemAction implements SamcConstants {

	private static final String TAG = OnClickSdCardTimelapseGalleryItemAction.class
			.getName();

	/**
	 * Minimum number of images in a cluster; fewer shows the not-enough-images dialog.
	 */
	private static final int k1secondLimit = 30;

	/**
	 * Lower bound of the 30 fps summarize range: counts above it and below k60fpsLimit are offered
	 * summarizing, and summarizeTimelapseCluster thins them to about this many images.
	 */
	private static final int k30fpsLimit = 900;

	/**
	 * Counts above this are thinned to about this many images; a count of exactly this value is
	 * not in either summarize range and falls through to a full download in execute.
	 */
	private static final int k60fpsLimit = 1800;

	/**
	 * Formats creation times into 14-digit stamps for folder and file names, in the device's
	 * default time zone; a cluster folder is this stamp plus "_" plus the interval.
	 */
	private static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	@Override
	public void execute(Context context) {
		// The adapter holds DeviceItem clusters whose getContents() lists the individual images,
		// so that size decides the branch below.
		DeviceItem selectedDeviceItem =  (DeviceItem) getAdapterView().getAdapter().getItem(getPosition());
		int numberOfImages = selectedDeviceItem.getContents().size();

		// RELATIVE_PATH, used by the MediaStore queries in this class, exists only from Android Q,
		// so only that branch locates the folder through MediaStore.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String folderName = yyyyMMddHHmmss.format(new Date(selectedDeviceItem.getCreatedTime()))+"_"+selectedDeviceItem.getInterval();
			// Null when no MediaStore image below the download folder has this folder name in its
			// path, meaning nothing from this cluster is registered yet.
			File timelapseFolder = getTimelapseFolder(context,folderName);
			File[] downloadedImages = TimelapseGalleyAdapter.getFilesInTimelapseFolder(context,folderName);
			if (numberOfImages >= k1secondLimit) {
				// Summarizing is offered for more than 1800 images or for 901 to 1799; counts from
				// 30 to 900, and exactly 1800, go to a full download.
				if (numberOfImages > k60fpsLimit
						|| (numberOfImages < k60fpsLimit && numberOfImages > k30fpsLimit)) {
					showSummarizeTimelapseAlertDialog(context, selectedDeviceItem, timelapseFolder);
				} else {
					if(timelapseFolder != null){
						// Equal counts are taken as a completed earlier import; a partial folder
						// is downloaded again, writing over files that MediaStore already lists.
						if(downloadedImages != null && downloadedImages.length == numberOfImages)
							showClusterAlreadyDownlaodedAlertDialog(context);
						else{
							// The relative name, download folder name plus cluster folder, selects
							// the String variant, which writes through MediaStore paths.
							String timeLapseFolder = StorageManagerUtil.getDownloadFolderName(context) + File.separator + folderName;
							downloadCluster(context, selectedDeviceItem.getContents(),timeLapseFolder);
						}
					}else{
						String timeLapseFolder = StorageManagerUtil.getDownloadFolderName(context) + File.separator + folderName;
						downloadCluster(context, selectedDeviceItem.getContents(),timeLapseFolder);
					}
				}
			} else {
				showNotEnoughImagesAlertDialog(context);
			}
		}else {
			// Below Q the cluster directory is created up front, so listFiles() further down has a
			// directory to read, empty for a new cluster.
			File timelapseFolder = StorageManagerUtil.getDownloadFolder(context);
			String folderName = yyyyMMddHHmmss.format(new Date(selectedDeviceItem.getCreatedTime()))+"_"+selectedDeviceItem.getInterval();
			File file = new File(timelapseFolder, folderName);
			file.mkdirs();

			if (numberOfImages >= k1secondLimit) {
				if (numberOfImages > k60fpsLimit
						|| (numberOfImages < k60fpsLimit && numberOfImages > k30fpsLimit)) {
					showSummarizeTimelapseAlertDialog(context, selectedDeviceItem, file);
				} else {
					// Here every entry in the directory is counted, not only images.
					if(file.listFiles().length == numberOfImages)
						showClusterAlreadyDownlaodedAlertDialog(context);
					else
						downloadCluster(context, selectedDeviceItem.getContents(),file);
				}
			} else {
				showNotEnoughImagesAlertDialog(context);
			}
		}
	}
	/**
	 * Finds the on-disk directory of a cluster from MediaStore: it scans images below the download
	 * folder, newest modified first, and returns the first DATA path containing the folder name,
	 * cut just after that name. For a path ending in /<stamp>_5/<stamp>.jpg and folder name
	 * <stamp>_5, the result is the path up to and including /<stamp>_5. Returns null when no row
	 * matches.
	 */
	private File getTimelapseFolder(Context context,String timelapseFolderName) {

		Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[]{
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.RELATIVE_PATH,MediaStore.Images.Media.DISPLAY_NAME
		};

		String samsungFolderName = StorageManagerUtil
				.getDownloadFolderName(context);

		Log.i(TAG, "::getTimelapseFolder folderName = " + samsungFolderName);

		// Only images below the download folder.
		String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
		// LIKE with a trailing % matches any relative path that starts with the download folder
		// name and a separator, nested folders included.
		String[] selectionArgs = new String[]{
				samsungFolderName + File.separator + "%"
		};


		// Newest modified first.
		String sortOrder = MediaStore.Images.Media.DATE_MODIFIED.toString() +" DESC";

		try (Cursor cursor = context.getContentResolver().query(
				collection,
				projection,
				selection,
				selectionArgs,
				sortOrder
		)) {
			int dataColumn =
					cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// This index reads DISPLAY_NAME, which is only logged here.
			int dateColumn =
					cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
			Log.i(TAG, "::getTimelapseFolder count = " + cursor.getCount());
			while (cursor.moveToNext()) {

					String path = cursor.getString(dataColumn);
					String displayName = cursor.getString(dateColumn);
					Log.i(TAG, "::getTimelapseFolder path = " + path);

					Log.i(TAG, "::getTimelapseFolder name = " + displayName);
				Log.i(TAG, "::getTimelapseFolder timelapseFolderName = " + timelapseFolderName);
					// Everything after the folder name, the image file name, is dropped, so the
					// returned File is the folder itself.
					if (path != null && (path.contains(timelapseFolderName))) {
						int index = path.indexOf(timelapseFolderName);
						Log.i(TAG, "::getTimelapseFolder index = " + index);
						if (index != -1) {
							String timelapseFolderPath = path.substring(0, index) + timelapseFolderName;
							Log.i(TAG, "::getTimelapseFolder timelapseFolderPath = " + timelapseFolderPath);
							return new File(timelapseFolderPath);
						}
					}
				}
			}

		return null;
	}

	/**
	 * Looks up an existing MediaStore image named fileName below the relative folder
	 * downloadFolder and returns its DATA path, so downloadCluster writes over that file; returns
	 * null when no row matches.
	 */
	private static File createDownloadTimelapseFile(Context context,String downloadFolder, String fileName) {
		Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[]{
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.RELATIVE_PATH,MediaStore.Images.Media.DISPLAY_NAME
		};


		Log.i(TAG, "::createDownloadTimelapseFile folderName = " + downloadFolder);

		// Only images below the given folder.
		String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
		String[] selectionArgs = new String[]{
				downloadFolder + File.separator + "%"
		};


		// Newest modified first.
		String sortOrder = MediaStore.Images.Media.DATE_MODIFIED.toString() +" DESC";

		try (Cursor cursor = context.getContentResolver().query(
				collection,
				projection,
				selection,
				selectionArgs,
				sortOrder
		)) {
			int idColumn =
					cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int dataColumn =
					cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int dateColumn =
					cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
			Log.i(TAG, "::createDownloadTimelapseFile file count = " + cursor.getCount());
			while (cursor.moveToNext()) {
				cursor.getLong(idColumn);
				String path = cursor.getString(dataColumn);
				String displayName = cursor.getString(dateColumn);
				Log.i(TAG, "::createDownloadTimelapseFile path = " + path);
				Log.i(TAG, "::createDownloadTimelapseFile name = " + displayName	);
				// Only the display name is compared, so when several folders below downloadFolder
				// hold the same name, the newest modified one wins.
				if (path != null && (displayName.equals(fileName))) {
					Log.i(TAG, "Current file exists: " + path);
					return new File(path);
				}
			}
		}

		return null;
	}
	/**
	 * Copies the queue on a background thread into the folder named by targetFileName, a relative
	 * path of download folder name and cluster folder name. Each image is renamed to its creation
	 * stamp plus its original extension, written over a matching MediaStore file when one exists,
	 * and registered in MediaStore after copying. Must be called on the UI thread, where
	 * onPreExecute shows the dialog; onPostExecute needs context to be a TimelapseGalleryActivity.
	 */
	public static void downloadCluster(Context context, List<DeviceItem> downloadQueue,String targetFileName) {

		new AsyncTask<Void, Runnable, Void>() {

			ProgressDialog progressDialog;
			// Parent directory of the last successfully copied file, returned as the result extra;
			// stays null if nothing was copied.
			private String timelapseDownloadFolder;
			// Set by either catch block; it stops the loop and turns the result into
			// RESULT_CANCELED.
			private boolean copyFailed;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("");
				progressDialog.setMessage("");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// A null number format hides the n/max text, leaving the bar and the message that
				// onProgressUpdate fills in.
				progressDialog.setProgressNumberFormat(null);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... voids) {
				int count = downloadQueue.size();

				// find total download size
				long totalSize = 0;

				for (int i = 0; i < count; i++) {
					DeviceItem deviceItem = downloadQueue.get(i);
					// Source sizes are summed first so progress is a share of all bytes rather
					// than of files; getUrl() is read as a local file path.
					totalSize += new File(deviceItem.getUrl()).length();
				}

				//copy the buffer size as 1MB

				final int BUFFER_SIZE = 1024 * 1024;

				long totalTransfer = 0;

				for (int i = 0; i < count; i++) {

					DeviceItem deviceItem = downloadQueue.get(i);
					// The original name must contain a dot; the extension keeps it, so IMG.JPG
					// becomes <stamp>.JPG.
					String extension = deviceItem.getFileName().substring(deviceItem.getFileName().lastIndexOf("."));
					String filename = OnClickSdCardTimelapseGalleryItemAction.yyyyMMddHHmmss.format(new Date(deviceItem.getCreatedTime())) + extension;

					Log.i(TAG, "filename = " + filename);
					File downloadFile = createDownloadTimelapseFile(context,targetFileName,filename);

					// No existing MediaStore entry, so a new path is built in the cluster folder,
					// the absolute form of targetFileName, which is created first.
					if (downloadFile == null) {
						// getName() keeps only the last segment of targetFileName, the cluster
						// folder, and joins it to the absolute download path.
						String timeLapseFolderPath = StorageManagerUtil.getDownloadFolderPath(context) + File.separator + new File(targetFileName).getName();
						new File(timeLapseFolderPath).mkdirs();
						downloadFile = new File(timeLapseFolderPath,filename);
						Log.i(TAG, "download new file = " + downloadFile);
					}

					Log.i(TAG, "downloadFile = " + downloadFile);

					// copy a file from device to download folder
					try {
						FileInputStream fis = new FileInputStream(new File(deviceItem.getUrl()));
						FileOutputStream fos = new FileOutputStream(downloadFile);
						int len = 0;
						byte[] buffer = new byte[BUFFER_SIZE];
						while ((len = fis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
							totalTransfer += len;
							// Percent of all bytes so far: 3 MB copied of 12 MB in total gives 25.
							float progress = (float) (totalTransfer*100.0d/totalSize);
							// Effectively final copies, so the Runnable, run later on the UI
							// thread, shows the values of this chunk.
							int finalI = i;
							long currentTotal = totalTransfer;
							File finalDownloadFile = downloadFile;
							publishProgress(new Runnable() {
								@Override
								public void run() {
									// The image line shows the loop index i, which starts at 0,
									// against count; the transferred amount is bytes divided by
									// 1000.
									progressDialog.setMessage(
											String.format(progressDialog.getContext().getString(R.string.txt_importing_content__of__),1,1) + "\n"
												+
											String.format(progressDialog.getContext().getString(R.string.txt_timelapse_image__of__),finalI, count) + "\n"
												+
											String.format(progressDialog.getContext().getString(R.string.txt_transferred_kb),currentTotal / 1000) + "\n\n"
												+
											finalDownloadFile.getAbsolutePath()
									);

									progressDialog.setProgress((int)progress);
								}
							});
						}

						fos.close();
						fis.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						copyFailed = true;
					} catch (IOException e) {
						e.printStackTrace();
						copyFailed = true;
					}

					// A failed copy is not registered, and the remaining files are skipped.
					if (copyFailed)
						return null;

					// Runs after every successful copy.
					StorageManagerUtil.addImageIntoMediaStore(ContextUtil.toTimelapseGalleryActivity(context),
							targetFileName, downloadFile);

					timelapseDownloadFolder = downloadFile.getParent();
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Runnable... values) {
				super.onProgressUpdate(values);
				// Each publishProgress call passes one Runnable, so running the first value is how
				// the background loop updates the dialog on the UI thread.
				values[0].run();
			}

			@Override
			protected void onPostExecute(Void o) {
				progressDialog.cancel();

				// set resultant folder
				TimelapseGalleryActivity activity = ContextUtil.toTimelapseGalleryActivity(context);
				// The result extra and RESULT_OK (-1), or RESULT_CANCELED after a failed copy, go
				// back to the caller before finish(). This needs context to be a
				// TimelapseGalleryActivity.
				activity.getIntent().putExtra("key.timelapse.folder", timelapseDownloadFolder);
				activity.setResult(copyFailed ? Activity.RESULT_CANCELED : Activity.RESULT_OK, activity.getIntent());
				activity.finish();

				super.onPostExecute(o);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Below-Q variant: copies each image under its original file name straight into the
	 * timelapseFolder directory, with no MediaStore lookup or registration. Progress and result
	 * handling match the String variant, except that the result extra is always timelapseFolder's
	 * absolute path, even alongside RESULT_CANCELED after a failed copy.
	 */
	public static void downloadCluster(Context context, List<DeviceItem> downloadQueue,File timelapseFolder) {

		new AsyncTask<Void, Runnable, Void>() {

			ProgressDialog progressDialog;
			private boolean copyFailed;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("");
				progressDialog.setMessage("");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgressNumberFormat(null);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... voids) {
				int count = downloadQueue.size();

				// find total download size
				long totalSize = 0;

				for (int i = 0; i < count; i++) {
					DeviceItem deviceItem = downloadQueue.get(i);
					totalSize += new File(deviceItem.getUrl()).length();
				}

				//copy the buffer size as 1MB

				final int BUFFER_SIZE = 1024 * 1024;

				long totalTransfer = 0;
				for (int i = 0; i < count; i++) {

					DeviceItem deviceItem = downloadQueue.get(i);

					// copy a file from device to download folder
					try {
						FileInputStream fis = new FileInputStream(new File(deviceItem.getUrl()));
						// A file of the same name already in the folder is overwritten by
						// FileOutputStream.
						File downloadFile = new File(timelapseFolder, deviceItem.getFileName());
						FileOutputStream fos = new FileOutputStream(downloadFile);
						int len = 0;
						byte[] buffer = new byte[BUFFER_SIZE];
						while ((len = fis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
							totalTransfer += len;
							float progress = (float) (totalTransfer*100.0d/totalSize);
							int finalI = i;
							long currentTotal = totalTransfer;
							publishProgress(new Runnable() {
								@Override
								public void run() {
									progressDialog.setMessage(
											String.format(progressDialog.getContext().getString(R.string.txt_importing_content__of__),1,1) + "\n"
												+
											String.format(progressDialog.getContext().getString(R.string.txt_timelapse_image__of__), finalI, count) + "\n"
												+
											String.format(progressDialog.getContext().getString(R.string.txt_transferred_kb),currentTotal / 1000) + "\n\n"
												+
											downloadFile.getAbsolutePath()
									);

									progressDialog.setProgress((int)progress);
								}
							});
						}

						fos.close();
						fis.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						copyFailed = true;
					} catch (IOException e) {
						e.printStackTrace();
						copyFailed = true;
					}

					// As in the MediaStore variant, the remaining files are skipped after a failed copy.
					if (copyFailed)
						return null;
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Runnable... values) {
				super.onProgressUpdate(values);
				values[0].run();
			}

			@Override
			protected void onPostExecute(Void o) {
				progressDialog.cancel();

				// set resultant folder
				TimelapseGalleryActivity activity = ContextUtil.toTimelapseGalleryActivity(context);
				activity.getIntent().putExtra("key.timelapse.folder", timelapseFolder.getAbsolutePath());
				activity.setResult(copyFailed ? Activity.RESULT_CANCELED : Activity.RESULT_OK, activity.getIntent());
				activity.finish();

				super.onPostExecute(o);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * One-button notice for clusters below k1secondLimit images; OK only dismisses it.
	 */
	public static void showNotEnoughImagesAlertDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.txt_time_lapse));
		builder.setMessage(context.getString(R.string.txt_not_enough_images));
		builder.setPositiveButton(context.getString(R.string.txt_ok), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Offers a full or a summarized import: item 0 copies all contents, item 1 the thinned list
	 * from summarizeTimelapseCluster. timelapseFolder is a directory File below Q and the
	 * MediaStore-found folder or null from Q on, which decides the download variant.
	 */
	public static void showSummarizeTimelapseAlertDialog(final Context context, final DeviceItem deviceItem,final File timelapseFolder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.txt_import_full_timelapse_cluster_or_summarized_timelapse_cluster_));
		String[] items = new String[]{
				context.getString(R.string.txt_full_cluster),
				context.getString(R.string.txt_summarized_cluster)
		};

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				boolean isSummarized = i == 1;

				final List<DeviceItem> downloadQueue;
				if(isSummarized) {
					downloadQueue = summarizeTimelapseCluster(deviceItem);
				} else {
					// A new list, so the download does not share the item's own contents list.
					downloadQueue = new ArrayList<>(deviceItem.getContents());
				}

				String folderName = yyyyMMddHHmmss.format(new Date(deviceItem.getCreatedTime()))+"_"+deviceItem.getInterval();
				String timeLapseFolder = StorageManagerUtil
						.getDownloadFolderName(context) + File.separator + folderName;
				if(timelapseFolder != null){
					// The file count is compared with the chosen queue size, so an earlier full
					// import does not count as done for a summarized request of a different size,
					// and the reverse.
					if(timelapseFolder.listFiles().length == downloadQueue.size()) {
						showClusterAlreadyDownlaodedAlertDialog(context);
					}else{
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
							downloadCluster(context, downloadQueue, timelapseFolder);
						else
							downloadCluster(context, downloadQueue, timeLapseFolder);
					}
				}else{
					// A null folder always takes the relative-path variant, whatever the API
					// level.
					downloadCluster(context, downloadQueue, timeLapseFolder);
				}
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shown when the target folder already holds as many files as would be imported.
	 */
	public static void showClusterAlreadyDownlaodedAlertDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.txt_import));
		builder.setMessage(context.getString(R.string.txt_cluster_already_downloaded));
		builder.setPositiveButton(context.getString(R.string.txt_ok), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Picks evenly spaced images to bring the cluster down to about 1800 (above 1800) or about 900
	 * (between 900 and 1800, both exclusive); other sizes return null. The step is size divided by
	 * target and each position is rounded to the nearest index: for 2700 images the step is 1.5,
	 * giving indices 0, 2, 3, 5, 6, 8 and so on.
	 */
	private static List<DeviceItem> summarizeTimelapseCluster(DeviceItem deviceItem) {
		List<DeviceItem> summarizedItems = new ArrayList<>();
		int itemSize = deviceItem.getContents().size();
		double numberOfItemInBlock;

		// 60 fps
		if(itemSize > k60fpsLimit) {
			numberOfItemInBlock = itemSize / (double)k60fpsLimit;
		} else if(itemSize < k60fpsLimit && itemSize > k30fpsLimit){ // 30 fps
			numberOfItemInBlock = itemSize / (double)k30fpsLimit;
		} else {
			// error
			return null;
		}

		for(double i = 0; i < itemSize; i+=numberOfItemInBlock) {
			int index = (int)(0.5 + i);
			// Rounding can push the last position to itemSize, one past the end, so the loop stops
			// there.
			if(index >= itemSize)
				break;
			summarizedItems.add(deviceItem.getContents().get(index));
		}

		return new ArrayList<>(summarizedItems);
	}
}
