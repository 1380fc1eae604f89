/*
 * Draws a horizontal timeline across the span of a separate reference view: a current-position
 * pointer, translucent yellow labelled segments, and left and right trim handles around the
 * selected segment. Positions are kept as factors and mapped to pixels through the visible window
 * from start to start+length, so zooming changes the window and converts segments and pointer
 * again. Touches go through a GestureDetector that marks the dragged drawable by giving it a
 * pressed state, while onTouchEvent reports releases and clears those states. A listener hears
 * every press, drag, release and selection change. setReference must be called before measuring,
 * drawing or setSegments, because the pixel helpers read that view directly.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dranoto.samc.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MultiSegmentView extends View {
    private static final String TAG = MultiSegmentView.class.getName();

    /**
     * Height in pixels of the label band at the bottom of each segment rectangle; setSegments also
     * adds it to the segment height.
     */
    private static final int TEXT_HEIGHT = 50;
    /**
     * Distance of the label baseline above the segment's bottom edge.
     */
    private static final int TEXT_POSITION = 15;

    /**
     * Static paints are shared by every instance; the yellow has alpha 150, so overlapping fills
     * get darker.
     */
    private static final Paint PAINT_YELLOW = new Paint();
    private static final Paint PAINT_TEXT_BLACK = new Paint();

    static {
        PAINT_YELLOW.setColor(Color.YELLOW);
        PAINT_YELLOW.setAlpha(150);

        PAINT_TEXT_BLACK.setColor(Color.BLACK);
        PAINT_TEXT_BLACK.setAlpha(255);
        PAINT_TEXT_BLACK.setTextSize(30);
        PAINT_TEXT_BLACK.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Throughout the class, a null drawable state means idle and a pressed state set means that
     * drawable is being dragged.
     */
    private Drawable trimBarLeft;
    private Drawable trimBarRight;
    private Drawable currentPointer;

    /**
     * The visible window in factor units: factor start maps to the reference view's left edge and
     * start+length to its right edge.
     */
    private float start = 0;
    private float length = 1;
    /**
     * NaN means the pointer's factor must be derived from its pixel bounds; a number means the
     * factor is authoritative and the bounds are placed from it.
     */
    private float currentPosition = Float.NaN;

    private GestureDetector mGestureDetector;

    private WeakReference<View> reference;

    private List<Segment> segments = new ArrayList<>();

    /**
     * Index into segments of the selected segment, or -1 for none; only a selection shows trim
     * handles.
     */
    private int currentSelection = -1;

    private OnMultiSegmentActionListener onMultiSegmentActionListener;

    private boolean enableLongTouchZooming;
    private boolean longClicked = false;
    /**
     * Fires only if a handle or the pointer is still pressed and zooming is enabled, so a released
     * finger or a disabled option never triggers performLongClick.
     */
    private Runnable longClickAction = new Runnable() {
        @Override
        public void run() {
            if (isUnderTouch() && enableLongTouchZooming) {
                longClicked = true;
                performLongClick();
            }
        }
    };

    public boolean isLongClicked() {
        return longClicked;
    }

    /**
     * Posting again cancels the pending run, so each call restarts the countdown of twice the
     * system long-press timeout. Once the long click has fired, no new countdown is started until
     * removeLongTouch resets the flag.
     */
    private void addLongTouch() {
        if (!longClicked) {
            removeCallbacks(longClickAction);
            postDelayed(longClickAction, ViewConfiguration.getLongPressTimeout() * 2);
        }
    }

    private void removeLongTouch() {
        longClicked = false;
        removeCallbacks(longClickAction);
    }

    public MultiSegmentView(Context context) {
        super(context);
        init();
    }

    public MultiSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MultiSegmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Returns early when there are no resources; the drawables and the gesture detector then stay
     * null.
     */
    private void init() {
        Resources resources = getResources();
        if (resources == null) return;

        trimBarLeft = resources.getDrawable(R.drawable.handle_timeremap_start);
        trimBarRight = resources.getDrawable(R.drawable.handle_timeremap_end);
        currentPointer = resources.getDrawable(R.drawable.playlog_yellow);
        // Clear the states so that no handle or pointer counts as pressed before the first touch.
        trimBarLeft.setState(null);
        trimBarRight.setState(null);
        currentPointer.setState(null);

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Hit priority: left handle, right handle, any segment, the pointer, then empty space
            // in the view. Handle hits only count while a segment is selected and use the bounds
            // set at the last draw.
            @Override
            public boolean onDown(MotionEvent e) {
                if (currentSelection >= 0 && checkContains(e, trimBarLeft)) {
                    trimBarLeft.setState(new int[]{android.R.attr.state_pressed});
                    if (onMultiSegmentActionListener != null) {
                        onMultiSegmentActionListener.onTrimLeftDown(MultiSegmentView.this);
                    }

                    MultiSegmentView.this.invalidate();
                    addLongTouch();
                    return true;
                }
                if (currentSelection >= 0 && checkContains(e, trimBarRight)) {
                    trimBarRight.setState(new int[]{android.R.attr.state_pressed});
                    if (onMultiSegmentActionListener != null) {
                        onMultiSegmentActionListener.onTrimRightDown(MultiSegmentView.this);
                    }

                    MultiSegmentView.this.invalidate();
                    addLongTouch();
                    return true;
                }

                List<RectF> intersects = new ArrayList<>();
                List<Integer> index = new ArrayList<>();
                for (int i = 0; i < segments.size(); i++) {
                    if (checkContains(e, segments.get(i).rectF)) {
                        intersects.add(segments.get(i).rectF);
                        index.add(i);
                    }
                }
                // A touch on a segment is consumed without action, so the detector can later
                // confirm a tap and change the selection there.
                if (!intersects.isEmpty()) {
                    return true;
                }

                if (checkContains(e, currentPointer)) {
                    currentPointer.setState(new int[]{android.R.attr.state_pressed});
                    if (onMultiSegmentActionListener != null) {
                        onMultiSegmentActionListener.onCurrentPointerDown(MultiSegmentView.this);
                    }

                    // After the pointer is pressed its factor is read from its pixel position.
                    currentPosition = Float.NaN;
                    MultiSegmentView.this.invalidate();
                    addLongTouch();
                    setCurrentSelection(-1);
                    return true;
                }

                // A touch on empty space jumps the pointer to the touch x, clamped to the
                // reference view, but does not mark it pressed, so a following drag does not move
                // it.
                Rect rect = new Rect(0, 0, getWidth(), getHeight());
                if (rect.contains((int) e.getX(), (int) e.getY())) {
                    int x = (int) Math.max(getViewLeft(), Math.min(e.getX(), getViewRight()));
                    setBounds(currentPointer, x, 0, 0);
                    if (onMultiSegmentActionListener != null) {
                        onMultiSegmentActionListener.onCurrentPointerDown(MultiSegmentView.this);
                    }

                    currentPosition = Float.NaN;
                    MultiSegmentView.this.invalidate();
                    setCurrentSelection(-1);
                    return true;
                }

                return super.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Squared length of this scroll step, truncated; above 16 means a move of more
                // than 4 pixels, which restarts the long-touch countdown so it fires only while
                // the finger holds still.
                int distance = (int) (distanceX * distanceX + distanceY * distanceY);
                if (currentPointer.getState() != null) {
                    if (distance > 16) {
                        addLongTouch();
                    }

                    // This logic is to make sure that the currentPointer is always within the bounds.
                    int x = (int) Math.max(getViewLeft(), Math.min(e2.getX(), getViewRight()));
                    setBounds(currentPointer, x, 0, 0);
                    currentPosition = Float.NaN;
                    if (onMultiSegmentActionListener != null) {
                        onMultiSegmentActionListener.onCurrentPointerScroll(MultiSegmentView.this);
                    }

                    MultiSegmentView.this.invalidate();
                    return true;
                }
                if (trimBarLeft.getState() != null) {
                    if (distance > 16) {
                        addLongTouch();
                    }

                    if (currentSelection >= 0) {
                        Segment segment = segments.get(currentSelection);
                        // The left edge cannot pass the nearest right edge of a segment before it,
                        // or the view's left edge, and must stay at least the segment's minimum
                        // length, in pixels, before its right edge. Example: width 1000, getMin
                        // 0.05, length 0.5 gives 1000*0.05/0.5 = 100 pixels. The pointer follows
                        // the dragged edge.
                        float x = Math.max(getPreviousRight(segment.rectF.left), Math.min(e2.getX(), segment.rectF.right - getViewWidth() * segment.getMin() / length));
                        segment.rectF.left = x;
                        setBounds(currentPointer, (int) x, 0, 0);
                        currentPosition = Float.NaN;
                        if (onMultiSegmentActionListener != null) {
                            onMultiSegmentActionListener.onTrimLeftScroll(MultiSegmentView.this);
                        }
                    }

                    MultiSegmentView.this.invalidate();
                    return true;
                }
                if (trimBarRight.getState() != null) {
                    if (distance > 16) {
                        addLongTouch();
                    }

                    if (currentSelection >= 0) {
                        Segment segment = segments.get(currentSelection);
                        // Mirror of the left drag: at least the minimum length after the left
                        // edge, and not past the next segment's left edge or the view's right
                        // edge.
                        float x = Math.max(segment.rectF.left + getViewWidth() * segment.getMin() / length, Math.min(e2.getX(), getNextLeft(segment.rectF.right)));
                        segment.rectF.right = x;
                        setBounds(currentPointer, (int) x, 0, 0);
                        currentPosition = Float.NaN;
                        if (onMultiSegmentActionListener != null) {
                            onMultiSegmentActionListener.onTrimRightScroll(MultiSegmentView.this);
                        }
                    }

                    MultiSegmentView.this.invalidate();
                    return true;
                }

                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Collects every segment under the tap, using the same widened hit area as onDown.
                List<RectF> intersects = new ArrayList<>();
                List<Integer> index = new ArrayList<>();
                for (int i = 0; i < segments.size(); i++) {
                    if (checkContains(e, segments.get(i).rectF)) {
                        intersects.add(segments.get(i).rectF);
                        index.add(i);
                    }
                }
                if (!intersects.isEmpty()) {
                    // With a single hit, the listener is notified only when that segment is not
                    // already selected.
                    if (index.size() == 1) {
                        if (currentSelection != index.get(0)) {
                            setCurrentSelection(index.get(0));
                        }
                    } else {
                        // overlapping static segment interaction
                        int current = index.get(0);
                        for (int i = 0; i < index.size() - 1; i++) {
                            if (currentSelection == index.get(i)) {
                                current = index.get(i) + 1;
                            }
                        }
                        setCurrentSelection(current);
                    }
                }

                return super.onSingleTapConfirmed(e);
            }
        });
        mGestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Returns the largest right edge among segments ending at or before the given x, or the view's
     * left edge if none does. The dragged segment itself is normally skipped, because its right
     * edge lies after its left edge.
     */
    private float getPreviousRight(float left) {
        float previous = getViewLeft();
        for (Segment s : segments) {
            if (s.rectF.right <= left) {
                if (previous < s.rectF.right) {
                    previous = s.rectF.right;
                }
            }
        }
        return previous;
    }

    /**
     * Returns the smallest left edge among segments starting at or after the given x, or the
     * view's right edge if none does.
     */
    private float getNextLeft(float right) {
        float next = getViewRight();
        for (Segment s : segments) {
            if (s.rectF.left >= right) {
                if (next > s.rectF.left) {
                    next = s.rectF.left;
                }
            }
        }
        return next;
    }

    private boolean checkContains(MotionEvent e, Drawable drawable) {
        Rect rectDrawable = drawable.getBounds();
        return checkContains(e, new RectF(rectDrawable));
    }

    /**
     * Narrow targets are widened to 96 pixels centred on the original; height is unchanged.
     * Example: a 20-pixel handle centred at x 100 hits from 52 to 148.
     */
    private boolean checkContains(MotionEvent e, RectF rectF) {
        RectF rectFExtra = rectF.width() >= 96 ? rectF : new RectF(rectF.centerX() - 48, rectF.top, rectF.centerX() + 48, rectF.bottom);
        return rectFExtra.contains((int) e.getX(), (int) e.getY());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The pixel mapping depends on the reference view's size, so a known factor is placed
        // again after each measure.
        if (!Float.isNaN(currentPosition)) {
            setBounds(currentPointer, (int) translatePositionFromFactor(currentPosition), 0, 0);
        }
    }

    private int getViewLeft() {
        View view = reference.get();
        return view.getLeft();
    }

    private int getViewRight() {
        View view = reference.get();
        return view.getRight();
    }

    private int getViewWidth() {
        return getViewRight() - getViewLeft();
    }

    /**
     * Sizes the drawable to its minimum size. Mode 0 centres it on x, a negative mode puts its
     * right edge at x, and a positive mode puts its left edge at x.
     */
    private void setBounds(Drawable drawable, int x, int y, int mode) {
        int width = drawable.getMinimumWidth();
        int height = drawable.getMinimumHeight();
        if (mode == 0) {
            drawable.setBounds(x - width / 2, y, x + width / 2, y + height);
        } else if (mode < 0) {
            drawable.setBounds(x - width, y, x, y + height);
        } else {
            drawable.setBounds(x, y, x + width, y + height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The pointer is drawn first, so segments are painted over it.
        currentPointer.draw(canvas);
        for (int i = 0; i < segments.size(); i++) {
            canvas.save();
            // Each segment is clipped to the reference view's horizontal span, so zoomed-out parts
            // are hidden.
            canvas.clipRect(new Rect(getViewLeft(), 0, getViewRight(), getBottom()));
            Segment segment = segments.get(i);
            RectF rectF = segment.rectF;
            // Forces a width of at least one pixel so that a collapsed segment stays visible.
            float right = Math.max(rectF.left + 1, rectF.right);
            canvas.drawRect(rectF.left, rectF.top, right, rectF.bottom, PAINT_YELLOW);
            // The label band is painted a second time over the body, so it looks darker than the
            // rest.
            canvas.drawRect(rectF.left, rectF.bottom - TEXT_HEIGHT, right, rectF.bottom, PAINT_YELLOW);
            canvas.drawText(segment.getString(), rectF.centerX(), rectF.bottom - TEXT_POSITION, PAINT_TEXT_BLACK);
            canvas.restore();

            if (i == currentSelection) {
                View view = reference.get();
                // Matches bottom minus TEXT_HEIGHT from setSegments, so the handles hang beside
                // the label band. Example: measured height 400, width 700 gives 200+50 = 250.
                int height = view.getMeasuredHeight() / 2 + view.getMeasuredWidth() / 14;
                // A handle is drawn and repositioned only while its edge is within a pixel of the
                // visible span. Handles are placed outside the segment: the left one ends at the
                // left edge and the right one starts at the right edge.
                if (rectF.left >= getViewLeft() - 1) {
                    setBounds(trimBarLeft, (int) rectF.left, height, -1);
                    trimBarLeft.draw(canvas);
                }
                if (right <= getViewRight() + 1) {
                    setBounds(trimBarRight, (int) right, height, 1);
                    trimBarRight.draw(canvas);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so onDown and onScroll see the pressed states before a release
        // clears them below.
        mGestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        // On release or cancel, every pressed element gets its up callback, then all states are
        // cleared and the view is redrawn.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeLongTouch();

            if (trimBarLeft.getState() != null) {
                if (onMultiSegmentActionListener != null) {
                    onMultiSegmentActionListener.onTrimLeftUp(MultiSegmentView.this);
                }
            }
            if (trimBarRight.getState() != null) {
                if (onMultiSegmentActionListener != null) {
                    onMultiSegmentActionListener.onTrimRightUp(MultiSegmentView.this);
                }
            }
            if (currentPointer.getState() != null) {
                if (onMultiSegmentActionListener != null) {
                    onMultiSegmentActionListener.onCurrentPointerUp(MultiSegmentView.this);
                }
            }

            trimBarLeft.setState(null);
            trimBarRight.setState(null);
            currentPointer.setState(null);
            MultiSegmentView.this.invalidate();
        }

        // Always consumes the event, so the view keeps receiving the whole gesture.
        return true;
    }

    /**
     * Held weakly; the geometry helpers call get() without a check, so the view must stay alive
     * while this one is used.
     */
    public void setReference(View view) {
        this.reference = new WeakReference<>(view);
    }

    public void setOnMultiSegmentActionListener(OnMultiSegmentActionListener onMultiSegmentActionListener) {
        this.onMultiSegmentActionListener = onMultiSegmentActionListener;
    }

    public boolean isUnderTouch() {
        if (trimBarLeft.getState() != null) return true;
        if (trimBarRight.getState() != null) return true;
        return currentPointer.getState() != null;
    }

    /**
     * Factor of whatever is being dragged: a trim handle if one is pressed, otherwise the pointer.
     */
    public float getCurrentTouchHandelPosition() {
        if (trimBarLeft.getState() != null) {
            return getTrimLeft();
        }
        if (trimBarRight.getState() != null) {
            return getTrimRight();
        }
        return getCurrentPositionPointer();
    }

    public float getCurrentPositionPointer() {
        if (Float.isNaN(currentPosition)) {
            // Converts the pointer's centre pixel to a factor. Example: left 0, width 1000, centre
            // 250, start 0.2, length 0.5 gives 0.2+0.5*0.25 = 0.325.
            return start + length * (currentPointer.getBounds().centerX() - getViewLeft()) / getViewWidth();
        }
        return currentPosition;
    }

    public void setCurrentPosition(float position) {
        currentPosition = position;

        setBounds();
    }

    public float getTrimLeft() {
        // The left handle's right edge equals the segment's left pixel, so this is that edge as a
        // factor.
        return start + length * (trimBarLeft.getBounds().right - getViewLeft()) / getViewWidth();
    }

    public float getTrimRight() {
        return start + length * (trimBarRight.getBounds().left - getViewLeft()) / getViewWidth();
    }

    public void setZoomIn(float s, float l) {
        // Both the pointer and the segments are captured as factors under the old window before
        // start and length change. Converting them afterwards would use the new window and move
        // them.
        currentPosition = getCurrentPositionPointer();
        getSegments();

        start = s;
        length = l;

        setSegments(segments);
        setBounds();
    }

    public void setZoomOut() {
        currentPosition = getCurrentPositionPointer();
        getSegments();

        start = 0;
        length = 1;

        setSegments(segments);
        setBounds();
    }

    /**
     * Segments' position are only based on factor.
     *
     * @return the segments with their factor positions updated
     */
    public List<Segment> getSegments() {
        // Drags change only the pixel rectangles, so seg is refreshed here from the pixels; seg
        // spans 0 to 1 vertically.
        for (Segment segment : segments) {
            segment.seg = new RectF(translatePositionToFactor(segment.rectF.left), 0, translatePositionToFactor(segment.rectF.right), 1);
        }

        return segments;
    }

    public void setSegments(List<Segment> list) {
        // Keeps the given list itself and requires every seg to be set. Pixel rectangles are
        // rebuilt from the factors under the current window.
        segments = list;

        View view = reference.get();
        // The segment body is measuredWidth/7 tall, centred on the reference view's middle, with
        // the label band added below it.
        int bottom = view.getMeasuredHeight() / 2 + view.getMeasuredWidth() / 14 + TEXT_HEIGHT;
        int top = bottom - view.getMeasuredWidth() / 7 - TEXT_HEIGHT;
        for (Segment segment : segments) {
            RectF rectF = segment.seg;
            segment.rectF = new RectF(translatePositionFromFactor(rectF.left), top, translatePositionFromFactor(rectF.right), bottom);
        }

        invalidate();
    }

    private void setBounds() {
        setBounds(currentPointer, (int) translatePositionFromFactor(currentPosition), 0, 0);
        invalidate();
    }

    /**
     * Factor to pixel. Example: start 0.25, length 0.5, width 800, left 100: factor 0.5 gives
     * 800*0.5+100 = 500.
     */
    private float translatePositionFromFactor(float position) {
        return getViewWidth() * translatePosition(position) + getViewLeft();
    }

    /**
     * Inverse of translatePositionFromFactor; it needs a non-zero view width.
     */
    private float translatePositionToFactor(float position) {
        return start + length * (position - getViewLeft()) / getViewWidth();
    }

    private float translatePosition(float factor) {
        return (factor - start) / length;
    }

    /**
     * rectF holds the on-screen pixels and seg holds the same span in factors; getMin is the
     * shortest allowed length in factor units.
     */
    public abstract static class Segment {
        private RectF rectF;
        public RectF seg;

        public abstract String getString();

        public abstract float getMin();
    }

    /**
     * Any negative value clears the selection. A selection moves the pointer to the segment's left
     * edge, read from seg. The listener is told even when the value is unchanged.
     */
    public void setCurrentSelection(int selection) {
        currentSelection = selection;

        if (selection >= 0) {
            float left = segments.get(currentSelection).seg.left;
            currentPosition = left;
            setBounds();
        }

        if (onMultiSegmentActionListener != null) {
            onMultiSegmentActionListener.onCurrentSelectionChanged(MultiSegmentView.this);
        }
    }

    public int getCurrentSelection() {
        return currentSelection;
    }

    public void setEnableLongTouchZooming(boolean enableLongTouchZooming) {
        this.enableLongTouchZooming = enableLongTouchZooming;
    }

    /**
     * Every callback passes this view so that the listener can read positions, for example through
     * getCurrentTouchHandelPosition.
     */
    public interface OnMultiSegmentActionListener {
        void onTrimLeftDown(MultiSegmentView view);

        void onTrimLeftUp(MultiSegmentView view);

        void onTrimLeftScroll(MultiSegmentView view);

        void onTrimRightDown(MultiSegmentView view);

        void onTrimRightUp(MultiSegmentView view);

        void onTrimRightScroll(MultiSegmentView view);

        void onCurrentPointerDown(MultiSegmentView view);

        void onCurrentPointerUp(MultiSegmentView view);

        void onCurrentPointerScroll(MultiSegmentView view);

        void onCurrentSelectionChanged(MultiSegmentView view);
    }
}
