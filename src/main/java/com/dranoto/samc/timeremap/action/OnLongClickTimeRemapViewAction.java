/*
 * On a long press, casts the context straight to the time remap activity and passes it to the
 * image-capture utility; any other context type throws ClassCastException.
 */
package com.dranoto.samc.timeremap.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.SamcUtil;

public class OnLongClickTimeRemapViewAction extends ViewAction {
	private final static String TAG = "com.dranoto.samc.splitandtrim.action.OnLongClickTimeRemapViewAction";

	@Override
	public void execute(Context context) {
		SamcUtil.onCaptureImagesForTimeRemapActivityLongTouch((TimeRemapActivity)context);
	}
}
