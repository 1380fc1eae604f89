/*
 * Deletes the time remap selected in the segment view. It removes the remap from the project store
 * and from the split item's list at the same index. Then it clears the selection, rebuilds the
 * segments and the total time, and refreshes the add button and speed selector.
 */
package com.dranoto.samc.timeremap.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.TimeRemapUtils;
import com.dranoto.samc.view.MultiSegmentView;
import com.dranoto.samc.view.listener.ActionBasedMultiSegmentViewListener;

public class OnClickRemoveTimeRemapAction extends ViewAction{
	
	@Override
	public void execute(Context context) {
		TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
		
		VideoItem videoItem = activity.getSamcApplication().getCurrentProject().getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
		
		MultiSegmentView multiView = activity.getViewSpeedSegment();
		int current = multiView.getCurrentSelection();
		// A negative selection means nothing is selected, so the click does nothing.
		if(current >= 0){
			// The segment view's index must match the list index. The remap is read before it is
			// removed, so the store receives the same object.
			TimeRemap timeRemap = videoItem.getTimeRemapPositionsAndValue().get(current);
			
			activity.getSamcApplication().getProjectService().removeTimeRemapItem(activity.getSamcApplication().getCurrentProject(),timeRemap);
			
			videoItem.getTimeRemapPositionsAndValue().remove(current);
			// The selection is reset to -1 before rebuilding, because the old index may now point
			// at a different remap or past the end of the list.
			multiView.setCurrentSelection(-1);
			TimeRemapUtils.setTimeRemapSegments(context);
			
			TimeRemapUtils.updateTotalTime(context);
			ActionBasedMultiSegmentViewListener.checkAndChangeAddButtonAndSpeedSelector(activity);
		}
	}
}
