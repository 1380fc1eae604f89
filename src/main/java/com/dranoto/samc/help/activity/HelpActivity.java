/*
 * Shows HELP_PAGE_COUNT help pages in a ViewPager, backed by a FragmentStatePagerAdapter that
 * builds one HelpPagerFragment per position, with a row of indicator images below. Each indicator
 * image gets a view id equal to its page index. The page-change listener uses that id to find the
 * images and mark only the current page as selected. The indicator container is looked up lazily
 * and held through a weak reference, and showToast reuses a single Toast.
 */
package com.dranoto.samc.help.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;

import java.lang.ref.WeakReference;

public class HelpActivity extends AppCompatActivity implements SamcConstants{
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private WeakReference<LinearLayout>helpIndicator;
    private Toast mMakeToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        addHelpAndIndicatorImages();
    }

    public void addHelpAndIndicatorImages() {
        mPager = findViewById(R.id.pager_help);
        mPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener( ) {
            @Override
            public void onPageSelected(int position) {
                // If HELP_PAGE_COUNT were 5 and position 2, the images with ids 0 to 4 would get
                // selected false, false, true, false, false.
                for(int i = 0; i < HELP_PAGE_COUNT; i++) {
                    (HelpActivity.this.<ImageView>findViewById(i)).setSelected(i == position);
                }
            }
        });

        for (int i = 0; i < HELP_PAGE_COUNT ;i++) {
            // One indicator item is inflated per page; only the first starts selected, matching
            // the pager's opening page 0.
            View vIndicatorItem = View.inflate(this,R.layout.activity_help_indicator_item,null);
            ImageView img = vIndicatorItem.findViewById(R.id.img_help_indicator);
            img.setSelected((i==0));
            // The id doubles as the page index that findViewById(i) matches in onPageSelected.
            img.setId(i);
            getHelpIndicator().addView(vIndicatorItem);
        }
    }

    public SamcApplication getSamcApplication() {
        return (SamcApplication)getApplication();
    }
    public LinearLayout getHelpIndicator() {
        // Looks the view up again when nothing is cached yet or the referent has been cleared.
        if(helpIndicator == null || helpIndicator.get() == null) {
            helpIndicator =new WeakReference<LinearLayout>((LinearLayout)findViewById(R.id.help_indicator));
        }
        return helpIndicator.get();
    }
    /**
     * Each page's fragment is built from its position alone through HelpPagerFragment.create.
     */
    class HelpPagerAdapter extends FragmentStatePagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return HelpPagerFragment.create(position);
        }

        @Override
        public int getCount() {
            return HELP_PAGE_COUNT;
        }
    }

    public void showToast(String str) {
        // Created once on first use, so later calls change the text of that same toast instead of
        // building a new one.
        if(mMakeToast == null) {
            mMakeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        mMakeToast.setText(str);
        mMakeToast.show();
    }
}
