/*
 * Builds a square thumbnail view for one clip in the timeline's item row, with its margin chosen
 * by its place in that row. Its size is computed on each measure by a MeasureHelper from the
 * timeline's layout height, so it follows later selection changes.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranoto.samc.R;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.view.measure.MeasureHelper;

public class ViewUtil {
    private static final String TAG = ViewUtil.class.getCanonicalName();

    public static ImageView createTimelineItemView(Context context, final TimelineView timelineView, Bitmap bitmap, VideoItem videoItem){
        TimelineItemVew imageView = new TimelineItemVew(context);
        imageView.setClipItem(videoItem);

        // Width 0 is only a placeholder, since the measure helper sets both dimensions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = (int) context.getResources().getDimension(R.dimen.timeline_item_margine);
        // Only the first child gets no left margin; the count is read now, so each view must be
        // added to the row before the next is created.
        if(timelineView.getFrameTimelineItems().getChildCount() == 0) {
            layoutParams.setMargins(0, margin, 0, margin);
        }else{
            layoutParams.setMargins(margin, margin, 0, margin);
        }
        imageView.setLayoutParams(layoutParams);

        imageView.setMeasureHelper(new MeasureHelper() {
            @Override
            public MeasureSpecValue calculateMeasureSpecValue(View view, int widthMeasureSpec, int heightMeasureSpec) {
                LinearLayout linearLayout = timelineView.getFrameTimelineItems();
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                int height = timelineView.getLayoutParams().height;
                // With a declared timeline height of 300, row margins of 10 each and padding of 5
                // each, this gives 260; a non-selected item in a selected timeline gets 260 * 2 /
                // 3 = 173, and width always equals height.
                height = height - marginLayoutParams.bottomMargin - marginLayoutParams.topMargin - linearLayout.getPaddingTop() - linearLayout.getPaddingBottom() - 10;
                if(timelineView.isSelected() && !view.isSelected()){
                    height = height*2/3;
                }

                return new MeasureSpecValue(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            }
        });

        imageView.setImageBitmap(bitmap);
        return imageView;
    }
}
