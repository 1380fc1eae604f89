package com.dranoto.samc.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.engine.listener.VmMediaPlayerOnCompleListener;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's engine: holds the one VideoEditor and the strategy of the current screen, and hands
 * every call to that strategy. It is built in the Application constructor, before the base context
 * is attached, so it only keeps the application there; the VideoEditor is made by init.
 */
public class SamcEngine {

    private static final String TAG = SamcEngine.class.getName();

    /**
     * Receives the thumbnails of getAllThumbnails on the main thread: errorCode -1 at the start
     * (seq 0, no bitmap), -2 for each frame with its time in ms as seq, then
     * onUpdateScreenAfterCapture once after the last frame.
     */
    public interface ThumbnailUpdateListener {
        void onThumbnailUpdate(int errorCode, int seq, Bitmap bitmap);

        void onUpdateScreenAfterCapture();
    }

    private final SamcApplication samcApplication;
    /**
     * Volatile so that pause, cancel and close, which take no lock, see an editor made on another
     * thread.
     */
    private volatile VideoEditor videoEditor;
    private volatile SamcEngineStrategy samcEngineStrategy;
    private final Map<SamcEngineStrategy.Mode, SamcEngineStrategy> strategies =
            new EnumMap<>(SamcEngineStrategy.Mode.class);
    /**
     * Kept apart from the instance monitor. init can block for a long time inside the editor,
     * while getVideoEditor must stay quick for play, seek and save.
     */
    private final Object initLock = new Object();

    public SamcEngine(SamcApplication samcApplication) {
        this.samcApplication = samcApplication;
    }

    /**
     * Makes the VideoEditor if there is none yet and initialises it when it needs it, so it can be
     * called again from any thread. It waits while a play or save holds the VideoEditor.
     */
    public void init() {
        synchronized (initLock) {
            VideoEditor editor = getVideoEditor();
            // Tested under initLock, so two threads calling init run editor.init only once.
            if (editor.isNeedToInit()) {
                editor.init();
            }
        }
    }

    private synchronized VideoEditor getVideoEditor() {
        if (videoEditor == null) {
            videoEditor = new VideoEditor();
        }
        return videoEditor;
    }

    public void close() {
        // Never creates an editor: with none made yet, there is nothing to close.
        VideoEditor editor = videoEditor;
        if (editor != null) {
            editor.close();
        }
    }

    /**
     * Not synchronised: it has to reach a play or save that blocks inside the VideoEditor.
     */
    public void pauseCurrentOperation() {
        VideoEditor editor = videoEditor;
        if (editor != null) {
            editor.pause();
        }
    }

    /**
     * The export then ends as finished (-2), which the export screen shows as cancelled.
     */
    public void cancelExport() {
        VideoEditor editor = videoEditor;
        if (editor != null) {
            editor.cancel();
        }
    }

    public void recycleThumbnailBitmap() {
        // Read once into a local, since another thread may change the strategy.
        SamcEngineStrategy strategy = samcEngineStrategy;
        if (strategy != null) {
            strategy.recycleThumbnailBitmap();
        }
    }

    /**
     * Each mode keeps its own strategy instance, since a strategy holds its pending preview and
     * seek jobs and its last thumbnail.
     */
    public void setSamcEngineStrategy(SamcEngineStrategy.Mode mode) {
        // Locked so two threads cannot each create a strategy for the same mode.
        synchronized (strategies) {
            SamcEngineStrategy strategy = strategies.get(mode);
            if (strategy == null) {
                switch (mode) {
                    case SPIT_TRIM:
                        strategy = new SamcEngineTrimSplitStrategy();
                        break;
                    case TIME_REMAP:
                        strategy = new SamcEngineTimeRemapStrategy();
                        break;
                    case TIMELAPSE:
                        strategy = new SamcEngineTimelapseStrategy();
                        break;
                    case EDITOR:
                    default:
                        strategy = new SamcEngineEditorStrategy();
                        break;
                }
                // Set before the strategy is stored, so every strategy handed out already has the
                // application.
                strategy.samcApplication = samcApplication;
                strategies.put(mode, strategy);
            }
            samcEngineStrategy = strategy;
        }
    }

