/*
 * Pauses the preview on any touch during playback, using the shared pause path.
 */
package com.dranoto.samc.timeremap.action;

import android.content.Context;

import com.dranoto.samc.action.ViewTouchAction;

public class OnTouchActionWhilePlay extends ViewTouchAction{

	@Override
	public void execute(Context context) {
		OnPlayPauseAction.onPausePlay(context);
	}
	
}
