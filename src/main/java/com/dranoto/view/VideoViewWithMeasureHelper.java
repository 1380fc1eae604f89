/*
 * Lets a VideoView be sized by a pluggable MeasureHelper, which rewrites the parent's measure
 * specs before VideoView measures with them.
 */
package com.dranoto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.dranoto.samc.view.measure.MeasureHelper;

/**
 * VideoView whose measure specs can be replaced by an optional helper before normal measuring.
 */
public class VideoViewWithMeasureHelper extends VideoView {

    /**
     * Null until setMeasureHelper is called; setting it back to null restores plain VideoView
     * measuring.
     */
    private MeasureHelper measureHelper;

    public VideoViewWithMeasureHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoViewWithMeasureHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewWithMeasureHelper(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a helper it measures exactly like a plain VideoView.
        if (measureHelper != null) {
            // For example, PreviewMeasureHelper turns an offered width of 1080 px into exact specs
            // of 1080 by 607, which VideoView then measures with.
            MeasureHelper.MeasureSpecValue measureSpecValue = measureHelper.calculateMeasureSpecValue(this, widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(measureSpecValue.widthMeasureSpec, measureSpecValue.heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The new helper applies only from the next measure pass; this does not request a layout
     * itself.
     */
    public void setMeasureHelper(MeasureHelper measureHelper) {
        this.measureHelper = measureHelper;
    }
}
