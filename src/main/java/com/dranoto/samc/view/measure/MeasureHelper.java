package com.dranoto.samc.view.measure;

import android.view.View;

/**
 * Replaces the measure specs a view receives from its parent before the view measures itself.
 */
public interface MeasureHelper {

    /**
     * Returns the specs the view measures with. A helper may pass a dimension through unchanged,
     * as the timeline padding does with height.
     */
    MeasureSpecValue calculateMeasureSpecValue(View view, int widthMeasureSpec, int heightMeasureSpec);

    /**
     * The pair of measure specs the view measures with.
     */
    class MeasureSpecValue {
        /**
         * Public and mutable; nothing keeps the two specs consistent.
         */
        public int widthMeasureSpec;
        public int heightMeasureSpec;

        public MeasureSpecValue(int widthMeasureSpec, int heightMeasureSpec) {
            this.widthMeasureSpec = widthMeasureSpec;
            this.heightMeasureSpec = heightMeasureSpec;
        }
    }
}
