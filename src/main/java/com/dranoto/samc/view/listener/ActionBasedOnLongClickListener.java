/*
 * Pushes the shared ViewAction on a long click.
 */
package com.dranoto.samc.view.listener;

import android.view.View;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;

public class ActionBasedOnLongClickListener implements View.OnLongClickListener {

    private static final String TAG = "com.dranoto.samc.view.listener.ActionBasedOnClickListener";

    private ViewAction          action;

    public ActionBasedOnLongClickListener(ViewAction action) {
        this.action = action;
    }

    @Override
    public boolean onLongClick(View view) {
        action.setView(view);
        Action.INVOKER.push(view.getContext(), action);
        // Returning true consumes the long click.
        return true;
    }
}
