/*
 * Draws a horizontal trim control with a left handle, a right handle and a playback pointer, and
 * turns touches into moves of those three drawables. Positions are kept as fractions of the whole
 * timeline and mapped onto the pixel range limit_left..limit_right through a zoom window given by
 * start and length; the getters map pixel bounds back the same way. A GestureDetector finds which
 * drawable was hit in onDown, marks it by giving it a non-null state, drags it in onScroll, and
 * onTouchEvent clears the marks on release. Each step reports to an optional
 * OnTrimVideoViewListener, and touch-downs also pause playback in the hosting activity.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dranoto.samc.R;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.timelapse.action.PlayPauseAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;

public class SimpleTrimVideoView extends View {
    private static final String TAG = SimpleTrimVideoView.class.getName();

    private GestureDetector mGestureDetector;

    private static final Paint PAINT_RED_TRIM = new Paint();
    private static final Paint PAINT_DIM = new Paint();
    private static final Paint PAINT_BLACK = new Paint();
    private static final Paint PAINT_TEXT_BG = new Paint();
    private static final Paint PAINT_GRAY = new Paint();

    /**
     * Trim and pointer positions as fractions of the full timeline, not of the zoom window;
     * setBounds() turns them into pixels, so changes here show only after it runs.
     */
    private float trimLeft = 0.2f;
    private float trimRight = 0.8f;
    private float current = 0f;
    /**
     * Zoom window: the visible part of the timeline starts at fraction start and spans length; 0
     * and 1 show the whole timeline.
     */
    private float start = 0;
    private float length = 1;

    /**
     * Pixel range the positions map onto, set in onMeasure: limit_left is the left handle's width
     * and limit_right the view width less the right handle's width.
     */
    private int limit_left = 0;
    private int limit_right = 0;

    /**
     * While true, onMeasure resets the drawables and re-places them from the fractions; the
     * one-shot layout listener in init sets it false after the first layout, after which measuring
     * keeps the pixel positions unless setReferesh(true) is called.
     */
    private boolean referesh = true;

    private boolean longClicked = false;

    private boolean enableLongTouchZooming;

    private Drawable trimBarLeft;
    private Drawable trimBarRight;
    private Drawable currentPointer;
    /**
     * Exact value last given to setCurrentPosition; NaN whenever the pointer was placed from
     * pixels, in which case getCurrentPositionPointer reads the pointer's bounds instead.
     */
    private float currentPosition = Float.NaN;

    /**
     * Runs after the delay set in addLongTouch and fires a long click only if a handle or the
     * pointer is still held and long-touch zooming was enabled.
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

    /**
     * Tells setBounds on which side of the given x the handle is drawn.
     */
    enum selectTrimBar {
        LEFT,
        RIGHT;
    }

    private OnTrimVideoViewListener mTrimVideoViewListener;

    static {
        PAINT_RED_TRIM.setColor(Color.RED);
        PAINT_RED_TRIM.setAlpha(255);
        PAINT_RED_TRIM.setStrokeWidth(2f);
        PAINT_DIM.setColor(Color.BLACK);
        PAINT_DIM.setAlpha(180);
        PAINT_BLACK.setColor(Color.BLACK);
        PAINT_BLACK.setAlpha(255);
        PAINT_TEXT_BG.setColor(Color.parseColor("#99D9EA"));
        PAINT_TEXT_BG.setAlpha(255);
        PAINT_GRAY.setColor(Color.GRAY);
    }

    public SimpleTrimVideoView(Context context) {
        super(context);
        init(context);
    }

    public SimpleTrimVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleTrimVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Register a callback to be invoked when trimBar is touched.
     */
    public void setOnTrimVideoViewListener(OnTrimVideoViewListener trimVideoViewListener) {
        this.mTrimVideoViewListener = trimVideoViewListener;
    }

    /**
     * Restarts the long-touch timer at twice the system long-press timeout; once a long click has
     * fired, further calls do nothing until removeLongTouch clears the flag on release.
     */
    private void addLongTouch(){
        if (!longClicked) {
            removeCallbacks(longClickAction);
            postDelayed(longClickAction, ViewConfiguration.getLongPressTimeout() * 2);
        }
    }

    private void removeLongTouch(){
        longClicked = false;
        removeCallbacks(longClickAction);
    }

    public void init(final Context context) {
        // If getResources() returns null, the drawables and the gesture detector stay unset.
        Resources resource = getResources();
        if (resource == null) {
            return;
        }

        trimBarLeft = resource.getDrawable(R.drawable.handle_trim_in);
        trimBarRight = resource.getDrawable(R.drawable.handle_trim_out);
        currentPointer = resource.getDrawable(R.drawable.playlog_red);

        // A null state marks a drawable as not held; the rest of the class treats a non-null state
        // as the current drag target.
        trimBarLeft.setState(null);
        trimBarRight.setState(null);
        currentPointer.setState(null);

        final TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent ev) {
                // Hit tests run in the order left handle, right handle, pointer, so where bounds
                // overlap the handles win.
                SimpleTrimVideoView trimVideoView = SimpleTrimVideoView.this;
                // check trim bar is pressed
                if (trimVideoView.trimBarLeft.getBounds().contains((int) ev.getX(), (int) ev.getY())) {
                    trimVideoView.trimBarLeft.setState(new int[]{android.R.attr.state_pressed});
                    trimVideoView.invalidate();
                    // call listener
                    if (trimVideoView.mTrimVideoViewListener != null) {
                        trimVideoView.mTrimVideoViewListener.onDownTrimLeft(trimVideoView);
                    }

                    // Starts the timer that may turn this hold into a long click.
                    trimVideoView.addLongTouch();
                    // pause playback
                    if (activity.getButtonPlayPause().isChecked()) {
                        // Playback is paused only when the play/pause button is checked.
                        PlayPauseAction.onPausePlay(activity);
                    }
                    return true;
                } else if (trimVideoView.trimBarRight.getBounds().contains((int) ev.getX(), (int) ev.getY())) {
                    trimVideoView.trimBarRight.setState(new int[]{android.R.attr.state_pressed});
                    trimVideoView.invalidate();
                    // call listener
                    if (trimVideoView.mTrimVideoViewListener != null) {
                        trimVideoView.mTrimVideoViewListener.onDownTrimRight(trimVideoView);
                    }

                    trimVideoView.addLongTouch();
                    // pause playback
                    if (activity.getButtonPlayPause().isChecked()) {
                        PlayPauseAction.onPausePlay(activity);
                    }
                    return true;
                } else {//  Current Line
                    Rect currentLine = trimVideoView.currentPointer.getBounds();
                    // The pointer's hit area is widened by 10 px to the left, right and top, but
                    // not below.
                    Rect currentLineHit = new Rect(currentLine.left - 10, currentLine.top - 10, currentLine.right + 10, currentLine.bottom);
                    if (currentLineHit.contains((int) ev.getX(), (int) ev.getY())) {
                        trimVideoView.currentPointer.setState(new int[]{android.R.attr.state_pressed});
                        trimVideoView.invalidate();
                        // call listener
                        if (trimVideoView.mTrimVideoViewListener != null) {
                            trimVideoView.mTrimVideoViewListener.onDownCurrentPointer(trimVideoView);
                        }
                        trimVideoView.addLongTouch();
                        // pause playback
                        if (activity.getButtonPlayPause().isChecked()) {
                            PlayPauseAction.onPausePlay(activity);
                        }
                        return true;
                    }
                }

                // set position
                Rect r = new Rect(trimVideoView.trimBarLeft.getBounds().right, trimVideoView.trimBarLeft.getBounds().top,
                        trimVideoView.trimBarRight.getBounds().left, trimVideoView.trimBarLeft.getBounds().bottom);
                // A tap between the two handles, within their vertical extent, jumps the pointer
                // there and reports a down and a scroll on the pointer. The pointer's state stays
                // null here, so later onScroll events do not drag it and no onUpCurrentPointer
                // follows on release.
                if (r.contains((int) ev.getX(), (int) ev.getY())) {
                    int currentPostionPointer = Math.min(Math.max(trimVideoView.trimBarLeft.getBounds().right - trimVideoView.trimBarRight.getMinimumWidth() / 2, (int) ev.getX()),
                            trimVideoView.trimBarRight.getBounds().left + trimVideoView.trimBarRight.getMinimumWidth() / 2);
                    trimVideoView.setBoundsCurrentPointer(trimVideoView.currentPointer, currentPostionPointer);
                    trimVideoView.invalidate();
                    // call listener
                    if (trimVideoView.mTrimVideoViewListener != null) {
                        trimVideoView.mTrimVideoViewListener.onDownCurrentPointer(trimVideoView);
                        trimVideoView.mTrimVideoViewListener.onScrollCurrentPointer(trimVideoView);
                    }
                    // pause playback
                    if (activity.getButtonPlayPause().isChecked()) {
                        PlayPauseAction.onPausePlay(activity);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                SimpleTrimVideoView trimVideoView = SimpleTrimVideoView.this;
                // Squared distance moved since the previous scroll event; above 16 (4 px) the
                // long-touch timer restarts, so a long click needs the finger to stay nearly
                // still.
                final int touchThreshold = 4 * 4;
                int dlsquared = (int)(distanceX * distanceX + distanceY * distanceY);
                TimelapseProject currentProject = ContextUtil.toTimelapseActivity(context).getSamcApplication()
                        .getItemStore().getCurrentTimelapseProject();
                // Minimum gap kept between the handles: the usable width divided by one less than
                // the project's media count, times 30. Example: width 1000 and limit_left 40 give
                // 920 px; with 301 items that is 920 / 300 * 30 = 92 px.
                float oneSecTrimHandelpixs = (trimVideoView.getMeasuredWidth() - 2 * trimVideoView.limit_left) / ((currentProject.getOriginalMediaListSize() -1) * 1f) * 30f;

                // The held drawable is the one whose state onDown set to pressed.
                if (null != trimVideoView.trimBarLeft.getState()) {
                    if (dlsquared > touchThreshold) {
                        trimVideoView.addLongTouch();
                    }
                    float oneSecTrimlefthandelpixs = oneSecTrimHandelpixs;

                    // Keeps the left handle at least the gap away from the right handle and not
                    // left of limit_left; limit_left wins when both cannot hold. Example: right
                    // handle at 500 with a 92 px gap turns a finger at 450 into 408.
                    oneSecTrimlefthandelpixs = Math.min(trimVideoView.trimBarRight.getBounds().left - oneSecTrimlefthandelpixs,
                            (int) e2.getX());
                    int currentPostion = Math.max(trimVideoView.limit_left, (int) oneSecTrimlefthandelpixs);
                    trimVideoView.setBounds(trimVideoView.trimBarLeft, currentPostion, selectTrimBar.LEFT);

                    trimVideoView.invalidate();
                    // call listener
                    if (trimVideoView.mTrimVideoViewListener != null) {
                        trimVideoView.mTrimVideoViewListener.onScrollTrimLeft(trimVideoView);
                    }

                    // The pointer follows the dragged handle.
                    trimVideoView.setBoundsCurrentPointer(trimVideoView.currentPointer, currentPostion);

                    return true;
                } else if (null != trimVideoView.trimBarRight.getState()) {
                    if (dlsquared > touchThreshold) {
                        trimVideoView.addLongTouch();
                    }

                    float oneSecTrimrighthandelpixs = oneSecTrimHandelpixs;

                    // Mirror of the left case: at least the gap right of the left handle, at most
                    // limit_right.
                    int currentPostion = Math.min(trimVideoView.limit_right, (int) Math.max(trimVideoView.trimBarLeft.getBounds().right + oneSecTrimrighthandelpixs, (int) e2.getX()));
                    trimVideoView.setBounds(trimVideoView.trimBarRight, currentPostion, selectTrimBar.RIGHT);

                    trimVideoView.invalidate();
                    // call listener
                    if (trimVideoView.mTrimVideoViewListener != null) {
                        trimVideoView.mTrimVideoViewListener.onScrollTrimRight(trimVideoView);
                    }

                    trimVideoView.setBoundsCurrentPointer(trimVideoView.currentPointer, currentPostion);

                    return true;
                } else if (null != trimVideoView.currentPointer.getState()) {
                    if (dlsquared > touchThreshold) {
                        trimVideoView.addLongTouch();
                    }

                    // The pointer is kept between the inner edges of the two handles.
                    int currentPostion = Math.min(Math.max(trimVideoView.trimBarLeft.getBounds().right, (int) e2.getX()),
                            trimVideoView.trimBarRight.getBounds().left);
                    trimVideoView.setBoundsCurrentPointer(trimVideoView.currentPointer, currentPostion);
                    trimVideoView.invalidate();
                    // call listener
                    if (trimVideoView.mTrimVideoViewListener != null) {
                        trimVideoView.mTrimVideoViewListener.onScrollCurrentPointer(trimVideoView);
                    }
                    return true;
                }
                return false;
            }
        });
        // The detector's own long press is off; long clicks come only from longClickAction.
        mGestureDetector.setIsLongpressEnabled(false);
        referesh = true;
        // One-shot listener: after the first layout it removes itself and clears referesh, ending
        // the re-placement in onMeasure.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
                removeOnLayoutChangeListener(this);
                referesh = false;
            }
        });
    }

    /**
     * Places a handle so that position is its inner edge: the left handle ends at position and the
     * right handle starts there, each inset 60 px from top and bottom. The trim getters therefore
     * read these inner edges.
     */
    private void setBounds(Drawable d, int position, selectTrimBar selectlr) {
        int width = d.getMinimumWidth();
        int h = getMeasuredHeight();
        if (selectlr == selectTrimBar.LEFT) {
            d.setBounds(position - width, 60, position, h - 60);
        } else {
            d.setBounds(position, 60, width + position, h - 60);
        }
    }

    /**
     * Centres the pointer on position over the full height; clearing currentPosition makes later
     * reads come from these pixels.
     */
    private void setBoundsCurrentPointer(Drawable d, int position) {
        int width = d.getMinimumWidth();
        int h = getMeasuredHeight();
        d.setBounds(position - width / 2, 0, position + width / 2, h);
        currentPosition = Float.NaN;
    }

    /**
     * The detector sees every event first, so the up step still finds the states set in onDown; on
     * up or cancel each held drawable gets its up callback before all states are cleared.
     * Returning true keeps the view receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeLongTouch();
            if (trimBarLeft.getState() != null) {
                if (mTrimVideoViewListener != null) {
                    mTrimVideoViewListener.onUpTrimLeft(this);
                }
            }
            if (trimBarRight.getState() != null) {
                if (mTrimVideoViewListener != null) {
                    mTrimVideoViewListener.onUpTrimRight(this);
                }
            }
            if (currentPointer.getState() != null) {
                if (mTrimVideoViewListener != null) {
                    mTrimVideoViewListener.onUpCurrentPointer(this);
                }
            }
            trimBarLeft.setState(null);
            trimBarRight.setState(null);
            currentPointer.setState(null);
            invalidate();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Recomputed on every measure because they depend on the measured width.
        limit_left = trimBarLeft.getMinimumWidth();
        limit_right = getMeasuredWidth() - trimBarRight.getMinimumWidth();

        if (referesh) {
            trimBarLeft.setState(null);
            trimBarRight.setState(null);
            currentPointer.setState(null);
            setBounds();
        }
    }

    /**
     * Maps each fraction to pixels as limit_left + w * (x - start) / length. Example: limits 40
     * and 960 give w 920; with no zoom trimLeft 0.2 lands at 40 + 184 = 224. Values outside the
     * zoom window are not clamped and land beyond the limits.
     */
    private void setBounds() {
        int w = limit_right - limit_left;
        setBounds(trimBarLeft, limit_left + (int) (w * translatePosition(trimLeft)), selectTrimBar.LEFT);
        setBounds(trimBarRight, limit_left + (int) (w * translatePosition(trimRight)), selectTrimBar.RIGHT);
        setBoundsCurrentPointer(currentPointer, limit_left + (int) (w * translatePosition(current)));
        invalidate();
    }

    /**
     * Dims the area outside the trimmed range, from 3 px left of limit_left up to the left handle
     * and from the right handle to 3 px past width minus limit_left, then draws the handles and
     * pointer on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // dim background
        canvas.drawRect(limit_left - 3, 0, trimBarLeft.getBounds().left,
                getMeasuredHeight(), PAINT_DIM);
        canvas.drawRect(trimBarRight.getBounds().right, 0, getMeasuredWidth()
                - limit_left + 3, getMeasuredHeight(), PAINT_DIM);

        trimBarLeft.draw(canvas);
        trimBarRight.draw(canvas);
        currentPointer.draw(canvas);
    }

    /**
     * Sets both trim fractions, moves the pointer to the left one and re-places all three
     * drawables at once.
     */
    public void setTrim(float minPosition, float maxPosition) {
        this.trimLeft = minPosition;

        //--------pointer
        this.current = minPosition;

        this.trimRight = maxPosition;

        setBounds();
    }

    /**
     * Inverse of setBounds() for the left handle's inner edge; example: 224 with limits 40 and 960
     * and no zoom gives 0.2.
     */
    public float getTrimLeft() {
        float x = start + length
                * (trimBarLeft.getBounds().right - limit_left)
                / (limit_right - limit_left);
        return x;
    }

    /**
     * Same mapping for the right handle's inner edge.
     */
    public float getTrimRight() {
        float x = start + length
                * (trimBarRight.getBounds().left - limit_left)
                / (limit_right - limit_left);
        return x;
    }

    /**
     * Places the left handle at the pointer or one second before the right handle, whichever is
     * further left, never past limit_left, then moves the pointer onto it. Pixels per second come
     * from integer division of the usable width by the duration in whole seconds, at least 1.
     */
    public void moveLeftTrimBar(int mMaxDuration) {
        final int min_second_drag_range = 1;
        float mGwidthPerSecond = Math.max(((getMeasuredWidth() - 2 * limit_left) / (mMaxDuration / 1000)), min_second_drag_range);

        int ltRight = trimBarRight.getBounds().left - (int)mGwidthPerSecond;
        ltRight = Math.min(ltRight, currentPointer.getBounds().centerX());
        int xLeft = Math.max(limit_left, ltRight);
        setBounds(trimBarLeft, xLeft, selectTrimBar.LEFT);
        int origin_left = 0;
        int origin_right = 0;
        // push the left bar outwards until the trimmed range is longer than one second
        while (origin_right - origin_left <= min_second_drag_range * 1000) {
            // Example: width 920 and 50000 ms give 18 px per second; a right edge at 500 puts
            // xLeft at 482, reading 24021 and 25000 ms, a gap of 979, so xLeft steps to 481,
            // giving 23967 and a gap of 1033, which ends the loop.
            origin_left = (int) ((getTrimLeft()) * mMaxDuration);
            origin_right = (int) (getTrimRight() * mMaxDuration);
            if (origin_right - origin_left <= min_second_drag_range * 1000){
                xLeft--;
                setBounds(trimBarLeft, xLeft, selectTrimBar.LEFT);
            }
        }

        setBoundsCurrentPointer(currentPointer, xLeft);
        invalidate();
        // call listener
        if (mTrimVideoViewListener != null) {
            mTrimVideoViewListener.onScrollTrimLeft(this);
        }

    }

    /**
     * Mirror of moveLeftTrimBar: the right handle goes to the pointer or one second after the left
     * handle, whichever is further right, capped at limit_right, then steps right one pixel at a
     * time until the range exceeds 1000 ms.
     */
    public void moveRightTrimBar(int mMaxDuration) {
        final int min_second_drag_range = 1;
        float mGwidthPerSecond = Math.max(((getMeasuredWidth() - 2 * limit_left) / (mMaxDuration / 1000)), min_second_drag_range);

        int rtLeft = trimBarLeft.getBounds().right + (int)mGwidthPerSecond;
        rtLeft = Math.max(rtLeft, currentPointer.getBounds().centerX());
        int xRight = Math.min(rtLeft, limit_right);
        setBounds(trimBarRight, xRight, selectTrimBar.RIGHT);
        int origin_left = 0;
        int origin_right = 0;
        // push the right bar outwards until the trimmed range is longer than one second
        while (origin_right - origin_left <= min_second_drag_range * 1000) {
            origin_left = (int) ((getTrimLeft()) * mMaxDuration);
            origin_right = (int) (getTrimRight() * mMaxDuration);
            if (origin_right - origin_left <= min_second_drag_range * 1000){
                xRight++;
                setBounds(trimBarRight, xRight, selectTrimBar.RIGHT);
            }
        }

        setBoundsCurrentPointer(currentPointer, xRight);
        invalidate();
        // call listener
        if (mTrimVideoViewListener != null) {
            mTrimVideoViewListener.onScrollTrimRight(this);
        }

    }
    /**
     * Maps x linearly onto limit_left..limit_right, clamped to that range, without the zoom
     * window. currentPosition is set again after setBoundsCurrentPointer because that call resets
     * it to NaN; the redraw is posted to the view's message queue.
     */
    public void setCurrentPosition(float x) {
        currentPosition = x;
        int currentPostion = Math.min(Math.max(limit_left, (int) ((limit_right - limit_left) * x + limit_left)),
                limit_right);
        setBoundsCurrentPointer(currentPointer, currentPostion);
        currentPosition = x;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * A stored exact value is returned as is, so a position set by setCurrentPosition reads back
     * without pixel rounding; otherwise the pointer's centre is mapped back like getTrimLeft.
     */
    public float getCurrentPositionPointer() {
        if (Float.isNaN(currentPosition)) {
            float x = start + length * (currentPointer.getBounds().centerX()
                    - limit_left)
                    / (limit_right - limit_left);
            return x;
        } else {
            return currentPosition;
        }
    }

    public boolean isReferesh() {
        return referesh;
    }

    public void setReferesh(boolean referesh) {
        this.referesh = referesh;
    }

    /**
     * Reports the position of whichever drawable is held, falling back to the pointer when none
     * is.
     */
    public float getCurrentTouchHandelPosition() {
        if (trimBarLeft.getState() != null) {
            return getTrimLeft();
        } else if (trimBarRight.getState() != null) {
            return getTrimRight();
        } else {
            return getCurrentPositionPointer();
        }
    }

    private float translatePosition(float x) {
        return (x - start) / length;
    }

    /**
     * Captures the current positions as timeline fractions before changing the window, so the same
     * points in time are redrawn at their new pixels. Example: trimLeft 0.3 with start 0.25 and
     * length 0.1 maps to (0.3 - 0.25) / 0.1 = 0.5, the middle of the range.
     */
    public void setZoomIn(float start, float length) {
        trimLeft = getTrimLeft();
        current = getCurrentPositionPointer();
        trimRight = getTrimRight();
        this.start = start;
        this.length = length;

        setBounds();
    }

    /**
     * Same capture, then back to the whole timeline.
     */
    public void setZoomOut() {
        trimLeft = getTrimLeft();
        current = getCurrentPositionPointer();
        trimRight = getTrimRight();
        this.start = 0;
        this.length = 1;

        setBounds();
    }

    public boolean isUnderTouch() {
        if (trimBarLeft.getState() != null) {
            return true;
        }
        if (trimBarRight.getState() != null) {
            return true;
        }
        return currentPointer.getState() != null;
    }

    /**
     * Pointer position as a fraction of the trimmed range. Example: trim 0.2 to 0.6 and pointer
     * 0.3 give 0.1 / 0.4 = 0.25; setCurrentPositionRelatedToTrim(0.25) maps back to 0.3.
     */
    public float getCurrentPositionRelatedToTrim() {
        return (getCurrentPositionPointer() - getTrimLeft()) / (getTrimRight() - getTrimLeft());
    }

    public void setCurrentPositionRelatedToTrim(float x) {
        float interval = (getTrimRight() - getTrimLeft()) * x;
        setCurrentPosition(getTrimLeft() + interval);
    }

    /**
     * Only stores the fraction; the pointer moves at the next setBounds() pass, such as setTrim, a
     * zoom change or a refreshing measure.
     */
    public void setCurrent(float c) {
        this.current = c;
    }

    /**
     * True from the moment longClickAction fires until the next release or cancel.
     */
    public boolean getIsLongClicked() {
        return longClicked;
    }

    public void setEnableLongTouchZooming(boolean enableLongTouchZooming) {
        this.enableLongTouchZooming = enableLongTouchZooming;
    }

    /**
     * Down callbacks come from onDown, scroll callbacks from onScroll and the move methods, and up
     * callbacks from onTouchEvent on release or cancel.
     */
    public interface OnTrimVideoViewListener {
        void onDownTrimLeft(SimpleTrimVideoView trimVideoView);

        void onDownTrimRight(SimpleTrimVideoView trimVideoView);

        void onDownCurrentPointer(SimpleTrimVideoView trimVideoView);

        void onUpTrimLeft(SimpleTrimVideoView trimVideoView);

        void onUpTrimRight(SimpleTrimVideoView trimVideoView);

        void onUpCurrentPointer(SimpleTrimVideoView trimVideoView);

        void onScrollTrimLeft(SimpleTrimVideoView trimVideoView);

        void onScrollTrimRight(SimpleTrimVideoView trimVideoView);

        void onScrollCurrentPointer(SimpleTrimVideoView trimVideoView);
    }
}
