package com.dranoto.samc.notification;

import android.os.AsyncTask;
import android.util.Log;

import com.dranoto.samc.launch.activity.LaunchActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Announcements shown in the launcher's information panel. They are fetched as UTF-8 text, one
 * announcement per non-blank line, from the address set in the system property
 * samc.announcements.url; without it nothing is fetched and there are none. The list is never
 * null: it is empty until a fetch succeeds, and a failed fetch keeps the last list.
 */
public class NotificationStore {

    private static final String TAG = NotificationStore.class.getName();

    private static final String ANNOUNCEMENTS_URL_PROPERTY = "samc.announcements.url";

    private static final int TIMEOUT_MS = 10000;

    /**
     * Written on the UI thread and read from any thread, it is always replaced as a whole by an
     * unmodifiable or empty list and never changed in place.
     */
    private static volatile List<String> announcements = Collections.emptyList();

    /**
     * Loads the announcements off the UI thread, then calls updateNotifications on the activity
     * once, on the UI thread, unless the activity has gone in the meantime.
     */
    public static void checkNotifications(LaunchActivity activity) {
        // Held weakly so that a slow fetch does not keep a finished launcher in memory.
        final WeakReference<LaunchActivity> activityReference = new WeakReference<>(activity);

        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                return loadAnnouncements();
            }

            @Override
            protected void onPostExecute(List<String> result) {
                // Null means a failed fetch and keeps the last list; an empty result, when no
                // address is set, replaces it.
                if (result != null) {
                    announcements = result;
                }
                LaunchActivity launchActivity = activityReference.get();
                // The store is updated even when the activity is gone; only the callback is
                // skipped.
                if (launchActivity != null && !launchActivity.isFinishing() && !launchActivity.isDestroyed()) {
                    launchActivity.updateNotifications();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static List<String> getAnnouncements() {
        return announcements;
    }

    /**
     * Returns null when the page cannot be read, and an empty list when no address is set.
     */
    private static List<String> loadAnnouncements() {
        String address = System.getProperty(ANNOUNCEMENTS_URL_PROPERTY);
        if (address == null || address.isEmpty()) {
            // An unset or empty property clears any earlier announcements instead of keeping them.
            return Collections.emptyList();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Each timeout covers one connect or one read, so a slow page can take well over 10
            // seconds in all.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any code other than 200 counts as a failed fetch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "::loadAnnouncements: response code = " + connection.getResponseCode());
                return null;
            }

            List<String> result = new ArrayList<>();
            InputStream in = connection.getInputStream();
            // The text is decoded as UTF-8 whatever the response declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed and blank ones dropped; for example "  a \n\n b" gives
                    // ["a", "b"].
                    line = line.trim();
                    if (line.length() > 0) {
                        result.add(line);
                    }
                }
            } finally {
                reader.close();
            }
            Log.i(TAG, "::loadAnnouncements: count = " + result.size());
            return Collections.unmodifiableList(result);
        } catch (IOException e) {
            Log.i(TAG, "::loadAnnouncements: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every return, the early ones included.
                connection.disconnect();
            }
        }
    }
}
