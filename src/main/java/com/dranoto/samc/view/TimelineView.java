/*
 * A horizontal scroller for the clip timeline. It inflates a layout holding two padding views,
 * sized by TimelinePaddingMeasureHelper, and a row of clip views. onScrollChanged turns scrollX
 * into a Pointer (a child index plus a fraction of that child's width) and hands it to the
 * listener; setCurrentPointer and setCurrentPointerSmooth do the reverse. Click and long-click
 * listeners are stored, so clips added later receive them too.
 */
package com.dranoto.samc.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dranoto.samc.R;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.view.measure.TimelinePaddingMeasureHelper;

import java.lang.ref.WeakReference;

public class TimelineView extends HorizontalScrollView {

    private final static String TAG = TimelineView.class.getName();

    /**
     * Held weakly and looked up again with findViewById whenever the reference has been cleared.
     */
    private WeakReference<LinearLayout> frameTimelineItems;

    private WeakReference<LinearLayout> frameTimeline;

    private OnClickListener onItemClickListener;
    private OnLongClickListener onItemLongClickListener;

    private OnScrollChangeListener onScrollChangeListener;

    public interface OnScrollChangeListener {
        void onScrollChanged(TimelineView timeline, Pointer pointer);
    }

    private Pointer currentPointer = new Pointer();

    private Pointer lastCurrentPointer = new Pointer(-1, 0);

    public TimelineView(Context context) {
        super(context);
        init();
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {

        inflate(getContext(), R.layout.view_timeline, this);
        setupMeasureHelper(R.id.view_left_padding);
        setupMeasureHelper(R.id.view_right_padding);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // Enabling CHANGING also animates size changes of existing children, not only additions
        // and removals.
        getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        getFrameTimelineItems().getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);


        getFrameTimeline().getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

    }

    public LinearLayout getFrameTimelineItems() {

        if (frameTimelineItems == null || frameTimelineItems.get() == null) {
            frameTimelineItems = new WeakReference<>((LinearLayout) findViewById(R.id.frm_timeline_items));
        }

        return frameTimelineItems.get();
    }

    public LinearLayout getFrameTimeline() {

        if (frameTimeline == null || frameTimeline.get() == null) {
            frameTimeline = new WeakReference<>((LinearLayout) findViewById(R.id.frm_timeline));
        }

        return frameTimeline.get();
    }

    private void setupMeasureHelper(int viewId) {
        // The view with this id must be a ViewWithMeasureHelper, or the cast throws.
        ViewWithMeasureHelper view = (ViewWithMeasureHelper) findViewById(viewId);
        TimelinePaddingMeasureHelper timelinePaddingMeasureHelper = new TimelinePaddingMeasureHelper(this);
        view.setMeasureHelper(timelinePaddingMeasureHelper);
    }

    public void addTimelineItemView(View v, int index) {

        lastCurrentPointer = new Pointer(-1, 0);

        LinearLayout frameTimelineItems = getFrameTimelineItems();
        frameTimelineItems.addView(v, index);
        // Applies the stored listeners, so setting them before or after adding items gives the
        // same result.
        v.setOnClickListener(onItemClickListener);
        v.setOnLongClickListener(onItemLongClickListener);
    }


