/*
 * Base for drag commands that carry the View and DragEvent they act on, holding both only through
 * weak references so the action does not keep them alive.
 */
package com.dranoto.samc.action;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;

import java.lang.ref.WeakReference;

abstract public class DragAction implements ActionDragEvent {

    private WeakReference<View> view;

    public void setView(View view) {
        this.view = new WeakReference<>(view);
    }

    /**
     * setView must run first, since the field starts null; once the View has been
     * garbage-collected this returns null.
     */
    public View getView() {
        return view.get();
    }

    private WeakReference<DragEvent> event;

    public void setDragEvent(DragEvent event) {
        this.event = new WeakReference<>(event);
    }

    public DragEvent getDragEvent() {
        // Same rule as getView: setDragEvent must run first, and the result can be null after
        // collection.
        return event.get();
    }

    @Override
    abstract public boolean execute(Context context);
}
