/*
 * ScrollView that records the latest vertical scroll offset in scrollViewPos on each scroll change
 * and otherwise keeps the default scrolling and touch handling. Both overrides resolve the context
 * through ContextUtil.toTimeRemapActivity and discard the result, so no scroll or touch behaviour
 * depends on it.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.dranoto.samc.R;
import com.dranoto.samc.util.ContextUtil;

/***
 * 暂时没有做scrollview 与中间自动定位的处理
 * 
 *
 */

@Deprecated
public class SelectTimeRemapValueScrollView extends ScrollView{
	

	private int scrollViewPos;

	public SelectTimeRemapValueScrollView(Context context) {
		super(context);
	}
	public SelectTimeRemapValueScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SelectTimeRemapValueScrollView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		ContextUtil.toTimeRemapActivity(this.getContext()).getResources().getDimensionPixelSize(R.dimen.timeremap_value_list_item_height);
		scrollViewPos = t;
		
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		ContextUtil.toTimeRemapActivity(this.getContext());
		
		return super.onTouchEvent(ev);
	
	}
	
}
