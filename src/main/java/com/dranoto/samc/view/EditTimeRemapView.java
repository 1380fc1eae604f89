/*
 * A custom view draws time-remap (speed) segments as translucent yellow bands over a horizontal
 * strip bounded by limit_left and limit_right. It also draws a playhead pointer and, for the
 * selected segment, two trim handles. Touches go first to a GestureDetector: onDown decides which
 * part was hit and marks that drawable pressed through its state array, then onScroll moves
 * whichever drawable is pressed. onTouchEvent then reports the release on up or cancel and clears
 * every pressed state. The pixel rectangles in positions share indexes with the TimeRemap list of
 * the project's video item selected for split time remap, and handle moves write new start and end
 * times back into that list. Pixel-to-fraction conversions go through start and length, so a
 * zoomed view maps the strip onto only part of the trim.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dranoto.samc.R;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class handles the Timeremap sliding bars and pointer available in the
 * timeline.
 */
@Deprecated
public class EditTimeRemapView extends View {

    static final private String TAG = "com.dranoto.samc.view.EditTimeRemapView";

    static final private Paint PAINT_YELLOW = new Paint();
    /**
     * Both paints are static and shared by all instances. onDraw switches this paint's typeface
     * for every segment, so each label sets bold or regular before it is drawn.
     */
    static final private Paint PAINT_TEXT_BLACK = new Paint();

