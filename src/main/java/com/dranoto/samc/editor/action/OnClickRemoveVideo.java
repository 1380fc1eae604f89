/*
 * Removes the currently selected video item from the editor's project. Its time remap entries and
 * the item itself are deleted through the project service, each later item has its stored index
 * decremented and saved, and the matching timeline and seek-bar views are removed. Selection then
 * moves back one if the last item was removed, the time labels and saved total duration are
 * refreshed, and an empty timeline switches the editor to its EMPTY state. A one-shot layout
 * transition listener moves the pointer to the start of the current item once the removal
 * animation ends.
 */
package com.dranoto.samc.editor.action;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnClickRemoveVideo extends ViewAction {

    @Override
    public void execute(final Context context) {
        // index is read before any removal and is used for the project list, the timeline frame
        // and the seek list alike, so all three must hold the items in the same order.
        final EditorActivity activity = ContextUtil.toEditorActivity(context);
        int index = activity.getSamcApplication().getCurrentProject().getCurrentIndex();

        // once the removal animation ends, move the pointer to the start of the current item
        activity.getViewTimeline().getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
            }
            @Override
            public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                // Runs 500 ms after the transition ends, so it reads the pointer and child count
                // as they stand after the whole removal below has finished.
                activity.getViewTimeline().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A seek happens only when the pointer already sits at factor 0 and at
                        // least one item remains; on an empty timeline there is nothing to seek
                        // to.
                        if (activity.getViewTimeline().getCurrentPointer().factor == 0 && activity.getViewTimeline().getFrameTimelineItems().getChildCount() > 0) {
                            SamcUtil.seek(activity, activity.getViewTimeline().getCurrentPointer());
                        }
                        // In either case the pointer is reset to factor 0 of its current index,
                        // the start of that item.
                        activity.getViewTimeline().setCurrentPointerSmooth(new Pointer(activity.getViewTimeline().getCurrentPointer().index, 0));
                    }
                }, 500);
                // Removing the listener inside its own callback makes it act on the first ended
                // transition only, so repeated removals do not stack listeners.
                activity.getViewTimeline().getLayoutTransition().removeTransitionListener(this);
            }
        });

        // remove the item's time remap entries too
        VideoItem videoItem=activity.getSamcApplication().getCurrentProject().getVideoItems().get(index);
        // Time remap entries are removed while videoItem is still in the project, before the item
        // itself is deleted.
        activity.getSamcApplication().getProjectService().removeAllTimeRemapItems
                (activity.getSamcApplication().getCurrentProject(), videoItem);

        activity.getSamcApplication().getProjectService().removeVideoItem(activity.getSamcApplication().getCurrentProject(), videoItem);;

        // At this point the project list still holds the removed item at index, so the items from
        // index + 1 on are the ones after it. Example: removing index 1 of four items decrements
        // the stored indexes of items 2 and 3 to 1 and 2, saving each one.
        if (index < activity.getSamcApplication().getCurrentProject().getVideoItems().size()) {
            for (int i = index + 1; i < activity.getSamcApplication().getCurrentProject().getVideoItems().size(); i++) {
                VideoItem v = activity.getSamcApplication().getCurrentProject().getVideoItems().get(i);
                v.setIndex(v.getIndex() - 1);
                activity.getSamcApplication().getProjectService().updateVideoItem(activity.getSamcApplication().getCurrentProject(), v);
            }
        }
        // The view and the in-memory entry are removed only after renumbering, since the loop
        // above relies on the list still holding the removed item.
        activity.getViewTimeline().getFrameTimelineItems().removeViewAt(index);
        activity.getSamcApplication().getCurrentProject().removeVideoItemAt(index);
        
        activity.getListTimelineSeek().removeViewAt(index);
        
        // If a middle item was removed, the current index stays and now names the following item.
        // If the last item was removed, selection moves back one. Example: with three items,
        // removing index 2 leaves two children, so the current index becomes 1. Removing the only
        // item sets it to -1, which skips the selection block below.
        if (index == activity.getViewTimeline().getFrameTimelineItems().getChildCount()) {
            activity.getSamcApplication().getCurrentProject().setCurrentIndex(index - 1);
        }
        if (activity.getSamcApplication().getCurrentProject().getCurrentIndex() >= 0) {
            activity.getViewTimeline().getFrameTimelineItems().getChildAt(activity.getSamcApplication().getCurrentProject().getCurrentIndex()).setSelected(true);
            ((ImageView)activity.getListTimelineSeek().getChildAt(activity.getSamcApplication().getCurrentProject().getCurrentIndex()).findViewById(R.id.img_timeline_seek)).setBackground(activity.getResources().getDrawable(R.drawable.btn_seek_selected));
            
            // When the first item was removed, the new first child gets zero horizontal margins
            // and the standard vertical margin.
            if (index==0){
            	LinearLayout.LayoutParams params = 
                        (LinearLayout.LayoutParams)activity.getViewTimeline().getFrameTimelineItems().getChildAt(0).getLayoutParams();
            	int margin=(int)context.getResources().getDimension(R.dimen.timeline_item_margine);
            	params.setMargins(0, margin, 0, margin);
            	activity.getViewTimeline().getFrameTimelineItems().getChildAt(0).setLayoutParams(params);
            }
            
            
        }
        activity.getViewTimeline().invalidate();
        activity.getViewTimeline().requestLayout();

        // The current time label is updated only while the pointer index is still within the
        // remaining items.
        if (activity.getViewTimeline().getCurrentPointer().index < activity.getViewTimeline().getFrameTimelineItems().getChildCount()) {
            activity.getTextCurrentTime().setText(SamcUtil.ConvertMSToTimeFormat(activity.getSamcApplication().getCurrentProject().getTimeAt(activity.getViewTimeline().getCurrentPointer())));
        }
        activity.getTextTotalTime().setText(SamcUtil.ConvertMSToTimeFormat(activity.getSamcApplication().getCurrentProject().getTotalDuration()));

        // The project is saved only when its total duration differs from the value stored for the
        // project list.
        if (activity.getSamcApplication().getCurrentProject().getTotalDuration() != activity.getSamcApplication().getCurrentProject().getTotalDurationForProjectList()) {
            activity.getSamcApplication().getCurrentProject().setTotalDurationForProjectList(activity.getSamcApplication().getCurrentProject().getTotalDuration());
            activity.getSamcApplication().getProjectService().updateProject(activity.getSamcApplication().getCurrentProject());
        }

        // An empty timeline is scrolled back to the origin before the editor switches to the EMPTY
        // state.
        if(activity.getViewTimeline().getFrameTimelineItems().getChildCount()<=0)
        {
            activity.getViewTimeline().scrollTo(0,0);
            activity.switchState(context, ActivityStateConstant.EditorState.EMPTY);
        }

    }
}
