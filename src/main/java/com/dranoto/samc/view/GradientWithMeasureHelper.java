/*
 * A view that, like the FrameLayout variant, lets a MeasureHelper rewrite its measure specs. It
 * draws a black-to-transparent fade 500 px wide at the left edge and a mirrored fade at the right
 * edge, so content beneath darkens toward both sides. Both drawables are built anew on every draw.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dranoto.samc.view.measure.MeasureHelper;

public class GradientWithMeasureHelper extends View {

    private MeasureHelper measureHelper;

    public GradientWithMeasureHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GradientWithMeasureHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientWithMeasureHelper(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureHelper != null) {
            MeasureHelper.MeasureSpecValue measureSpecValue = measureHelper.calculateMeasureSpecValue(this, widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(measureSpecValue.widthMeasureSpec, measureSpecValue.heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMeasureHelper(MeasureHelper measureHelper) {
        this.measureHelper = measureHelper;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both fades share these colors; the orientation decides which end is black.
        int[] colors = {Color.BLACK,Color.TRANSPARENT};
        GradientDrawable gradientDrawableLeft=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors);
        gradientDrawableLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        Rect rectLeft=new Rect();
        // Fixed 500 px width regardless of the view size; on a view narrower than 1000 px the two
        // fades overlap.
        rectLeft.set(0,0,500,getHeight());
        gradientDrawableLeft.setBounds(rectLeft);
        gradientDrawableLeft.draw(canvas);

        GradientDrawable gradientDrawableRight=new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,colors);
        gradientDrawableRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawableRight.setDither(true);
        Rect rect=new Rect();
        // The right fade starts 500 px from the right edge and runs to it.
        rect.set(getWidth()-500,0,getWidth(),getHeight());
        gradientDrawableRight.setBounds(rect);
        gradientDrawableRight.draw(canvas);

        super.onDraw(canvas);
    }
}
