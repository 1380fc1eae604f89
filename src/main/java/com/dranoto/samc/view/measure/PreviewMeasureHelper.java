package com.dranoto.samc.view.measure;

import android.view.View;

/**
 * Sizes a preview frame as a 16:9 box across the offered width, the shape of the 1280x720
 * preview.
 */
public class PreviewMeasureHelper implements MeasureHelper {

    public PreviewMeasureHelper() {
    }

    @Override
    public MeasureSpecValue calculateMeasureSpecValue(View view, int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is ignored. An UNSPECIFIED width spec may carry size 0, which
        // gives a 0x0 box.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example: 1080 px wide gives 607 px high, because integer division rounds down.
        int height = width * 9 / 16;
        return new MeasureSpecValue(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
