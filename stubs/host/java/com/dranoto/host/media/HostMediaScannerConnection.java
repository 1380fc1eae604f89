/*
 * Host stand-in, for running the app under Robolectric: android.media.MediaScannerConnection.scanFile (a shadow,
 * replacing Robolectric's, which records the paths and never calls back). The files are already in the media
 * store stand-in (MediaStoreProvider lists the real files), so a scan gives each media file its content uri and
 * reports it to the callback: uri null for a missing file, a folder or a file that is not media. The callbacks
 * come on the main looper (on a device: on a binder thread), one per path, in order.
 */
package com.dranoto.host.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class HostMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        MediaStoreProvider provider = (MediaStoreProvider) ShadowContentResolver.getProvider(
                Uri.parse("content://" + MediaStoreProvider.AUTHORITY));
        Handler main = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            final Uri uri = provider == null || path == null ? null : provider.uriFor(new File(path));
            if (callback != null) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanCompleted(path, uri);
                    }
                });
            }
        }
    }
}
