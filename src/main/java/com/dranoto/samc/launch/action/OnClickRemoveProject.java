/*
 * Starts deleting the project on the pager's current page: it records that page index as the
 * removing-project index in the project service, then shows the delete dialog.
 */
package com.dranoto.samc.launch.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickRemoveProject extends ViewAction {

	@Override
	public void execute(Context context) {
		LaunchActivity launchActivity = ContextUtil.toLaunchActivity(context);

		int currentIndex = launchActivity.getFramePagerContainer().getViewPager().getCurrentItem();
		// Stored before the dialog opens; showDeleteDialog takes no index, so the pending index is
		// kept only in the project service.
		launchActivity.getSamcApplication().getProjectService().setRemovingProjectIndex(currentIndex);

		launchActivity.showDeleteDialog();

	}
}
