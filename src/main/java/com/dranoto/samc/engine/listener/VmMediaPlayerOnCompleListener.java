package com.dranoto.samc.engine.listener;

import android.content.Context;

/**
 * Callback fired when playback completes, carrying the id of the media item that finished.
 */
public interface VmMediaPlayerOnCompleListener {
	public void onComplete(Context context,long id);
}