    static {
        PAINT_YELLOW.setColor(0xffffff00); // solid yellow
        // setColor also sets alpha, so setAlpha must come after it. This makes the bands
        // translucent at 150 of 255 instead of the opaque 0xff from the color.
        PAINT_YELLOW.setAlpha(150);
        PAINT_TEXT_BLACK.setColor(0xff000000); // solid black
        PAINT_TEXT_BLACK.setAlpha(255);
        PAINT_TEXT_BLACK.setTextSize(30f);
        // Centered alignment makes the x given to drawText the label's midpoint, which onDraw
        // computes from the segment's left and right edges.
        PAINT_TEXT_BLACK.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Each drawable's state array doubles as its pressed flag. Null means idle, and a
     * state_pressed array means that part is being dragged. init, onMeasure and touch-up reset all
     * three to null.
     */
    private Drawable trimBarLeft;
    private Drawable trimBarRight;
    private Drawable currentPointer;

    /**
     * These are fractions of the trim in unzoomed coordinates. setBounds() turns them into pixels
     * through translatePosition. setZoomIn and setZoomOut refresh them from the current pixels
     * before the mapping changes.
     */
    private float current = 0, trimLeft, trimRight;
    private float start = 0; // start position for handle
    /**
     * The forward mapping used by the getters is fraction = start + length * (x - limit_left) /
     * (limit_right - limit_left). For example, with start 0.25 and length 0.5, an x halfway along
     * the strip gives 0.5.
     */
    private float length = 1; // scaling factor of handle,
    // start and length are used to scale handle when zoom in and zoom out is
    // used.

    private int limit_left = 0, limit_right = 0; // define limit for left and
                                                 // right of the handle
    private List<Rect> positions = new ArrayList<Rect>();
    /**
     * -1 means no segment is selected. Otherwise it indexes both positions and the video item's
     * TimeRemap list.
     */
    private int selectedSegIndex = -1;

    /**
     * setSelectedTimeRemapValue caps this at 4. getTimeRemapValues maps any value outside 0 to 4
     * to X1.
     */
    private int timeRemapValueIndex = 3; // default 1/2x
    /**
     * These are pixel bounds taken from the nearest neighbouring segments by
     * setLimitFromNeerTimeRemap. Handle drags are clamped to them, so the selected segment cannot
     * be stretched across another segment.
     */
    private int limitLeftPosition;
    private int limitRightPosition;
    /**
     * NaN means the position is read from the pointer's pixel bounds. setCurrentPosition stores an
     * exact fraction here, and setBoundsCurrentPointer resets it to NaN.
     */
    private float currentPosition = Float.NaN;
    /**
     * This is the selected segment's pixel extent recorded by setZoomIn. During a long click,
     * onDraw hides other segments that overlap it.
     */
    private int selectedZoomInLeft;
    private int selectedZoomInRight;
    /**
     * longClickAction sets this after twice the system long-press timeout. removeLongTouch clears
     * it on release, and onDraw reads it through getIsLongClicked.
     */
    private boolean longClicked = false;

    /**
     * This may be null; every callback site checks it first.
     */
    private OnEditTimeRemapViewListener mEditTimeRemapViewListener;

    public void setOnEditTimeRemapViewListener(
            OnEditTimeRemapViewListener listener) {
        mEditTimeRemapViewListener = listener;
    }

    /**
     * Each of the three draggable parts gets a Down call when pressed, a Scroll call for each drag
     * step, and an Up call when released.
     */
    public interface OnEditTimeRemapViewListener {
        void onScrollTrimLeft(EditTimeRemapView view);

        void onUpTrimLeft(EditTimeRemapView view);

        void onDownTrimLeft(EditTimeRemapView view);

        void onScrollTrimRight(EditTimeRemapView view);

        void onUpTrimRight(EditTimeRemapView view);

        void onDownTrimRight(EditTimeRemapView view);

        void onScrollCurrentPointer(EditTimeRemapView view);

        void onUpCurrentPointer(EditTimeRemapView view);

        void onDownCurrentPointer(EditTimeRemapView view);
    }

    /**
     * LEFT handles are drawn with their right edge at the given x, and RIGHT handles with their
     * left edge at it.
     */
    enum selectBar {
        LEFT, RIGHT
    }

    enum state {
        DEFAULT, EDIT_MODE
    }

    /**
     * All three constructors run init, which loads the drawables and builds the gesture detector.
     */
    public EditTimeRemapView(Context context) {
        super(context);
        init(context);
    }

    public EditTimeRemapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditTimeRemapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * longClicked is set whenever the delay expires. performLongClick only runs if a handle or the
     * pointer is still pressed at that moment.
     */
    private Runnable longClickAction = new Runnable() {
        @Override
        public void run() {
            longClicked = true;
            if (isUnderTouch()) {
                performLongClick();
            }
        }
    };

    /**
     * Once the long click has fired, no new timer is posted. Otherwise any pending timer is
     * removed and a fresh one is posted. Because onScroll calls this on every step longer than 4
     * px, the long click fires only after the finger has made no such step for twice the
     * long-press timeout.
     */
    private void addLongTouch() {
        if (longClicked == false) {
            removeCallbacks(longClickAction);
            postDelayed(longClickAction,
                    ViewConfiguration.getLongPressTimeout() * 2);
        }
    }

    /**
     * Called on release or cancel, so the next touch starts without the long-click flag and
     * without a pending timer.
     */
    private void removeLongTouch() {
        longClicked = false;
        removeCallbacks(longClickAction);
    }

    private GestureDetector mGestureDetector;

    /**
     * Initializes component
     */
    public void init(Context context) {
        final Resources resources = getResources();

        if (resources == null) {
            return;
        }

        trimBarLeft = resources.getDrawable(R.drawable.handle_timeremap_start);
        trimBarRight = resources.getDrawable(R.drawable.handle_timeremap_end);
        currentPointer = resources.getDrawable(R.drawable.playlog_yellow);

        // All three parts start unpressed, which onDraw, onScroll and onTouchEvent read as idle.
        trimBarLeft.setState(null);
        trimBarRight.setState(null);
        currentPointer.setState(null);

        // onDown tests hit areas in a fixed order: left handle, right handle, segments, pointer,
        // then the bare timeline. The first match wins, so a handle beats a segment lying under
        // it.
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        Log.i(TAG,
                                "[lks]getX = " + (int) e.getX() + " getY = "
                                        + (int) e.getY());

                        // Coordinates are truncated to int for Rect.contains. Marking the handle
                        // pressed is what lets the following onScroll calls drag it.
                        if (trimBarLeft.getBounds().contains((int) e.getX(),
                                        (int) e.getY())) {
                            trimBarLeft.setState(new int[] { android.R.attr.state_pressed });
                            invalidate();
                            if (mEditTimeRemapViewListener != null) {
                                mEditTimeRemapViewListener
                                        .onDownTrimLeft(EditTimeRemapView.this);
                            }
                            addLongTouch();
                            return true;
                        } else if (trimBarRight.getBounds().contains(
                                (int) e.getX(), (int) e.getY())) {
                            trimBarRight.setState(new int[] { android.R.attr.state_pressed });
                            invalidate();
                            if (mEditTimeRemapViewListener != null) {
                                mEditTimeRemapViewListener
                                        .onDownTrimRight(EditTimeRemapView.this);
                            }
                            addLongTouch();
                            return true;
                        } else if (positions.size() > 0) {
                            for (int i = 0; i < positions.size(); i++) {
                                Rect rect = new Rect();
                                if (positions.get(i).right
                                        - positions.get(i).left < 20) {
                                    rect.set(
                                            positions.get(i).left
                                                    - (10 - positions.get(i)
                                                            .width() / 2),
                                            positions.get(i).top,
                                            positions.get(i).right
                                                    + (10 - positions.get(i)
                                                            .width() / 2),
                                            positions.get(i).bottom);
                                } else {
                                    rect.set(positions.get(i).left,
                                            positions.get(i).top,
                                            positions.get(i).right,
                                            positions.get(i).bottom);
                                }
                                if (rect.contains((int) e.getX(),
                                        (int) e.getY())) {
                                    // Tapping the already-selected segment deselects it and hides
                                    // the handles. Tapping another segment selects it and moves
                                    // the handles to its edges.
                                    if (selectedSegIndex == i) {
                                        selectedSegIndex = -1;
                                        setRemoveButtonEnable(false);
                                        trimBarLeft.setState(null);
                                        trimBarRight.setState(null);
                                        updateTotalDuration();
                                    } else {
                                        selectedSegIndex = i;
                                        setEditLeftRightBarPosition(
                                                positions.get(i).left,
                                                positions.get(i).right);
                                        invalidate();
                                    }
                                    // A segment tap leaves every drawable unpressed, so a drag
                                    // that continues from it moves nothing in onScroll.
                                    return true;
                                }
                            }
                        }

                        Rect boundsPointer = currentPointer.getBounds();
                        // The pointer's hit area is widened by 10 px on the left, right and top.
                        // Its bottom edge is unchanged.
                        Rect newBounds = new Rect(boundsPointer.left - 10,
                                boundsPointer.top - 10,
                                boundsPointer.right + 10, boundsPointer.bottom);
                        if (newBounds.contains((int) e.getX(), (int) e.getY())) {
                            currentPointer.setState(new int[] { android.R.attr.state_pressed });
                            invalidate();
                            if (mEditTimeRemapViewListener != null) {
                                mEditTimeRemapViewListener
                                        .onDownCurrentPointer(EditTimeRemapView.this);
                            }
                            return true;
                        }

                        // A tap on the strip, excluding a 60 px band at the top and bottom, moves
                        // the pointer there, but only when no segment is selected. The pointer is
                        // not marked pressed, so a drag that follows does not move it.
                        int height = getMeasuredHeight();
                        Rect timlineBounds = new Rect(limit_left, 60,
                                limit_right, height - 60);
                        if (timlineBounds.contains((int) e.getX(),
                                (int) e.getY()) && selectedSegIndex == -1) {
                            int xMovement = Math.min(
                                    Math.max(limit_left, (int) e.getX()),
                                    limit_right);
                            setBoundsCurrentPointer(currentPointer, xMovement);
                            invalidate();
                            if (mEditTimeRemapViewListener != null) {
                                mEditTimeRemapViewListener
                                        .onDownCurrentPointer(EditTimeRemapView.this);
                                mEditTimeRemapViewListener
                                        .onScrollCurrentPointer(EditTimeRemapView.this);
                            }
                            updateTotalDuration();
                        }

                        // This is reached after a timeline tap as well as after a miss.
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {

                        // This is the squared length of this scroll step. Comparing it with 4 * 4
                        // below means a step longer than 4 px.
                        int lookAt = (int) (distanceX * distanceX + distanceY
                                * distanceY);
                        VideoItem currentVideoItem = (VideoItem) ContextUtil
                                .toSamcApplication(context).getCurrentProject()
                                .getVideoItems()
                                .get(ContextUtil.toSamcApplication(context)
                                        .getCurrentProject()
                                        .getSelectedIndexForSplitTimeRemap());
                        // minDuration is in seconds for the current speed value. It is converted
                        // below to the pixel width that many seconds occupy on the strip.
                        float minDuration = getTimeRemapValues(
                                timeRemapValueIndex).getMinDuration();

                        int pixelsForMinDuration = 0;
                        try {
                            // The strip width is taken as the measured width minus limit_left on
                            // both sides. For example, width 1000 and limit_left 50 give 900 px. A
                            // 10000 ms trim and a 0.5 s minimum give 10000 / 500 = 20, so the
                            // result is 45 px.
                            double newValue = (getMeasuredWidth() - limit_left
                                    * 2)
                                    / (currentVideoItem.getTrimInterval()
                                            .getDuration() / (minDuration * 1000.0));

                            pixelsForMinDuration = (int) newValue;
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }

                        if (trimBarLeft.getState() != null
                                && selectedSegIndex != -1) {
                            if (lookAt > 4 * 4) {
                                addLongTouch();
                            }

                            // The left edge is clamped to at most the right handle's left minus
                            // the minimum width, then to the strip, and then, when other segments
                            // exist, to the nearest left neighbour. For example, with the right
                            // handle at 400 and a 45 px minimum, the left edge stops at 355.
                            int adjustedPointerPositionX = Math.min(
                                    trimBarRight.getBounds().left
                                            - pixelsForMinDuration,
                                    (int) e2.getX());
                            int movement = Math.max(limit_left,
                                    adjustedPointerPositionX);
                            movement = Math.min(limit_right, movement);
                            if (positions.size() > 1) {
                                movement = Math.max(limitLeftPosition, movement);
                            }
                            // The handle must be moved before setTimeRemapLeftRight runs, because
                            // that method reads the new time back from the handle's bounds through
                            // getTrimLeft.
                            setBounds(trimBarLeft, movement, selectBar.LEFT); // position
                            // the handle
                            positions
                                    .get(selectedSegIndex).left = movement;
                            setTimeRemapLeftRight(selectBar.LEFT);
                            invalidate();

                            if (mEditTimeRemapViewListener != null) {
                                mEditTimeRemapViewListener
                                        .onScrollTrimLeft(EditTimeRemapView.this);
                            }

                            // The pointer follows the dragged edge, and the total duration label
                            // is refreshed for the segment's new length.
                            setBoundsCurrentPointer(currentPointer, movement);
                            updateTotalDuration();
                            return true;
                        } else if (trimBarRight.getState() != null
                                && selectedSegIndex != -1) {
                            if (lookAt > 4 * 4) {
                                addLongTouch();
                            }

                            // The right edge is kept at least the minimum width beyond the left
                            // handle's right edge and within limit_right. It is then floored at
                            // limit_left and, when other segments exist, capped at the nearest
                            // right neighbour.
                            int adjustedPointerPositionX = Math.min(Math.max(
                                    trimBarLeft.getBounds().right
                                            + pixelsForMinDuration,
                                    (int) e2.getX()), limit_right);
                            int movement = Math.max(limit_left,
                                    adjustedPointerPositionX);
                            if (positions.size() > 1) {
                                movement = Math.min(limitRightPosition, movement);
                            }
                            setBounds(trimBarRight, movement, selectBar.RIGHT);
                            positions.get(selectedSegIndex).right = movement;
                            setTimeRemapLeftRight(selectBar.RIGHT);
                            invalidate();

                            if (mEditTimeRemapViewListener != null) {
                                mEditTimeRemapViewListener
                                        .onScrollTrimRight(EditTimeRemapView.this);
                            }

                            setBoundsCurrentPointer(currentPointer, movement);
                            updateTotalDuration();
                            return true;
                        } else if (currentPointer.getState() != null) {
                            if (lookAt > 4 * 4) {
                                addLongTouch();
                            }

                            selectedSegIndex = -1;
                            setRemoveButtonEnable(false);
                            updateTotalDuration();

                            int movement = Math.min(
                                    Math.max(limit_left, (int) e2.getX()),
                                    limit_right);
                            setBoundsCurrentPointer(currentPointer, movement);

                            invalidate();

                            if (mEditTimeRemapViewListener != null) {
                                mEditTimeRemapViewListener
                                        .onScrollCurrentPointer(EditTimeRemapView.this);
                            }

                            updateTotalDuration();
                            return true;
                        }
                        // Returning false when nothing is pressed leaves the scroll unconsumed.
                        return false;
                    }

                });
        // The detector's own long press is off. The view runs its own timer through addLongTouch
        // and removeLongTouch.
        mGestureDetector.setIsLongpressEnabled(false);