    public void setOnItemClickListener(OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        LinearLayout frameTimelineItems = getFrameTimelineItems();
        int childCount = frameTimelineItems.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View timelineItem = frameTimelineItems.getChildAt(i);
            timelineItem.setOnClickListener(onItemClickListener);
        }
    }

    public void setOnItemLongClickListener(OnLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
        LinearLayout frameTimelineItems = getFrameTimelineItems();
        int childCount = frameTimelineItems.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View timelineItem = frameTimelineItems.getChildAt(i);
            timelineItem.setOnLongClickListener(onItemLongClickListener);
        }
    }


    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    /**
     * 获得当前位置视频的索引
     */
    public int getCurrentIndex() {

        // Falls back to 0 when no child matches. The comparisons are strict: with children at 0 to
        // 100 and 100 to 200, a scrollX of exactly 100 matches neither and also returns 0.
        int currentIndex = 0;

        int scrollX = getScrollX();
        LinearLayout frameTimelineItems = getFrameTimelineItems();
        int childCount = frameTimelineItems.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = frameTimelineItems.getChildAt(i);
            int left = child.getLeft();
            int right = child.getRight();

            if (scrollX > left && scrollX < right) {
                currentIndex = i;
                break;
            }
        }

        return currentIndex;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        if (onScrollChangeListener != null) {

            int index = -1;
            float factor = 0; // [0.0,1.0]

            // 判断当前scrollX的位置是在哪个视频上
            LinearLayout frameTimelineItems = getFrameTimelineItems();
            int childCount = frameTimelineItems.getChildCount();
            for (int i = 0; i < childCount; i++) {

                // Every child of the items row must be a TimelineItemVew for this cast to succeed.
                TimelineItemVew child = (TimelineItemVew) frameTimelineItems.getChildAt(i);
                int left1 = child.getLeft();
                int right = child.getRight();

                // Bounds are inclusive and the first match wins, so a shared edge belongs to the
                // left clip with factor 1.0. Example: a clip from 100 to 300 and left 150 give an
                // offset of 50 and a factor of 0.25.
                if (left >= left1 && left <= right) {
                    index = i;
                    int offset = left - child.getLeft();

                    factor = (float) offset / child.getWidth();
                    break;
                }
            }

            // When no clip contains the position, the previous pointer values are kept and still
            // reported.
            if (index >= 0) {
                currentPointer.index = index;
                currentPointer.factor = factor;
            }

            if (onScrollChangeListener != null) {
                // The listener receives the live currentPointer object, which the next scroll
                // mutates; lastCurrentPointer keeps a copy.
                onScrollChangeListener.onScrollChanged(this, currentPointer);
                lastCurrentPointer = currentPointer.copy();
            }
        }
    }


    public TimelineItemVew getTimelineItemVewAt(int i) {
        return (TimelineItemVew) getFrameTimelineItems().getChildAt(i);
    }

    /**
     * 将v设为选中状态，其它设为不选中状态。
     */
    public int setSelected(TimelineItemVew v) {
        LinearLayout frameTimelineItems = getFrameTimelineItems();
        // A view that is not a child yields -1, which deselects every item and is returned as is.
        int index = frameTimelineItems.indexOfChild(v);
        int childCount = frameTimelineItems.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = frameTimelineItems.getChildAt(i);
            child.setSelected(i == index);

            // Each child is laid out again after its selected flag changes.
            child.requestLayout();
        }
        return index;
    }

    public Pointer getCurrentPointer() {
        return currentPointer;
    }

    public void setCurrentPointer(Pointer currentPointer) {
        // The caller's Pointer is kept rather than copied, so later scrolls update its fields. An
        // index with no child stores the pointer but leaves the scroll unchanged.
        this.currentPointer = currentPointer;

        View child = getFrameTimelineItems().getChildAt(currentPointer.index);

        if (child != null) {
            // Example: a clip from 200 to 600 with factor 0.5 scrolls to 400. If the position
            // moves, onScrollChanged then reports the pointer.
            int scrollX = (int) (child.getLeft() + (child.getRight() - child.getLeft()) * this.currentPointer.factor);
            scrollTo(scrollX, 0);
        }
    }


    public void setCurrentPointerSmooth(Pointer pointer) {
        this.currentPointer = pointer;

        View child = getFrameTimelineItems().getChildAt(currentPointer.index);

        if (child != null) {
            int scrollX = (int) (child.getLeft() + (child.getRight() - child.getLeft()) * this.currentPointer.factor);
            // The same mapping as setCurrentPointer, but animated, so onScrollChanged reports each
            // intermediate position.
            smoothScrollTo(scrollX, 0);
        }

    }

    public void setOnTouchListenerForAll(OnTouchListener onTouchListenerForAll) {
        LinearLayout frameTimelineItems = getFrameTimelineItems();
        // Only the current children get the listener; it is not stored, so clips added later do
        // not receive it.
        final int N = frameTimelineItems.getChildCount();
        for (int i = 0; i < N; i++) {
            View timelineItem = frameTimelineItems.getChildAt(i);
            timelineItem.setOnTouchListener(onTouchListenerForAll);
        }
    }

}
