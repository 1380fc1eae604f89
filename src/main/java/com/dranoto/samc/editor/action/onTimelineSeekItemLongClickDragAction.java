/*
 * Moves a video clip along the editor timeline while it is long-press dragged over the seek list,
 * one adjacent swap at a time. execute sees each drag event and, on location events, hands off to
 * onDrag. onDrag turns the drag x into a target index and swaps neighbouring entries in the
 * timeline view and the current project's clip list until the dragged clip reaches that index.
 * Each swap also exchanges the two clips' stored index values and saves both. The index of the
 * dragged clip is kept in a field between events, so it must be set by the drag-start event before
 * any location event.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.DragAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.TimelineItemVew;

/**
 * Drag handler for clips in the timeline seek list; one instance keeps state across all events of
 * a drag.
 */
public class onTimelineSeekItemLongClickDragAction extends DragAction {
    private final static String TAG = onTimelineSeekItemLongClickDragAction.class.getName();

    /**
     * Position the dragged clip holds now; set when the drag starts and moved to replace_index
     * after each onDrag.
     */
    private int current_index;
    /**
     * Target position worked out from the latest drag x; 0 when no child qualifies.
     */
    private int replace_index;
    /**
     * Last x from a location event, read by onDrag.
     */
    private float dragXPos = 0f;

    /**
     * Screen width in pixels, used to place the centred seek list in screen coordinates.
     */
    private int realDeviceWidth;

    /**
     * Returns true for start, enter, location and exit so the view keeps getting drag events;
     * returns false for drag end and any other action.
     */
    @Override
    public boolean execute(Context context) {
        final DragEvent event = getDragEvent();
        final View view = getView();
        final EditorActivity activity = (EditorActivity)view.getContext();

        // The display width is read again on every event, so it follows rotation during a drag.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        realDeviceWidth = dm.widthPixels;

        switch(event.getAction()){
            case DragEvent.ACTION_DRAG_STARTED:
                // Takes the start position from the project's current index, so the dragged clip
                // is taken to be the current one.
                current_index = activity.getSamcApplication().getCurrentProject().getCurrentIndex();
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                dragXPos = event.getX();

                // don't put multiple onDrag when still doing layout changing
                if(!activity.getViewTimeline().getFrameTimelineItems().getLayoutTransition().isChangingLayout()) {
                    onDrag(view.getContext(), event);
                }
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // seek to the real play seek position
                SamcUtil.seek(activity, activity.getViewTimeline().getCurrentPointer());
                // When the drag ends, the player jumps back to the position under the timeline
                // pointer, since swaps may have moved clips under it.
                return false;
        }
        return false;
    }