    public void seekTo(Pointer pointer, MmsaGLSurfaceView surfaceView, OnProgressUpdateListener listener) {
        // A mode must have been set first; while samcEngineStrategy is null this throws
        // NullPointerException.
        samcEngineStrategy.seekTo(pointer, surfaceView, getVideoEditor(), listener);
    }

    public void playPreview(Pointer pointer, MmsaGLSurfaceView surfaceView, OnProgressUpdateListener listener) {
        samcEngineStrategy.playPreview(pointer, surfaceView, getVideoEditor(), listener);
    }

    /**
     * Saves the current project to outputPath, or to fileDescriptor when it is not 0, at the size
     * chosen on the export screen (save resolution 0: 1280x720 30 fps, 1: 1920x1080 30 fps,
     * 2: 1920x1080 60 fps). The bit rate is width * height * 8, the rate checkFreeSpace estimates
     * with.
     */
    public void export(Context context, String outputPath, int fileDescriptor, OnProgressUpdateListener listener) {
        // The export screen shows its progress dialog only once this is set again by the save.
        samcApplication.setCompletePreparedAndSetMedia(false);
        // The export screen sets no mode: export the project by its kind, not by the strategy of
        // the screen seen last.
        Project project = samcApplication.getCurrentProject();
        setSamcEngineStrategy(project != null && project.getType() == ProjectType.TIMELAPSE
                ? SamcEngineStrategy.Mode.TIMELAPSE : SamcEngineStrategy.Mode.EDITOR);
        // Not every strategy's save initialises the editor before setMedia.
        init();

        int width;
        int height;
        int frameRate;
        // Any other value falls back to 1280x720 at 30 fps.
        switch (samcApplication.getSaveResolution()) {
            case 1:
                width = 1920;
                height = 1080;
                frameRate = 30;
                break;
            case 2:
                width = 1920;
                height = 1080;
                frameRate = 60;
                break;
            case 0:
            default:
                width = 1280;
                height = 720;
                frameRate = 30;
                break;
        }
        long now = System.currentTimeMillis();
        // Example: 1920x1080 gives 1920 * 1080 * 8 = 16,588,800. Both times given are the same
        // current time.
        SaveParam saveParam = new SaveParam(outputPath, width, height, width * height * 8, frameRate,
                now, now, fileDescriptor);
        Log.i(TAG, String.format("::export: %s, fd=%d, %dx%d@%d", outputPath, fileDescriptor, width, height, frameRate));
        // Uses the strategy chosen above from the project kind, with the editor already
        // initialised.
        samcEngineStrategy.export(context, saveParam, getVideoEditor(), listener);
    }

    /**
     * startTimeUs and endTimeUs are source times in microseconds.
     */
    public void getAllThumbnails(String videoPath, int imageWidth, int imageHeight, int imageNo, boolean isPortrait,
                                 long startTimeUs, long endTimeUs, ThumbnailUpdateListener listener) {
        samcEngineStrategy.getAllThumbnails(videoPath, imageWidth, imageHeight, imageNo, isPortrait,
                startTimeUs, endTimeUs, listener);
    }

    public long getOutputVideoDuration() {
        return samcEngineStrategy.getOutputVideoDuration();
    }

    /**
     * Draws the frame of the item at seekUs (source time) on the holder.
     */
    public void seekVideo(Context context, VideoItem item, SurfaceHolder surfaceHolder, long seekUs) {
        samcEngineStrategy.seekVideo(context, item, surfaceHolder, seekUs);
    }

    /**
     * The listener gets the time of the frame shown, in microseconds, off the main thread.
     */
    public void seekVideoNextFrame(Context context, VideoItem item, long seekUs, SurfaceHolder surfaceHolder,
                                   VmMediaPlayerOnCompleListener listener) {
        samcEngineStrategy.seekVideoNextFrame(context, item, seekUs, surfaceHolder, listener);
    }

    public void seekVideoPreviousFrame(Context context, VideoItem item, long seekUs, SurfaceHolder surfaceHolder,
                                       VmMediaPlayerOnCompleListener listener) {
        samcEngineStrategy.seekVideoPreviousFrame(context, item, seekUs, surfaceHolder, listener);
    }
}
