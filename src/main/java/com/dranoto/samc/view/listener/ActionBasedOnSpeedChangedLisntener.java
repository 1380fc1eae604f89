/*
 * Pushes the shared ViewAction, with the selector view attached, whenever the speed selector
 * reports a speed change.
 */
package com.dranoto.samc.view.listener;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.view.SpeedSelectorView;

public class ActionBasedOnSpeedChangedLisntener implements SpeedSelectorView.OnSpeedChangedLisntener {

    private ViewAction viewAction;

    public ActionBasedOnSpeedChangedLisntener(ViewAction viewAction) {
        this.viewAction = viewAction;
    }

    @Override
    public void onSpeedChanged(SpeedSelectorView view) {
        viewAction.setView(view);
        Action.INVOKER.push(view.getContext(), viewAction);
    }
}
