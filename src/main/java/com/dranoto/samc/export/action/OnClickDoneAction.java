/*
 * Done-button handler for the export screen, doing the same steps as back: it pauses the preview,
 * clears the export credit, unchecks play/pause and then closes the activity.
 */
package com.dranoto.samc.export.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickDoneAction extends ViewAction {

	@Override
	public void execute(Context context) {

		ExportActivity exportActivity = ContextUtil.toExportActivity(context);

		exportActivity.getVideoView().pause();
		exportActivity.getSamcApplication().getCreditStore().setExportCreditDetail(null);
		exportActivity.getButtonPlayPause().setChecked(false);
		exportActivity.finish();
	}

}
