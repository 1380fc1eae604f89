package com.dranoto.samc.action;

import android.widget.AdapterView;

import java.lang.ref.WeakReference;

/**
 * A view action that also carries the clicked list position and its AdapterView. The AdapterView
 * is held weakly, like the view.
 */
public abstract class AdapterViewItemAction extends ViewAction {

    /**
     * The adapter position of the click; it is 0 until set.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private WeakReference<AdapterView<?>> adapterView;

    public void setAdapterView(AdapterView<?> adapterView) {
        // Held weakly so a kept action does not keep the list view, and the context it holds,
        // alive.
        this.adapterView = new WeakReference<AdapterView<?>>(adapterView);
    }

    /**
     * Throws NullPointerException if setAdapterView was never called. Returns null once the view
     * has been collected.
     */
    public AdapterView<?> getAdapterView() {
        return adapterView.get();
    }
}