        // With referesh true, each onMeasure pass lays the drawables out again from the stored
        // fractions.
        referesh = true;
    }

    /**
     * This converts trimLeft, trimRight and current into pixels under the current zoom. For
     * example, with limits 50 to 950, start 0, length 1 and trimLeft 0.2, the left handle goes to
     * 0.2 * 900 + 50 = 230.
     */
    private void setBounds() {
        int range = limit_right - limit_left;

        int xMovementLeft = (int) (translatePosition(trimLeft) * range)
                + limit_left;
        setBounds(trimBarLeft, xMovementLeft, selectBar.LEFT); // position the
                                                               // handle

        int xMovementight = (int) (translatePosition(trimRight) * range)
                + limit_left;
        setBounds(trimBarRight, xMovementight, selectBar.RIGHT);

        int xMovementighti = (int) (translatePosition(current) * range)
                + limit_left;
        setBoundsCurrentPointer(currentPointer, xMovementighti);
        invalidate();
    }

    /**
     * Handles occupy a 100 px tall band whose bottom is 71 px above the view's bottom. Since the
     * left handle ends at xPos and the right handle starts at xPos, the segment's edges are the
     * handles' inner edges. That is why getTrimLeft reads right and getTrimRight reads left.
     */
    private void setBounds(Drawable drawable, int xPos, selectBar left) {
        int w = drawable.getMinimumWidth();
        int h = getMeasuredHeight();
        int top = h;
        int down = h;
        if (left == selectBar.LEFT) {
            top = down - 100 - 71;
            down = down - 71;
            drawable.setBounds(xPos - w, top, xPos, down);
        } else {
            top = down - 100 - 71;
            down = down - 71;

            drawable.setBounds(xPos, top, xPos + w, down);
        }
    }

    /**
     * The pointer is centered on xPos and runs from the top to 100 px above the bottom. Clearing
     * currentPosition makes getCurrentPositionPointer recompute from these pixels.
     */
    private void setBoundsCurrentPointer(Drawable drawable, int xPos) {
        int w = drawable.getMinimumWidth();
        int h = getMeasuredHeight();
        drawable.setBounds(xPos - w / 2, 0, xPos + w / 2, h - 100);

        currentPosition = Float.NaN;
    }

    /**
     * Adds a segment starting at the pointer and lasting the current speed's default duration in
     * seconds. startTime and endTime hold pixel x values. For example, a 900 px strip and
     * videoDuration 30000 ms give 30 px per second, so a 1 s default spans 30 px.
     */
    public void setBoundsAddDefault(long videoDuration) {
        int posistionImageViewHeight = getMeasuredHeight();

        TimeRemapValues timeRemapValues = getTimeRemapValues(timeRemapValueIndex);
        int durationForTimeremapValue = timeRemapValues.getDefaultDuration();

        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());

        final VideoItem currentVideoItem = (VideoItem) activity
                .getSamcApplication()
                .getCurrentProject()
                .getVideoItems()
                .get(activity
                        .getSamcApplication().getCurrentProject()
                        .getSelectedIndexForSplitTimeRemap());

        float startTime = currentPointer.getBounds().centerX();
        float endTime = currentPointer.getBounds().centerX() + (limit_right - limit_left)
                / (videoDuration / 1000f) * durationForTimeremapValue;
        // When the span is empty nothing is added, but the last existing segment is still selected
        // below.
        if (startTime < endTime) { // check end time lies after start time.
            if (positions.size() > 0) {
                for (int i = 0; i < positions.size(); i++) {
                    // Adding is rejected with a toast if either end of the new span falls inside
                    // an existing rectangle.
                    if ((positions.get(i).left <= startTime
                            && startTime <= positions.get(i).right)
                            || (positions.get(i).left <= endTime && endTime <= positions
                                    .get(i).right)) {
                        activity.showToast(activity.getResources().getString(
                                R.string.txt_segments_cannot_overlap));
                        return;
                    }
                }
            }

            // A span running past the strip's right edge is rejected, because the clip has too
            // little footage left after the pointer.
            if (endTime > limit_right) {
                activity.showToast(activity.getResources().getString(
                        R.string.txt_not_enough_video_for_speed_effect));
                return;
            }

            // The rectangle spans from y 81 to the measured height minus 121. The TimeRemap type
            // is looked up by the enum constant's name, so valueOf throws IllegalArgumentException
            // if TimeRemap.TimeRemapType has no constant of the same name.
            positions.add(new Rect((int) startTime, 81, (int) endTime,
                    posistionImageViewHeight - 60 - 61)); // the height of
                                                          // images
            // The model entry goes in with the rectangle, so that both lists keep sharing
            // indexes; its times are mapped as setTimeRemapLeftRight maps the handles.
            currentVideoItem.getTimeRemapPositionsAndValue().add(new TimeRemap(
                    currentVideoItem.getSplitInterval().getStartTimeMs() + currentVideoItem.getTrimInterval().getDuration()
                            * (start + length * (startTime - limit_left) / (limit_right - limit_left)),
                    currentVideoItem.getSplitInterval().getStartTimeMs() + currentVideoItem.getTrimInterval().getDuration()
                            * (start + length * (endTime - limit_left) / (limit_right - limit_left)),
                    TimeRemap.TimeRemapType.valueOf(timeRemapValues.name())));
        }

        // make the segment editable once added.
        if (positions.size() > 0) {
            // The newly added segment is last in positions, so selecting the last index puts its
            // handles up for editing straight away.
            selectedSegIndex = positions.size() - 1;
            setEditLeftRightBarPosition(positions.get(selectedSegIndex).left,
                    positions.get(selectedSegIndex).right);
            invalidate();
        } else {
            updateTotalDuration();
            invalidate();
        }
    }

    /**
     * Places the handles just outside the given segment edges and enables the remove button. It
     * then recomputes the neighbour limits, moves the pointer to the segment start and fires
     * pointer Down and Scroll callbacks so listeners follow the pointer. selectedSegIndex must
     * already be valid, because setLimitFromNeerTimeRemap reads positions at that index.
     */
    public void setEditLeftRightBarPosition(int startPos, int endPos) {
        int w = trimBarLeft.getMinimumWidth();
        int h = getMeasuredHeight();
        int top = h;
        int down = h;
        top = down - 100 - 71;
        down = down - 71;
        trimBarLeft.setBounds(startPos - w, top, startPos, down);
        trimBarRight.setBounds(endPos, top, endPos + w, down);

        setRemoveButtonEnable(true);

        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());
        VideoItem currentVideoItem = (VideoItem) activity
                .getSamcApplication()
                .getCurrentProject()
                .getVideoItems()
                .get(activity
                        .getSamcApplication().getCurrentProject()
                        .getSelectedIndexForSplitTimeRemap());

        int timeRemapValuesHeight = activity.getResources().getDimensionPixelSize(
                R.dimen.timeremap_value_list_item_height);

        setLimitFromNeerTimeRemap();

        updateTotalDuration();
        // The left handle's right edge is the segment start, so the pointer lands on the segment's
        // first frame.
        setBoundsCurrentPointer(currentPointer, trimBarLeft.getBounds().right);

        if (mEditTimeRemapViewListener != null) {
            mEditTimeRemapViewListener
                    .onDownCurrentPointer(EditTimeRemapView.this);
            mEditTimeRemapViewListener
                    .onScrollCurrentPointer(EditTimeRemapView.this);
        }

        invalidate();
    }

    private boolean referesh;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so onDown and onScroll act on this event before the release
        // handling below clears the pressed states.
        mGestureDetector.onTouchEvent(event);

        final int action = event.getActionMasked();

        switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            removeLongTouch();
            // Only the part that was pressed gets its Up callback. All states are then cleared
            // together.
            if (trimBarLeft.getState() != null) {
                if (mEditTimeRemapViewListener != null) {
                    mEditTimeRemapViewListener
                            .onUpTrimLeft(EditTimeRemapView.this);
                }
            }
            if (trimBarRight.getState() != null) {
                if (mEditTimeRemapViewListener != null) {
                    mEditTimeRemapViewListener
                            .onUpTrimRight(EditTimeRemapView.this);
                }
            }
            if (currentPointer.getState() != null) {
                if (mEditTimeRemapViewListener != null) {
                    mEditTimeRemapViewListener
                            .onUpCurrentPointer(EditTimeRemapView.this);
                }
            }

            trimBarLeft.setState(null);
            trimBarRight.setState(null);
            currentPointer.setState(null);
            invalidate();

            break;
        }
        }
        // Returning true for every action keeps the whole gesture, including moves and the
        // release, coming to this view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each measure pass while referesh is true unpresses everything and rebuilds pixel
        // positions from the fractions. A layout pass in the middle of a drag therefore ends that
        // drag.
        if (referesh == true) {
            trimBarLeft.setState(null);
            trimBarRight.setState(null);
            currentPointer.setState(null);

            setBounds();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each segment is drawn as an upper band, a lower strip, and a speed label centered over
        // it.
        for (int i = 0; i < positions.size(); i++) {
            // While a long click is active with a segment selected, other segments are skipped if
            // either edge lies inside the recorded zoom extent or if they span the whole extent.
            if (selectedSegIndex != -1 && getIsLongClicked() == true
                    && selectedSegIndex != i
                    && ((selectedZoomInLeft < positions.get(i).left
                            && positions.get(i).left < selectedZoomInRight)
                            || (selectedZoomInLeft < positions.get(i).right
                                    && positions.get(i).right < selectedZoomInRight)
                            || (selectedZoomInLeft > positions.get(i).left && positions
                                    .get(i).right > selectedZoomInRight))) {
                continue;
            }

            // Segments narrower than 1 px are drawn 1 px wide so they stay visible.
            if (positions.get(i).right - positions.get(i).left < 1) {
                canvas.drawRect(positions.get(i).left, positions.get(i).top,
                        positions.get(i).left + 1, positions.get(i).bottom,
                        PAINT_YELLOW);
                // The lower strip runs from 171 to 121 px above the bottom. Its top matches the
                // handles' top.
                canvas.drawRect(positions.get(i).left,
                        getMeasuredHeight() - 100 - 71, positions.get(i).left + 1,
                        getMeasuredHeight() - 50 - 71, PAINT_YELLOW);
            } else {
                canvas.drawRect(positions.get(i).left, positions.get(i).top,
                        positions.get(i).right, positions.get(i).bottom,
                        PAINT_YELLOW);
                canvas.drawRect(positions.get(i).left,
                        getMeasuredHeight() - 100 - 71, positions.get(i).right,
                        getMeasuredHeight() - 50 - 71, PAINT_YELLOW);
            }

            // The selected segment's label is drawn in bold.
            if (selectedSegIndex == i) {
                PAINT_TEXT_BLACK.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                PAINT_TEXT_BLACK.setTypeface(Typeface.DEFAULT);
            }

            // The label's y is the measured height minus 136, and its x is the segment's midpoint,
            // which matches the centered text alignment.
            canvas.drawText(getTimeRemapValueString(i), positions.get(i).left
                    + (positions.get(i).right - positions.get(i).left) / 2,
                    getMeasuredHeight() - 85 - 51, PAINT_TEXT_BLACK);
        }

        // Handles are drawn only while a segment is selected.
        if (selectedSegIndex != -1) {
            trimBarLeft.draw(canvas);
            trimBarRight.draw(canvas);
        }

        // The pointer is hidden when its center is off the strip, for example when zooming has
        // pushed the current time out of the visible range.
        boolean drawCurrentPointer = currentPointer.getBounds().centerX() >= limit_left
                && currentPointer.getBounds().centerX() <= limit_right;
        if (drawCurrentPointer) {
            currentPointer.draw(canvas);
        }
    }

    /**
     * Only the rectangle's horizontal edges are kept. Every pixel-to-fraction conversion divides
     * by their difference, so equal values give infinite or NaN floats.
     */
    public void setTimeRemapViewPosition(Rect rect) {
        limit_left = rect.left;
        limit_right = rect.right;
    }

    /**
     * These take effect on the next onMeasure pass while referesh is true. setZoomIn and
     * setZoomOut overwrite them from the handle pixels.
     */
    public void setTrim(float trim_l, float trim_r) {
        this.trimLeft = trim_l;
        this.trimRight = trim_r;
    }

    /**
     * The left handle's right edge is mapped to a fraction. For example, with limits 50 to 950,
     * start 0, length 1 and a right edge of 230, the result is 0.2.
     */
    public float getTrimLeft() {
        return start
                + length
                * (float) (trimBarLeft.getBounds().right - limit_left)
                / (float) (limit_right - limit_left);
    }

    public float getTrimRight() {
        return start
                + length
                * (float) (trimBarRight.getBounds().left - limit_left)
                / (float) (limit_right - limit_left);
    }

    /**
     * This maps over the full strip and ignores start and length. The value is stored after
     * setBoundsCurrentPointer because that call resets currentPosition to NaN. invalidate is
     * posted to the view's queue rather than called directly.
     */
    public void setCurrentPosition(float currentPosition) {
        int xMovementCurrent = (int) ((limit_right - limit_left)
                * currentPosition + limit_left);
        setBoundsCurrentPointer(currentPointer, xMovementCurrent);

        this.currentPosition = currentPosition;

        post(new Runnable() {
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * An exact stored value is preferred. Otherwise the pointer's center pixel is mapped through
     * the zoom.
     */
    public float getCurrentPositionPointer() {
        if (Float.isNaN(currentPosition)) {
            return start
                    + length
                    * (float) (currentPointer.getBounds().centerX() - limit_left)
                    / (float) (limit_right - limit_left);
        } else {
            return currentPosition;
        }
    }

    /**
     * The same index is removed from positions and from the video item's TimeRemap list so the two
     * stay aligned. Selection is then cleared.
     */
    public void removeSelectedSegment() {
        if (positions.size() > selectedSegIndex) {
            positions.remove(selectedSegIndex);

            TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());
            VideoItem currentVideoItem = (VideoItem) activity
                    .getSamcApplication()
                    .getCurrentProject()
                    .getVideoItems()
                    .get(activity
                            .getSamcApplication().getCurrentProject()
                            .getSelectedIndexForSplitTimeRemap());

            currentVideoItem.getTimeRemapPositionsAndValue().remove(
                    selectedSegIndex);
            selectedSegIndex = -1;
            updateTotalDuration();

            setRemoveButtonEnable(false);

            invalidate();
        }
    }

    /**
     * The remove button lives in the host activity and is enabled only while a segment is
     * selected.
     */
    public void setRemoveButtonEnable(boolean enable) {
        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());
        activity.getRemoveTimeRemapButton().setEnabled(enable);
    }

    /**
     * The index is capped at the last speed value. When a segment is selected and the value
     * changes to 4x or 2x from a slower value, a segment shorter than the new minimum is
     * lengthened at its right end. The new index is stored whether or not a segment is selected.
     */
    public void setSelectedTimeRemapValue(int index) {
        int newIndex = Math.min(TimeRemapValues.values().length - 1, index);

        if (selectedSegIndex != -1 && newIndex != timeRemapValueIndex) {
            TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());
            VideoItem currentVideoItem = (VideoItem) activity
                    .getSamcApplication()
                    .getCurrentProject()
                    .getVideoItems()
                    .get(activity
                            .getSamcApplication().getCurrentProject()
                            .getSelectedIndexForSplitTimeRemap());
            long trimDuration = currentVideoItem.getTrimInterval()
                    .getDuration();

            TimeRemapValues timeRemapValues = getTimeRemapValues(newIndex);

            // check if the timeremap length is less than the minimum allowed
            // then increase its length by changing the position of end of the
            // time remap.
            if ((newIndex == 0 || newIndex == 1)
                    && newIndex < timeRemapValueIndex
                    && currentVideoItem.getTimeRemapPositionsAndValue()
                            .get(selectedSegIndex).getDuration() < timeRemapValues
                            .getMinDuration() * 1000) {
                int pixelsForMinDuration = 0;
                // The model start time is mapped to a pixel relative to the trim start. For
                // example, a trim starting at 2000 ms and lasting 10000 ms puts a 4500 ms start at
                // 0.25 of a 900 px strip, which is 50 + 225 = 275.
                float positionStart = ((currentVideoItem
                        .getTimeRemapPositionsAndValue().get(selectedSegIndex)
                        .getStartTimeMs() - currentVideoItem.getTrimInterval()
                        .getStartTimeMs()) / (float) trimDuration) * (limit_right - limit_left) + limit_left;

                float positionEnd = ((currentVideoItem
                        .getTimeRemapPositionsAndValue().get(selectedSegIndex)
                        .getEndTimeMs() - currentVideoItem.getTrimInterval()
                        .getStartTimeMs()) / (float) trimDuration) * (limit_right - limit_left) + limit_left;
                // The end restarts at the segment start, so the new end is the start plus the
                // minimum width. For example, a 4 s minimum on a 10000 ms trim over 900 px gives
                // 900 / 2.5 = 360 px.
                positionEnd = positionStart;
                try {
                    double newValue = (getMeasuredWidth() - limit_left * 2)
                            / (currentVideoItem.getTrimInterval().getDuration() / (timeRemapValues
                                    .getMinDuration() * 1000.0));

                    pixelsForMinDuration = (int) newValue;
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                positionEnd = positionEnd + pixelsForMinDuration;

                int timeRemapValuesHeight = activity.getResources().getDimensionPixelSize(
                        R.dimen.timeremap_value_list_item_height);

                positions.get(selectedSegIndex).right = (int) positionEnd;

                // The right handle is moved before getTrimRight reads it to compute the new model
                // end time.
                setBounds(trimBarRight, (int) positionEnd, selectBar.RIGHT);
                currentVideoItem.getTimeRemapPositionsAndValue()
                        .get(selectedSegIndex)
                        .setEndTimeMs(
                                currentVideoItem.getSplitInterval().getStartTimeMs() + currentVideoItem
                                        .getTrimInterval().getDuration()
                                        * getTrimRight());
            }

            invalidate();
            updateTotalDuration();
        }

        timeRemapValueIndex = newIndex;
    }

    /**
     * Writes the chosen handle's position into the selected TimeRemap as the split start plus the
     * trim duration times the fraction. For example, a split start of 5000 ms, a 10000 ms trim and
     * a fraction of 0.2 give 7000 ms.
     */
    public void setTimeRemapLeftRight(selectBar left) {
        if (selectedSegIndex != -1) {
            TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());
            VideoItem currentVideoItem = (VideoItem) activity
                    .getSamcApplication()
                    .getCurrentProject()
                    .getVideoItems()
                    .get(activity
                            .getSamcApplication().getCurrentProject()
                            .getSelectedIndexForSplitTimeRemap());

            if (left == selectBar.LEFT) {
                currentVideoItem
                        .getTimeRemapPositionsAndValue()
                        .get(selectedSegIndex)
                        .setStartTimeMs(
                                currentVideoItem.getSplitInterval().getStartTimeMs() + currentVideoItem
                                        .getTrimInterval().getDuration()
                                        * getTrimLeft());
            } else {
                currentVideoItem
                        .getTimeRemapPositionsAndValue()
                        .get(selectedSegIndex)
                        .setEndTimeMs(
                                currentVideoItem.getSplitInterval().getStartTimeMs() + currentVideoItem
                                        .getTrimInterval().getDuration()
                                        * getTrimRight());
            }

            invalidate();
        }
    }

    public String getTimeRemapValueString(int index) {
        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());
        VideoItem currentVideoItem = (VideoItem) activity
                .getSamcApplication()
                .getCurrentProject()
                .getVideoItems()
                .get(activity
                        .getSamcApplication().getCurrentProject()
                        .getSelectedIndexForSplitTimeRemap());

        return null;
    }

    /**
     * Only the pixel rectangles are cleared; the model list is left intact. setPositions appends
     * rather than replaces, so it should follow this call.
     */
    public void clearPositions() {
        positions.clear();
        selectedSegIndex = -1;
    }

    /**
     * Rebuilds one rectangle per TimeRemap from its start and end times relative to the trim
     * start, over the full strip and ignoring zoom. The bottom edge uses the view-height dimension
     * resource rather than the measured height. Nothing is added when no item is selected for
     * split time remap.
     */
    public void setPositions() {
        TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());
        float height = activity.getResources().getDimension(
                R.dimen.edit_timeremap_view_height);

        if (activity.getSamcApplication().getCurrentProject()
                .getSelectedIndexForSplitTimeRemap() != -1) {
            VideoItem currentVideoItem = (VideoItem) activity
                    .getSamcApplication()
                    .getCurrentProject()
                    .getVideoItems()
                    .get(activity
                            .getSamcApplication().getCurrentProject()
                            .getSelectedIndexForSplitTimeRemap());
            long trimDuration = currentVideoItem.getTrimInterval()
                    .getDuration();

            if (currentVideoItem.getTimeRemapPositionsAndValue().size() > 0) {
                for (int i = 0; i < currentVideoItem
                        .getTimeRemapPositionsAndValue().size(); i++) {
                    float positionStart = ((currentVideoItem
                            .getTimeRemapPositionsAndValue().get(i)
                            .getStartTimeMs() - currentVideoItem
                            .getTrimInterval().getStartTimeMs()) / (float) trimDuration)
                            * (limit_right - limit_left) + limit_left;
                    float positionEnd = ((currentVideoItem
                            .getTimeRemapPositionsAndValue().get(i)
                            .getEndTimeMs() - currentVideoItem
                            .getTrimInterval().getStartTimeMs()) / (float) trimDuration)
                            * (limit_right - limit_left) + limit_left;

                    positions.add(new Rect((int) positionStart, 81,
                            (int) positionEnd, (int) (height - 60 - 61))); // the
                                                                           // height
                                                                           // of
                                                                           // images
                }
            }

            invalidate();
        }
    }

    /**
     * set the boundary check for scaling of timemap
     */
    private void setLimitFromNeerTimeRemap() {
        limitLeftPosition = limit_left;
        limitRightPosition = limit_right;

        int leftSide = positions.get(selectedSegIndex).left;
        int rightSide = positions.get(selectedSegIndex).right;

        if (positions.size() > 1) {
            for (int i = 0; i < positions.size(); i++) {
                if (i != selectedSegIndex) {
                    if (positions.get(i).right <= leftSide) {
                        limitLeftPosition = Math.max(limitLeftPosition,
                                positions.get(i).right);
                    }
                    if (rightSide <= positions.get(i).left) {
                        limitRightPosition = Math.min(
                                positions.get(i).left, limitRightPosition);
                    }
                }
            }
        }
    }

    /**
     * The value is used by the next setBounds() pass and is overwritten by setZoomIn and
     * setZoomOut.
     */
    public void setCurrent(float current) {
        this.current = current;
    }

    public boolean isReferesh() {
        return referesh;
    }

    public void setReferesh(boolean referesh) {
        this.referesh = referesh;
    }

    /**
     * Returns the fraction for whichever part is pressed, checking the left handle first, then the
     * right handle, and otherwise the pointer.
     */
    public float getCurrentTouchHandelPosition() {
        if (trimBarLeft.getState() != null) {
            return getTrimLeft();
        } else if (trimBarRight.getState() != null) {
            return getTrimRight();
        }
        return getCurrentPositionPointer();
    }

    /**
     * This is the inverse of the getters' mapping. For example, with start 0.25 and length 0.5, an
     * input of 0.5 gives 0.5, which is the strip's middle.
     */
    private float translatePosition(float input) {
        return (input - start) / length;
    }

    /**
     * The fractions must be read from the pixels before start and length change, otherwise they
     * would be read back under the new mapping. For example, with zoom start 0.25 and length 0.5,
     * trimLeft 0.4 becomes (0.4 - 0.25) / 0.5 = 0.3, so x = 50 + 270 = 320 on a 900 px strip.
     */
    public void setZoomIn(float start, float length) {

        trimLeft = getTrimLeft();
        trimRight = getTrimRight();
        current = getCurrentPositionPointer();

        this.start = start;
        this.length = length;

        setBounds();

        if (selectedSegIndex != -1) {
            // The selected rectangle is clipped to the strip, because after zooming its handles
            // may lie outside it.
            positions.get(selectedSegIndex).left = Math.max(trimBarLeft
                    .getBounds().right, limit_left);
            positions.get(selectedSegIndex).right = Math.min(trimBarRight
                    .getBounds().left, limit_right);

            // This extent is what onDraw compares other segments against during a long click.
            selectedZoomInLeft = positions.get(selectedSegIndex).left;
            selectedZoomInRight = positions.get(selectedSegIndex).right;

            invalidate();
        }
    }

    /**
     * Returns to the identity mapping, start 0 and length 1, using the same snapshot-first order
     * as setZoomIn. The recorded zoom extent is not updated here.
     */
    public void setZoomOut() {
        trimLeft = getTrimLeft();
        trimRight = getTrimRight();
        current = getCurrentPositionPointer();

        this.start = 0;
        this.length = 1;

        setBounds();

        if (selectedSegIndex != -1) {
            positions.get(selectedSegIndex).left = Math.max(trimBarLeft
                    .getBounds().right, limit_left);
            positions.get(selectedSegIndex).right = Math.min(trimBarRight
                    .getBounds().left, limit_right);

            invalidate();
        }
    }

    /**
     * True while any of the three drawables holds a pressed state, that is, during a drag that
     * started on a handle or on the pointer.
     */
    public boolean isUnderTouch() {
        if (trimBarLeft.getState() != null) {
            return true;
        }
        if (trimBarRight.getState() != null) {
            return true;
        }
        if (currentPointer.getState() != null) {
            return true;
        }
        return false;
    }

    public boolean getIsLongClicked() {
        return longClicked;
    }

    /**
     * Shows the selected segment's timeline duration when one is selected, and otherwise the whole
     * video item's timeline duration.
     */
    public void updateTotalDuration() {
        final TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(getContext());
        VideoItem currentVideoItem = (VideoItem) activity
                .getSamcApplication()
                .getCurrentProject()
                .getVideoItems()
                .get(activity
                        .getSamcApplication().getCurrentProject()
                        .getSelectedIndexForSplitTimeRemap());

        if (selectedSegIndex != -1) {
            float totalTime = ((float) currentVideoItem
                    .getTimeRemapPositionsAndValue().get(selectedSegIndex)
                    .getTimelineDuration());
            activity.getTextTotalTime().setText(
                    SamcUtil.ConvertMSToTimeFormat((long) totalTime));
        } else {
            activity.getTextTotalTime().setText(
                    SamcUtil.ConvertMSToTimeFormat(currentVideoItem.getTimelineDuration()));
        }
    }

    /**
     * Each constant holds a label, a default segment length in seconds and a minimum segment
     * length in seconds. Callers multiply the minimum by 1000 to compare it with milliseconds.
     */
    enum TimeRemapValues {
        X4("4x", 4, 4.0f), X2("2x", 2, 2.0f), X1("1x", 1, 0.5f), X12("1/2x", 1,
                0.5f), X14("1/4x", 1, 0.5f);

        TimeRemapValues(String _stringValue, int _defaultDuration,
                float minDuration) {
            stringValue = _stringValue;
            this.defaultDuration = _defaultDuration;
            this.minDuration = minDuration;
        }

        String stringValue;
        int defaultDuration;
        float minDuration;

        public String getStringValue() {
            return stringValue;
        }

        public int getDefaultDuration() {
            return defaultDuration;
        }

        public float getMinDuration() {
            return minDuration;
        }
    }

    /**
     * Maps index 0 to 4 onto X4, X2, X1, X12 and X14 in that order. Any other index falls back to
     * X1.
     */
    private TimeRemapValues getTimeRemapValues(int index) {
        TimeRemapValues timeRemapValues = TimeRemapValues.X1;
        if (index == 0) {
            timeRemapValues = TimeRemapValues.X4;
        } else if (index == 1) {
            timeRemapValues = TimeRemapValues.X2;
        } else if (index == 2) {
            timeRemapValues = TimeRemapValues.X1;
        } else if (index == 3) {
            timeRemapValues = TimeRemapValues.X12;
        } else if (index == 4) {
            timeRemapValues = TimeRemapValues.X14;
        }
        return timeRemapValues;
    }

    public void moveSelectionToNearestValue(Context activity) {
        TimeRemapActivity ta = ContextUtil.toTimeRemapActivity(activity);
        int timeRemapValuesHeight = ta.getResources().getDimensionPixelSize(
                R.dimen.timeremap_value_list_item_height);
    }

    /**
     * Callers must pass -1 or an index valid in both positions and the model list, because other
     * methods use it directly as an index into both.
     */
    public void setSelectedSegIndex(int index) {
        selectedSegIndex = index;
    }
}
