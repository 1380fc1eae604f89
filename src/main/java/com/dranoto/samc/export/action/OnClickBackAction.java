/*
 * Back-button handler for the export screen: it pauses the preview, clears any credit chosen for
 * export, unchecks the play/pause toggle and then closes the activity.
 */
package com.dranoto.samc.export.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickBackAction extends ViewAction {

	@Override
	public void execute(Context context) {

		ExportActivity exportActivity = ContextUtil.toExportActivity(context);

		exportActivity.getVideoView().pause();
		exportActivity.getSamcApplication().getCreditStore().setExportCreditDetail(null);
		exportActivity.getButtonPlayPause().setChecked(false);
		exportActivity.finish();
	}
}
