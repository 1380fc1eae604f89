/*
 * A plain View whose measure specs a MeasureHelper can replace before the default measuring runs,
 * so a caller can fix the size from outside the view.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dranoto.samc.view.measure.MeasureHelper;

public class ViewWithMeasureHelper extends View {
    private static final String TAG = ViewWithMeasureHelper.class.getCanonicalName();
    private MeasureHelper measureHelper;

    public ViewWithMeasureHelper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewWithMeasureHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewWithMeasureHelper(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a helper the parent's specs pass through; with one, its returned pair replaces
        // them on every pass, so it can read layout state that changes between passes.
        if( measureHelper != null){
            MeasureHelper.MeasureSpecValue measureSpecValue = measureHelper.calculateMeasureSpecValue(this, widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(measureSpecValue.widthMeasureSpec, measureSpecValue.heightMeasureSpec);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMeasureHelper(MeasureHelper measureHelper) {
        this.measureHelper = measureHelper;
    }
}
