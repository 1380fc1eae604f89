/*
 * Bridges a video item's time remap list and the speed segment bar on the time remap screen.
 * setTimeRemapSegments turns each remap's start and end times into a segment rectangle whose
 * horizontal edges are fractions of the split interval. setTimeRemapValues reverses that for the
 * selected segment and saves the remap through the project service. The two total-time methods
 * write to the same total-time text: one writes the whole item's timeline duration, the other the
 * selected segment's length scaled by its remap value. Segment index i and remap index i must
 * refer to the same remap, because one selection index is used on both lists.
 */
package com.dranoto.samc.util;

import android.content.Context;
import android.graphics.RectF;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.view.MultiSegmentView;

import java.util.ArrayList;
import java.util.List;

public class TimeRemapUtils {

    public static void setTimeRemapSegments(Context context) {
        TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(context);
        // The item is picked by the project's split/time remap selection index, not by the current
        // edit item that the other methods below use.
        VideoItem videoItem = timeRemapActivity.getSamcApplication().getCurrentProject().getVideoItems().get(timeRemapActivity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
        List<TimeRemap> positionAndTimeRemap = videoItem.getTimeRemapPositionsAndValue();
        Interval splitInterval = videoItem.getSplitInterval();
        final long duration = splitInterval.getDuration();
        //update split interval segment according to time remap values
        float start = splitInterval.getStartTimeMs();
        MultiSegmentView multiSegmentView = timeRemapActivity.getViewSpeedSegment();
        List<MultiSegmentView.Segment> segments = new ArrayList<>();
        for (final TimeRemap timeRemap : positionAndTimeRemap) {
            float segStart = timeRemap.getStartTimeMs();
            // Despite its name this is the remap's end measured from the interval start, and it
            // becomes the rectangle's right edge, not a width.
            float segLen = timeRemap.getEndTimeMs() - start;
            MultiSegmentView.Segment segment = new MultiSegmentView.Segment() {
                @Override
                public String getString() {
                    return timeRemap.getRemapType().stringValue2;
                }

                @Override
                public float getMin() {
                    // Minimum segment width as a fraction of the interval: minDuration is
                    // multiplied by 1000 to match the millisecond duration, e.g. 2 * 1000 / 8000 =
                    // 0.25.
                    return timeRemap.getRemapType().minDuration * 1f * 1000 / duration;
                }
            };
            // Example: an interval of 1000–9000 ms and a remap of 3000–5000 ms give left (3000 -
            // 1000) / 8000 = 0.25 and right 4000 / 8000 = 0.5; top and bottom span the full
            // height.
            segment.seg = new RectF((segStart - start) / duration, 0, segLen / duration, 1f);
            segments.add(segment);
        }
        multiSegmentView.setSegments(segments);
        // Long-touch zooming is offered only when the interval is longer than 8 seconds.
        multiSegmentView.setEnableLongTouchZooming(splitInterval.getDuration() > 8000L);
    }

    public static void setTimeRemapValues(Context context) {
        TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(context);
        MultiSegmentView multiSegmentView = timeRemapActivity.getViewSpeedSegment();
        int currentSelection = multiSegmentView.getCurrentSelection();
        // A negative selection means no segment is selected, so nothing is written back.
        if (currentSelection >= 0) {
            VideoItem videoItem = timeRemapActivity.getSamcApplication().getCurrentProject().getCurrentEditVideoItem();
            TimeRemap segment0 = videoItem.getTimeRemapPositionsAndValue().get(currentSelection);
            Interval splitInterval = videoItem.getSplitInterval();
            long startTimeMs = splitInterval.getStartTimeMs();
            long duration = splitInterval.getDuration();
            MultiSegmentView.Segment segment = multiSegmentView.getSegments().get(currentSelection);
            // Converts the normalized edges back to absolute milliseconds; with the example above,
            // left 0.25 on a 1000 ms start and an 8000 ms duration gives 3000.
            segment0.setStartTimeMs(startTimeMs + segment.seg.left * duration);
            segment0.setEndTimeMs(startTimeMs + segment.seg.right * duration);
            // The remap object is changed in place before it is passed to the project service, so
            // the in-memory list already holds the new times.
            timeRemapActivity.getSamcApplication().getProjectService().updateTimeRemapItem(timeRemapActivity.getSamcApplication().getCurrentProject(), videoItem, segment0);
        }
    }

    public static void updateTotalTime(Context context) {
        TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(context);
        SamcApplication samcApplication = ContextUtil.toSamcApplication(context);
        VideoItem videoItem = samcApplication.getCurrentProject().getCurrentEditVideoItem();
        timeRemapActivity.getTextTotalTime().setText(SamcUtil.ConvertMSToTimeFormat(videoItem.getTimelineDuration()));
    }

    public static void updateTotalTimeForSelection(Context context) {
        TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(context);
        SamcApplication samcApplication = ContextUtil.toSamcApplication(context);
        VideoItem videoItem = samcApplication.getCurrentProject().getCurrentEditVideoItem();
        MultiSegmentView multiSegmentView = timeRemapActivity.getViewSpeedSegment();
        int currentSelection = multiSegmentView.getCurrentSelection();
        if (currentSelection >= 0) {
            MultiSegmentView.Segment segment = multiSegmentView.getSegments().get(currentSelection);
            long duration = videoItem.getSplitInterval().getDuration();
            TimeRemap timeRemap = videoItem.getTimeRemapPositionsAndValue().get(currentSelection);
            // The segment length in ms is divided by the remap's nativeValue and multiplied by
            // 100, so a nativeValue of 100 leaves it unchanged; e.g. 8000 * 0.25 / 50 * 100 =
            // 4000.
            long timeline = (long) (duration * segment.seg.width() / timeRemap.getRemapType().nativeValue * 100);
            timeRemapActivity.getTextTotalTime().setText(SamcUtil.ConvertMSToTimeFormat(timeline));
        }
    }
}
