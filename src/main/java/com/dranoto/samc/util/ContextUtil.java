/*
 * Gives call sites one place to narrow a Context to a concrete activity or to the application
 * object. Each activity method is a plain unchecked cast of the given object itself. It succeeds
 * only when the Context really is that activity: a wrong type fails with ClassCastException at the
 * call, and null passes through as null. The two application methods instead go through
 * getApplicationContext(), so they work from an activity or any other Context belonging to the
 * app.
 */
package com.dranoto.samc.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.gps.activity.GpsMovieActivity;
import com.dranoto.samc.help.activity.HelpActivity;
import com.dranoto.samc.importhighlight.activity.ImportHighLightActivity;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.myalbum.activity.AlbumActivity;
import com.dranoto.samc.projectlist.activity.ProjectListActivity;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;

/**
 * Casts a Context to the app's activity and application types.
 */
public class ContextUtil {

    /**
     * NetworkUtil uses this on the Context handed to a broadcast receiver. A ContextWrapper that
     * is not itself an Activity fails this cast even if it wraps one.
     */
    public static Activity toActivity(Context context) {
        return (Activity) context;
    }

    public static SamcActivity toSamcActivity(Context context) {
        return (SamcActivity) context;
    }

    public static LaunchActivity toLaunchActivity(Context context) {
        return (LaunchActivity) context;
    }

    public static EditorActivity toEditorActivity(Context context) {
        return (EditorActivity) context;
    }

    public static MusicActivity toMusicActivity(Context context) {
        return (MusicActivity) context;
    }

    public static SplitAndTrimActivity toSplitAndTrimActivity(Context context) {
        return (SplitAndTrimActivity) context;
    }

    public static TimeRemapActivity toTimeRemapActivity(Context context) {
        return (TimeRemapActivity) context;
    }

    public static GpsMovieActivity toGpsMovieActivity(Context context) {
        return (GpsMovieActivity) context;
    }

    public static ExportActivity toExportActivity(Context context) {
        return (ExportActivity) context;
    }

    public static ImportVideoActivity toImportVideoActivity(Context context) {
        return (ImportVideoActivity) context;
    }

    public static ImportHighLightActivity toImportHighLightActivity(Context context) {
        return (ImportHighLightActivity) context;
    }

    /**
     * Calls getApplicationContext() on the argument, so a null context throws NullPointerException
     * here rather than returning null.
     */
    public static Application toApplication(Context context) {
        return (Application) context.getApplicationContext();
    }

    /**
     * Succeeds only if the process's application object is a SamcApplication or a subclass of it;
     * otherwise it throws ClassCastException.
     */
    public static SamcApplication toSamcApplication(Context context) {
        return (SamcApplication) context.getApplicationContext();
    }

    public static HelpActivity toHelpActivity(Context context) { return (HelpActivity) context; }

    public static ProjectListActivity toProjectListActivity(Context context) { return (ProjectListActivity) context; }

    public static TimelapseActivity toTimelapseActivity(Context context) { return (TimelapseActivity) context; }

    /**
     * Returns the same object typed as the gallery activity, which exposes getBackButton() to
     * callers.
     */
    public static TimelapseGalleryActivity toTimelapseGalleryActivity(Context context) { return (TimelapseGalleryActivity) context; }

    public static AlbumActivity toAlbumActivity(Context context) { return (AlbumActivity) context; }
}
