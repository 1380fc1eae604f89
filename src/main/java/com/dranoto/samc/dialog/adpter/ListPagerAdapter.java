/*
 * ViewPager adapter with a fixed ten pages, each a padded ImageViewWithMeasureHelper, sized so
 * three pages share the pager's width. The page view itself is the key object returned from
 * instantiateItem, so isViewFromObject compares by equality and destroyItem removes that view.
 * Returning POSITION_NONE from getItemPosition makes the pager rebuild every page when the data
 * set changes.
 */
package com.dranoto.samc.dialog.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.samc.R;
import com.dranoto.samc.view.ImageViewWithMeasureHelper;

import java.lang.ref.WeakReference;

public class ListPagerAdapter  extends PagerAdapter{
	
	private String TAG = ListPagerAdapter.class.getName();
	
	/**
	 * Held weakly; getContext returns null once the context is gone.
	 */
	private WeakReference<Context> mContext;
	private View.OnClickListener mOnClickListener;
	
	public ListPagerAdapter(Context context){
		mContext = new WeakReference<Context>(context);
	}
	
	@Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return (arg0).equals(arg1);
    }

	@Override
	public int getItemPosition(Object object) {
		// Every page is treated as changed, so notifyDataSetChanged destroys and re-instantiates
		// all of them.
		return POSITION_NONE;
	}
	
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return addClipListView(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    
    private Context getContext()
    {
    	if(mContext != null)return mContext.get();
    	
    	return null;
    }
    
    public ImageViewWithMeasureHelper addClipListView(ViewGroup pager, int position) {
    	
    	ViewPager viewPager = (ViewPager)pager;
    	
    	int itemMargin = (int) getContext().getResources().getDimension(R.dimen.timeline_item_margine);
    	
    	ImageViewWithMeasureHelper imageView = new ImageViewWithMeasureHelper(getContext());
    	// The selected state is fixed when the page is created, marking the page at the pager's
    	// current item.
    	imageView.setSelected(viewPager.getCurrentItem() == position);
    	
    	imageView.setPadding(itemMargin, itemMargin, itemMargin, itemMargin);
    	
    	viewPager.addView(imageView);
    	
    	return imageView;
    }
    
    @Override
	public int getCount() {
		return 10;
	}
    
    @Override
    public float getPageWidth(int position) {    	
    	// Each page takes a third of the width, so three pages show side by side.
    	return 1.0f / 3;
    }
    
	public View.OnClickListener getOnClickListener() {
		return mOnClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}
}
