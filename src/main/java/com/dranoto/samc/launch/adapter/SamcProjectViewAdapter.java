/*
 * Builds the pages of a ViewPager that lists the application's projects, one freshly inflated card
 * per project showing its thumbnail, name, modified date and time, and a movie or timelapse icon.
 * setApplication must be called before the pager asks for pages, because both counting and
 * building read the project service through mApplication. The card at the pager's current item is
 * highlighted and has its remove button enabled, while every other card is not. Click and touch
 * handling on each card goes to three static listeners shared by all adapter instances.
 */
package com.dranoto.samc.launch.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.launch.action.OnClickProjectRename;
import com.dranoto.samc.launch.action.OnClickRemoveProject;
import com.dranoto.samc.launch.action.OnTouchProjectListItem;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnTouchListener;

import java.text.DateFormat;
import java.util.Date;

public class SamcProjectViewAdapter extends PagerAdapter implements SamcConstants {
	
	@SuppressWarnings("unused")
	private String TAG = SamcProjectViewAdapter.class.getName();
	private SamcApplication mApplication;
	private View.OnClickListener mOnClickListener;
	private static final ActionBasedOnClickListener ON_CLICK_BUTTON_REMOVE_PROJECT = new ActionBasedOnClickListener( 
		new OnClickRemoveProject()
	);
	
	protected static final ActionBasedOnClickListener ON_CLICK_PROJECT_RENAME = new ActionBasedOnClickListener( 
		new OnClickProjectRename()
	);
	
	private static final ActionBasedOnTouchListener ON_TOUCH_PROJECT_LIST_ITEM = new ActionBasedOnTouchListener(
		new OnTouchProjectListItem()
	);
	
	/**
	 * Shared by every adapter instance and reassigned on each instantiateItem from the activity's
	 * locale and 12/24-hour settings, so a card always uses the settings in force when it was
	 * built.
	 */
	private static DateFormat dateFormat;
	private static DateFormat timeFormat;
	
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	// The cast assumes the adapter is attached to a ViewPager; any other container throws
    	// ClassCastException here.
    	ViewPager view = (ViewPager) container;
    	int count = mApplication.getProjectService().getProjectCount();
    	LaunchActivity activity = ContextUtil.toLaunchActivity(container.getContext());
    	timeFormat =android.text.format.DateFormat.getTimeFormat(activity);
    	dateFormat =android.text.format.DateFormat.getDateFormat(activity);
    	// With no projects, getCount still reports one page, and for it this method returns null
    	// without adding any view.
    	if(count > 0) {
	    	View child = view.getChildAt(position);
				child = View.inflate(container.getContext(), R.layout.activity_launch_project_view_item, null);
	    	Project project = activity.getSamcApplication().getProjectService().getProjectAt(position);

	    	// The highlight depends on the pager's current item at build time; because
	    	// getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every card and
	    	// so moves the highlight.
	    	int currentSelectedProjectIndex = activity.getFramePagerContainer().getViewPager().getCurrentItem();
	    	ImageButton removeBtn = (ImageButton) child.findViewById(R.id.btn_project_remove);
	    	removeBtn.setOnClickListener(ON_CLICK_BUTTON_REMOVE_PROJECT);	
	    	
	    	// Only the currently shown project is highlighted and removable
	    	if(position == currentSelectedProjectIndex){
	    		child.setSelected(true);
	    		child.setBackgroundColor(Color.GRAY);
	    		removeBtn.setEnabled(true);
	    	} else {
	    		child.setSelected(false);
	    		child.setBackgroundColor(0x7F0000);
	    		removeBtn.setEnabled(false);
	    	}
	    	// The card's view id is set to its project index, so ids run from 0 to count-1 across
	    	// pages.
	    	child.setId(position);
	    	
	    	child.setOnTouchListener(ON_TOUCH_PROJECT_LIST_ITEM);	    	

	    	DisplayMetrics metrics = new DisplayMetrics();
	    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	// The full screen width in pixels is passed as the thumbnail's target width.
	    	int deviceWidth = metrics.widthPixels;
	    	ImageView img_project_view_item = (ImageView) child.findViewById(R.id.img_project_view_item);
	    	SamcTask.showVideoThumbmailForProjectList(img_project_view_item, project, deviceWidth, false);
	    	
	    	TextView project_name = (TextView) child.findViewById(R.id.project_title);
	    	project_name.setText(project.getName());
	    	LinearLayout frm_project_info = (LinearLayout) child.findViewById(R.id.frm_project_info);
	    	frm_project_info.setOnClickListener(ON_CLICK_PROJECT_RENAME);
	    	
	    	TextView project_date = (TextView) child.findViewById(R.id.project_modified_date);
	    	
	    	// Date and time both come from the one modified timestamp: the localized date, a comma
	    	// and two spaces, then the localized time.
	    	project_date.setText(dateFormat.format(new Date(project.getModifiedDate())) + ",  " + timeFormat.format(new Date(project.getModifiedDate())));
	    	ImageButton project_type = (ImageButton) child.findViewById(R.id.btn_project_type);
	    	Resources r = activity.getResources();
	    	Drawable project_type_movie = r.getDrawable(R.drawable.icn_projectmovie);
	    	Drawable project_type_timelapse = r.getDrawable(R.drawable.icn_projecttimelapse);
	    	
	    	// Any type other than MOVIE, including null, gets the timelapse icon.
	    	if(project.getType() == ProjectType.MOVIE) {
	    		project_type.setImageDrawable(project_type_movie);
	    	} else {
	    		project_type.setImageDrawable(project_type_timelapse);	    		
	    	}
	    	// The card must be added to the container here; the pager later matches it to this
	    	// returned key through isViewFromObject.
	    	container.addView(child);
	        return child;
    	}
        return null;
    }

    @Override
    public int getCount() {
    	// Read on every call, so a changed project count shows once the pager is notified of a
    	// data set change.
    	int count = mApplication.getProjectService().getProjectCount();
    	if(count > 0) return count;
        return 1;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Works because instantiateItem returns the card view itself as the page key.
        return arg0.equals(arg1);
    }

	public SamcApplication getApplication() {
		return mApplication;
	}

	public void setApplication(SamcApplication application) {
		this.mApplication = application;
	}
	
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView from instantiateItem; the key object is the card view.
        container.removeView((View) object);
    } 
    
    public void setOnClickListener(View.OnClickListener listener){
    	mOnClickListener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting that no page keeps its position makes notifyDataSetChanged destroy and rebuild
        // all cards, so renames, removals and the selection highlight all appear.
        return POSITION_NONE;
    }
}
