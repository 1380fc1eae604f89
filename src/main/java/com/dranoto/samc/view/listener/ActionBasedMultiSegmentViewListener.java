/*
 * Turns gestures on the time-remap screen's multi-segment timeline into seeking and editing.
 * Pointer and trim-handle presses and drags seek the video. Releasing a trim handle commits the
 * remap values and collapses the zoom bar. Drags and selection changes also recompute which speed
 * types the speed selector may offer. View positions are fractions of the current video item's
 * split interval and become milliseconds as start + duration × fraction. Two helpers apply the
 * speed limits. One uses each type's default duration, for adding a new remap. The other uses
 * minimum duration, for an existing remap, and then re-selects that remap's own type.
 */
package com.dranoto.samc.view.listener;

import android.view.View;

import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.TimeRemapUtils;
import com.dranoto.samc.util.ZoomingUtils;
import com.dranoto.samc.view.MultiSegmentView;
import com.dranoto.samc.view.SpeedSelectorView;

import java.util.List;

public class ActionBasedMultiSegmentViewListener implements MultiSegmentView.OnMultiSegmentActionListener {

    @SuppressWarnings("unused")
    private static final String TAG = ActionBasedMultiSegmentViewListener.class.getName();

    @Override
    public void onCurrentPointerDown(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        ZoomingUtils.seekVideo(parent);
    }

    @Override
    public void onCurrentPointerScroll(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        ZoomingUtils.seekVideo(parent);

        // The cursor has moved, so the free gap around it is re-measured to decide whether the add
        // button is enabled.
        checkAndChangeAddButtonAndSpeedSelector(parent);
    }

    @Override
    public void onCurrentPointerUp(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        // Releasing only collapses the zoom bar; no seek is needed because the last scroll already
        // seeked.
        ZoomingUtils.collapseBar(parent);
    }

    @Override
    public void onTrimLeftDown(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        ZoomingUtils.seekVideo(parent);
    }

    @Override
    public void onTrimLeftScroll(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        ZoomingUtils.seekVideo(parent);
        // The same selection index is used for the view's segments and the item's remap list, so
        // both lists must stay in the same order.
        int selection = view.getCurrentSelection();
        MultiSegmentView.Segment seg = (MultiSegmentView.Segment) view.getSegments().get(selection);

        VideoItem item = ContextUtil.toSamcApplication(view.getContext()).getCurrentProject().getCurrentEditVideoItem();

        List<TimeRemap> l = item.getTimeRemapPositionsAndValue();

        Interval useInterval = item.getSplitInterval();

        long length = useInterval.getDuration();

        // The left handle's fraction becomes milliseconds, e.g. duration 10000 ms, start 2000 ms
        // and left 0.25 give 4500 ms.
        long trimLeftRemapValue = (long) (length * seg.seg.left + useInterval.getStartTimeMs());

        // The right bound is the start of the next remap, or the end of the split interval for the
        // last one; with three remaps and selection 2, index 3 is not below size 3, so the
        // interval end is used.
        int index = selection + 1;
        float trimRightRemapValue = l.size() > index ? l.get(index).getStartTimeMs() : useInterval.getStartTimeMs()
                + useInterval.getDuration();

        // The span from the dragged left edge to that bound limits which speeds stay selectable,
        // and the selected remap supplies the type to re-select.
        setMinSelection(parent.getViewSpeedSelector(), trimRightRemapValue - trimLeftRemapValue, l.get(selection));

        TimeRemapUtils.updateTotalTimeForSelection(view.getContext());
    }

    @Override
    public void onTrimLeftUp(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        // Values are committed before the total is recomputed, so the total reflects the released
        // handle.
        TimeRemapUtils.setTimeRemapValues(parent);

        ZoomingUtils.collapseBar(parent);

        TimeRemapUtils.updateTotalTimeForSelection(view.getContext());

    }

