/*
 * Adapts item clicks of an AdapterView to the action system: each click fills one shared action
 * with the click's details and pushes it to the invoker.
 */
package com.dranoto.samc.view.listener;

import android.view.View;
import android.widget.AdapterView;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.AdapterViewItemAction;

/**
 * Gives the action the clicked item view, its AdapterView and position, then dispatches it.
 */
public class ActionBasedOnItemClickListener implements AdapterView.OnItemClickListener {

    private static final String TAG = ActionBasedOnItemClickListener.class.getName();

    private AdapterViewItemAction action;

    public ActionBasedOnItemClickListener(AdapterViewItemAction action) {
        this.action = action;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The same action object serves every click, so its view, adapter view and position are
        // overwritten before each push; the item view supplies the context.
        action.setView(view);
        action.setAdapterView(adapterView);
        action.setPosition(position);
        Action.INVOKER.push(view.getContext(), action);
    }
}
