/*
 * Handles the zoom-out of the time remap list and keeps the video position and the current-time
 * label in step with the speed segment handle. collapseBar animates the list back to fixed item
 * widths and then tells the segment view to zoom out. seekVideo maps the handle's fractional
 * position to a microsecond time inside the split interval and seeks the engine there. It then
 * passes the timeline time to updateCurrentTime, which formats it either as plain time or, during
 * a long click, with a frame number.
 */
package com.dranoto.samc.util;

import android.animation.LayoutTransition;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.view.MultiSegmentView;

public class ZoomingUtils {

    private static final String TAG = ZoomingUtils.class.getName();
    public static void collapseBar(final TimeRemapActivity timeRemapActivity) {
        SamcUtil.lastRequestId = System.currentTimeMillis();
        final LinearLayout timeRemapListView = timeRemapActivity.getTimeRemapListView();
        LayoutTransition transition = new LayoutTransition();
        timeRemapListView.setLayoutTransition(transition);
        timeRemapListView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // The transition is detached again once its last change has ended, so later layout changes
        // of the list are not animated.
        timeRemapListView.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                if (!transition.isRunning()) {
                    timeRemapListView.setLayoutTransition(null);
                }
            }
        });

        int count = timeRemapListView.getChildCount();
        DisplayMetrics metrics = new DisplayMetrics();
        timeRemapActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width for unselected items, the screen width divided by 7.8; e.g. a 1080 px screen gives
        // 138 px.
        int listItemLarge = (int) (metrics.widthPixels / 7.8);
        // With seven or fewer children no widths change and the segment view is not zoomed out.
        if (count <= 7) return;
        for (int i = 0; i < count; i++) {
            View timeRemapItemView = ((ViewGroup) timeRemapListView.getChildAt(i)).getChildAt(0);
            ViewGroup.LayoutParams layoutParams = timeRemapItemView.getLayoutParams();
            if (timeRemapItemView.isSelected()) {
                // The selected item collapses to zero width while every other item takes the fixed
                // width.
                layoutParams.width = 0;
            } else {
                layoutParams.width = listItemLarge;
            }
            timeRemapItemView.setLayoutParams(layoutParams);
        }
        timeRemapActivity.getViewSpeedSegment().setZoomOut();
    }

    public static void seekVideo(final TimeRemapActivity timeRemapActivity) {
        SamcApplication samcApplication = ContextUtil.toSamcApplication(timeRemapActivity);
        VideoItem item = samcApplication.getCurrentProject().getCurrentEditVideoItem();
        float currentTouchHandelPosition = timeRemapActivity.getViewSpeedSegment().getCurrentTouchHandelPosition();
        // The time is in microseconds: e.g. a start of 2000 ms, a duration of 10000 ms and the
        // handle at 0.25 give 1000 * 2000 + 1000 * 10000 * 0.25 = 4,500,000.
        long time = (long) (1000 * item.getSplitInterval().getStartTimeMs() + 1000 * item.getSplitInterval().getDuration() * currentTouchHandelPosition);
        samcApplication.getSamcEngine().seekVideo(timeRemapActivity, item, timeRemapActivity.getSurfaceView().getHolder(), time);
        // Timeline time at the handle, converted from milliseconds to microseconds to match
        // updateCurrentTime.
        long timelineDuration = item.getTimelineDurationAt(currentTouchHandelPosition) * 1000L;
        ZoomingUtils.updateCurrentTime(timeRemapActivity, timelineDuration);
    }

    public static void updateCurrentTime(final TimeRemapActivity timeRemapActivity, long timeline) {
        VideoItem videoItem = timeRemapActivity.getSamcApplication().getCurrentProject().getVideoItems().get(timeRemapActivity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
        MultiSegmentView multiSegmentView = timeRemapActivity.getViewSpeedSegment();
        // timeline is in microseconds: it is divided by 1000 for the plain format and passed whole
        // to the frame-number format during a long click.
        if (!multiSegmentView.isLongClicked()) {
            timeRemapActivity.getTextCurrentTime().setText(SamcUtil.ConvertMSToTimeFormat((long) (timeline / 1000.0)));
        } else {
            timeRemapActivity.getTextCurrentTime().setText(SamcUtil.ConvertUSToTimeFormatWithFrameNum(timeline, videoItem));
        }
    }
}
