/*
 * Draws a timeline bar over a video duration: red translucent spans for highlights, a red playhead
 * at the current position, and a gray strip below that holds a delete icon under the selected
 * highlight. Every value maps to x as value*width/duration + leftMargin, where width is the view
 * width minus both margins. Dragging the playhead updates currentPosition and reports it to the
 * listener. Tapping a highlight toggles its selection, and tapping the selected highlight's icon
 * removes it from the list.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dranoto.samc.R;
import com.dranoto.samc.device.DeviceVideoHighlight;

import java.util.ArrayList;
import java.util.List;

public class HighlightsSelectionBar extends View{

    public interface OnCurrentPositionchangedListener {
        public void onCurrentPositionchanged(long currentPosition);
    }

    private static final String TAG = "com.dranoto.samc.view.HighlightsSelectionBar";
    /**
     * Given in dp; init multiplies it by the screen density to get barHeight in pixels.
     */
    private static final int THUMB_HEIGHT = 48;
    private static final int MARGIN_LEFT = 20;
    private static final Paint PAINT_FILL = new Paint();
    private static final Paint PAINT_PLAY = new Paint();
    private static final Paint PAINT_BG = new Paint();
    private static final Paint PAINT_BORDER = new Paint();


    static {
        PAINT_FILL.setColor(Color.RED);
        PAINT_FILL.setAlpha(100);
        PAINT_PLAY.setColor(Color.RED);
        PAINT_BG.setStrokeWidth(1);
        PAINT_BORDER.setStrokeWidth(1);
    }

    private float dpi;
    private int barHeight;
    private int deleteBarHeight;
    private Drawable drawableDelete;
    /**
     * -1 means no highlight is selected.
     */
    private int selectedIndex = -1;
    /**
     * getHighlights hands out this same list, so callers add highlights by changing it directly.
     */
    private List<DeviceVideoHighlight> highlights = new ArrayList<DeviceVideoHighlight>();
    /**
     * Uses the same units as the highlight start and end values and currentPosition; while it is
     * 0, the playhead is not drawn and touch-down is ignored.
     */
    private long duration;
    private long currentPosition;
    private RectF rectF = new RectF();
    private Rect rectHighlight = new Rect();
    private Rect rectDelete = new Rect();
    private RectF rectHandle = new RectF();
    private float leftMargin;
    private OnCurrentPositionchangedListener onCurrentPositionchangedListener;
    private boolean seekHandlePressed;

    public HighlightsSelectionBar(Context context) {
        super(context);
        init();
    }

    public HighlightsSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HighlightsSelectionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        dpi = getResources().getDisplayMetrics().density;
        drawableDelete = getResources().getDrawable(R.drawable.btn_gallery_unselect_press);
        barHeight = (int) (THUMB_HEIGHT * dpi);
        leftMargin = MARGIN_LEFT * dpi;
        // The icon is laid out as a square of this size, and the same value is the height of the
        // gray strip.
        deleteBarHeight = drawableDelete.getIntrinsicHeight();

        // These paints are static, so the colors set here apply to every instance.
        PAINT_BG.setColor(getResources().getColor(R.color.color_highlight_gray));
        PAINT_BORDER.setColor(getResources().getColor(R.color.color_dark_gray));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws the gray strip under the bar, then 2px border lines along its top and bottom.
        canvas.drawRect(0, barHeight, getWidth(), barHeight+deleteBarHeight, PAINT_BG);
        canvas.drawRect(0, barHeight, getWidth(), barHeight+2, PAINT_BORDER);
        canvas.drawRect(0, barHeight+deleteBarHeight-2, getWidth(), barHeight+deleteBarHeight, PAINT_BORDER);
        // For a 1000px view at density 2, leftMargin is 40 and width is 920.
        int width = (int) (getWidth() - 2*leftMargin);
        for(int i=0; i<highlights.size(); i++) {
            float startPercent = highlights.get(i).start;
            float endPercent = highlights.get(i).end;
            // a negative end is drawn up to the current position
            if(endPercent < 0) {
                endPercent = currentPosition;
            }
            // With duration 10000 and start 2500, left is 2500*920/10000 + 40 = 270.
            rectF.set(startPercent*width/duration+leftMargin, 0, endPercent*width/duration+leftMargin, barHeight);
            canvas.drawRect(rectF, PAINT_FILL);

            if(selectedIndex == i) {
                // Centers the square icon horizontally under the highlight span.
                int deleteLeft = (int) rectF.centerX() - deleteBarHeight/2;
                drawableDelete.setBounds(deleteLeft, barHeight, deleteLeft+deleteBarHeight, barHeight+deleteBarHeight);
                drawableDelete.draw(canvas);
            }
        }

        if(duration > 0) {
            // Draws a 6px-wide line through the bar. The circle of radius 18 is centered on the
            // top edge, so only its lower half shows.
            canvas.drawRect(currentPosition*width/duration-3+leftMargin, 0, currentPosition*width/duration+3+leftMargin, barHeight, PAINT_PLAY);
            canvas.drawCircle(currentPosition*width/duration+leftMargin, 0, 18, PAINT_PLAY);
        }

    }

    public float getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
        // The redraw is posted so that it runs on the UI thread even when the position is set from
        // another thread.
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Leaves duration and selectedIndex as they are.
     */
    public void reset() {
        highlights.clear();
        currentPosition = 0;
        invalidate();
    }

    public List<DeviceVideoHighlight> getHighlights() {
        return highlights;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int width = (int) (getWidth() - 2*leftMargin);

        // The duration check keeps the x mapping from dividing by zero.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN && duration > 0) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // touch area around the seek handle
            rectHandle.set(currentPosition*width/duration+leftMargin-30, 0, currentPosition*width/duration+leftMargin+30, barHeight);
            // The hit area reaches 30px on each side of the playhead, with no density scaling.
            if(rectHandle.contains(x, y)) {
                seekHandlePressed = true;
            } else {
                for(int i=0; i<highlights.size(); i++) {
                    long start = highlights.get(i).start;
                    long end = highlights.get(i).end;
                    int left = (int) (start * width / duration + leftMargin);
                    int right = (int) (end * width / duration + leftMargin);
                    // When an open highlight has a negative end, right is less than left, so the
                    // rectangle is empty and contains() never matches it.
                    rectHighlight.set(left, 0, right, barHeight);
                    rectDelete.set(rectHighlight.centerX()-deleteBarHeight/2, barHeight, rectHighlight.centerX()+deleteBarHeight/2, barHeight+deleteBarHeight);

                    // Tapping the selected highlight again clears the selection, and tapping
                    // another highlight moves the selection to it.
                    if(rectHighlight.contains(x, y)) {
                        if (selectedIndex == i) {
                            selectedIndex = -1;
                        } else {
                            selectedIndex = i;
                        }
                        invalidate();
                        Log.i(TAG, "::onTouchEvent: selected = " + selectedIndex);
                    }

                    // The delete box is tested only for the selected highlight. After remove(i)
                    // nothing is selected, so no further item is deleted.
                    if (selectedIndex == i && rectDelete.contains(x, y)) {
                        highlights.remove(i);
                        selectedIndex = -1;
                        invalidate();
                        Log.i(TAG, "::onTouchEvent: deleted = " + i);
                    }
                }
            }
        } else if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if(seekHandlePressed) {
                float x = event.getX();
                // This inverts the drawing map: with the numbers above, x = 270 gives
                // (270-40)*10000/920 = 2500.
                currentPosition = (long) ((x-leftMargin)*duration/width);
                // Clamps the value to [0, duration] so that dragging past either end pins the
                // playhead.
                currentPosition = Math.min(currentPosition, duration);
                currentPosition = Math.max(0, currentPosition);
                if(onCurrentPositionchangedListener != null) {
                    onCurrentPositionchangedListener.onCurrentPositionchanged(currentPosition);
                }
                invalidate();
            }
        } else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Ends the drag, so later MOVE events no longer seek until a new down lands on the
            // handle.
            seekHandlePressed = false;
        }

        // Returning true claims the gesture, so this view keeps getting the MOVE and UP events
        // that follow.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given width is used whatever the spec mode, and the height is always the bar plus
        // the delete strip.
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSpecSize, barHeight + deleteBarHeight);
    }

    public OnCurrentPositionchangedListener getOnCurrentPositionchangedListener() {
        return onCurrentPositionchangedListener;
    }

    public void setOnCurrentPositionchangedListener(OnCurrentPositionchangedListener onCurrentPositionchangedListener) {
        this.onCurrentPositionchangedListener = onCurrentPositionchangedListener;
    }
}