    private void onDrag(Context context, final DragEvent event) {
        final EditorActivity activity = (EditorActivity) context;
        final SamcApplication samcApplication = (SamcApplication) context.getApplicationContext();

        // replace_index becomes the highest child whose left edge, shifted by the list's centring
        // offset and the frame's scroll, lies left of dragXPos; the half-width terms on both sides
        // cancel. Example: widths 100 at x 0, 100, 200, list width 300, screen 500 (offset 100),
        // no scroll, drag x 250 gives 250 > 100 and 250 > 200 but not 250 > 300, so index 1.
        replace_index = 0;
        for (int i = 0; i < activity.getListTimelineSeek().getChildCount(); i++) {
            if ((dragXPos + activity.getListTimelineSeek().getChildAt(i).getWidth() / 2) >
                    (activity.getListTimelineSeek().getChildAt(i).getX() + (realDeviceWidth - activity.getListTimelineSeek().getWidth()) / 2
                            + activity.getListTimelineSeek().getChildAt(i).getWidth() / 2 - activity.getFrmTimelineSeekList().getScrollX())) {
                replace_index = i;
            }
        }
        Log.i(TAG, "current_index=" + current_index + ", replace_index=" + replace_index);
        // Moving left: for current 3 and target 1, i=3 swaps positions 2 and 3, then i=2 swaps 1
        // and 2, leaving the clip at 1.
        if(current_index > replace_index){
            for(int i = current_index; i > replace_index; i--){
                TimelineItemVew holderNew = (TimelineItemVew) activity.getViewTimeline().getFrameTimelineItems().getChildAt(i - 1);
                VideoItem videoItemHolderNew = holderNew.getClipItem();
                TimelineItemVew holderOriginal = (TimelineItemVew) activity.getViewTimeline().getFrameTimelineItems().getChildAt(i);
                VideoItem videoItemHolderOriginal = holderOriginal.getClipItem();
                // The higher index is removed first so that removing the lower one does not shift
                // it; the views are re-added lower first for the same reason.
                activity.getViewTimeline().getFrameTimelineItems().removeViewAt(i);
                activity.getViewTimeline().getFrameTimelineItems().removeViewAt(i-1);
                samcApplication.getCurrentProject().removeVideoItemAt(i);
                samcApplication.getCurrentProject().removeVideoItemAt(i - 1);
                activity.getViewTimeline().getFrameTimelineItems().addView(holderOriginal, i-1);
                activity.getViewTimeline().getFrameTimelineItems().addView(holderNew, i);

                int margine = ((int)context.getResources().getDimension(R.dimen.timeline_item_margine));
                // When a swap touches position 0, the new first child gets top and bottom margins
                // only and the second also gets a left margin, so a gap appears only between
                // clips.
                if(i == 1){
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams1.setMargins(0, margine, 0, margine);
                    activity.getViewTimeline().getFrameTimelineItems().getChildAt(0).setLayoutParams(layoutParams1);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams2.setMargins(margine, margine, 0, margine);
                    activity.getViewTimeline().getFrameTimelineItems().getChildAt(1).setLayoutParams(layoutParams2);
                }

                // The project list is rebuilt in the same order as the views, so view position i
                // and clip i stay matched.
                samcApplication.getCurrentProject().addVideoItemAt(i - 1, videoItemHolderOriginal);
                samcApplication.getCurrentProject().addVideoItemAt(i, videoItemHolderNew);
                swapIndexAndSave(samcApplication, videoItemHolderOriginal, videoItemHolderNew);

                // Each swap posts its own scroll after 300 ms, which reads scrollX when it runs; a
                // move of k steps therefore scrolls k times by the first clip's width plus the
                // margin.
                Runnable r=new Runnable() {
                    @Override
                    public void run() {
                        int firstClipWidth = activity.getViewTimeline().getFrameTimelineItems().getChildAt(0).getWidth();
                        activity.getViewTimeline().smoothScrollTo(activity.getViewTimeline().getScrollX() - firstClipWidth - margine, 0);
                    }
                };
                activity.getViewTimeline().postDelayed(r, 300);
            }
        }else if(current_index < replace_index){
            // Moving right: mirror of the left case, swapping positions i and i+1 for each i from
            // current up to target minus one.
            for(int i = current_index; i < replace_index; i++){
                TimelineItemVew holderOriginal = (TimelineItemVew) activity.getViewTimeline().getFrameTimelineItems().getChildAt(i);
                VideoItem videoItemHolderOriginal = holderOriginal.getClipItem();
                TimelineItemVew holderNew = (TimelineItemVew) activity.getViewTimeline().getFrameTimelineItems().getChildAt(i + 1);
                VideoItem videoItemHolderNew = holderNew.getClipItem();
                // As on the left, the higher index goes first so the lower index still points at
                // the right view.
                activity.getViewTimeline().getFrameTimelineItems().removeViewAt(i+1);
                activity.getViewTimeline().getFrameTimelineItems().removeViewAt(i);
                samcApplication.getCurrentProject().removeVideoItemAt(i + 1);
                samcApplication.getCurrentProject().removeVideoItemAt(i);
                activity.getViewTimeline().getFrameTimelineItems().addView(holderNew, i);
                activity.getViewTimeline().getFrameTimelineItems().addView(holderOriginal, i+1);

                int margine = ((int)context.getResources().getDimension(R.dimen.timeline_item_margine));
                // Only the swap at i == 0 changes which view is first, so margins are reset only
                // then.
                if(i == 0){
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams1.setMargins(0, margine, 0, margine);
                    activity.getViewTimeline().getFrameTimelineItems().getChildAt(0).setLayoutParams(layoutParams1);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams2.setMargins(margine, margine, 0, margine);
                    activity.getViewTimeline().getFrameTimelineItems().getChildAt(1).setLayoutParams(layoutParams2);
                }

                samcApplication.getCurrentProject().addVideoItemAt(i, videoItemHolderNew);
                samcApplication.getCurrentProject().addVideoItemAt(i+1, videoItemHolderOriginal);
                swapIndexAndSave(samcApplication, videoItemHolderOriginal, videoItemHolderNew);

                Runnable r=new Runnable() {
                    @Override
                    public void run() {
                        int firstClipWidth = activity.getViewTimeline().getFrameTimelineItems().getChildAt(0).getWidth();
                        activity.getViewTimeline().smoothScrollTo(activity.getViewTimeline().getScrollX() + firstClipWidth + margine, 0);
                    }
                };
                activity.getViewTimeline().postDelayed(r, 300);
            }
        }

        // Later location events measure from the clip's new position, so a drag that stays put
        // makes no more swaps.
        current_index = replace_index;
    }

    /**
     * The stored order follows the swap, as in the clip drag.
     */
    private void swapIndexAndSave(SamcApplication samcApplication, VideoItem first, VideoItem second) {
        // Exchanges the two clips' index values and then saves both through the project service,
        // so the stored order matches the list after each swap.
        int index = first.getIndex();
        first.setIndex(second.getIndex());
        second.setIndex(index);
        samcApplication.getProjectService().updateVideoItem(samcApplication.getCurrentProject(), first);
        samcApplication.getProjectService().updateVideoItem(samcApplication.getCurrentProject(), second);
    }
}
