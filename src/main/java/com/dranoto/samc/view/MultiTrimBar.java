/*
 * Draws a horizontal seek bar with a played part, a playhead icon, a darkened region before the
 * trim start and a draggable left trim handle, and turns handle drags into a new trim start for
 * the current project's music item. Bar geometry is recomputed from the view size on every onDraw,
 * and the gesture callbacks read mSeekBarStart, mBarLength and mRectTrimLeft as left by the last
 * draw. A touch inside the widened handle area sets mTrimLeftPress; each scroll then moves the
 * handle, saves the interval, moves the playhead and notifies the progress listener, and ACTION_UP
 * clears the flag and sends the up notification.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.util.ContextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 裁剪SeekBar
 * 
 */
public class MultiTrimBar extends View {

	private static final String TAG = MultiTrimBar.class.getName();

	/**
	 * Gets the trim start in milliseconds on each handle drag step and a call when the handle is
	 * released; calls are skipped while it is null.
	 */
	private OnProgressSeekBarListner mProgressSeekBarListner;

	private OnSegmentLongClickListner mSegmentLongClickListner;

	private OnSegmentTouchInOutListner mSegmentTouchInOutListner;

	public interface OnProgressSeekBarListner {

		public void onProgressSeekBarDown(Context context,float timeMS, int flag);

		public void onProgressSeekBarUp();

	}

	public interface OnSegmentLongClickListner {
		public void onSegmentSelectClick(boolean isSelect, int position, float ratio);
	}

	public interface OnSegmentTouchInOutListner {
		public void onSegmentTouchInOut(boolean isInOut);
	}

	/**
	 * Paints are static, so every bar instance shares and draws with the same settings.
	 */
	private static final Paint PAINT_RED = new Paint();

	private static final Paint PAINT_TRIM = new Paint();

	private static final Paint PAINT_WHITELINE = new Paint();

	private static final Paint PAINT_MAIN_BAR = new Paint();

	private static final Paint PAINT_SEEKED = new Paint();
	static {
		PAINT_RED.setStrokeWidth(5);
		PAINT_RED.setColor(Color.RED);

		PAINT_TRIM.setColor(0xFF3B3B3B);
		PAINT_TRIM.setAlpha(0xFF);

		PAINT_WHITELINE.setStrokeWidth(5);
		PAINT_WHITELINE.setColor(Color.WHITE);
		PAINT_WHITELINE.setStyle(Paint.Style.STROKE);

		PAINT_MAIN_BAR.setColor(0xFFB8B8B8);
		PAINT_MAIN_BAR.setAlpha(0xC8);
		
		PAINT_SEEKED.setColor(0xFFFF0000);
		PAINT_SEEKED.setAlpha(0xFF);
	}

	public MultiTrimBar(Context context) {
		super(context);
		init(context);
	}

	public MultiTrimBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MultiTrimBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public OnProgressSeekBarListner getOnProgressSeekBarListner() {
		return mProgressSeekBarListner;
	}

	public void setOnProgressSeekBarListner(OnProgressSeekBarListner OnProgressSeekBarListner) {
		this.mProgressSeekBarListner = OnProgressSeekBarListner;
	}

	public OnSegmentLongClickListner getOnSegmentLongClickListner() {
		return mSegmentLongClickListner;
	}

	public void setOnSegmentLongClickListner(OnSegmentLongClickListner OnSegmentLongClickListner) {
		this.mSegmentLongClickListner = OnSegmentLongClickListner;
	}

	public OnSegmentTouchInOutListner getOnSegmentTouchInOutListner() {
		return mSegmentTouchInOutListner;
	}

	public void setOnSegmentTouchInOutListner(OnSegmentTouchInOutListner OnSegmentTouchInOutListner) {
		this.mSegmentTouchInOutListner = OnSegmentTouchInOutListner;
	}

	/**
	 * Empty drawables here are replaced by decoded resource bitmaps in init.
	 */
	private BitmapDrawable mPlaylog = new BitmapDrawable();
	private BitmapDrawable mTrimLeft = new BitmapDrawable();
	private BitmapDrawable mTrimPressLeft = new BitmapDrawable();

