/*
 * Handles the video navigation click with an empty body, so the click has no effect.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;

public class OnClickVideoNavigationAction extends ViewAction {
	@Override
	public void execute(Context context) {
	}
}
