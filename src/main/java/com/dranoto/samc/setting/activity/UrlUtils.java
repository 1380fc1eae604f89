package com.dranoto.samc.setting.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web pages outside the app.
 */
public class UrlUtils {

    /**
     * Hands the URL to the browser with an ACTION_VIEW intent started from the given activity.
     */
    public static void goToUrl(Activity activity, String url) {
        // If no installed app handles the intent, startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
