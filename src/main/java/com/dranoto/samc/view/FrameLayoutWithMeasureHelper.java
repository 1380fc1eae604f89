/*
 * A FrameLayout whose incoming measure specs can be rewritten by a MeasureHelper before
 * FrameLayout measures itself and its children. Without a helper it measures exactly as a plain
 * FrameLayout.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dranoto.samc.view.measure.MeasureHelper;

public class FrameLayoutWithMeasureHelper extends FrameLayout {
    private static final String TAG = FrameLayoutWithMeasureHelper.class.getName();
    private MeasureHelper measureHelper;

    public FrameLayoutWithMeasureHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FrameLayoutWithMeasureHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutWithMeasureHelper(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureHelper != null) {
            // The helper receives this view and the parent's specs, and the specs it returns
            // replace them.
            MeasureHelper.MeasureSpecValue measureSpecValue = measureHelper.calculateMeasureSpecValue(this, widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(measureSpecValue.widthMeasureSpec, measureSpecValue.heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public void setMeasureHelper(MeasureHelper measureHelper) {
        // No layout is requested here, so a new helper takes effect from the next measure pass.
        this.measureHelper = measureHelper;
    }
}
