package com.dranoto.samc.engine.listener;

import android.content.Context;

/**
 * Callback fired when playback completes, carrying the time of the frame shown, in microseconds.
 */
public interface VmMediaPlayerOnCompleListener {
	public void onComplete(Context context,long timeUs);
}
