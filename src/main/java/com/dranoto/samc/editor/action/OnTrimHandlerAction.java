/*
 * Does nothing: execute has an empty body.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;

public class OnTrimHandlerAction extends ViewAction {

	@Override
	public void execute(Context context) {
	}

}
