/*
 * Host stand-in: the part of Android that starts this app, for running it under Robolectric. It registers the
 * stand-ins of stubs/ once, for the start and the tests alike, then starts the app from its manifest as
 * Android would: the Application named there (Robolectric has created it), then the launcher activity.
 */
package com.dranoto.host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dranoto.host.media.HostMedia;
import com.dranoto.samc.SamcApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Host {

    private static Application installedFor;

    private Host() {
    }

    /**
     * Registers the stand-ins that need registering at run time, once for each application (Robolectric makes a
     * new one, and resets the registrations, for every test).
     */
    public static synchronized void install() {
        Application app = RuntimeEnvironment.getApplication();
        if (installedFor == app) {
            return;
        }
        installedFor = app;
        HostMedia.install(app);
    }

    /** Starts the launcher activity that the manifest names, with the intent Android would give it. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start() throws ClassNotFoundException, InterruptedException {
        install();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        ShadowLooper.idleMainLooper();
        // As a user waits while the launcher's loading dialog shows: the app unpacks its resources first.
        AsyncTask<?, ?, ?> unpacking = ((SamcApplication) app).getExtractingTask();
        // Android does not hold the launcher back for this task. Here start() blocks, polling
        // every 10 ms for up to 30000 ms, and returns even if it has not finished.
        for (int waited = 0; unpacking.getStatus() != AsyncTask.Status.FINISHED && waited < 30000; waited += 10) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return controller;
    }

    /**
     * Starts the app and passes the licence screen the way a user does: by its Agree button. With
     * {@code grant} the user also allows every permission that the manifest asks for.
     */
    public static Activity startPastLicence(boolean grant) throws Exception {
        if (grant) {
            grantAll();
        }
        Activity activity = start().get();
        View agree = activity.findViewById(com.dranoto.samc.R.id.btn_agree);
        if (agree != null) {
            agree.performClick();
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    /** The user allows every permission that the manifest requests. */
    public static void grantAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Opens the activity that {@code from} started last, as Android would, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext(Activity from) throws ClassNotFoundException {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Unlike Android, `from` is neither paused nor stopped when the next activity is set up
        // here, so both stay resumed.
        T next = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return next;
    }

    /** The texts and controls that the activity's window shows, one line each, in layout order. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? name(view) : "";
        if (view instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) view;
            line = "[" + view.getClass().getSimpleName() + (b.isChecked() ? " on" : " off") + id + "] " + b.getText();
        } else if (view instanceof TextView) {
            TextView t = (TextView) view;
            String kind = view.isClickable() ? "[" + view.getClass().getSimpleName() + id + "] " : "";
            if (t.getText().length() > 0 || !kind.isEmpty()) {
                line = kind + t.getText();
            }
        } else if (view instanceof WebView) {
            line = "[WebView" + id + "] " + ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(view)).getLastLoadedUrl();
        } else if (view.isClickable() && !(view instanceof ViewGroup)) {
            line = "[" + view.getClass().getSimpleName() + id + "]";
        }
        if (line != null) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), line == null ? depth : depth + 1, out);
            }
        }
    }

    private static String name(View view) {
        try {
            return " " + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Lays out and draws the activity's window into a PNG file (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Drawn at the display's own size (robolectric.properties' qualifiers), as the app laid it out
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return png;
    }
}
