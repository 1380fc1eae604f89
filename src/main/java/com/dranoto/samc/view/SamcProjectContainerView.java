/*
 * Forwards every touch on this frame to the child ViewPager, which it finds by id and keeps
 * through a weak reference, looking it up again once that is cleared. With child clipping off,
 * neighbouring pages can draw outside the pager. When the pager is centred, touch x is moved from
 * the frame's coordinates into the pager's, so taps on those outer pages still reach it.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.dranoto.samc.R;

import java.lang.ref.WeakReference;

public class SamcProjectContainerView extends FrameLayout{

	private String TAG = SamcProjectContainerView.class.getName();

	private WeakReference<ViewPager> mViewPager;

	private Point mCenter = new Point();

	

	public SamcProjectContainerView(Context context) {
		super(context);
		init();
	}

	public SamcProjectContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SamcProjectContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setClipChildren(false);
		// Software layer for drawing the pages that reach past the pager.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
	}

	public ViewPager getViewPager() {

		if (mViewPager == null || mViewPager.get() == null) {
			mViewPager = new WeakReference<ViewPager>((ViewPager) findViewById(R.id.viewpager_project_view));
			
		}
		return mViewPager.get();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		mCenter.x = w / 2;
		mCenter.y = h / 2;
	}

    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
    	ViewPager mViewPager = getViewPager();
    	// For a centred pager x is shifted into pager coordinates, e.g. frame width 1000 (centre
    	// 500) and pager width 400 turn x 500 into 200, the pager's centre.
    	if ( ((LayoutParams)mViewPager.getLayoutParams()).gravity == Gravity.CENTER){  
    		event.setLocation(event.getX() - mCenter.x + mViewPager.getWidth() / 2 , event.getY());  
		   }  
    	
    	return mViewPager.dispatchTouchEvent(event);  
    }  

}
