/*
 * A container that forwards all of its touches to the ViewPager with id view_listImageView, so
 * swipes anywhere across the container drive the pager, not only swipes over the pager itself.
 * Child clipping is turned off so content outside the pager's bounds can still be drawn.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.dranoto.samc.R;

import java.lang.ref.WeakReference;

public class ExportListContainerView extends FrameLayout {

    private String TAG = ExportListContainerView.class.getName();

    private WeakReference<ViewPager> mViewPager;

    public ExportListContainerView(Context context) {
        super(context);
        init();
    }

    public ExportListContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExportListContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        setClipChildren(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public ViewPager getViewPager() {
        if (mViewPager == null || mViewPager.get() == null) {
            // The pager is looked up once and kept through a weak reference; it is searched for
            // again if that reference has been cleared.
            mViewPager = new WeakReference<>((ViewPager) findViewById(R.id.view_listImageView));
        }
        return mViewPager.get();
    }
    private Point mCenter = new Point();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewPager viewPager = getViewPager();
        //Shift touches from this container's coordinates into the centered pager's coordinates.
        if (((FrameLayout.LayoutParams) viewPager.getLayoutParams()).gravity == Gravity.CENTER) {
            // Example: a 1080 px container and a 600 px centered pager turn a touch at x 540 into
            // 540 - 540 + 300 = 300, the pager's own center.
            event.setLocation(event.getX() - mCenter.x + viewPager.getWidth() / 2, event.getY());
        }
        return viewPager.dispatchTouchEvent(event);
    }
}