    @Override
    public void onTrimRightDown(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        ZoomingUtils.seekVideo(parent);
    }

    @Override
    public void onTrimRightScroll(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        ZoomingUtils.seekVideo(parent);

        // Unlike the left handle, dragging the right one does not re-limit the speed selector;
        // only the selection's total time is refreshed.
        TimeRemapUtils.updateTotalTimeForSelection(view.getContext());

    }

    @Override
    public void onTrimRightUp(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        TimeRemapUtils.setTimeRemapValues(parent);

        ZoomingUtils.collapseBar(parent);

        TimeRemapUtils.updateTotalTimeForSelection(view.getContext());

    }

    @Override
    public void onCurrentSelectionChanged(MultiSegmentView view) {
        TimeRemapActivity parent = ContextUtil.toTimeRemapActivity(view.getContext());

        ZoomingUtils.seekVideo(parent);

        // The selection is read from the activity's speed segment view; a negative value means no
        // segment is selected.
        int seg = parent.getViewSpeedSegment().getCurrentSelection();

        parent.getRemoveTimeRemapButton().setEnabled(seg >= 0);

        if (seg >= 0) {
            VideoItem item = parent.getSamcApplication().getCurrentProject().getCurrentEditVideoItem();

            List<TimeRemap> l = item.getTimeRemapPositionsAndValue();

            TimeRemap remap = l.get(seg);

            SpeedSelectorView speedSelectorView = parent.getViewSpeedSelector();

            Interval useInterval = item.getSplitInterval();

            int index = seg + 1;
            float trimRightRemapValue = l.size() > index ? l.get(index).getStartTimeMs() : useInterval.getStartTimeMs()
                    + useInterval.getDuration();

            // The available span runs from this remap's start to the next remap's start or the
            // interval end, as in onTrimLeftScroll.
            setMinSelection(speedSelectorView, trimRightRemapValue - remap.getStartTimeMs(), remap);

            TimeRemapUtils.updateTotalTimeForSelection(view.getContext());

            // A new remap cannot be added while an existing segment is selected.
            parent.getAddTimeRemapButton().setEnabled(false);
        } else {
            // With nothing selected, the total covers the whole item, and the add button depends
            // on whether the cursor sits in a large enough gap.
            TimeRemapUtils.updateTotalTime(view.getContext());

            checkAndChangeAddButtonAndSpeedSelector(parent);
        }
    }

    /**
     * Finds the free gap holding the cursor and enables the add button only if the rest of that
     * gap, from the cursor onward, is at least the X14 type's default duration; the duration is in
     * seconds and is scaled by 1000 to compare with milliseconds.
     */
    public static void checkAndChangeAddButtonAndSpeedSelector(TimeRemapActivity parent) {
        float pos = parent.getViewSpeedSegment().getCurrentPositionPointer();

        VideoItem item = parent.getSamcApplication().getCurrentProject().getCurrentEditVideoItem();
        Interval useInterval = item.getSplitInterval();
        long length = useInterval.getDuration();
        // E.g. pointer 0.5 over an 8000 ms interval starting at 1000 ms gives 5000 ms.
        float currentPositionMs = (float) (length * pos + useInterval.getStartTimeMs());

        List<TimeRemap> l = item.getTimeRemapPositionsAndValue();

        // -2: cursor lies after every remap, -1: cursor lies inside a remap
        float remain = -2;

        if (!l.isEmpty()) {
            // Check if mid of line is intersect with cursor
            // When 1st remapValue not start at split interval left-most.
            float left = 0;
            // Remaps are walked in list order. Each pass tests the gap before remap i, [left,
            // start], and then the remap itself, [start, end]. Example: remaps 2000–4000 and
            // 6000–7000 with the cursor at 5000. Pass 0 matches neither range and sets left to
            // 4000. Pass 1 finds 5000 in [4000, 6000], so remain is 1000.
            for (int i = 0; i < l.size(); i++) {
                TimeRemap remap = l.get(i);

                float right = (float) remap.getStartTimeMs();
                if (currentPositionMs >= left && currentPositionMs <= right) {
                    remain = right - currentPositionMs;
                    break;
                }

                left = (float) remap.getEndTimeMs();

                if (currentPositionMs >= right && currentPositionMs <= left) {
                    remain = -1;
                    break;
                }
            }

            // Check if last of line is intersect with cursor
            if (remain == -2) {
                // After the last remap, the gap extends to the interval end; a cursor beyond it
                // leaves remain at -2, so the button stays disabled.
                float right = (float) useInterval.getEndTimeMs();

                if (currentPositionMs >= left && currentPositionMs <= right) {
                    remain = right - currentPositionMs;
                }
            }
        } else {
            // When no current remap value
            float right = (float) useInterval.getEndTimeMs();

            // Without remaps, everything from the cursor to the interval end is free.
            remain = right - currentPositionMs;

        }

        boolean enable = remain >= TimeRemap.TimeRemapType.X14.defaultDuration * 1000;
        parent.getAddTimeRemapButton().setEnabled(enable);

        if (enable) {
            // The speed selector is only re-limited when adding is possible.
            setMinSelectionDefault(parent.getViewSpeedSelector(), remain);
        }

    }

