package com.dranoto.samc.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests a set of runtime permissions for one activity. The result of a request is
 * delivered to that activity's onRequestPermissionsResult.
 */
public class PermissionHandler {

    private static final String TAG = PermissionHandler.class.getName();

    private final Activity activity;

    /**
     * Empty until setPermissions is called; then hasGrantedAllPermissions is true and a request
     * asks for nothing.
     */
    private String[] permissions = new String[0];

    public PermissionHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the permissions the platform can still grant to this app. From Android 11 an app
     * targeting it is never granted WRITE_EXTERNAL_STORAGE, so that one is left out. From Android
     * 13 an app targeting it is never granted READ_EXTERNAL_STORAGE, so the media permissions for
     * video, images and audio are asked for in its place.
     */
    public void setPermissions(String[] permissions) {
        int targetSdk = activity.getApplicationInfo().targetSdkVersion;
        // Both the device and the app's target must be at least R; an app targeting lower still
        // asks for the write permission.
        boolean noWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && targetSdk >= Build.VERSION_CODES.R;
        boolean mediaRead = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && targetSdk >= Build.VERSION_CODES.TIRAMISU;

        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (noWrite && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                continue;
            }
            if (mediaRead && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                // One read permission becomes three: on Android 13 targeting 13, {CAMERA,
                // READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE} becomes {CAMERA,
                // READ_MEDIA_VIDEO, READ_MEDIA_IMAGES, READ_MEDIA_AUDIO}. Duplicates in the input
                // are kept.
                result.add(Manifest.permission.READ_MEDIA_VIDEO);
                result.add(Manifest.permission.READ_MEDIA_IMAGES);
                result.add(Manifest.permission.READ_MEDIA_AUDIO);
                continue;
            }
            result.add(permission);
        }
        this.permissions = result.toArray(new String[0]);
    }

    /**
     * The permissions actually checked and requested, after setPermissions has adapted them to the
     * platform.
     */
    public String[] getPermissions() {
        return permissions;
    }

    public boolean hasGrantedAllPermissions() {
        // An empty list counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissionsWithCode(int requestCode) {
        // The code comes back in the activity's onRequestPermissionsResult, where it is matched.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
