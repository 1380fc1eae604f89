/*
 * Unchecks the export screen's play/pause button when media playback completes.
 */
package com.dranoto.samc.view.listener;

import android.media.MediaPlayer;

import com.dranoto.samc.export.activity.ExportActivity;

import java.lang.ref.WeakReference;

public class SamcOnCompletionListener implements MediaPlayer.OnCompletionListener {

    /**
     * A weak reference, so this listener does not keep the activity reachable after it is
     * destroyed.
     */
    private WeakReference<ExportActivity> mExportActivity;

    public SamcOnCompletionListener(ExportActivity exportActivity) {
        this.mExportActivity = new WeakReference<ExportActivity>(exportActivity);
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        this.getExportActivity().getButtonPlayPause().setChecked(false);
    }

    public ExportActivity getExportActivity() {
        return this.mExportActivity.get();
    }
}