    /**
     * Sets the minimum selectable speed from the first type whose default duration fits in
     * the remaining gap, then keeps the current selection above that minimum.
     */
    private static boolean setMinSelectionDefault(SpeedSelectorView viewSpeedSelector, float remain) {
        TimeRemap.TimeRemapType[] arr = TimeRemap.TimeRemapType.values();

        // The minimum index is the one before the first type whose default duration fits; if types
        // 0 and 1 do not fit and type 2 does, min is 1 and selection starts at 2.
        int default_min = arr.length;
        for (int i = 0; i < arr.length; i++) {
            // >= as for the add button: with exactly a default length left (a 1 s clip) nothing
            // fitted, every choice was hidden and the selection went past the list (crash).
            if (remain >= arr[i].defaultDuration * 1000) {
                default_min = i - 1;
                break;
            }
        }

        final int min = default_min;

        // The target is computed before setMinSelection changes the view, so it is at least the
        // first fitting type and keeps a higher current choice.
        final int select = Math.max(min + 1, viewSpeedSelector.getCurrentSelection());

        boolean result = viewSpeedSelector.setMinSelection(default_min);
        if (result) {
            // When setMinSelection reports a change, the selection is applied after the next
            // layout; the listener removes itself first, so it runs once.
            viewSpeedSelector.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    viewSpeedSelector.removeOnLayoutChangeListener(this);
                    viewSpeedSelector.setCurrentSelection(select);
                }
            });
        }

        return result;
    }

    /**
     * Limits the selectable speeds to types whose minimum duration fits in the given span, then
     * re-selects the remap's own type by its natural index, either after the next layout or at
     * once.
     */
    private static boolean setMinSelection(SpeedSelectorView speedSelectorView, float duration, final TimeRemap timeRemap) {
        TimeRemap.TimeRemapType[] arr = TimeRemap.TimeRemapType.values();

        int min = arr.length;
        for (int i = 0; i < arr.length; i++) {
            // Compared as float milliseconds; minDuration is in seconds.
            if (duration >= arr[i].minDuration * 1000.0F) {
                min = i - 1;
                break;
            }
        }

        boolean result = speedSelectorView.setMinSelection(min);
        if (result) {
            speedSelectorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    speedSelectorView.removeOnLayoutChangeListener(this);
                    speedSelectorView.setCurrentSelection(timeRemap.getRemapType().getNaturalIndex());
                }
            });
        } else {
            // Nothing is waiting for a layout, so the remap's type is selected directly.
            speedSelectorView.setCurrentSelection(timeRemap.getRemapType().getNaturalIndex());
        }

        return result;
    }
}
