package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.item.TimeRemap.TimeRemapType;

public class SpeedSelectorView extends ScrollView {

    private final static String TAG = SpeedSelectorView.class.getName();

    private int currentSelection = TimeRemapType.X12.getNaturalIndex();

    private LinearLayout linearLayout;

    private OnSpeedChangedLisntener onSpeedChangedLisntener;

    public interface OnSpeedChangedLisntener {
        void onSpeedChanged(SpeedSelectorView speedSelectorView);
    }

    public SpeedSelectorView(Context context) {
        super(context);
        init();
    }

    public SpeedSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain a LinearLayout with this id. Every other method reads its
        // children, so they all depend on onFinishInflate having run first.
        linearLayout = (LinearLayout) findViewById(R.id.timeremap_value_list);

        TimeRemapType[] values = TimeRemapType.values();

        // Passing the list as root attaches this first row at once. It is the spacer that lets the
        // first value reach the selection line, and its height is used as the row height
        // everywhere.
        inflate(getContext(), R.layout.timeremap_list_item, linearLayout);

        for (int i = 0; i < values.length; i++) {

            TimeRemapType temp = values[i];

            View v = inflate(getContext(), R.layout.timeremap_list_item, null);

            TextView textView = (TextView) v.findViewById(R.id.timeremap_item);
            textView.setText(temp.getStringValue(getContext()));

            // The first and last values get their own backgrounds; the two spacer rows keep the
            // item layout's default look.
            if (i == 0) {
                textView.setBackgroundResource(R.drawable.timeremap_list_backgroud_first);

            } else if (i == values.length - 1) {
                textView.setBackgroundResource(R.drawable.timeremap_list_backgroud_last);

            } else {
                textView.setBackgroundResource(R.drawable.timeremap_list_backgroud);
            }

            linearLayout.addView(v);
        }

        // A trailing spacer, so the last value can also be scrolled onto the selection line.
        inflate(getContext(), R.layout.timeremap_list_item, linearLayout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass scrolls back to X12, using child bounds from the previous layout
        // because this measure has not been laid out yet.
        setCurrentSelection(TimeRemapType.X12.getNaturalIndex());
    }

    private boolean touched;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // While a finger is down, draw skips the snap scroll so it does not fight the
                // drag.
                touched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = false;
                // Redraw on release so draw gets a chance to snap to the nearest row even if no
                // further scroll frame arrives.
                invalidate();
                break;
        }

        boolean onTouchEvent = super.onTouchEvent(ev);
        return onTouchEvent;
    }

    private Runnable action = null;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Cancels any snap posted by an earlier frame, so only the latest target is scrolled to.
        // Passing null on the first draw is ignored.
        removeCallbacks(action);

        int scrollY = getScrollY();
        int childCount = linearLayout.getChildCount();

        // Child 0 is the leading spacer, and its measured height stands for the height of every
        // row.
        View view0 = linearLayout.getChildAt(0);

        // 选择线位于顶部向下一个半item高度处
        final int centerY = scrollY + view0.getMeasuredHeight() * 3 / 2;

        // Starts at 1 to skip the spacer, and i - 1 maps a row back to its value index. Example:
        // with 40 px rows and scrollY 80, centerY is 140. That lies inside child 3 (120 to 160),
        // so currentSelection becomes 2.
        for (int i = 1; i < childCount; i++) {
            View childAt = linearLayout.getChildAt(i);

            // Rows hidden by setMinSelection are skipped, so they can never become the selection.
            if (childAt.getVisibility() != View.VISIBLE) {
                continue;
            }

            if (centerY >= childAt.getTop() && centerY <= childAt.getBottom()) {

                // The listener fires only on an actual change and reads the new value through
                // getCurrentSelection.
                if (currentSelection != i - 1) {
                    currentSelection = i - 1;

                    if (onSpeedChangedLisntener != null) {
                        onSpeedChangedLisntener.onSpeedChanged(this);
                    }
                }

                int childCenter = (childAt.getTop() + childAt.getBottom()) / 2;

                // Example: the row spans 120 to 160 and centerY is 150. Its center, 140, differs,
                // so after 10 ms the view scrolls to 140 - 60 = 80. The redraw that follows finds
                // the two equal and posts nothing more.
                if (childCenter != centerY && !touched) {
                    action = new Runnable() {
                        @Override
                        public void run() {
                            scrollTo(0, childCenter - view0.getMeasuredHeight() * 3 / 2);
                        }
                    };
                    postDelayed(action, 10);
                }
            }

        }
    }

    /**
     * Hides children 0 through selection, with the spacer counted as child 0, and shows every
     * other child, the trailing spacer included. Example: selection 2 hides the spacer and the
     * first two values. Returns true when any child's visibility actually changed.
     */
    public boolean setMinSelection(int selection) {

        boolean changed = false;
        int count = 0;

        int childCount = linearLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = linearLayout.getChildAt(i);
            int visibility = childAt.getVisibility();

            if (i <= selection) {
                if (visibility != View.GONE) {
                    count++;
                }
                childAt.setVisibility(View.GONE);
            } else {
                if (visibility != View.VISIBLE) {
                    count++;
                }
                childAt.setVisibility(View.VISIBLE);
            }
        }

        if (count > 0) {
            changed = true;
        }
        return changed;
    }

    public void setOnSpeedChangedLisntener(OnSpeedChangedLisntener onSpeedChangedLisntener) {
        this.onSpeedChangedLisntener = onSpeedChangedLisntener;
    }

    public int getCurrentSelection() {
        return currentSelection;
    }

    public void setCurrentSelection(int currentSelection) {

        this.currentSelection = currentSelection;

        View view0 = linearLayout.getChildAt(0);

        // Puts the value's row center 1.5 rows below the top. Example: with 40 px rows and
        // selection 2, child 3 spans 120 to 160, its center is 140, and the view scrolls to 80.
        // The listener is not called here, and child bounds must already be laid out.
        View childAt = linearLayout.getChildAt(currentSelection + 1);
        int childCenter = (childAt.getTop() + childAt.getBottom()) / 2;

        scrollTo(0, childCenter - view0.getMeasuredHeight() * 3 / 2);
    }
}
