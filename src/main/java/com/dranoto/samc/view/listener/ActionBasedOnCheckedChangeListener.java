/*
 * Pushes the shared ViewAction whenever a compound button is checked or unchecked. It passes the
 * button and this listener's fixed resolution value. The one-argument constructor leaves that
 * value at 0.
 */
package com.dranoto.samc.view.listener;

import android.widget.CompoundButton;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;

public class ActionBasedOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private ViewAction action;

    private int         value;

    public ActionBasedOnCheckedChangeListener(ViewAction action) {
        this.action = action;
    }

    public ActionBasedOnCheckedChangeListener(int value, ViewAction action) {
        this.value = value;
        this.action = action;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        action.setView(compoundButton);
        action.setResolution(value);
        Action.INVOKER.push(compoundButton.getContext(), action);
    }
}
