/*
 * Brings media from a device into local storage. Device items are fetched over HTTP, and a file at
 * a local path is either copied or cut into highlight clips. Each public entry point starts a
 * DownloadVideosTask. Its first runnable does the blocking work on the thread pool, and its second
 * runs on the UI thread once that work returns. Closures posted through update also run on the UI
 * thread. On Android Q and later the Q-suffixed helpers choose names by querying MediaStore;
 * earlier releases name files from what is on disk. Every transfer stops early when the
 * application-wide cancel flag or the per-call Status flag is set. Videos with more pixels than
 * the threshold are transcoded to 720p while the worker thread waits for the transcoder callbacks.
 */
package com.dranoto.samc.device.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;
import com.dranoto.dsg.mmap.api.videotrimmer.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videotrimmer.TrimClipParam;
import com.dranoto.dsg.mmap.api.videotrimmer.TrimInterval;
import com.dranoto.dsg.mmap.api.videotrimmer.TrimmerParam;
import com.dranoto.dsg.mmap.api.videotrimmer.VideoTrimmer;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.device.DeviceVideoHighlight;
import com.dranoto.samc.item.InputFilterUtil;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.BooleanUtil;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.util.StorageManagerUtil;
import com.dranoto.uhd2hd.ETranscoderErrors;
import com.dranoto.uhd2hd.EncoderMode;
import com.dranoto.uhd2hd.ITranscoderListener;
import com.dranoto.uhd2hd.Transcoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All three type parameters are Runnables. The params are the blocking work and the completion
 * step, each progress value is a closure to run on the UI thread, and the result is the completion
 * step itself.
 */
public class DownloadVideosTask extends AsyncTask<Runnable, Runnable, Runnable> {
    private static final String TAG = "com.dranoto.samc.device.task.DownloadVideosTask";
    /**
     * One shared formatter turns created times into fourteen-digit year-to-second stamps, which
     * become timelapse folder and frame file names on both the pre-Q and the Q paths.
     */
    private static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Cluster-size thresholds read by summarizeTimelapseCluster when a selected timelapse is
     * sampled; see that method for the worked steps.
     */
    private static final int k60fpsLimit = 1800;
    private static final int k30fpsLimit = 900;
    private static final int k1secondLimit = 30;
    private static Boolean summarizeTimelapse = false;


    /**
     * Runs runnables[0] on the pool thread and returns runnables[1], so the completion step
     * reaches onPostExecute on the UI thread. Callers must pass both runnables, or the index
     * access throws.
     */
    @Override
    protected Runnable doInBackground(Runnable... runnables) {
        runnables[0].run();
        return runnables[1];
    }

    /**
     * Lets the blocking helpers hand closures to the UI thread, where onProgressUpdate runs them.
     * AsyncTask stops delivering progress once the task has been cancelled, so updates posted
     * after cancel(true) are dropped.
     */
    public void update(Runnable... runnables) {
        publishProgress(runnables);
    }

    /**
     * Only values[0] is run, and every update call in this class passes exactly one closure.
     */
    @Override
    protected void onProgressUpdate(Runnable... values) {
        values[0].run();
        super.onProgressUpdate(values);
    }

    /**
     * Runs the completion step on the UI thread. AsyncTask calls onCancelled instead of this after
     * cancel(true), so a download stopped by the app-wide flag never reaches its completion step
     * or listener.
     */
    @Override
    protected void onPostExecute(Runnable onComplete) {
        onComplete.run();
        super.onPostExecute(onComplete);
    }

    /**
     * Finish callback. It is invoked from the UI-thread completion step of download and the
     * highlight import, from the worker thread when an item already has a downloaded path, and
     * from the OK button of showExportingVideoUnsupported.
     */
    public interface OnCompleteListener {
        void onComleted();
    }

    /**
     * Per-call cancel holder shared by one download call and every helper it reaches. The helpers
     * read cancled while holding this object's monitor, both before they start and after every
     * chunk they write.
     */
    static public class Status {
        public boolean cancled;
    }

