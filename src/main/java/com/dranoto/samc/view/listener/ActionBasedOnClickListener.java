/*
 * Pushes the shared ViewAction on every click, with the clicked view attached.
 */
package com.dranoto.samc.view.listener;

import android.view.View;

import com.dranoto.samc.R;
import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;

public class ActionBasedOnClickListener implements View.OnClickListener {

    private static final String TAG = ActionBasedOnClickListener.class.getName();

    private ViewAction          action;

    public ActionBasedOnClickListener(ViewAction action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.setView(view);
        // The three resolution checkboxes map to resolution 0, 1 and 2. Other ids leave whatever
        // resolution the action already holds.
        switch (view.getId()) {
            case R.id.resolution_chk_720p:
                action.setResolution(0);
                break;
            case R.id.resolution_chk_1080p_30fps:
                action.setResolution(1);
                break;
            case R.id.resolution_chk_1080p_60fps:
                action.setResolution(2);
                break;
        }
        Action.INVOKER.push(view.getContext(), action);
    }
}
