/*
 * Finishes the activity the given context resolves to, closing that screen; the action does
 * nothing else.
 */
package com.dranoto.samc.importvideo.action;

import android.app.Activity;
import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.util.ContextUtil;

public class OnClickBackAction extends ViewAction {

	@Override
	public void execute(Context context) {
		Activity activity = ContextUtil.toActivity(context);
		activity.finish();
	}
}
