package com.dranoto.samc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of one credit in the export screen's credit list. The selected credit is marked by
 * its background, which the export screen sets.
 */
public class CreditItemView extends ImageView {

    /**
     * Only the inflation constructor exists, so the view has to come from a layout.
     */
    public CreditItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
