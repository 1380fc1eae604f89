/*
 * Shows a clip thumbnail in a ViewPager page, drawn large with a white frame and a remove icon
 * when selected, and smaller and dimmed otherwise. A gesture detector marks the icon pressed
 * through its drawable state when a down lands inside it, and the code treats a null state as not
 * pressed. A drag longer than the icon's width clears the press; ACTION_UP with the press still
 * set calls the listener's remove callback. Measure and layout ignore the parent's specs: the size
 * is a fixed square picked by the selected state, and unselected tiles before the pager's current
 * item are shifted right.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.dranoto.samc.R;

public class SamcProjectClipImageView extends ImageView {

	private static final String TAG = "com.dranoto.samc.view.SamcProjectContainerClipImageView";

	private static final Paint PAINT_WHITE_LINE = new Paint();
	static {
		PAINT_WHITE_LINE.setStrokeWidth(4);
		PAINT_WHITE_LINE.setColor(Color.WHITE);
		PAINT_WHITE_LINE.setStyle(Paint.Style.STROKE);
	}

	public interface OnSamcProjectClipImageViewListener {
		public void onPressedRemoveClipItem(SamcProjectClipImageView view);
	}

	private OnSamcProjectClipImageViewListener mSamcProjectClipImageViewListener;

	private int mPosition;
	private GestureDetector mGestureDetector;
	private Drawable mDrawableRemoveProjectIcon;

	/**
	 * Read as pixel sizes during field setup, which runs after the super constructor and before
	 * init.
	 */
	int mainMonitorWidth = (int) getResources().getDimension(R.dimen.main_monitor_width);
	int subMonitorWidth = (int) getResources().getDimension(R.dimen.sub_monitor_width);
	/**
	 * Inset in pixels used for the selected frame, the icon position and the selected padding.
	 */
	private int MAIN_MONITOR_PADDING = 30;
	

	public void setOnSamcProjectClipImageViewListener(OnSamcProjectClipImageViewListener OnSamcProjectClipImageViewListener) {
		this.mSamcProjectClipImageViewListener = OnSamcProjectClipImageViewListener;
	}

	public SamcProjectClipImageView(Context context) {
		super(context);
		init(context);
	}

	public SamcProjectClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SamcProjectClipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {

		setScaleType(ScaleType.FIT_XY);

		mDrawableRemoveProjectIcon = getResources().getDrawable(R.drawable.btn_edit_remove_press);
		// Starts in the not-pressed state that onScroll and ACTION_UP test for.
		mDrawableRemoveProjectIcon.setState(null);

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			

			@Override
			public boolean onDown(MotionEvent e) {
				// Only a down inside the icon's bounds is claimed; other gestures return false and
				// fall through to the default ImageView handling. The bounds are set only when a
				// selected tile is drawn.
				if (mDrawableRemoveProjectIcon.getBounds().contains((int) e.getX(), (int) e.getY())) {
					mDrawableRemoveProjectIcon.setState(new int[] { android.R.attr.state_pressed });
					return true;
				}
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mDrawableRemoveProjectIcon.getState() != null) {//如果有進入  执行press 后 则触发2个系列的事件 1 为up 2为 例如scroll 这里做一个down 与scroll的判断
					
					// A drag longer than the icon width in either axis cancels the press, e.g.
					// with a 60 px icon a 70 px horizontal move clears it, so that release won't
					// remove the clip.
					if( Math.abs(e2.getX() - e1.getX()) > mDrawableRemoveProjectIcon.getMinimumWidth()||
						Math.abs(e2.getY() - e1.getY()) > mDrawableRemoveProjectIcon.getMinimumWidth()
						){
						mDrawableRemoveProjectIcon.setState(null);
					
						return true;
					}
					
				}
				return false;
			}
			

		});
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (isSelected()) {
			
			//绘制外框 +30的padding
			canvas.drawRect(
					getMeasuredWidth() / 2 - mainMonitorWidth / 2 + MAIN_MONITOR_PADDING,//l
					getMeasuredHeight() / 2 - mainMonitorWidth / 2 + MAIN_MONITOR_PADDING,//t
					getMeasuredWidth() / 2 + mainMonitorWidth / 2- MAIN_MONITOR_PADDING,//r
					getMeasuredHeight() / 2 + mainMonitorWidth / 2 - MAIN_MONITOR_PADDING,//b
					PAINT_WHITE_LINE);
			
			//绘制RemoveProjectIcon
			mDrawableRemoveProjectIcon.setBounds(
					getMeasuredWidth() / 2 + mainMonitorWidth / 2 -  mDrawableRemoveProjectIcon.getMinimumWidth() / 2 - MAIN_MONITOR_PADDING ,//
					-mDrawableRemoveProjectIcon.getMinimumWidth() / 2 + MAIN_MONITOR_PADDING,//顶部往外扩2/1个宽度,
					getMeasuredWidth() / 2 + mainMonitorWidth / 2 +  mDrawableRemoveProjectIcon.getMinimumWidth() / 2 - MAIN_MONITOR_PADDING,//
					mDrawableRemoveProjectIcon.getMinimumWidth() / 2 + MAIN_MONITOR_PADDING);//顶部往外扩2/1个宽度
			
			
			
			mDrawableRemoveProjectIcon.draw(canvas);
			
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// The measure specs are ignored; the view is always a square of one of the two dimensions.
		if (isSelected()) {
			setMeasuredDimension(mainMonitorWidth, mainMonitorWidth);
		} else {
			setMeasuredDimension(subMonitorWidth, subMonitorWidth);
		}
		
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Unselected tiles are put at the sub_monitor_padding_top offset, with a height of
		// mainMonitorWidth rather than their own width; the parent must be a ViewPager for the
		// cast below.
		if (!isSelected()) {
			int offsetTop = (int) this.getResources().getDimension(R.dimen.sub_monitor_padding_top);
			
			int mLeft, mTop, mRight, mBottom;
			mTop = offsetTop;
			mBottom = offsetTop + mainMonitorWidth;

			setTop(mTop);
			setBottom(mBottom);

			int currentItem = ((ViewPager) this.getParent()).getCurrentItem();

			// Tiles before the current page move right by the size difference, e.g. main 400 and
			// sub 300 shift them 100 px toward the selected tile.
			if (mPosition < currentItem) {
				int offsetLeft = (mainMonitorWidth - subMonitorWidth);
				mLeft = left + offsetLeft;
				mRight = right + offsetLeft;
				setLeft(mLeft);
				setRight(mRight);
			} else {
				mLeft = left;
				mRight = right;
				setLeft(mLeft);
				setRight(mRight);
			}
		}

	}

	@Override
	public void setSelected(boolean selected) {

		super.setSelected(selected);

		if (selected) {
			setAlpha(1.0f);
			// The measured size is set here too, so it changes before the next measure pass.
			setMeasuredDimension(mainMonitorWidth, mainMonitorWidth);
			
			setPadding(MAIN_MONITOR_PADDING, MAIN_MONITOR_PADDING, MAIN_MONITOR_PADDING, MAIN_MONITOR_PADDING); 
			
		} else {
			setAlpha(0.8f);
			setMeasuredDimension(subMonitorWidth, subMonitorWidth);
			
			//画布中心
			int needium = (int) this.getResources().getDimension(R.dimen.sub_monitor_width);
			int dx = (subMonitorWidth - needium) /2 ;
			int dy = (int) this.getResources().getDimension(R.dimen.main_monitor_padding_top);
			setPadding(dx, dy, dx, dy); 
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's answer is kept so that after the up and cancel handling a claimed icon
		// touch returns true.
		boolean t = mGestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
				
				mDrawableRemoveProjectIcon.setState(null);
				break;
			case MotionEvent.ACTION_UP:

				// A state still set at release means the press began on the icon and wasn't
				// dragged away.
				if (mDrawableRemoveProjectIcon.getState() != null) {

					if (mSamcProjectClipImageViewListener != null) {
						mSamcProjectClipImageViewListener.onPressedRemoveClipItem(this);
					}

				}
				// 还原初期状态 暂时不需要判断
				mDrawableRemoveProjectIcon.setState(null);

				break;
		}
		
		if(t){
			return true;
		}
		return super.onTouchEvent(event);
	}

}