    /**
     * Starts the download of one device item. index and size only feed the "content N of M"
     * progress text. isSelected makes a timelapse cluster sampled rather than complete, and makes
     * a video get an editor VideoItem. clusterFullyDownloaded is cleared by the timelapse helpers
     * as soon as any frame actually needs fetching.
     */
    public static void download(Context c, final DeviceItem item, final int index, final int size,
            BooleanUtil clusterFullyDownloaded,final ProgressDialog progressDialog, final BaseAdapter baseAdapter, final OnCompleteListener listener, boolean isSelected) {

        // A fresh Status for each call, so setting this flag affects only the transfers started
        // here.
        final DownloadVideosTask.Status status = new DownloadVideosTask.Status();
        status.cancled = false;
        // Keeps the screen on while the transfer runs. The context has to resolve to the import
        // activity through ContextUtil, or this line fails before any work is queued.
        ContextUtil.toImportVideoActivity(c).getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final DownloadVideosTask downloadVideosTask = new DownloadVideosTask();
        downloadVideosTask.executeOnExecutor(THREAD_POOL_EXECUTOR, new Runnable() {
            @Override
            public void run() {
                // Q and later name files through MediaStore queries and register them with
                // StorageManagerUtil. Earlier releases write into a plain folder and rely on the
                // media scanner.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    downloadVideosAndTimelapseQ(c, progressDialog, downloadVideosTask, item, index, size, clusterFullyDownloaded, 
                            baseAdapter, status, listener, isSelected);
                } else {
                    downloadVideosAndTimelapse(c, progressDialog, downloadVideosTask, item, index, size, clusterFullyDownloaded,
                            baseAdapter, status, listener, isSelected);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Anything the listener throws is printed and swallowed, so it cannot escape
                // onPostExecute on the UI thread.
                try {
                    if (listener != null) {
                        listener.onComleted();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies the file at item's path into the output folder under the same name. A horizontal
     * progress dialog is shown first, and the completion step cancels it.
     */
    public static void downloadFrmoUsb(final Context c, final DeviceItem item) {
        final ProgressDialog progressDialog = new ProgressDialog(c);
        progressDialog.setTitle("Downloading");
        // The placeholder message is replaced with the destination path once the copy begins.
        progressDialog.setMessage("message");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        DownloadVideosTask downloadVideosTask = new DownloadVideosTask();
        downloadVideosTask.executeOnExecutor(THREAD_POOL_EXECUTOR, new Runnable() {
            @Override
            public void run() {
                downloadVideoFromUsb(c, progressDialog, downloadVideosTask, item);
            }
        }, new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
    }

    /**
     * Imports every highlight without collecting clips and without a finish callback.
     */
    public static void downloadFrmoUsb(final Context c, final DeviceItem item, final List<DeviceVideoHighlight> list) {
        downloadFrmoUsb(c, item, list, null, null);
    }

    /**
     * As above; each clip written is also added to clips, in highlight order, and listener runs on
     * the UI thread once all are written. Either may be null.
     */
    public static void downloadFrmoUsb(final Context c, final DeviceItem item, final List<DeviceVideoHighlight> list,
                                       final List<VideoItem> clips, final OnCompleteListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(c);
        progressDialog.setTitle("Importing");
        progressDialog.setMessage("message");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        // The worker trims each highlight in turn. The completion step dismisses the dialog before
        // calling listener, so the listener sees the dialog gone.
        DownloadVideosTask downloadVideosTask = new DownloadVideosTask();
        downloadVideosTask.executeOnExecutor(THREAD_POOL_EXECUTOR, new Runnable() {
            @Override
            public void run() {
                importVideoFromUsb(c, progressDialog, downloadVideosTask, item, list, clips);
            }
        }, new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
                if (listener != null) {
                    listener.onComleted();
                }
            }
        });
    }

    /**
     * Cuts each highlight's start-to-end range out of the source file into its own MP4 in the
     * output folder. A fresh trimmer is used per highlight, in list order. The progress dialog
     * passed in is not updated here.
     */
    private static void importVideoFromUsb(Context context, ProgressDialog progressDialog,
                                        DownloadVideosTask downloadVideosTask, final DeviceItem item, final List<DeviceVideoHighlight> list,
                                        final List<VideoItem> clips)
    {
        File outputFolder = new File(Environment.getExternalStorageDirectory(), "/SAMC/");
        outputFolder.mkdirs();
        final File mediaPath = new File(item.getFilePath());
        String name = mediaPath.getName();
        // The extension is dropped only when the dot is after the first character. So "clip.MOV"
        // gives "clip", while "clip" and ".hidden" are kept whole.
        int index = name.lastIndexOf(".");
	if (index > 0) {
            name = name.substring(0, index);
	}
        for (int i = 0; i < list.size(); i++) {
            // Takes the first free name: "clip.mp4", then "clip_1.mp4", "clip_2.mp4" and so on.
            // With clip.mp4 and clip_1.mp4 already present the loop stops at clip_2.mp4. The check
            // runs for each highlight, so clips written earlier in this loop push later ones to
            // higher suffixes.
            File outputfile = new File(outputFolder, name + ".mp4");
	    if (outputfile.exists()) {
                 int j = 0;
     	         do {
                     outputfile = new File(outputFolder, name + "_" + (++j) + ".mp4");
                 } while(outputfile.exists());
            }
            Log.i(TAG, "::importVideoFromUsb: outpath = " + outputfile.getAbsolutePath());
            TrimmerParam param = new TrimmerParam();
            param.outputFile = outputfile.getAbsolutePath();
            param.video = new TrimClipParam();
            param.video.file = item.getFilePath();
            TrimInterval[] trimInterval = new TrimInterval[1];
            TrimInterval interval = new TrimInterval();
	    // The casts drop any fraction of the highlight bounds, so 1500.9 becomes 1500.
	    interval.startTime = (int)list.get(i).start;
	    interval.endTime = (int)list.get(i).end;
            trimInterval[0] = interval;
            Log.i(TAG, "::importVideoFromUsb: start,end = " + interval.startTime + "," + interval.endTime);
            param.video.intervals = trimInterval;
            // init, save and unInit are called in that order on each trimmer. Trim progress from
            // save goes only to the log.
            VideoTrimmer trimmer = new VideoTrimmer();
            trimmer.init(param);
            trimmer.save(new OnProgressUpdateListener() {
                @Override
                public void onProgressUpdate(int index, float percent) {
                    Log.i(TAG, "::onProgressUpdate: " + percent);
                }
            });
            trimmer.unInit();
            // clips gets one VideoItem per highlight, in list order, each built from the metadata
            // of the trimmed file just written.
            if (clips != null) {
                clips.add(prepareVideoItem(outputfile));
            }
            // The context has to resolve to an Activity, because the scan is requested by a
            // broadcast sent from it.
            Activity a = ContextUtil.toActivity(context);
            scanVideoFile(a, outputfile.getAbsolutePath());
        }
    }

    /**
     * Plain byte copy of the file at item's path into the output folder. It keeps the file's name
     * and overwrites any file of that name already there.
     */
    private static void downloadVideoFromUsb(Context context, ProgressDialog progressDialog,
                                             DownloadVideosTask downloadVideosTask, final DeviceItem item)
    {
        File outputFolder = new File(Environment.getExternalStorageDirectory(), "/SAMC/");
        outputFolder.mkdirs();
        final File usbFile = new File(item.getFilePath());
        try {
            FileInputStream inputStream = new FileInputStream(usbFile);
            final File outputFile = new File(outputFolder, usbFile.getName());
            // Shows the destination path before the first byte is copied.
            downloadVideosTask.update(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(outputFile.getAbsolutePath());
                }
            });
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024*32];
            int total = 0;
            // available() is read once and used as the total for the percentage. For a
            // FileInputStream it estimates the bytes left to read at open.
            int available = inputStream.available();
            int length = -1;
            while( (length = inputStream.read(buffer)) > 0){
                total += length;
                outputStream.write(buffer, 0, length);
                // total is multiplied as a long so total*100 cannot overflow int on large files.
                // Example: 250,000 of 1,000,000 bytes gives 25. Each 32 KiB read posts its own
                // update.
                final int newProgress = (int) (total * 100L / available);
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgress(newProgress);
                    }
                });
            }
            outputStream.close();
            inputStream.close();
            // The copied file is announced to the media scanner only after both streams have
            // closed.
            Activity a = ContextUtil.toActivity(context);
            scanVideoFile(a, outputFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pre-Q handling of one device item: a timelapse cluster of frames, a still, or a video. Files
     * go into the folder from StorageManagerUtil, and each result is recorded on its item through
     * setDownloadedFilePath. The list is redrawn through the adapter after each success.
     */
    private static void downloadVideosAndTimelapse(Context context, ProgressDialog progressDialog,
                                                   DownloadVideosTask downloadVideosTask, DeviceItem item, int index, int size, BooleanUtil clusterFullyDownloaded,
                                                   BaseAdapter baseAdapter, Status status, OnCompleteListener listener, boolean isSelected)
    {
        File downloadFolder;
        downloadFolder = StorageManagerUtil.getDownloadFolder(context);
        // The result of mkdirs is ignored; it also returns false when the folder already exists.
        downloadFolder.mkdirs();

        SamcApplication app = ContextUtil.toSamcApplication(context);
        // Checked before any file is created, so a cancel issued before this item starts leaves
        // nothing on disk.
        if (app.isDownloadVideosTaskStatusCanceled()) {
            if (downloadVideosTask != null) {
                downloadVideosTask.cancel(true);
            }
            return;
        }

        synchronized(status) {
            if (status.cancled) {
                return;
            }
        }

        if (item.getIsTimelapseCluster()) {
            // Frames go into a subfolder named from the cluster's created-time stamp, an
            // underscore and its interval. A rerun of the same cluster therefore writes into the
            // same folder.
            String timelapseName = yyyyMMddHHmmss.format(new Date(item.getCreatedTime()));
            timelapseName += "_" + item.getInterval();
            final File timelapseFolder = new File(downloadFolder, timelapseName);
            timelapseFolder.mkdirs();
            List<DeviceItem> downloadQueue = new ArrayList<>();
            int timelapseSize;
            // With isSelected the queue is the sampled subset, and completion is measured against
            // that subset's size. Otherwise every frame is queued and measured.
            if (isSelected) {
                downloadQueue = summarizeTimelapseCluster(item);
                timelapseSize = downloadQueue.size();
            }
            else {
                // The contents are copied into a new list, so the loop walks a snapshot taken at
                // this point.
                downloadQueue = new ArrayList<>(item.getContents());
                timelapseSize = item.getContents().size();
            }
            // progressStart is a percent of the whole bar, and each frame owns 100/timelapseSize
            // of it.
            float progressStart = 0;
            int downloaded = 0;
            for (int i = 0; i < downloadQueue.size(); i++) {
                DeviceItem subItem = downloadQueue.get(i);
                String fileName = subItem.getDownloadedFilePath();
                // A frame that already has a downloaded path counts as done and only advances the
                // bar by its share.
                if (fileName != null) {
                    progressStart += 100.0f / 1 / (float)timelapseSize;
                    downloaded++;
                }
                else {
                    // progressSpan advances progressStart in percent. The value passed below,
                    // 1/timelapseSize, scales the file's own 0–100 percentage into this frame's
                    // share. With 4 frames, halfway through the second: 25 + 50 × 0.25 = 37.5,
                    // shown as 37.
                    float progressSpan = 100.0f / 1 / (float)timelapseSize;
                    File file = donwloadFileTimelapse(context, downloadVideosTask, timelapseFolder, progressDialog,
                            subItem, progressStart, index, size, clusterFullyDownloaded, 1.0f / 1 / (float)timelapseSize, i, downloadQueue.size(), status);
                    progressStart += progressSpan;
                    Log.i(TAG, String.format("::downloadTimelapse: progressStart = %f", progressStart));
                    // A null result means the frame was cancelled, failed, or lacked space. It is
                    // not counted, which keeps the cluster from being marked downloaded.
                    if (file != null) {
                        // The frame's modification time is set to the device's capture time;
                        // whether that succeeded is only logged.
                        boolean resultSetLastModifiedState = file.setLastModified(subItem.getCreatedTime());
                        Log.i(TAG, String.format("::downloadVideos: setLastModified=%b,%s", resultSetLastModifiedState, timelapseFolder));
                        subItem.setDownloadedFilePath(file.getAbsolutePath());
                        String filePath = file.getAbsolutePath();
                        // Each finished frame is passed to the media scanner on its own, with no
                        // completion callback.
                        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
                        downloaded++;
                        // Redraws the list so each frame's state shows up before the whole cluster
                        // is finished.
                        downloadVideosTask.update(new Runnable() {
                            @Override
                            public void run() {
                                baseAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
            // The cluster is only marked as downloaded when every queued frame has a file, whether
            // it already had a path or was fetched in this run.
            if (downloaded == timelapseSize) {
                item.setDownloadedFilePath(timelapseFolder.getAbsolutePath());
                MediaScannerConnection.scanFile(context, new String[]{timelapseFolder.getAbsolutePath()}, null, null);
            }
        }
        else if (item.getKind().equals("still")) {
            if (item.getDownloadedFilePath() != null) {
                listener.onComleted();
            }
            // A still is a single file, so its progress starts at 0 and spans the whole bar.
            float progressSpan = 1.0f / 1;
            // donwloadFile writes under the device file's own name, or under the next free name_N
            // variant if that name is taken in downloadFolder.
            File file = donwloadFile(context, downloadVideosTask, downloadFolder, progressDialog, item, 0, index, size, progressSpan, status);
            // On success the still gets its capture time as modification time, its path on the
            // item, a media scan, and a list redraw, in that order.
            if (file != null) {
                boolean resultSetLastModifiedState = file.setLastModified(item.getCreatedTime());
                Log.i(TAG, String.format("::downloadVideos: setLastModified=%b,%s", resultSetLastModifiedState, file));
                item.setDownloadedFilePath(file.getAbsolutePath());
                String filePath = file.getAbsolutePath();
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        baseAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        else {
            // When the video is already on disk and selected, its VideoItem is rebuilt from the
            // local file before the listener is told.
            if (item.getDownloadedFilePath() != null) {
                if (isSelected) {
                    String videoPath = item.getDownloadedFilePath();
                    File videoFile = new File(videoPath);
                    item.setVideoItem(prepareVideoItem(videoFile));
                }
                listener.onComleted();
            }

            float progressSpan = 1.0f / 1;
            // file is final because the transcoder callbacks below either delete it or replace it
            // with the 720p output.
            final File file = donwloadFile(context, downloadVideosTask, downloadFolder, progressDialog, item, 0, index, size, progressSpan, status);
            if (file != null) {
                boolean resultSetLastModifiedState = file.setLastModified(item.getCreatedTime());
 
                Log.i(TAG, String.format("::downloadVideos: setLastModified=%b,%s", resultSetLastModifiedState, file));
                item.setDownloadedFilePath(file.getAbsolutePath());

                String filePath = file.getAbsolutePath();
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        baseAdapter.notifyDataSetChanged();
                    }
                });

                // Only selected items get a VideoItem here. transcodingSucess later rebuilds it
                // from the 720p file, and only if one was set.
                if (isSelected) {
                    VideoItem videoItem = prepareVideoItem(file);
                    item.setVideoItem(videoItem);
                }

                // Besides the MediaScannerConnection call above, the file is also announced by
                // broadcast. The Activity from the context is also the monitor the worker waits on
                // below.
                Activity activity = ContextUtil.toActivity(context);
                scanVideoFile(activity, file.getAbsolutePath());

                // Dimensions are read from the saved file. If either key is missing, the transcode
                // step is skipped and the download stands as it is.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file.getAbsolutePath());
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (height != null && width != null) {
                    // Example: 3840 × 2160 = 8,294,400, which passes the threshold and is
                    // transcoded; 1920 × 1080 = 2,073,600 does not.
                    int pixelCount = Integer.valueOf(width) * Integer.valueOf(height);
                    // videos with more pixels than 1920x1088 are transcoded down to 720p
                    boolean canTranscode = pixelCount > 2088960;
                    if (canTranscode) {
                        Log.i(TAG, String.format("::downloadVideosAndTimelapse: 00 %s,%s", file, Thread.currentThread()));
                        // The transcoder reports through callbacks on another thread. This thread
                        // then blocks on the activity monitor until transcodingSucess or
                        // transcodingFailed calls notifyAll.
                        // Set with notifyAll once the transcode ended either way, so a notify that
                        // comes before the wait is not lost.
                        final boolean[] transcodeFinished = {false};
                        // The listener drives everything that follows. transcoderReady starts the
                        // job. Then transcodingFailed, transcodingSucess or the unsupported-mode
                        // branch sets transcodeFinished and wakes this thread.
                        Transcoder transcoder = new Transcoder();
                        transcoder.prepare(new ITranscoderListener() {

                            // Set in transcoderReady and read by transcodingSucess to scan the
                            // 720p file and record its path.
                            private String output;

                            @Override
                            public void transcodingFailed(ETranscoderErrors error) {
                                Log.i(TAG, String.format("::transcodingFailed: %s", error));
                                item.setDownloadedFilePath(null);
                                item.setVideoItem(null);
                                // File and MediaStore removal run on the UI thread, then the list
                                // is redrawn. The worker is released below without waiting for
                                // this closure to run.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (file.exists()) {
                                            File path = file.getAbsoluteFile();
                                            file.delete();
                                            activity.getContentResolver().delete(
                                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                    MediaStore.Video.Media.DATA + "=?",
                                                    new String[]{path.toString()});
                                        }
                                        baseAdapter.notifyDataSetChanged();
                                    }
                                });
                                // stop is called before the worker is woken, so the worker resumes
                                // only after the transcoder has been told to stop.
                                transcoder.stop();
                                synchronized(activity) {
                                    transcodeFinished[0] = true;
                                    activity.notifyAll();
                                }
                            }

                            @Override
                            public void transcoderReady(boolean result) {
                                Log.i(TAG, String.format("::transcoderReady: %b", result));
                                EncoderMode[] modes = transcoder.getSupportedModes();
                                boolean fullHDSupported = false;
                                boolean hdSupported = false;
                                // Each flag is set on its own, so either mode alone is enough to
                                // go on; the job always asks for 720p.
                                for (EncoderMode m : modes) {
                                    Log.i(TAG,"Mode supported " + m);
                                    if (m == EncoderMode.NORMAL_1080P)
                                        fullHDSupported = true;
                                    if (m == EncoderMode.NORMAL_720P)
                                        hdSupported = true;
                                }

                                if (!fullHDSupported && !hdSupported) {
                                    item.setDownloadedFilePath(null);
                                    item.setVideoItem(null);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (file.exists()) {
                                                File path = file.getAbsoluteFile();
                                                file.delete();
                                                activity.getContentResolver().delete(
                                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                        MediaStore.Video.Media.DATA + "=?",
                                                        new String[]{path.toString()});
                                            }
                                            baseAdapter.notifyDataSetChanged();
                                            // The download task reports completion itself when
                                            // its thread ends, so the dialog only informs.
                                            showExportingVideoUnsupported(activity, null);
                                        }
                                    });
                                    transcoder.stop();
                                    synchronized(activity) {
                                        transcodeFinished[0] = true;
                                        activity.notifyAll();
                                    }
                                    // Returning here skips the transcode, because the worker has
                                    // already been released above.
                                    return;
                                }

                                // The output sits beside the source, with "_720p.mp4" replacing
                                // everything from the last dot. Example: /dl/clip.MP4 becomes
                                // /dl/clip_720p.mp4.
                                output = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf('.')) + "_720p.mp4";
                                boolean started = transcoder.transcode(
                                        file.getAbsolutePath(),
                                        output,
                                        EncoderMode.NORMAL_720P);
                                Log.i(TAG, String.format("::transcoderReady: 01 %s,%b", file, started));
                                // A refused start goes through the same cleanup as a reported
                                // failure, and that cleanup also wakes the worker.
                                if (!started) {
                                    transcodingFailed(ETranscoderErrors.START_FAILED);
                                    return;
                                }
                                // From here on the dialog names the output file, while the
                                // progress callbacks move the bar.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(
                                                progressDialog.getContext().getString(R.string.txt_loading___)
                                                        + String.format("\n %s", output));
                                    }
                                });
                            }

                            @Override
                            public void transcoderProgressUpdated(final double progress) {
                                Log.i(TAG, String.format("::transcoderProgressUpdated: %f", progress));
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setProgress((int)progress);
                                    }
                                });
                            }

                            @Override
                            public void transcodingSucess() {
                                Log.i(TAG, String.format("::trancodingSucess: %s", transcoder));
                                transcoder.stop();
                                Log.i(TAG, "Start Scan >> output: " + output);
                                scanVideoFile(activity, output);
                                item.setDownloadedFilePath(output);
                                if (item.getVideoItem() != null) {
                                    item.setVideoItem(prepareVideoItem(new File(output)));
                                }
                                if (file.exists()) {
                                    File path = file.getAbsoluteFile();
                                    file.delete();
                                    activity.getContentResolver().delete(
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Video.Media.DATA + "=?",
                                            new String[]{path.toString()});
                                }
                                synchronized(activity) {
                                    transcodeFinished[0] = true;
                                    activity.notifyAll();
                                }
                            }
                        }, context.getResources().openRawResourceFd(R.raw.avc2160p));
                        // The worker blocks here until a callback sets transcodeFinished. An
                        // interrupt, such as the one cancel(true) delivers, ends the wait early,
                        // and the method returns without waiting any further.
                        synchronized (activity) {
                            try {
                                while (!transcodeFinished[0]) {
                                    activity.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Q-and-later counterpart of downloadVideosAndTimelapse, with the same three branches. Names
     * are chosen by querying MediaStore, and new files are registered through StorageManagerUtil's
     * MediaStore helpers rather than only scanned.
     */
    private static void downloadVideosAndTimelapseQ(Context context, ProgressDialog progressDialog,
                                                    DownloadVideosTask downloadVideosTask, DeviceItem item, int index, int size, BooleanUtil clusterFullyDownloaded,
                                                    BaseAdapter baseAdapter, Status status, OnCompleteListener listener, boolean isSelected)
    {
        try {
            // mkdir creates only the last folder level. Any failure is logged and the method
            // carries on.
            File downloadFolder = new File(StorageManagerUtil.getDownloadFolderPath(context));
            if (!downloadFolder.exists()) {
                downloadFolder.mkdir();
            }
        }
        catch (Exception e) {
            Log.i(TAG, "downloadVideosAndTimelapseQ create folder Exception error: " + e.getMessage());
        }

        SamcApplication app = ContextUtil.toSamcApplication(context);
        if (app.isDownloadVideosTaskStatusCanceled()) {
            if (downloadVideosTask != null) {
                downloadVideosTask.cancel(true);
            }
            return;
        }

        synchronized(status) {
            if (status.cancled) {
                return;
            }
        }

        if (item.getIsTimelapseCluster()) {
            String timelapseName = yyyyMMddHHmmss.format(new Date(item.getCreatedTime()));
            timelapseName += "_" + item.getInterval();
            // Relative MediaStore path of the cluster folder, used to find existing frames and to
            // register new ones. The absolute folder created below is where the bytes are written.
            String timelapseDownloadFolder = StorageManagerUtil.getDownloadFolderName(context) + File.separator + timelapseName;
            Log.i(TAG, "timelapseDownloadFolder = " + timelapseDownloadFolder);

            try {
                File downloadFolder = new File(StorageManagerUtil.getDownloadFolderPath(context) + File.separator + timelapseName);
                if (!downloadFolder.exists()) {
                    downloadFolder.mkdir();
                }
            }
            catch (Exception e) {
                Log.i(TAG, "timelapseDownloadFolder create folder Exception error: " + e.getMessage());
            }

            List<DeviceItem> downloadQueue = new ArrayList<>();
            int timelapseSize;
            if (isSelected) {
                downloadQueue = summarizeTimelapseCluster(item);
                timelapseSize = downloadQueue.size();
            }
            else {
                downloadQueue = new ArrayList<>(item.getContents());
                timelapseSize = item.getContents().size();
            }
            Log.i(TAG, "downloadQueue size = " + downloadQueue.size());
            Log.i(TAG, "timelapseSize = " + timelapseSize);
            float progressStart = 0;
            int downloaded = 0;
            String timelapseDownloadFolderParent = null;
            for (int i = 0; i < downloadQueue.size(); i++) {
                DeviceItem subItem = downloadQueue.get(i);
                String fileName = subItem.getDownloadedFilePath();
                // As on the pre-Q path, a frame with a recorded path counts as done and only
                // advances the bar.
                if (fileName != null) {
                    progressStart += 100.0f / 1 / (float)timelapseSize;
                    downloaded++;
                }
                else {
                    // A frame is named from its capture time plus the device file's extension. The
                    // same frame therefore always maps to the same name, which is how the lookup
                    // below recognises it on a later run.
                    String extension = subItem.getFileName().substring(subItem.getFileName().lastIndexOf("."));
                    String downloadFilename = yyyyMMddHHmmss.format(new Date(subItem.getCreatedTime()));
                    downloadFilename += extension;
                    Log.i(TAG, "downloadFilename = " + downloadFilename);

                    File downloadImageFile = null;
                    File downloadedFile;
                    boolean imageExists = true;
                    // A non-null result is an existing MediaStore image with this exact name in
                    // the cluster folder. It is taken as already downloaded and is neither fetched
                    // nor registered again.
                    downloadImageFile = createDownloadTimelapseFile(context, timelapseDownloadFolder, downloadFilename);
                    if (downloadImageFile == null) {
                        imageExists = false;
                        String downloadFilePath = StorageManagerUtil.getDownloadFolderPath(context) + File.separator + timelapseName;
                        downloadImageFile = new File(downloadFilePath, downloadFilename);
                        Log.i(TAG, "download new file = " + downloadImageFile);
                        // As on the pre-Q path, the span scales the file's percent into this
                        // frame's 100/timelapseSize share of the bar.
                        float progressSpan = 1.0f / 1 / (float)timelapseSize;
                        downloadedFile = donwloadFileTimelapseQ(context, downloadVideosTask, downloadImageFile, progressDialog,
                            subItem, progressStart, index, size, clusterFullyDownloaded, progressSpan, i, downloadQueue.size(), status);
                    } else {
                        downloadedFile = downloadImageFile;
                    }
                    Log.i(TAG, "downloadImageFile = " + downloadImageFile);
                    // Advances by one frame's share whether the frame was found, fetched or
                    // failed.
                    progressStart += 100.0f / 1 / (float)timelapseSize;
                    Log.i(TAG, String.format("::downloadTimelapse: progressStart = %f", progressStart));
                    if (downloadedFile != null) {
                        boolean resultSetLastModifiedState = downloadedFile.setLastModified(subItem.getCreatedTime());
                        Log.i(TAG, String.format("::downloadTimelapse: setLastModified=%b,%s", resultSetLastModifiedState, timelapseDownloadFolder));
                        subItem.setDownloadedFilePath(downloadedFile.getAbsolutePath());
                        if (!imageExists) {
                            // Only newly fetched frames are inserted into MediaStore; frames that
                            // were found are already there.
                            StorageManagerUtil.addImageIntoMediaStore(ContextUtil.toActivity(context), timelapseDownloadFolder, downloadedFile);
                        }
                        String filePath = downloadedFile.getAbsolutePath();
                        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
                        downloadVideosTask.update(new Runnable() {
                            @Override
                            public void run() {
                                baseAdapter.notifyDataSetChanged();
                            }
                        });
                        // Remembers the folder that actually holds the frames. It is set only when
                        // a frame goes through this branch with a file.
                        timelapseDownloadFolderParent = downloadedFile.getParent();
                        downloaded++;
                    }
                }
            }
            Log.i(TAG, "timelapseDownloadFolderParent = " + timelapseDownloadFolderParent);
            // Both conditions must hold. So a cluster whose frames all had recorded paths before
            // this pass is not marked again here, because no parent folder was seen.
            if (downloaded == timelapseSize && timelapseDownloadFolderParent != null) {
                item.setDownloadedFilePath(timelapseDownloadFolderParent);
                MediaScannerConnection.scanFile(context, new String[]{timelapseDownloadFolderParent}, null, null);
            }
        }
        else if (item.getKind().equals("still")) {
            if (item.getDownloadedFilePath() != null) {
                listener.onComleted();
            }

            // Still images are named against MediaStore's images in the download folder: the
            // device name if unused, otherwise name_N with N one past the highest found.
            String folderName = StorageManagerUtil.getDownloadFolderName(context);
            File downloadImageFile = createDownloadImageFile(context, folderName, item.getFileName());
            Log.i(TAG, "downloadImageFile = " + downloadImageFile);
            float progressSpan = 1.0f / 1;
            // Only the name of downloadImageFile is used; donwloadFileQ writes it into the
            // download folder path.
            File file = donwloadFileQ(context, downloadVideosTask, downloadImageFile, progressDialog, item, 0, index, size, progressSpan, status);
            if (file != null) {
                boolean resultSetLastModifiedState = file.setLastModified(item.getCreatedTime());
                Log.i(TAG, String.format("::downloadVideos: setLastModified=%b,%s", resultSetLastModifiedState, file));
                item.setDownloadedFilePath(file.getAbsolutePath());
                // The still is inserted into MediaStore under the download folder's relative path
                // instead of only being scanned.
                StorageManagerUtil.addImageIntoMediaStore(ContextUtil.toActivity(context), folderName, file);
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        baseAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        else {
            if (item.getDownloadedFilePath() != null) {
                if (isSelected) {
                    String videoPath = item.getDownloadedFilePath();
                    File videoFile = new File(videoPath);
                    item.setVideoItem(prepareVideoItem(videoFile));
                }
                listener.onComleted();
            }

            // Inline form of the MediaStore naming for videos. It queries rows under folderName,
            // newest first, tests for an exact display name, and then looks for numbered copies.
            File downloadVideoFile = null;
            String folderName = StorageManagerUtil.getDownloadFolderName(context);
            String fileName = item.getFileName();
            Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.RELATIVE_PATH,
                MediaStore.Video.Media.DISPLAY_NAME
            };
            Log.i(TAG, "::createDownloadVideoFile folderName = " + folderName);
            Log.i(TAG, "::createDownloadVideoFile filename = " + fileName);
            String selection = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
            // LIKE with a trailing % matches rows in the folder and in any folder below it.
            String[] selectionArgs = new String[] { folderName + File.separator + "%" };
            // Splits at the last dot: "clip.MP4" gives name "clip" and extension "MP4". The file
            // name must contain a dot, or substring throws.
            String name = fileName.substring(0, fileName.lastIndexOf("."));
            String extension = fileName.substring(fileName.lastIndexOf(".")+1);
            // Numbered copies look like name_N.ext, and group 1 captures N.
            String REGEX = name + "_([0-9]*)." + extension;
            String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
            try (Cursor cursor = context.getContentResolver().query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder)) {

                boolean videoExists = false;
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                Log.i(TAG, "::createDownloadVideoFile file count = " + cursor.getCount());
                while (cursor.moveToNext()) {
                    cursor.getLong(idColumn);
                    String data = cursor.getString(dataColumn);
                    String dispName = cursor.getString(nameColumn);
                    Log.i(TAG, "::createDownloadVideoFile path = " + data);
                    Log.i(TAG, "::createDownloadVideoFile name = " + dispName);
                    // Rows with a null DATA column are ignored by the exact-name test.
                    if (data != null && dispName.equals(fileName)) {
                        videoExists = true;
                        break;
                    }
                }

                if (!videoExists) {
                    // A bare File holding only the name. donwloadFileQ later joins that name with
                    // the download folder path.
                    downloadVideoFile = new File(name + "." + extension);
                    Log.i(TAG, "::createDownloadVideoFile downloadVideoFile = " + downloadVideoFile);
                }
                else {
                    List<String> matchedNameList = new ArrayList<>();
                    // Rewinds to before the first row so the second pass sees every row again.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        cursor.getLong(idColumn);
                        String data = cursor.getString(dataColumn);
                        String dispName = cursor.getString(nameColumn);
                        Log.i(TAG, "::createDownloadVideoFile 1 path = " + data);
                        Log.i(TAG, "::createDownloadVideoFile 1 name = " + dispName);
                        if (data != null) {
                            if (dispName.matches(REGEX)) {
                                Log.i(TAG, "::createDownloadVideoFile 1 match name = " + dispName);
                                matchedNameList.add(dispName);
                            }
                        }
                    }

                    // Highest N among existing copies. With clip.MP4, clip_1.MP4 and clip_3.MP4
                    // present, N = 3 and the new name is clip_4.MP4. With only clip.MP4 present N
                    // stays 0, giving clip_1.MP4.
                    int maxIndex = 0;
                    if (matchedNameList.size() > 0) {
                        Pattern p = Pattern.compile(REGEX);
                        for (String exists : matchedNameList) {
                            Matcher m = p.matcher(exists);
                            if (m.find() && m.groupCount() >= 1) {
                                Integer tmp = Integer.valueOf(m.group(1));
                                if (tmp > maxIndex) {
                                    maxIndex = tmp;
                                }
                            }
                        }
                        Log.i(TAG, "::createDownloadVideoFile 2 max = " + maxIndex);
                    }

                    downloadVideoFile = new File(name + "_" + (maxIndex+1) + "." + extension);
                    Log.i(TAG, "::createDownloadVideoFile 2 create new file = " + downloadVideoFile);
                }
            }

            Log.i(TAG, "downloadVideoFile = " + downloadVideoFile);
            Log.i(TAG, "downloadVideoFile parent = " + downloadVideoFile.getParent());
            float progressSpan = 1.0f / 1;
            // The transfer reads only downloadVideoFile's name and always starts at 0 on the bar.
            File file = donwloadFileQ(context, downloadVideosTask, downloadVideoFile, progressDialog, item, 0, index, size, progressSpan, status);
            if (file != null) {
                boolean resultSetLastModifiedState = file.setLastModified(item.getCreatedTime());

                Log.i(TAG, String.format("::downloadVideos: setLastModified=%b,%s", resultSetLastModifiedState, file));
                item.setDownloadedFilePath(file.getAbsolutePath());
                // New videos are inserted into MediaStore under folderName, in addition to the
                // scan broadcast below.
                StorageManagerUtil.addVideoIntoMediaStore(ContextUtil.toActivity(context), folderName, file);
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        baseAdapter.notifyDataSetChanged();
                    }
                });

                if (isSelected) {
                    VideoItem videoItem = prepareVideoItem(file);
                    item.setVideoItem(videoItem);
                }

                Activity activity = ContextUtil.toActivity(context);
                scanVideoFile(activity, file.getAbsolutePath());

                // Same size check as the pre-Q path: dimensions from the saved file decide whether
                // the 720p transcode runs.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file.getAbsolutePath());
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (height != null && width != null) {
                    int pixelCount = Integer.valueOf(width) * Integer.valueOf(height);
                    // videos with more pixels than 1920x1088 are transcoded down to 720p
                    boolean canTranscode = pixelCount > 2088960;
                    if (canTranscode) {
                        Log.i(TAG, String.format("::downloadVideosAndTimelapse: 00 %s,%s", file, Thread.currentThread()));
                        // Set with notifyAll once the transcode ended either way, so a notify that
                        // comes before the wait is not lost.
                        final boolean[] transcodeFinished = {false};
                        Transcoder transcoder = new Transcoder();
                        // Same callback protocol as the pre-Q transcode; only transcodingSucess
                        // differs.
                        transcoder.prepare(new ITranscoderListener() {

                            private String output;

                            @Override
                            public void transcodingFailed(ETranscoderErrors error) {
                                Log.i(TAG, String.format("::transcodingFailed: %s", error));
                                item.setDownloadedFilePath(null);
                                item.setVideoItem(null);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (file.exists()) {
                                            File path = file.getAbsoluteFile();
                                            file.delete();
                                            activity.getContentResolver().delete(
                                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                    MediaStore.Video.Media.DATA + "=?",
                                                    new String[]{path.toString()});
                                        }
                                        baseAdapter.notifyDataSetChanged();
                                    }
                                });
                                transcoder.stop();
                                synchronized(activity) {
                                    transcodeFinished[0] = true;
                                    activity.notifyAll();
                                }
                            }

                            @Override
                            public void transcoderReady(boolean result) {
                                Log.i(TAG, String.format("::transcoderReady: %b", result));
                                EncoderMode[] modes = transcoder.getSupportedModes();
                                boolean fullHDSupported = false;
                                boolean hdSupported = false;
                                for (EncoderMode m : modes) {
                                    Log.i(TAG,"Mode supported " + m);
                                    if (m == EncoderMode.NORMAL_1080P)
                                        fullHDSupported = true;
                                    if (m == EncoderMode.NORMAL_720P)
                                        hdSupported = true;
                                }

                                if (!fullHDSupported && !hdSupported) {
                                    item.setDownloadedFilePath(null);
                                    item.setVideoItem(null);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (file.exists()) {
                                                File path = file.getAbsoluteFile();
                                                file.delete();
                                                activity.getContentResolver().delete(
                                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                        MediaStore.Video.Media.DATA + "=?",
                                                        new String[]{path.toString()});
                                            }
                                            baseAdapter.notifyDataSetChanged();
                                            // The download task reports completion itself when
                                            // its thread ends, so the dialog only informs.
                                            showExportingVideoUnsupported(activity, null);
                                        }
                                    });
                                    transcoder.stop();
                                    synchronized(activity) {
                                        transcodeFinished[0] = true;
                                        activity.notifyAll();
                                    }
                                    return;
                                }

                                output = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf('.')) + "_720p.mp4";
                                boolean started = transcoder.transcode(
                                        file.getAbsolutePath(),
                                        output,
                                        EncoderMode.NORMAL_720P);
                                Log.i(TAG, String.format("::transcoderReady: 01 %s,%b", file, started));
                                if (!started) {
                                    transcodingFailed(ETranscoderErrors.START_FAILED);
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(
                                                progressDialog.getContext().getString(R.string.txt_loading___)
                                                        + String.format("\n %s", output));
                                    }
                                });
                            }

                            @Override
                            public void transcoderProgressUpdated(final double progress) {
                                Log.i(TAG, String.format("::transcoderProgressUpdated: %f", progress));
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setProgress((int)progress);
                                    }
                                });
                            }

                            @Override
                            public void transcodingSucess() {
                                Log.i(TAG, String.format("::trancodingSucess: %s", transcoder));
                                transcoder.stop();
                                Log.i(TAG, "Start Scan >> output: " + output);
                                scanVideoFile(activity, output);
                                item.setDownloadedFilePath(output);
                                if (item.getVideoItem() != null) {
                                    item.setVideoItem(prepareVideoItem(new File(output)));
                                }
                                // This method is reached only from the Q branch of download, so
                                // this check always passes here.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    File videoFile = new File(output);
                                    StorageManagerUtil.addVideoIntoMediaStore(ContextUtil.toActivity(context), StorageManagerUtil.getDownloadFolderName(context), videoFile);
                                }

                                if (file.exists()) {
                                    File path = file.getAbsoluteFile();
                                    file.delete();
                                    activity.getContentResolver().delete(
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Video.Media.DATA + "=?",
                                            new String[]{path.toString()});
                                }
                                synchronized(activity) {
                                    transcodeFinished[0] = true;
                                    activity.notifyAll();
                                }
                            }
                        }, context.getResources().openRawResourceFd(R.raw.avc2160p));
                        // Blocks until a callback sets the flag, or until an interrupt ends the
                        // wait.
                        synchronized (activity) {
                            try {
                                while (!transcodeFinished[0]) {
                                    activity.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Samples a large cluster evenly. Above 1800 frames it keeps about 1800, and between 901 and
     * 1799 it keeps about 900. It steps by clusterSize/limit and rounds each position to the
     * nearest index. Clusters of exactly 1800 frames, or of 900 or fewer, return null.
     */
    private static List<DeviceItem> summarizeTimelapseCluster(DeviceItem item) {
        List<DeviceItem> summarizedFiles = new ArrayList<DeviceItem>();
        int clusterSize = item.getContents().size();
        double increment;
        if (clusterSize > k60fpsLimit) {
            increment = (double) clusterSize/ (double) k60fpsLimit;
        }
        else if (clusterSize < k60fpsLimit && clusterSize > k30fpsLimit) {
            increment = (double) clusterSize/ (double) k30fpsLimit;
        }
        else {
            return null;
        }
        // Example: 3600 frames give step 2.0 and indices 0, 2, …, 3598, which is 1800 frames. 1200
        // frames give step 1.333 and indices 0, 1, 3, 4, 5, 7, 8 and so on, about 900 in all. The
        // bound check stops a rounded-up last position from going past the list.
        for (double i = 0; i < clusterSize; i += increment) {
            int temp = (int) (i+0.5);
            if (temp >= clusterSize) {
                break;
            }
            summarizedFiles.add(item.getContents().get(temp));
        }
        return new ArrayList<>(summarizedFiles);
    }

    /**
     * Builds an editor VideoItem for a local file. Trim and split ranges both run from 0 to the
     * full duration, flip is 1, and date, size and frame rate come from the file's metadata.
     */
    private static VideoItem prepareVideoItem(File videoFile) {
        MediaReader reader = new MediaReader();
        VideoItem videoItem = new VideoItem(videoFile.getAbsolutePath());
        // Fills duration and other metadata on videoItem. The intervals below rely on the duration
        // set here.
        SamcUtil.getVideoMetaData(videoItem);

        Interval trimInterval = new Interval();
        trimInterval.setStartTimeMs(0);
        trimInterval.setEndTimeMs(videoItem.getVideoDuration());
        videoItem.setTrimInterval(trimInterval);

        Interval splitInterval = new Interval();
        splitInterval.setStartTimeMs(0);
        splitInterval.setEndTimeMs(videoItem.getVideoDuration());
        videoItem.setSplitInterval(splitInterval);

        videoItem.setFlip(1);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoFile.getAbsolutePath());
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String stringDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The METADATA_KEY_DATE string is turned by InputFilterUtil into a millisecond value for
        // the date taken.
        videoItem.setDateTaken(new Date(InputFilterUtil.getDateForString(stringDate)));
        // Width and height must be present, because Integer.valueOf(null) throws
        // NumberFormatException.
        videoItem.setVideoWidth(Integer.valueOf(width));
        videoItem.setVideoHeight(Integer.valueOf(height));

        // Files of 4294967296 bytes or more skip the stream read, so no frame rate is set on the
        // item.
        long minFileTranOptSize = 4294967296L;
        if (videoFile.length() < minFileTranOptSize) {
            StreamInfo videoStreamInfo = new StreamInfo();
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                reader.getStreamInfo(videoFile.getAbsolutePath(), videoStreamInfo, -1);
            }
            else {
                reader.getStreamInfo(videoFile.getAbsolutePath(), videoStreamInfo, 0);
            }
            videoItem.setVideoFps(videoStreamInfo.videoFPS);
        }

        return videoItem;
    }

    private static void scanVideoFile(final Activity a, String filePath) {
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        a.sendBroadcast(mediaScanIntent);
    }

    /**
     * Streams item's URL into the download folder under downloadFile's name, reporting progress
     * and honouring both cancel flags. It returns the written file, or null when cancelled, short
     * of space, or on any exception. The finally block can also turn a finished transfer into null
     * if the app-wide flag is set by then.
     */
    private static File donwloadFileQ(Context context, DownloadVideosTask downloadVideosTask,
                                    File downloadFile, ProgressDialog progressDialog,
                                    DeviceItem item, float progressStart, int index, int size,
                                    float progressSpan, Status status) {
        SamcApplication app = ContextUtil.toSamcApplication(context);
        Log.i(TAG, "::donwloadFileQ: downloadFile = " + downloadFile);
        if (app.isDownloadVideosTaskStatusCanceled()) {
            if (downloadVideosTask != null) {
                downloadVideosTask.cancel(true);
            }
            return null;
        }

        Log.i(TAG, "::donwloadFileQ: status = " + status);
        synchronized(status) {
            if (status.cancled) {
                return null;
            }
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        Log.i(TAG, "::donwloadFileQ: downloadFile  2 = " + downloadFile);
        // Absolute target. downloadFile's own parent is ignored, which is why the naming helpers
        // can return bare names.
        File outputFileRef = new File(StorageManagerUtil.getDownloadFolderPath(context), downloadFile.getName());

        try {
            Log.i(TAG, "::donwloadFileQ: start: " + outputFileRef);
            outputStream = new FileOutputStream(outputFileRef);
            Log.i(TAG, "::donwloadFileQ: video URL = " + item.getUrl());
            URLConnection urlConnection = new URL(item.getUrl()).openConnection();
            // Asks the server to close the connection after this one response.
            urlConnection.addRequestProperty("Connection", "close");
            inputStream = urlConnection.getInputStream();
            // The Content-Length header is required. Without it Long.valueOf throws, and the catch
            // deletes the target.
            long contentLength = Long.valueOf(urlConnection.getHeaderField("Content-Length"));
            long freeSpace = outputFileRef.getFreeSpace();
            // Refuses unless free space is strictly greater than the file size, so 100 MB free for
            // a 100 MB file fails.
            if (freeSpace <= contentLength) {
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(progressDialog.getContext(), R.string.txt_not_enough_storage_on_device, Toast.LENGTH_SHORT).show();
                    }
                });
                // Leaves through finally, which closes both streams.
                return null;
            }

            Log.i(TAG, "::donwloadFileQ: freeSpace = " + freeSpace);
            Log.i(TAG, "::donwloadFileQ: getAbsolutePath = " + outputFileRef.getAbsolutePath());

            BufferedInputStream input = new BufferedInputStream(inputStream);

            int bytesRead = -1;
            byte[] buffer = new byte[1024*32];
            long total = 0;
            long lastTotalMB = -1;
            long lastProgress = -1;

            while( (bytesRead = input.read(buffer)) > 0){
                total += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                // Flushing each chunk keeps the file on disk in step with the progress shown.
                outputStream.flush();
                // Decimal megabytes, so 2,500,000 bytes shows as 2.
                final long currentTotal = total / (1000 * 1000);
                final int currentProgress = (int)calculateProgress(progressStart, progressSpan, contentLength, total);
                // Posts only when the megabyte count or the whole percent changes. A 100 MB file
                // read in 32 KiB chunks therefore sends at most about 200 updates instead of about
                // 3,000.
                if (currentTotal != lastTotalMB || currentProgress != lastProgress) {
                    downloadVideosTask.update(new Runnable() {
                        @Override
                        public void run() {
                            String msg =
                                String.format(progressDialog.getContext().getString(R.string.txt_importing_content__of__), index, size) + "\n" +
                                String.format(progressDialog.getContext().getString(R.string.txt_transferred_mb), currentTotal) + "\n\n" +
                                outputFileRef.getAbsolutePath();
                            progressDialog.setMessage(msg);
                            progressDialog.setProgress(currentProgress);
                        }
                    });
                    lastTotalMB = currentTotal;
                    lastProgress = currentProgress;
                }

                // Both flags are checked again after every chunk under status's monitor, so a
                // cancel takes effect within one 32 KiB read.
                synchronized(status) {
                    // The app-wide cancel returns at once; the finally block then closes the
                    // streams and deletes the partial file.
                    if (app.isDownloadVideosTaskStatusCanceled()) {
                        if (downloadVideosTask != null) {
                            downloadVideosTask.cancel(true);
                        }
                        return null;
                    }

                    // A per-call cancel closes both streams, deletes the partial file and returns
                    // null. The finally block repeats the closing and the checks.
                    if(status.cancled) {
                        try {
                            outputStream.close();
                            if (inputStream != null) {
                                inputStream.close();
                            }

                            if (app.isDownloadVideosTaskStatusCanceled()) {
                                if (downloadVideosTask != null) {
                                    downloadVideosTask.cancel(true);
                                    outputFileRef.delete();
                                }
                                return null;
                            }

                            synchronized(status) {
                                if(status.cancled) {
                                    outputFileRef.delete();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
            }

            Log.i(TAG, "::donwloadFileQ: downloadFile return = " + outputFileRef);
        } catch (Exception e) {
            // Any exception, including a missing length header or a failed connection, deletes the
            // target and returns null.
            e.printStackTrace();
            Log.i(TAG, "::donwloadFileQ: exception error = " + e.getMessage());
            outputFileRef.delete();
            return null;
        } finally {
            // Runs on every exit. The cancel checks here delete the file, and for the app-wide
            // flag they replace any pending return value with null.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

                if (app.isDownloadVideosTaskStatusCanceled()) {
                    if (downloadVideosTask != null) {
                        downloadVideosTask.cancel(true);
                        outputFileRef.delete();
                    }
                    return null;
                }

                synchronized(status) {
                    if(status.cancled) {
                        outputFileRef.delete();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached once read returns no more bytes.
        return outputFileRef;
    }
    /**
     * The same transfer as donwloadFileQ, written straight into downloadFolder under a name chosen
     * by createDownloadFile. IO errors and a missing Content-Length end it with null.
     */
    private static File donwloadFile(Context context, DownloadVideosTask downloadVideosTask,
                                     File downloadFolder, ProgressDialog progressDialog,
                                     DeviceItem item, float progressStart, int index, int size,
                                     float progressSpan, Status status) {
        SamcApplication app = ContextUtil.toSamcApplication(context);
        if (app.isDownloadVideosTaskStatusCanceled()) {
            if (downloadVideosTask != null) {
                downloadVideosTask.cancel(true);
            }
            return null;
        }

        synchronized(status) {
            if (status.cancled) {
                return null;
            }
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // The name is chosen before connecting, and opening the output stream creates the file. A
        // connection that fails afterwards leaves this path to be deleted in the catch.
        File outputFile = createDownloadFile(downloadFolder, item.getFileName());

        try {
            outputStream = new FileOutputStream(outputFile);
            URLConnection urlConnection = new URL(item.getUrl()).openConnection();
            urlConnection.addRequestProperty("Connection", "close");
            inputStream = urlConnection.getInputStream();
            long filesize = Long.valueOf(urlConnection.getHeaderField("Content-Length"));
            // Same rule as donwloadFileQ: free space must be strictly greater than the reported
            // size.
            if(outputFile.getFreeSpace() <= filesize){
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(progressDialog.getContext(), R.string.txt_not_enough_storage_on_device, Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }
            BufferedInputStream input = new BufferedInputStream(inputStream);

            int bytesRead = -1;
            byte[] buffer = new byte[1024*32];
            long total = 0;
            long lastTotalMB = -1;
            long lastProgress = -1;

            while( (bytesRead = input.read(buffer)) > 0){
                total += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                // Decimal megabytes, with updates throttled as in donwloadFileQ.
                final long currentTotal = total / (1000 * 1000);
                final int currentProgress = (int)calculateProgress(progressStart, progressSpan, filesize, total);
                if (currentTotal != lastTotalMB || currentProgress != lastProgress) {
                    downloadVideosTask.update(new Runnable() {
                        @Override
                        public void run() {
                            String msg =
                                    String.format(progressDialog.getContext().getString(R.string.txt_importing_content__of__), index, size) + "\n" +
                                    String.format(progressDialog.getContext().getString(R.string.txt_transferred_mb), currentTotal) + "\n\n" +
                                    outputFile.getAbsolutePath();
                            progressDialog.setMessage(msg);
                            progressDialog.setProgress(currentProgress);
                        }
                    });
                    lastTotalMB = currentTotal;
                    lastProgress = currentProgress;
                }

                // The app-wide cancel returns at once; the finally block below closes both streams
                // and deletes the partial file.
                synchronized(status) {
                    if (app.isDownloadVideosTaskStatusCanceled()) {
                        if (downloadVideosTask != null) {
                            downloadVideosTask.cancel(true);
                        }
                        return null;
                    }

                    // A per-call cancel closes both streams, removes the partial file and returns
                    // null.
                    if(status.cancled) {
                        try {
                            outputStream.close();
                            if (inputStream != null) {
                                inputStream.close();
                            }

                            if (app.isDownloadVideosTaskStatusCanceled()) {
                                if (downloadVideosTask != null) {
                                    downloadVideosTask.cancel(true);
                                    if (outputFile != null) {
                                        outputFile.delete();
                                    }
                                }
                                return null;
                            }

                            synchronized(status) {
                                if(status.cancled && outputFile != null) {
                                    outputFile.delete();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
            }

        } catch (IOException | NumberFormatException e) {
            // Only IO and number-format errors are caught here. Other exceptions pass through the
            // finally block to the caller.
            if (outputFile != null) {
                outputFile.delete();
            }
            return null;
        } finally {
            // The finally block closes both streams on every exit and deletes the file if either
            // flag is set. For the app-wide flag it also replaces the return value with null.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

                if (app.isDownloadVideosTaskStatusCanceled()) {
                    if (downloadVideosTask != null) {
                        downloadVideosTask.cancel(true);
                        if (outputFile != null) {
                            outputFile.delete();
                        }
                    }
                    return null;
                }

                synchronized(status) {
                    if(status.cancled && outputFile != null) {
                        outputFile.delete();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputFile;
    }

    /**
     * Fetches one timelapse frame into downloadFolder under its capture-time stamp and extension.
     * An existing file with that name is returned untouched as already downloaded. Otherwise
     * clusterFullyDownloaded is cleared before the transfer begins. Progress is shown in decimal
     * kilobytes.
     */
    private static File donwloadFileTimelapse(Context context,
                                              DownloadVideosTask downloadVideosTask,
                                              File downloadFolder,
                                              ProgressDialog progressDialog,
                                              DeviceItem item,
                                              float progressStart,
                                              int index,
                                              int totalVideo,
                                              BooleanUtil clusterFullyDownloaded,
                                              float progressSpan,
                                              int timelapseIndex,
                                              int timelapseSize,
                                              Status status) {
        SamcApplication app = ContextUtil.toSamcApplication(context);
        if (app.isDownloadVideosTaskStatusCanceled()) {
            if (downloadVideosTask != null) {
                downloadVideosTask.cancel(true);
            }
            return null;
        }

        synchronized(status) {
            if (status.cancled) {
                return null;
            }
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // The extension keeps its dot, such as ".JPG" taken from the device name.
        String extension = item.getFileName().substring(item.getFileName().lastIndexOf("."));
        File outputFileRef = new File(downloadFolder, yyyyMMddHHmmss.format(new Date(item.getCreatedTime())) + extension);
        // A file left by an earlier run is returned as it is, and the caller counts it as
        // downloaded.
        if (outputFileRef.exists()) {
            Log.i(TAG, "Current file exists, moving to next");
            return outputFileRef;
        }
        else {
            // The shared flag is cleared once; later frames find it already false.
            if (clusterFullyDownloaded.getValue()) {
               Log.i(TAG, "clusterFullyDownloaded set to false");
               clusterFullyDownloaded.setValue(false);
            }
        }

        try {
            outputStream = new FileOutputStream(outputFileRef);
            Log.i(TAG, "::downloadFile: video URL = " + item.getUrl());
            URLConnection urlConnection = new URL(item.getUrl()).openConnection();
            urlConnection.addRequestProperty("Connection", "close");
            inputStream = urlConnection.getInputStream();
            long filesize = Long.valueOf(urlConnection.getHeaderField("Content-Length"));
            if(outputFileRef.getFreeSpace() <= filesize){
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(progressDialog.getContext(), R.string.txt_not_enough_storage_on_device, Toast.LENGTH_SHORT).show();
                    }
                });
                // The empty target is removed before returning on low space.
                outputFileRef.delete();
                return null;
            }
            BufferedInputStream input = new BufferedInputStream(inputStream);

            int bytesRead = -1;
            byte[] buffer = new byte[1024*32];
            long total = 0;
            long lastTotalKB = -1;
            long lastProgress = -1;

            while( (bytesRead = input.read(buffer)) > 0){
                total += bytesRead;

                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                // Decimal kilobytes, so 250,000 bytes shows as 250.
                final long currentTotal = total / 1000;
                final int currentProgress = (int)calculateProgress(progressStart, progressSpan, filesize, total);
                if (currentTotal != lastTotalKB || currentProgress != lastProgress) {
                    downloadVideosTask.update(new Runnable() {
                        @Override
                        public void run() {
                            String msg =
                                    String.format(progressDialog.getContext().getString(R.string.txt_importing_content__of__), index, totalVideo) + "\n" +
                                            String.format(progressDialog.getContext().getString(R.string.txt_timelapse_image__of__), timelapseIndex, timelapseSize) + "\n" +
                                            String.format(progressDialog.getContext().getString(R.string.txt_transferred_kb), currentTotal) + "\n\n" +
                                            outputFileRef.getAbsolutePath();

                            progressDialog.setMessage(msg);
                            progressDialog.setProgress(currentProgress);
                        }
                    });
                    lastTotalKB = currentTotal;
                    lastProgress = currentProgress;
                }

                // Checked after every chunk. The app-wide cancel returns at once, and the finally
                // block then deletes the frame.
                synchronized(status) {
                    if (app.isDownloadVideosTaskStatusCanceled()) {
                        if (downloadVideosTask != null) {
                            downloadVideosTask.cancel(true);
                        }
                        return null;
                    }

                    if(status.cancled) {
                        try {
                            outputStream.close();
                            if (inputStream != null) {
                                inputStream.close();
                            }

                            if (app.isDownloadVideosTaskStatusCanceled()) {
                                if (downloadVideosTask != null) {
                                    downloadVideosTask.cancel(true);
                                    outputFileRef.delete();
                                }
                            }

                            synchronized(status) {
                                if(status.cancled) {
                                    outputFileRef.delete();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
            }
            // Returns from inside try; the finally block still closes both streams and runs the
            // cancel checks.
            return outputFileRef;

        } catch (IOException | NumberFormatException e) {
            // A failure deletes the partial frame and falls through to the final null.
            if (outputFileRef != null) {
                outputFileRef.delete();
            }
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

                if (app.isDownloadVideosTaskStatusCanceled()) {
                    if (downloadVideosTask != null) {
                        downloadVideosTask.cancel(true);
                        outputFileRef.delete();
                    }
                }

                synchronized(status) {
                    if(status.cancled) {
                        outputFileRef.delete();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Picks a name in rootPath that does not clash: the plain name if free, otherwise name_N.ext
     * with N one past the highest suffix on disk.
     */
    private static File createDownloadFile(File rootPath, String fileName) {
        // Keeps only the last path element, so a device name that contains folders lands directly
        // in rootPath.
        fileName = new File(fileName).getName();
        File downloadFile = new File(rootPath, fileName);
        if (!downloadFile.exists()) {
            return downloadFile;
        }

        String name = fileName.substring(0, fileName.lastIndexOf("."));
        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
        final String REGEX = name + "_([0-9]*)." + extension;
        // Lists only names that fully match name_N.ext.
        String[] files = rootPath.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches(REGEX);
            }
        });

        int maxIndex = 0;
        Pattern p = Pattern.compile(REGEX);
        for (String exists : files) {
            Matcher m = p.matcher(exists);
            if (m.find() && m.groupCount() >= 1) {
                Integer tmp = Integer.valueOf(m.group(1));
                if (tmp > maxIndex) {
                    maxIndex = tmp;
                }
            }
        }

        // Example: clip.MP4 and clip_2.MP4 on disk give clip_3.MP4; with only clip.MP4 present the
        // result is clip_1.MP4.
        downloadFile = new File(rootPath, name + "_" + (maxIndex+1) + "." + extension);
        return downloadFile;
    }

    /**
     * Q counterpart of donwloadFileTimelapse. It writes to the absolute file the caller built,
     * with no existence check, because the caller has already asked MediaStore. It clears
     * clusterFullyDownloaded whenever it gets past the cancel checks.
     */
    private static File donwloadFileTimelapseQ(Context context,
                                              DownloadVideosTask downloadVideosTask,
                                              File downloadFile,
                                              ProgressDialog progressDialog,
                                              DeviceItem item,
                                              float progressStart,
                                              int index,
                                              int totalVideo,
                                              BooleanUtil clusterFullyDownloaded,
                                              float progressSpan,
                                              int timelapseIndex,
                                              int timelapseSize,
                                              Status status) {
        SamcApplication app = ContextUtil.toSamcApplication(context);
        if (app.isDownloadVideosTaskStatusCanceled()) {
            if (downloadVideosTask != null) {
                downloadVideosTask.cancel(true);
            }
            return null;
        }

        synchronized(status) {
            if (status.cancled) {
                return null;
            }
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        if (clusterFullyDownloaded.getValue()) {
            Log.i(TAG, "clusterFullyDownloaded set to false");
            clusterFullyDownloaded.setValue(false);
        }

        try {
            Log.i(TAG, "::donwloadFileTimelapseQ: start: " + downloadFile);
            // Opening the stream creates or truncates the target before the connection is made.
            outputStream = new FileOutputStream(downloadFile);
            Log.i(TAG, "::donwloadFileTimelapseQ: item URL = " + item.getUrl());
            URLConnection urlConnection = new URL(item.getUrl()).openConnection();
            urlConnection.addRequestProperty("Connection", "close");
            inputStream = urlConnection.getInputStream();
            long filesize = Long.valueOf(urlConnection.getHeaderField("Content-Length"));
            // Same space rule as the other transfers. The empty target is deleted before the null
            // return.
            if(downloadFile.getFreeSpace() <= filesize){
                downloadVideosTask.update(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(progressDialog.getContext(), R.string.txt_not_enough_storage_on_device, Toast.LENGTH_SHORT).show();
                    }
                });
                downloadFile.delete();
                return null;
            }
            BufferedInputStream input = new BufferedInputStream(inputStream);

            int bytesRead = -1;
            byte[] buffer = new byte[1024*32];
            long total = 0;
            long lastTotalKB = -1;
            long lastProgress = -1;

            while( (bytesRead = input.read(buffer)) > 0){
                total += bytesRead;

                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                // Decimal kilobytes, with the same throttling as the other transfers.
                final long currentTotal = total / 1000;
                final int currentProgress = (int)calculateProgress(progressStart, progressSpan, filesize, total);
                if (currentTotal != lastTotalKB || currentProgress != lastProgress) {
                    downloadVideosTask.update(new Runnable() {
                        @Override
                        public void run() {
                            String msg =
                                    String.format(progressDialog.getContext().getString(R.string.txt_importing_content__of__), index, totalVideo) + "\n" +
                                            String.format(progressDialog.getContext().getString(R.string.txt_timelapse_image__of__), timelapseIndex, timelapseSize) + "\n" +
                                            String.format(progressDialog.getContext().getString(R.string.txt_transferred_kb), currentTotal) + "\n\n" +
                                            downloadFile.getAbsolutePath();

                            progressDialog.setMessage(msg);
                            progressDialog.setProgress(currentProgress);
                        }
                    });
                    lastTotalKB = currentTotal;
                    lastProgress = currentProgress;
                }

                synchronized(status) {
                    if (app.isDownloadVideosTaskStatusCanceled()) {
                        if (downloadVideosTask != null) {
                            downloadVideosTask.cancel(true);
                        }
                        return null;
                    }

                    if(status.cancled) {
                        try {
                            outputStream.close();
                            if (inputStream != null) {
                                inputStream.close();
                            }

                            if (app.isDownloadVideosTaskStatusCanceled()) {
                                if (downloadVideosTask != null) {
                                    downloadVideosTask.cancel(true);
                                    if (downloadFile != null) {
                                        downloadFile.delete();
                                    }
                                }
                            }

                            synchronized(status) {
                                if(status.cancled) {
                                    if (downloadFile != null) {
                                        downloadFile.delete();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
            }
            return downloadFile;
        } catch (Exception e) {
            Log.i(TAG, "::donwloadFileTimelapseQ: exception error = " + e.getMessage());
            if (downloadFile != null) {
                downloadFile.delete();
            }
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

                if (app.isDownloadVideosTaskStatusCanceled()) {
                    if (downloadVideosTask != null) {
                        downloadVideosTask.cancel(true);
                        if (downloadFile != null) {
                            downloadFile.delete();
                        }
                    }
                }

                synchronized(status) {
                    if(status.cancled) {
                        if (downloadFile != null) {
                            downloadFile.delete();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

   /**
    * MediaStore-based name picker for videos. If no video under folderName has the device name, it
    * returns that bare name. Otherwise it returns the stored path of the newest row whose name
    * fully matches name_N.ext. Failing that, it returns a bare name_N.ext one past the highest N
    * found.
    */
   private static File createDownloadVideoFile(Context context, String folderName, String fileName) {
        File downloadVideoFile = null;
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.RELATIVE_PATH,
            MediaStore.Video.Media.DISPLAY_NAME
        };
        Log.i(TAG, "::createDownloadVideoFile folderName = " + folderName);
        String selection = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = new String[] { folderName + File.separator + "%" };
        String name = fileName.substring(0, fileName.lastIndexOf("."));
        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
        String REGEX = name + "_([0-9]*)." + extension;
        Pattern p = Pattern.compile(REGEX);
        String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {

            boolean videoExists = false;
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            Log.i(TAG, "::createDownloadVideoFile file count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                cursor.getLong(idColumn);
                String data = cursor.getString(dataColumn);
                String dispName = cursor.getString(nameColumn);
                Log.i(TAG, "::createDownloadVideoFile path = " + data);
                Log.i(TAG, "::createDownloadVideoFile name = " + dispName);
                if (data != null && dispName.equals(fileName)) {
                    videoExists = true;
                    break;
                }
            }

            if (!videoExists) {
                downloadVideoFile = new File(name + "." + extension);
                Log.i(TAG, "::createDownloadVideoFile return file = " + downloadVideoFile);
                return downloadVideoFile;
            }
            else {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    cursor.getLong(idColumn);
                    String data = cursor.getString(dataColumn);
                    String dispName = cursor.getString(nameColumn);
                    Log.i(TAG, "::createDownloadVideoFile path = " + data);
                    Log.i(TAG, "::createDownloadVideoFile name = " + dispName);
                    // Rows come newest first, so the first numbered copy found is the most
                    // recently modified one, and its stored path is returned as it is.
                    if (data != null && dispName.matches(REGEX)) {
                        File videoFile = new File(data);
                        Log.i(TAG, "::createDownloadVideoFile file exists = " + videoFile);
                        return videoFile;
                    }
                }
            }

            // Takes the highest N among rows where the pattern is found anywhere in the display
            // name, then adds one.
            int maxIndex = 0;
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                cursor.getLong(idColumn);
                String data = cursor.getString(dataColumn);
                String dispName = cursor.getString(nameColumn);
                Log.i(TAG, "::createDownloadVideoFile path = " + data);
                Log.i(TAG, "::createDownloadVideoFile name = " + dispName);

                if (data != null) {
                    Matcher m = p.matcher(dispName);
                    if (m.find() && m.groupCount() >= 1) {
                        Integer tmp = Integer.valueOf(m.group(1));
                        if (tmp > maxIndex) {
                            maxIndex = tmp;
                        }
                    }
                }
            }
            Log.i(TAG, "::createDownloadVideoFile max = " + maxIndex);

            downloadVideoFile = new File(name + "_" + (maxIndex+1) + "." + extension);
            Log.i(TAG, "::createDownloadVideoFile create new file = " + downloadVideoFile);
            return downloadVideoFile;
        }
    }

    /**
     * Looks up an image named exactly fileName under folderName in MediaStore. It returns that
     * row's stored path, or null when there is none.
     */
    private static File createDownloadTimelapseFile(Context context, String folderName, String fileName) {
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.DISPLAY_NAME
        };
        Log.i(TAG, "::createDownloadTimelapseFile folderName = " + folderName);
        // The Video and Images constants both come from MediaStore.MediaColumns and name the same
        // columns, so this selection works against the images table.
        String selection = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = new String[] { folderName + File.separator + "%" };
        String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {

            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            Log.i(TAG, "::createDownloadTimelapseFile file count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                cursor.getLong(idColumn);
                String data = cursor.getString(dataColumn);
                String dispName = cursor.getString(nameColumn);
                if (data != null && dispName.equals(fileName)) {
                    Log.i(TAG, "::createDownloadTimelapseFile Current file exists: " + data);
                    return new File(data);
                }
            }
            return null;
        }
    }

    /**
     * Image counterpart of the video naming. It returns the bare device name when that is unused
     * under folderName, otherwise a bare name_N.ext with N one past the highest numbered copy.
     */
    private static File createDownloadImageFile(Context context, String folderName, String fileName) {
        File downloadImageFile = null;
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.DISPLAY_NAME
        };
        Log.i(TAG, "::createDownloadImageFile folderName = " + folderName);
        String selection = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = new String[] { folderName + File.separator + "%" };
        String name = fileName.substring(0, fileName.lastIndexOf("."));
        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
        String REGEX = name + "_([0-9]*)." + extension;
        String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {

            boolean imageExists = false;
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            Log.i(TAG, "::createDownloadImageFile file count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                cursor.getLong(idColumn);
                String data = cursor.getString(dataColumn);
                String dispName = cursor.getString(nameColumn);
                Log.i(TAG, "::createDownloadImageFile path = " + data);
                Log.i(TAG, "::createDownloadImageFile name = " + dispName);
                if (data != null && dispName.equals(fileName)) {
                    imageExists = true;
                    break;
                }
            }

            // The bare name has no folder; the caller's transfer joins it with the download folder
            // path.
            if (!imageExists) {
                downloadImageFile = new File(name + "." + extension);
                Log.i(TAG, "::createDownloadImageFile return file = " + downloadImageFile);
                return downloadImageFile;
            }

            List<String> matchedNameList = new ArrayList<>();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                cursor.getLong(idColumn);
                String data = cursor.getString(dataColumn);
                String dispName = cursor.getString(nameColumn);
                Log.i(TAG, "::createDownloadImageFile path = " + data);
                Log.i(TAG, "::createDownloadImageFile name = " + dispName);
                if (data != null) {
                    if (dispName.matches(REGEX)) {
                        Log.i(TAG, "::createDownloadImageFile matches name = " + dispName);
                        matchedNameList.add(dispName);
                    }
                }
            }

            // Example: with clip.JPG, clip_1.JPG and clip_4.JPG present, N = 4 and the new name is
            // clip_5.JPG.
            int maxIndex = 0;
            if (matchedNameList.size() > 0) {
                Pattern p = Pattern.compile(REGEX);
                for (String exists : matchedNameList) {
                    Matcher m = p.matcher(exists);
                    if (m.find() && m.groupCount() >= 1) {
                        Integer tmp = Integer.valueOf(m.group(1));
                        if (tmp > maxIndex) {
                            maxIndex = tmp;
                        }
                    }
                }
            }
            Log.i(TAG, "::createDownloadImageFile max = " + maxIndex);

            downloadImageFile = new File(name + "_" + (maxIndex+1) + "." + extension);
            Log.i(TAG, "::createDownloadImageFile create new file = " + downloadImageFile);
            return downloadImageFile;
        }
    }

    /**
     * Maps bytes done to the bar: progressStart plus the file's whole percent times progressSpan.
     * The percent uses long division before the float multiply, so 1,234 of 10,000 bytes is 12,
     * not 12.34. With start 50 and span 0.5 that gives 56. A negative total leaves the bar at
     * progressStart.
     */
    private static float calculateProgress(float progressStart, float progressSpan, long previousTotalSize, long currentTotalSize) {
        if (previousTotalSize < 0) {
            return progressStart;
        }
        else {
            return progressStart + ((currentTotalSize * 100) / previousTotalSize * progressSpan);
        }
    }

    /**
     * Shows an OK-only dialog saying 720p export is unsupported, and must be called on the UI
     * thread. listener, if given, runs when OK is tapped; dismissing the dialog any other way
     * calls nothing.
     */
    public static void showExportingVideoUnsupported(final Activity activity, final OnCompleteListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.txt_exporting_to_720p_video_is_unsupported));
        builder.setPositiveButton(activity.getString(R.string.txt_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (listener != null)
                            listener.onComleted();
                    }
                });
        builder.create().show();
    }
}
