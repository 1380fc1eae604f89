/*
 * Draws a trim bar over a video strip: two handle drawables bound a kept range, a pointer marks a
 * play position, and the areas outside the handles are dimmed. Positions are stored as fractions
 * of the clip and mapped to pixels between limit_left and limit_right through a zoom window of
 * start and length. The getters invert that mapping from the drawables' current bounds. Touches go
 * first to a GestureDetector, whose onDown picks the element to drag and whose onScroll moves it;
 * onTouchEvent ends the drag on up or cancel and reports each step to an OnTrimVideoViewListener.
 * A held element is marked by giving its drawable a non-null state.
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
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.ContextUtil;

public class TrimVideoView extends View {
	private static final String TAG = TrimVideoView.class.getCanonicalName();

	private OnTrimVideoViewListener mTrimVideoViewListener;
	private GestureDetector mGestureDetector;

	private static final Paint PAINT_RED_TRIM = new Paint();

	private static final Paint PAINT_DIM = new Paint();

	private static final Paint PAINT_BLACK = new Paint();

	private static final Paint PAINT_TEXT_BG = new Paint();

    private Drawable trimBarLeft;

    private Drawable trimBarRight;

    /**
     * Saved fractions of the full clip for the pointer and both handles. They reach the screen
     * only through setBounds(), which runs on measure while referesh is true and after each zoom
     * change.
     */
    private float current = 0.0f;

    private float trimLeft;

    private float trimRight;

	/**
	 * Zoom window: the fraction start is shown at limit_left and the span length fills the whole
	 * width, so 0 and 1 show the whole clip.
	 */
	private float start = 0.0f;

	private float length = 1.0f;

    /**
     * Pixel x range that positions map onto, set by setTrimVideoViewPosition; the right-side
     * dimming in onDraw assumes the right margin equals limit_left.
     */
    private int limit_left = 0;

    private int limit_right = 0;

    private Drawable currentPointer;

    /**
     * While true, each measure pass clears any held state and rebuilds all bounds from the saved
     * fractions.
     */
    private boolean referesh;

	/**
	 * Stays true from the long-press action until removeLongTouch on up or cancel, and while true
	 * addLongTouch arms no further action.
	 */
	private boolean enableLongTouchZooming;
	private boolean longClicked = false;
	/**
	 * Fires only if an element is still held and long-touch zooming is on; addLongTouch posts it.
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
	 * Exact value from setCurrentPosition; NaN means the pointer position is read back from its
	 * pixel center instead, and every touch path resets it to NaN.
	 */
	private float currentPosition = Float.NaN;

    /**
     * Chooses which edge of a handle sits on the given x: the left handle's right edge or the
     * right handle's left edge, so the inner edges mark the trim.
     */
    enum selectTrimBar {
        LEFT, RIGHT
    }

    public TrimVideoView(Context context) {
        super(context);

        init(context);
    }

    public TrimVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }



    public TrimVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public void setOnTrimVideoViewListener(OnTrimVideoViewListener mTrimVideoViewListener) {
        this.mTrimVideoViewListener = mTrimVideoViewListener;
    }

	/**
	 * Re-arming removes the pending action first, so the delay of twice the long-press timeout
	 * restarts; onScroll re-arms on each move over 4 pixels, so the action fires only after the
	 * finger holds still that long.
	 */
	private void addLongTouch(){
		if(!longClicked) {
			removeCallbacks(longClickAction);
			postDelayed(longClickAction, ViewConfiguration.getLongPressTimeout()*2);
		}
	}

	private void removeLongTouch(){
		longClicked = false;
		removeCallbacks(longClickAction);
	}

	static {
		PAINT_RED_TRIM.setColor(Color.RED);
		PAINT_RED_TRIM.setAlpha(255);
		PAINT_RED_TRIM.setStrokeWidth(2.0f);

		PAINT_DIM.setColor(Color.BLACK);
		PAINT_DIM.setAlpha(180);

		PAINT_BLACK.setColor(Color.BLACK);
		PAINT_BLACK.setAlpha(255);

		PAINT_TEXT_BG.setColor(Color.parseColor("#99D9EA"));
		PAINT_TEXT_BG.setAlpha(255);
	}

    /**
     * With no resources nothing is set up. Setting each state to null marks nothing as held.
     */
    public void init(final Context context) {
        Resources res = getResources();

        if(res == null)
            return;

        trimBarLeft = res.getDrawable(R.drawable.handle_trim_in);
        trimBarRight = res.getDrawable(R.drawable.handle_trim_out);

        currentPointer = res.getDrawable(R.drawable.playlog_red);

        trimBarLeft.setState(null);
        trimBarRight.setState(null);
        currentPointer.setState(null);

        // onDown tests in order the left handle, the right handle, the pointer, then the gap
        // between the handles, and the first hit wins.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                if (trimBarLeft.getBounds().contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    trimBarLeft.setState(new int[]{android.R.attr.state_pressed});
                    invalidate();
                    if(mTrimVideoViewListener != null){
                        mTrimVideoViewListener.onDownTrimLeft(TrimVideoView.this);
                    }
					addLongTouch();
                    return true;
                }else if(trimBarRight.getBounds().contains((int) motionEvent.getX(), (int) motionEvent.getY())){
                    trimBarRight.setState(new int[]{android.R.attr.state_pressed});
                    invalidate();
                    if(mTrimVideoViewListener != null){
                        mTrimVideoViewListener.onDownTrimRight(TrimVideoView.this);
                    }
					addLongTouch();
                    return true;
                }else {
                    // The pointer's hit area grows by 10 pixels left, right and up, but not down.
                    Rect rect = currentPointer.getBounds();
                    Rect rect2 = new Rect(rect.left-10, rect.top-10, rect.right+10, rect.bottom);

                    if(rect2.contains((int) motionEvent.getX(), (int) motionEvent.getY())){
                        currentPointer.setState(new int[]{android.R.attr.state_pressed});
                        invalidate();
                        if(mTrimVideoViewListener != null){
                            mTrimVideoViewListener.onDownCurrentPointer(TrimVideoView.this);
                        }
						addLongTouch();
                        return true;
                    }else{
                        // A tap in the gap jumps the pointer there without marking it held, so
                        // later scrolls move nothing and no onUpCurrentPointer follows.
                        Rect rect3 = new Rect(trimBarLeft.getBounds().right, trimBarLeft.getBounds().top, trimBarRight.getBounds().left, trimBarLeft.getBounds().bottom);
                        if(rect3.contains((int) motionEvent.getX(), (int) motionEvent.getY())){
                            int x = Math.min(Math.max(trimBarLeft.getBounds().right-trimBarRight.getMinimumWidth()/2
                                    , (int)motionEvent.getX()), trimBarRight.getBounds().left+trimBarRight.getMinimumWidth()/2);

                            currentPosition = Float.NaN;
                            setBoundsCurrentPointer(currentPointer, x);
                            invalidate();
                            if(mTrimVideoViewListener != null){
                                mTrimVideoViewListener.onDownCurrentPointer(TrimVideoView.this);
                                mTrimVideoViewListener.onScrollCurrentPointer(TrimVideoView.this);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            }


            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2,
                                    float distanceX, float distanceY) {
                // Squared length of this scroll step, truncated; more than 16 means a move of over
                // 4 pixels.
                int moveDistance = (int) (distanceX*distanceX+distanceY*distanceY);
                VideoItem videoItem = ContextUtil.toSamcApplication(context).getCurrentProject().getVideoItems()
                        .get(ContextUtil.toSamcApplication(context).getCurrentProject().getSelectedIndexForSplitTimeRemap());
                int moveWidth = 0;
                try {
                    // Pixels per second of the selected clip, used as the minimum gap between
                    // handles. For example, 1000px over 20000ms gives 50px. A duration under
                    // 1000ms leaves moveWidth at 0.
                    if (videoItem.getSplitInterval().getDuration() >= 1000L)
                        moveWidth = (int) ((getMeasuredWidth() - limit_left * 2) / (videoItem.getSplitInterval().getDuration() / 1000.0));
                }catch (Exception e){
                    e.printStackTrace();
                }

                if(trimBarLeft.getState() != null){
					if(moveDistance>16) {
						addLongTouch();
					}
                    // The edge stays at least moveWidth left of the right handle, then limit_left
                    // is applied last and wins. The pointer follows the handle only after the
                    // listener call.
                    int x = Math.min(trimBarRight.getBounds().left - moveWidth, (int)motionEvent2.getX());
                    x = Math.max(limit_left, x);
                    setBounds(trimBarLeft, x, selectTrimBar.LEFT);
                    invalidate();
                    if(mTrimVideoViewListener != null){
                        mTrimVideoViewListener.onScrollTrimLeft(TrimVideoView.this);
                    }

                    currentPosition = Float.NaN;
                    setBoundsCurrentPointer(currentPointer, x);
                    return true;
                }else if(trimBarRight.getState() != null){
					if(moveDistance>16) {
						addLongTouch();
					}
                    // Mirror of the left case: at least moveWidth right of the left handle, with
                    // limit_right applied last.
                    int x = Math.min(Math.max(trimBarLeft.getBounds().right+moveWidth, (int)motionEvent2.getX()), limit_right);
                    setBounds(trimBarRight, x, selectTrimBar.RIGHT);
                    invalidate();
                    if(mTrimVideoViewListener != null){
                        mTrimVideoViewListener.onScrollTrimRight(TrimVideoView.this);
                    }
                    currentPosition = Float.NaN;
                    setBoundsCurrentPointer(currentPointer, x);
                    return true;
                }else if(currentPointer.getState() != null){
					if(moveDistance>16) {
						addLongTouch();
					}
                    // The pointer stays between the handles' inner edges.
                    int x = Math.min(Math.max(trimBarLeft.getBounds().right, (int)motionEvent2.getX()), trimBarRight.getBounds().left);
                    currentPosition = Float.NaN;
                    setBoundsCurrentPointer(currentPointer, x);
                    invalidate();
                    if(mTrimVideoViewListener != null){
                        mTrimVideoViewListener.onScrollCurrentPointer(TrimVideoView.this);
                    }
                    return true;
                }
                return false;
            }
        });
		mGestureDetector.setIsLongpressEnabled(false);
        referesh = true;
    }

    /**
     * Handles span the view height minus 60 pixels top and bottom, at the drawable's minimum
     * width.
     */
    private void setBounds(Drawable drawable, int add, selectTrimBar index){
        int currentWidth = drawable.getMinimumWidth();

        int height = getMeasuredHeight();

        if(index == selectTrimBar.LEFT){
            drawable.setBounds(add-currentWidth, 60, add, height-60);
        }else{
            drawable.setBounds(add, 60, add+currentWidth, height-60);
        }
    }

    /**
     * Centers the pointer at x over the full height; an odd width loses a pixel to integer
     * halving, but centerX still returns x, which getCurrentPositionPointer relies on.
     */
    private void setBoundsCurrentPointer(Drawable drawable, int x){
        int currentWidth = drawable.getMinimumWidth();

        int height = getMeasuredHeight();

        drawable.setBounds(x-currentWidth/2, 0, x+currentWidth/2, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every event reaches the detector first, so onDown and onScroll run before the up
        // handling below.
        mGestureDetector.onTouchEvent(event);


		int action = event.getActionMasked();
		// Up callbacks fire while the states are still set, so a listener can still read
		// getCurrentTouchHandelPosition; states are cleared only afterwards. Returning true keeps
		// the whole gesture coming to this view.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			removeLongTouch();

			if(trimBarLeft.getState() != null){
				if(mTrimVideoViewListener != null){
					mTrimVideoViewListener.onUpTrimLeft(TrimVideoView.this);
				}
			}

			if(trimBarRight.getState() != null){
				if(mTrimVideoViewListener != null){
					mTrimVideoViewListener.onUpTrimRight(TrimVideoView.this);
				}
			}

			if(currentPointer.getState() != null){
				if(mTrimVideoViewListener != null){
					mTrimVideoViewListener.onUpCurrentPointer(TrimVideoView.this);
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
        // Pixel positions left by a drag and not saved back into the fractions, as setZoomIn and
        // setZoomOut do, are replaced here.
        if(referesh) {
            trimBarLeft.setState(null);
            trimBarRight.setState(null);
            currentPointer.setState(null);
            setBounds();
        }
    }

    /**
     * Each fraction f goes to limit_left + width * (f - start) / length: with limits 20 to 1020,
     * start 0.25, length 0.5 and trimLeft 0.5, the left edge lands at 20 + 1000 * 0.5 = 520.
     */
    private void setBounds(){

        int width = limit_right - limit_left;

        setBounds(trimBarLeft, (int) (width * translatePosition(trimLeft)) + limit_left, selectTrimBar.LEFT);
        setBounds(trimBarRight, (int) (width * translatePosition(trimRight)) + limit_left, selectTrimBar.RIGHT);
        setBoundsCurrentPointer(currentPointer, (int) (width * translatePosition(current)) + limit_left);

        invalidate();
    }

    @SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // Dims from just left of limit_left up to the left handle, and from the right handle to
        // the mirrored right limit; the pointer is drawn last so it stays on top.
        canvas.drawRect(limit_left - 3, 0, trimBarLeft.getBounds().left, getMeasuredHeight(), PAINT_DIM);
        canvas.drawRect(trimBarRight.getBounds().right, 0, getMeasuredWidth() - limit_left + 3, getMeasuredHeight(), PAINT_DIM);

        trimBarLeft.draw(canvas);
        trimBarRight.draw(canvas);

        currentPointer.draw(canvas);
	}

    /**
     * Only the limits change here; the drawables move at the next setBounds().
     */
    public void setTrimVideoViewPosition(Rect rect){
        limit_left = rect.left;
        limit_right = rect.right;
    }

	/**
	 * The pointer starts at left. These fractions are shown only by the next measure with referesh
	 * true, since setZoomIn and setZoomOut first overwrite them from the pixel bounds.
	 */
	public void setTrim(float left, float right) {
		this.trimLeft = left;
		this.current = left;
		this.trimRight = right;
	}

	/**
	 * Inverts the mapping from the handle's inner edge: with limits 20 to 1020, start 0.25 and
	 * length 0.5, an edge at 520 gives 0.25 + 0.5 * 500 / 1000 = 0.5. Equal limits divide by zero.
	 */
	public float getTrimLeft() {
		return start + length * (trimBarLeft.getBounds().right - limit_left) / (limit_right - limit_left);
	}

	public float getTrimRight() {
		return start + length * (trimBarRight.getBounds().left - limit_left) / (limit_right - limit_left);
	}

	/**
	 * Moves the left edge to the pointer's center, kept at least moveWidth left of the right
	 * handle and not below limit_left, then puts the pointer there. moveWidth is pixels per second
	 * for moveDistant milliseconds: width 1000, limit_left 20 and 20000 give 960 / 20 = 48. A
	 * moveDistant of 0 gives an infinite quotient, cast to Integer.MAX_VALUE, so the handle lands
	 * on limit_left.
	 */
	public void moveLeftTrimBar(int moveDistant) {
		int moveWidth = (int) ((getMeasuredWidth() - limit_left * 2) / ((double) moveDistant / 1000));

		int limit = Math.min(trimBarRight.getBounds().left - moveWidth, currentPointer.getBounds().centerX());
		int left = Math.max(limit_left, limit);
        setBounds(trimBarLeft, left, selectTrimBar.LEFT);
		setBoundsCurrentPointer(currentPointer, left);

		invalidate();
		if (mTrimVideoViewListener != null) {
			mTrimVideoViewListener.onScrollTrimLeft(this);
		}

	}

	/**
	 * Mirror of moveLeftTrimBar: the right edge goes to the pointer's center, at least moveWidth
	 * right of the left handle and capped at limit_right.
	 */
	public void moveRightTrimBar(int moveDistant) {
		int moveWidth = (int) ((getMeasuredWidth() - limit_left * 2) / ((double) moveDistant / 1000));

		int limit = Math.min(Math.max(trimBarLeft.getBounds().right + moveWidth, currentPointer.getBounds().centerX()), limit_right);
        setBounds(trimBarRight, limit, selectTrimBar.RIGHT);
		setBoundsCurrentPointer(currentPointer, limit);

		invalidate();
		if (mTrimVideoViewListener != null) {
			mTrimVideoViewListener.onScrollTrimRight(this);
		}

	}
	
	public void setCurrentPosition(float value) {
		// Kept so getCurrentPositionPointer returns it exactly until a touch resets it to NaN.
		currentPosition = value;
		// The value maps through the zoom window (start, length) onto the limits. It is clamped to the
		// limits. invalidate is posted so it runs on the UI thread.
		int cur = (int) (limit_left + (limit_right - limit_left) * translatePosition(value));
		cur = Math.min(Math.max(limit_left, cur), limit_right);
        setBoundsCurrentPointer(currentPointer, cur);
		post(new Runnable() {
			public void run() {
				invalidate();
			}
		});
	}

	/**
	 * Without an exact value, the pointer's center maps back the same way as in getTrimLeft.
	 */
	public float getCurrentPositionPointer() {
		if (Float.isNaN(currentPosition))
			return start + length * (currentPointer.getBounds().centerX() - limit_left) / (limit_right - limit_left);
		else
			return currentPosition;
	}

    public boolean isReferesh() {
        return referesh;
    }

    public void setReferesh(boolean referesh) {
        this.referesh = referesh;
    }

	/**
	 * Left handle wins over right handle, and the pointer is the fallback when nothing is held.
	 */
	public float getCurrentTouchHandelPosition(){
		if(trimBarLeft.getState() != null){
			return getTrimLeft();
		}else if(trimBarRight.getState() != null) {
			return getTrimRight();
		}else{
			return getCurrentPositionPointer();
		}
	}

    private float translatePosition(float pos) {
        return (pos - start) / length;
    }

    /**
     * Fractions are read from the pixel bounds under the old window before start and length
     * change; reading them later would map old pixels through the new window. With limits 20 to
     * 1020, a left edge at 270 is 0.25 at full view and moves to 20 under start 0.25, length 0.5.
     */
    public void setZoomIn(float start, float length){
		this.trimLeft = getTrimLeft();
		this.trimRight = getTrimRight();
		this.current = getCurrentPositionPointer();
        this.start = start;
        this.length = length;
        setBounds();
    }

    /**
     * Same capture as setZoomIn, then back to the full clip with start 0 and length 1.
     */
    public void setZoomOut(){
		this.trimLeft = getTrimLeft();
		this.trimRight = getTrimRight();
		this.current = getCurrentPositionPointer();
        this.start = 0.0f;
        this.length = 1.0f;
        setBounds();
    }

	public boolean isUnderTouch(){
		if(trimBarLeft.getState() != null){
			return true;
		}
		if(trimBarRight.getState() != null) {
			return true;
		}
		if(currentPointer.getState() != null){
			return true;
		}
		return false;
	}

	/**
	 * With trims 0.2 and 0.6 and the pointer at 0.3 this gives 0.25; equal trims divide by zero.
	 */
	public float getCurrentPositionRelatedToTrim() {
		return (getCurrentPositionPointer() - getTrimLeft())/(getTrimRight() - getTrimLeft());
	}

	/**
	 * Inverse of getCurrentPositionRelatedToTrim: 0.25 with trims 0.2 and 0.6 sets 0.2 + 0.25 *
	 * 0.4 = 0.3.
	 */
	public void setCurrentPositionRelatedToTrim(float percentage) {
		float relatedToOrgianl = percentage*(getTrimRight() - getTrimLeft());
		setCurrentPosition(getTrimLeft() + relatedToOrgianl);
	}

	/**
	 * Saves only the fraction; the pointer moves at the next measure with referesh true.
	 */
	public void setCurrent(float percentage){
		this.current=percentage;
	}
	public boolean getIsLongClicked(){
		return longClicked;
	}

	public void setEnableLongTouchZooming(boolean enableLongTouchZooming) {
		this.enableLongTouchZooming = enableLongTouchZooming;
	}

	/**
	 * Each element gets a down call when pressed, scroll calls while dragged, and an up call on
	 * release or cancel.
	 */
	public interface OnTrimVideoViewListener {
        void onDownTrimLeft(TrimVideoView trimVideoView);
        void onScrollTrimLeft(TrimVideoView trimVideoView);
        void onUpTrimLeft(TrimVideoView trimVideoView);

        void onDownTrimRight(TrimVideoView trimVideoView);
        void onScrollTrimRight(TrimVideoView trimVideoView);
        void onUpTrimRight(TrimVideoView trimVideoView);

        void onDownCurrentPointer(TrimVideoView trimVideoView);
        void onScrollCurrentPointer(TrimVideoView trimVideoView);
        void onUpCurrentPointer(TrimVideoView trimVideoView);
	}
}
