package com.dranoto.samc.view.measure;

import android.view.View;

import com.dranoto.samc.view.TimelineView;

/**
 * Makes a padding view at either end of the timeline half as wide as the timeline, so that at
 * either scroll end the first or last clip edge sits under the centre play bar.
 */
public class TimelinePaddingMeasureHelper implements MeasureHelper {

    /**
     * Held so its width can be read on each measure pass.
     */
    private final TimelineView timelineView;

    public TimelinePaddingMeasureHelper(TimelineView timelineView) {
        this.timelineView = timelineView;
    }

    @Override
    public MeasureSpecValue calculateMeasureSpecValue(View view, int widthMeasureSpec, int heightMeasureSpec) {
        // The timeline's children are measured before the timeline records its own width, so on
        // the first pass the screen width (the timeline spans the portrait screen) stands in.
        int timelineWidth = timelineView.getMeasuredWidth();
        if (timelineWidth == 0) {
            timelineWidth = timelineView.getResources().getDisplayMetrics().widthPixels;
        }
        // Example: a 1080 px timeline gives 540 px of padding at each end, and odd widths round
        // down. The height spec passes through untouched.
        return new MeasureSpecValue(View.MeasureSpec.makeMeasureSpec(timelineWidth / 2, View.MeasureSpec.EXACTLY),
                heightMeasureSpec);
    }
}
