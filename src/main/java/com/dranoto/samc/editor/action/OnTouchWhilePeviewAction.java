package com.dranoto.samc.editor.action;

import android.content.Context;
import android.view.MotionEvent;

import com.dranoto.samc.action.ViewTouchAction;

/**
 * when the preview is being played and user press the surface view, the preview
 * will pause immediately.
 */
public class OnTouchWhilePeviewAction extends ViewTouchAction {

	private static final String TAG = OnTouchWhilePeviewAction.class.getName();

	@Override
	public void execute(Context context) {
		// Reacts only to the first touch down, so a move or up event in the same gesture does not
		// pause the preview a second time.
		if (getMotionEvent().getActionMasked() == MotionEvent.ACTION_DOWN) {
			PlayPauseAction.onPausePlay(context);
		}
	}

}
