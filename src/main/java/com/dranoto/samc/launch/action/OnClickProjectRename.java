/*
 * Shows the rename dialog only when the tapped view's parent has an id equal to the pager's
 * current page index, so a tap inside any other page does nothing.
 */
package com.dranoto.samc.launch.action;

import android.content.Context;
import android.view.View;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickProjectRename extends ViewAction{

    @Override
    public void execute(Context context) {
        LaunchActivity launchActivity = ContextUtil.toLaunchActivity(context);

        int currentIndex = launchActivity.getFramePagerContainer().getViewPager().getCurrentItem();
        View tappedView = getView();
        View viewContainer = ( (View) tappedView.getParent());
        if (viewContainer.getId() == currentIndex){
            launchActivity.showRenameDialog();
        }

    }

}
