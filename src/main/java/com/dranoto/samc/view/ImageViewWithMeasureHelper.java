/*
 * Measures an ImageView through an optional MeasureHelper. When a helper is set, it turns the
 * parent's specs into new ones, which ImageView then measures against. Without a helper, the specs
 * pass through unchanged.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dranoto.samc.view.measure.MeasureHelper;

public class ImageViewWithMeasureHelper extends ImageView{

    private MeasureHelper measureHelper;

    public ImageViewWithMeasureHelper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageViewWithMeasureHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithMeasureHelper(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureHelper.MeasureSpecValue measureSpecValue = null;
        if(measureHelper != null) {
            measureSpecValue = measureHelper.calculateMeasureSpecValue(this, widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(measureSpecValue.widthMeasureSpec, measureSpecValue.heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Setting the helper does not request a new layout, so it only takes effect on the next
     * measure pass.
     */
    public void setMeasureHelper(MeasureHelper measureHelper) {
        this.measureHelper = measureHelper;
    }
}
