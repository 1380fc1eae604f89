/*
 * An image view for one timeline clip that carries its VideoItem. It uses a rounded background
 * with padding of half the corner size, and paints that background again over the image after
 * drawing it.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dranoto.samc.R;
import com.dranoto.samc.item.VideoItem;

public class TimelineItemVew extends ImageViewWithMeasureHelper {

    private VideoItem mClipItem;

    public TimelineItemVew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TimelineItemVew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimelineItemVew(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.btn_rounded_bg);
        int dimension = getResources().getDimensionPixelSize(R.dimen.item_background_corner) / 2;
        // Half the corner dimension insets the image, e.g. a 16 px corner gives 8 px of padding on
        // each side.
        setPadding(dimension, dimension, dimension, dimension);
    }


    public VideoItem getClipItem() {
        return mClipItem;
    }

    public void setClipItem(VideoItem clipItem) {
        mClipItem = clipItem;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-applies the current edges through setFrame whenever the size changes.
        setFrame(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.save();

        super.onDraw(canvas);

        canvas.restore();

        if (getBackground() != null) {
            Drawable d = getBackground();
            // Drawn after the image, so the background paints over the image rather than only
            // under it.
            d.draw(canvas);
        }
    }

}
