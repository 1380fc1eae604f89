/*
 * Adds a time remap of the type picked in the speed selector at the playhead of the video item
 * chosen for splitting. It keeps the item's remap list ordered, saves the new remap to the
 * project, redraws the segment view and selects the new entry. The end time is the start plus the
 * type's default duration multiplied by 1000.
 */
package com.dranoto.samc.timeremap.action;

import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.TimeRemapUtils;
import com.dranoto.samc.view.MultiSegmentView;

import java.util.List;

public class OnClickAddTimeRemapAction extends ViewAction{
	private final static String TAG = OnClickAddTimeRemapAction.class.getName();
	
	@Override
	public void execute(Context context) {
		
		TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
		VideoItem videoItem = activity.getSamcApplication().getCurrentProject().getVideoItems().get(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
		MultiSegmentView multiView = activity.getViewSpeedSegment();
		float pointer = multiView.getCurrentPositionPointer();
		int index = activity.getViewSpeedSelector().getCurrentSelection();
		// The selector position is used directly as the TimeRemapType ordinal, so the selector
		// order must match the enum order; a position past the end throws.
		TimeRemap.TimeRemapType type = TimeRemap.TimeRemapType.values()[index];
		Interval interval = videoItem.getSplitInterval();
		long itemDuration = interval.getDuration();
		
		// Example: an interval starting at 2000 ms and lasting 10000 ms, with the pointer at 0.25,
		// gives 2000 + 2500 = 4500 ms.
		float requiredPosition = (float)(interval.getStartTimeMs()+(itemDuration*pointer));
		
		List<TimeRemap> timeRemaps = videoItem.getTimeRemapPositionsAndValue();
		
		TimeRemap timeRemap = new TimeRemap(requiredPosition, 
				requiredPosition+type.defaultDuration*1000, type);
		
		// insert before the first remap that starts after the new one ends, otherwise append
		int newlyAddedPosition = timeRemaps.size();
		for(int i=0;i<timeRemaps.size();i++){
			TimeRemap existingRemap = timeRemaps.get(i);
			
			// The comparison is strict, so a remap that starts exactly where the new one ends
			// comes before it. Overlaps with earlier remaps are not checked.
			if(timeRemap.getEndTimeMs()<existingRemap.getStartTimeMs()){
				newlyAddedPosition = i;
				break;
			}
		}
		timeRemaps.add(newlyAddedPosition, timeRemap);
		
		SamcApplication application = activity.getSamcApplication();
		
		activity.getSamcApplication().getProjectService().saveTimeRemapItem(application.getCurrentProject(),videoItem,timeRemap);
		
		// The segments are rebuilt from the updated list before the selection is set, so the index
		// names the entry just inserted.
		TimeRemapUtils.setTimeRemapSegments(context);
		
		multiView.setCurrentSelection(newlyAddedPosition);

	}

}
