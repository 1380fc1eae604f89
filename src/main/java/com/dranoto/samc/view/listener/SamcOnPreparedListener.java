/*
 * When a MediaPlayer finishes preparing, shows the export screen's play/pause button and leaves
 * the player paused at position 0 by starting it, pausing it and seeking back to the start.
 */
package com.dranoto.samc.view.listener;

import android.media.MediaPlayer;
import android.view.View;

import com.dranoto.samc.export.activity.ExportActivity;

import java.lang.ref.WeakReference;

public class SamcOnPreparedListener implements MediaPlayer.OnPreparedListener {
	/**
	 * A weak reference, so this listener does not keep the activity alive; get returns null once
	 * the activity has been collected.
	 */
	private WeakReference<ExportActivity> mExportActivity;
	
	public SamcOnPreparedListener(ExportActivity activity) {
		mExportActivity = new WeakReference<ExportActivity>(activity);
	}
	
        @Override
	public void onPrepared(MediaPlayer mp) {
        getExportActivity().getButtonPlayPause().setVisibility(View.VISIBLE);
        // Exceptions from start, pause or seekTo are printed and swallowed, and the button stays
        // visible.
        try {
            mp.start();
            mp.pause();
            mp.seekTo(0);
        } catch(Exception e) {
            e.printStackTrace();
        };
	}

	public ExportActivity getExportActivity() {
		return mExportActivity.get();
	}

}
