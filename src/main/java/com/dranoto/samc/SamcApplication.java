/*
 * Keeps process-wide objects and status flags on the application, so they outlive any single
 * activity. The constructor builds the collaborators that receive this application, and onCreate
 * then loads preferences, starts background resource extraction and builds the parts that need a
 * cache directory. initEngineInstance and closeEngineInstance bracket engine use. The storage
 * helpers turn free blocks into decimal megabytes, and checkFreeSpace compares an estimated export
 * size with the internal free space.
 */
package com.dranoto.samc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.samc.credit.CreditStore;
import com.dranoto.samc.device.DeviceConnect;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.device.util.WifiHandler;
import com.dranoto.samc.engine.SamcEngine;
import com.dranoto.samc.gallery.Gallery;
import com.dranoto.samc.item.ItemStore;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.ProjectService;
import com.dranoto.samc.task.SamcResourceExtractingTask;

import java.io.File;

public class SamcApplication extends Application implements SamcConstants {

	private static final String TAG = SamcApplication.class.getName();
	
	private SamcEngine samcEngine;
	private SamcResourceExtractingTask mExtractingTask;
	private SharedPreferences mPreference;
	/**
	 * Starts at index 0 and 0.0f until a screen stores another pointer.
	 */
	private Pointer curPointer = new Pointer(0, 0.0f);
	private int exportResolution;
	private DeviceConnect deviceConnect;
	private DeviceStore deviceStore;
	private CreditStore creditStore;
	private Gallery gallery;
	private ImageCache imageCache;
	private WifiHandler wifiHandler;
	private ProjectService mProjectService;
	private boolean loadingProject;
	private ItemStore itemStore;

	private Uri shareProjectUri;
	private boolean isProjectItemDown;

	/**
	 * Package-private flags without synchronisation, held here so they persist across activities
	 * for the life of the process.
	 */
	boolean downloadVideosTaskStatusCanceled;
	boolean preparedAndSetMedia;