	private int mSeekBarTop;
	private int mSeekBarBottom;

	private int mSeekBarStart;
	private int mSeekBarEnd;
	private int mTrimStart;
	private int mTrimEnd;

	private float currentPosition = 0;
	private float trimstartRatio;
	private List<float[]> trimPositions = new ArrayList<float[]>();

	private Rect mRectFullBar = null;
	private GestureDetector mGestureDetector;

	private boolean mTrimLeftPress;
	public boolean mSegLongClick;
	private Rect mRectTrimLeft = new Rect();
	private boolean isTrimActivity = true;

	/**
	 * Pixel length of the bar, set in onDraw; it is the denominator for every ratio the drag code
	 * computes.
	 */
	private int mBarLength;

	public void init(final Context context) {

		mPlaylog = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.playlog_mix_normal));
		mTrimLeft = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.music_trim_left_normal));
		mTrimPressLeft = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.music_trim_left_normal));

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			private SamcApplication samcApplication = ContextUtil.toSamcApplication(context);

			@Override
			public boolean onDown(MotionEvent e) {
				Log.i(TAG, "[lks] onDown");
				// The hit area is the handle rectangle from the last draw, grown by 20 px on each
				// side so a finger near the narrow handle still grabs it.
				Rect rect = new Rect(
						mRectTrimLeft.left-20, 
						mRectTrimLeft.top-20, 
						mRectTrimLeft.right+20,
						mRectTrimLeft.bottom+20);
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					Log.i(TAG, "[lks] onDown mTrimLeftPress");
					mTrimLeftPress = true;
				}

				// Returning true for every down keeps the detector delivering onScroll for the
				// rest of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				Log.i(TAG, "[lks] onScroll");
				
				if (mTrimLeftPress) {
					// Clamp the touch x, measured from mSeekBarStart, to 0..mBarLength so the
					// handle stays under the finger.
					mTrimStart = Math.max(0, (int) e2.getX() - mSeekBarStart);
					mTrimStart = Math.min(mTrimStart, mBarLength);
					Log.i(TAG, "[lks]mTrimStart = "+mTrimStart);
					
					Interval mTrimInterval = new Interval();
					// Trim position to time: with mTrimStart 300 of mBarLength 600 and a 120000 ms
					// track, the start becomes 60000 ms.
					long time = (long) (((float)mTrimStart/(float)mBarLength)* samcApplication.getItemStore().getCurrentProjectMusicItem().getDuration());
					mTrimInterval.setStartTimeMs(time);
					// The end is always the full duration, so dragging only ever trims the
					// beginning of the track.
					mTrimInterval.setEndTimeMs(samcApplication.getItemStore().getCurrentProjectMusicItem().getDuration());
					samcApplication.getItemStore().getCurrentProjectMusicItem().setTrimInterval(mTrimInterval);
					samcApplication.getProjectService().updateMusicItem(
								samcApplication.getCurrentProject(), 
								samcApplication.getItemStore().getCurrentProjectMusicItem());
					
					// The playhead jumps to the new trim start, so the next draw shows playback
					// starting there.
					currentPosition = (float)mTrimStart / mBarLength ;
					
					if (mProgressSeekBarListner != null) {
						mProgressSeekBarListner.onProgressSeekBarDown(context, time, 0);
					}
					invalidate();
				}
				
				return true;
			}

			

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				Log.i(TAG, "[lks] onFling");
				
				return true;
			}
		});
	}

	/**
	 * Takes the trim start as a ratio of the bar; 0 resets the handle at once, while any other
	 * value waits for onDraw, where the bar length is known, e.g. 0.25 on an 800 px bar gives 200
	 * px.
	 */
	public void setTrimStart(float x) {
		
		trimstartRatio = x;
		if (x == 0) {
			mTrimStart = 0;
		}
		invalidate();
	}

	/**
	 * Stored only; when it is 0, onDraw fills in the full bar length.
	 */
	public void setTrimEnd(int x) {
		
		mTrimEnd = x;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();
		
		// The bar spans 40% to 60% of the height and 10% to 95% of the width, e.g. width 1000
		// gives start 100, end 950, length 850.
		mSeekBarTop = height * 4 / 10;
		mSeekBarBottom = height * 6 / 10;

		mSeekBarStart = width * 2 / 20;
		mSeekBarEnd = width * 19 / 20;
		mBarLength = mSeekBarEnd - mSeekBarStart;

		float currentX = mSeekBarStart + currentPosition * mBarLength;
		
		// The ratio is cleared after conversion so later draws don't undo a handle position set by
		// dragging.
		if (trimstartRatio != 0) {
			mTrimStart = (int) (trimstartRatio * mBarLength);
			trimstartRatio = 0;
		}
		
		canvas.drawRect(
				mRectFullBar = new Rect(mSeekBarStart, mSeekBarTop, mSeekBarEnd, mSeekBarBottom),
				PAINT_MAIN_BAR);

		// Played part, from the bar start to the playhead.
		canvas.drawRect(
				mSeekBarStart,mSeekBarTop, 
				currentX, mSeekBarBottom, 
				PAINT_SEEKED);
		

		// The playhead icon is 80 px wide, centred on the play position, and reaches 30 px above
		// and below the bar.
		mPlaylog.setBounds((int) currentX - 40, mSeekBarTop - 30, (int) currentX + 40, mSeekBarBottom + 30);
		mPlaylog.draw(canvas);

		// Drawn after the played part, so the region before the trim start covers the red fill.
		canvas.drawRect(
				mSeekBarStart,mSeekBarTop, 
				(mSeekBarStart + mTrimStart), mSeekBarBottom, 
				PAINT_TRIM);
		
		if (isTrimActivity) {

			// The handle is 35 px wide with its right edge on the trim position; this rectangle is
			// also what onDown tests, so the hit area follows the last draw.
			mRectTrimLeft.set(mSeekBarStart + mTrimStart - 35, mSeekBarTop - 30, mSeekBarStart + mTrimStart, mSeekBarBottom + 30);

			if (mTrimLeftPress) {
				mTrimPressLeft.setBounds(mRectTrimLeft);
				mTrimPressLeft.draw(canvas);
			} else {
				mTrimLeft.setBounds(mRectTrimLeft);
				mTrimLeft.draw(canvas);
			}
			
			if (mTrimEnd == 0){
				mTrimEnd = mSeekBarEnd - mSeekBarStart;
			}
		}

	}

	public float getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Takes a 0..1 ratio of the bar; the redraw is posted to the view's queue rather than run
	 * directly, so callers off the UI thread can update it.
	 */
	public void setCurrentPosition(float currentPosition) {
		this.currentPosition = currentPosition;
		post(new Runnable() {
			
			@Override
			public void run() {
				invalidate();
			}
		});
		
	}

	public List<float[]> getTrimPositions() {
		return trimPositions;
	}

	public void setTrimPositions(List<float[]> trimPositions) {
		this.trimPositions = trimPositions;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so a final scroll step is handled before ACTION_UP clears the
		// press.
		mGestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				if (mTrimLeftPress) {
					mTrimLeftPress = false;
					if (mProgressSeekBarListner != null) {
						mProgressSeekBarListner.onProgressSeekBarUp();
					}
					invalidate();
				}

				break;
		}
		// Every event is consumed, so touches never reach views behind the bar.
		return true;
	}
	/**
	 * When false the handle isn't drawn and its rectangle isn't updated, so onDown still tests the
	 * last drawn position.
	 */
	public void setIsTrimActivity(boolean isTrimActivity) {
		this.isTrimActivity = isTrimActivity;
		invalidate();
	}
	public boolean isTrimActivity() {
		return isTrimActivity;
	}

	public void setSegLongClick(boolean mSegLongClick) {
		this.mSegLongClick = mSegLongClick;
		invalidate();
	}
	public boolean getSegLongClick() {
		return this.mSegLongClick;
	}
	

}