	/**
	 * These objects receive this before the framework attaches the base context, which only
	 * happens after construction, so they can use it as a Context only from onCreate on.
	 */
	public SamcApplication() {
		deviceConnect = new DeviceConnect();
		deviceStore = new DeviceStore();
		creditStore = new CreditStore(this);
		gallery = new Gallery(this);

		samcEngine = new SamcEngine(this);
		// Opens the helper for the database named by COM_DRANOTO_SAMC_DB at version 2.
		mProjectService = new ProjectService(new SamcSQLiteOpenHelper(this, COM_DRANOTO_SAMC_DB, null, 2));
		itemStore = new ItemStore(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences are ready before any screen opens, also when a restored process starts in
		// another activity than the launcher.
		setPreferences(this);
		mExtractingTask = new SamcResourceExtractingTask();
		// Uses the shared thread pool instead of the serial default executor, so extraction does
		// not queue behind other tasks.
		mExtractingTask.executeOnExecutor(SamcResourceExtractingTask.THREAD_POOL_EXECUTOR, this);
	    File cacheDir = getExternalCacheDirEx();
		// getExternalCacheDirEx never returns null, so the image cache always gets a path, even
		// without mounted shared storage.
		imageCache = new ImageCache(cacheDir.getAbsolutePath());
		wifiHandler = new WifiHandler(this);
	}

	public File getExternalCacheDirEx() {
		// getExternalCacheDir returns null when shared storage is unavailable, which triggers the
		// fallback below.
		File parent = super.getExternalCacheDir();
		if (parent != null) {
			return parent;
		}

		// fall back to <external storage>/<package>/cache
		File path = Environment.getExternalStorageDirectory();
		// The fallback path is only built here; nothing creates the directory on disk.
		return new File(path, getApplicationContext().getPackageName() + "/cache");
	}
	
	public SamcEngine getSamcEngine() {
		return samcEngine;
	}
	
	public Project getCurrentProject() {
		return itemStore.getCurrentProject();
	}

	public void setCurrentProject(Project project) {
		itemStore.setCurrentProject(project);
	}
	
	public void initEngineInstance() {
		// Single-video mode is set on the SDK engine before samcEngine.init runs. The
		// pre-generator then writes into video.cache under the same cache root that the image
		// cache uses.
		Engine.getInstance().setSingleVideoMode(true);
        samcEngine.init();
        File cacheFolder = new File(getExternalCacheDirEx(), "video.cache");
		PreGeneratorEngine.getEngine().setVideoCacheFolder(cacheFolder.getAbsolutePath());
	}
	
	public void closeEngineInstance() {
		samcEngine.close();
	}
	
	public void pauseEngine() {
		samcEngine.pauseCurrentOperation();
	}

	public void cancelExport() {
		samcEngine.cancelExport();
	}
	
	public void recycleThumbnailBitmap() {
		samcEngine.recycleThumbnailBitmap();
	}
	
	public void setSaveResolution(int res) {
		// Stays 0 until set; when this value is passed to checkFreeSpace, 0 selects the 480p rate
		// and any other value the 720p rate.
		exportResolution = res;
	}
	
	public int getSaveResolution() {
		return exportResolution;
	}

	public SamcResourceExtractingTask getExtractingTask() {
		return mExtractingTask;
	}

	public DeviceConnect getDeviceConnect() {
		return deviceConnect;
	}

	public DeviceStore getDeviceStore() {
		return deviceStore;
	}

	public CreditStore getCreditStore() {
		return creditStore;
	}

	/**
	 * Decimal megabytes: 1 MB here is 1,000,000 bytes, not 1,048,576.
	 */
	float SIZE_MB = 1000 * 1000;
	float MIN_STORAGE_SIZE_FOR_LOAD_CREDIT = 200;
	public long getAvaiableInternalStoage(){
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// blockSize times availableBlocks is a long product; the float division by SIZE_MB is then
		// truncated by the cast. For example, 4096-byte blocks with 500000 free give 2048000000 /
		// 1e6 = 2048 MB.
		long availMB = (long) (blockSize * availableBlocks / SIZE_MB);
		return availMB;
	}

	public long getAvaiableExternalStoage(){
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availMB = (long) (blockSize * availableBlocks / SIZE_MB);
		return availMB;
	}
	
	//生成最终项目,返回true,达到目的;返回false,剩余空间不足
	private final static int VIDEO_480P_BITRATE = 7372800;
	private final static int VIDEO_720P_BITRATE = 16588800;
	/**
	 * The estimate is duration * bitrate / 8 / 1000 / SIZE_MB. At the 480p rate a duration of
	 * 60000 gives 60000 * 7372800 / 8 / 1000 / 1e6 = 55.296, which is truncated to 55 MB.
	 */
	public boolean checkFreeSpace(int exportResolution) {
		long bitsPerByte = 8;
        long fileSizeMB = (long) (((float) itemStore.getCurrentProjectTotalDuration() * (exportResolution == 0 ? VIDEO_480P_BITRATE
				: VIDEO_720P_BITRATE) / bitsPerByte / 1000) / SIZE_MB);
        long freeSpace = getAvaiableInternalStoage();
        Log.i(TAG, "freeSpace: " + freeSpace + "MB , fileSize: " + fileSizeMB + "MB");
        // The comparison is strict, so free space exactly equal to the estimate returns false.
        return freeSpace > fileSizeMB;
    }

	public boolean checkFreeSpaceForLoadCredits(){
		long freeSpace = getAvaiableInternalStoage();
		Log.i(TAG, "freeSpace for credits: " + freeSpace);
		// Free internal space must exceed 200 MB, so exactly 200 MB free returns false.
		return freeSpace > MIN_STORAGE_SIZE_FOR_LOAD_CREDIT;
	}

	public Pointer getCurPointer() {
		return curPointer;
	}

	public void setCurPointer(Pointer curPointer) {
		this.curPointer = curPointer;
	}

	public SharedPreferences getPreferences() {
		return mPreference;
	}

	/**
	 * Every Context of this app resolves to the same default preferences file, so passing the
	 * application itself is enough.
	 */
	public void setPreferences(Context context) {
		mPreference = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public Gallery getGallery() {
		return gallery;
	}

	public ImageCache getImageCache() {
		return imageCache;
	}
	
	public WifiHandler getWifiHandler() {
		return wifiHandler;
	}
	
	public ProjectService getProjectService() {
		return mProjectService;
	}

	public boolean isLoadingProject() {
		return loadingProject;
	}

	public void setLoadingProject(boolean loadingProject) {
		this.loadingProject = loadingProject;
	}
	
	public ItemStore getItemStore() {
		return itemStore;
	}

	public void setItemStore(ItemStore itemStore) {
		// getCurrentProject and setCurrentProject delegate to whichever store is set here, so
		// replacing it also changes the current project they see.
		this.itemStore = itemStore;
	}

	public boolean isProjectItemDown() {
		return isProjectItemDown;
	}

	public void setProjectItemDown(boolean isProjectItemDown) {
		this.isProjectItemDown = isProjectItemDown;
	}

	public void setShareProjectUri(Uri uri) {
		shareProjectUri = uri;

	}

	public Uri getShareProjectUri() {
		return shareProjectUri;
	}

	public boolean isDownloadVideosTaskStatusCanceled() {
		return downloadVideosTaskStatusCanceled;
	}

	public void setDownloadVideosTaskStatusCanceled(boolean downloadVideosTaskStatusCanceled) {
		this.downloadVideosTaskStatusCanceled = downloadVideosTaskStatusCanceled;
	}

	public boolean isCompletePreparedAndSetMedia() {
		return preparedAndSetMedia;
	}

	public void setCompletePreparedAndSetMedia(boolean preparedAndSetMedia) {
		this.preparedAndSetMedia = preparedAndSetMedia;
	}
}
