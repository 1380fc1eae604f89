package com.dranoto.samc.timeremap.action;

import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.TimeRemapUtils;

/**
 * Applies the speed chosen in the speed selector to the selected time remap segment. <br></br>
 * 
 * The segment is stretched to the minimum duration of the new type if it is shorter, then the views and the project are updated.
 */
public class OnSpeedChangedAction extends ViewAction {
	
	/**
	 * Segments shorter than the new type's minimum are lengthened; longer ones keep their length.
	 */
	private final static String TAG = OnSpeedChangedAction.class.getName();
	
	@Override
	public void execute(Context context) {
		TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);

		// Get time remap list to modify speed
		int selectedSpeedItem = activity.getViewSpeedSegment().getCurrentSelection();
		// A negative value means no segment is selected, so nothing changes.
		if (selectedSpeedItem < 0)
			return;
		
		SamcApplication application = ContextUtil.toSamcApplication(context);
		Project project = application.getCurrentProject();
		
		VideoItem videoItem = project.getCurrentEditVideoItem();
		TimeRemap timeRemap = videoItem.getTimeRemapPositionsAndValue().get(selectedSpeedItem);
		// Here the type comes from the natural index, not values()[index] as when a remap is
		// added.
		TimeRemap.TimeRemapType type = TimeRemap.TimeRemapType.getTypeAtNaturalIndex(activity.getViewSpeedSelector().getCurrentSelection());
		timeRemap.setRemapType(type);
		
		// minDuration is in seconds, e.g. minDuration 2 from start 1000 ms gives an end of at
		// least 3000 ms.
		if(timeRemap.getEndTimeMs() - timeRemap.getStartTimeMs() < type.minDuration*1000.0f)
			timeRemap.setEndTimeMs(timeRemap.getStartTimeMs() + (type.minDuration*1000.0f));
		
		// refresh the segment view and the total time
		TimeRemapUtils.setTimeRemapSegments(context);
		TimeRemapUtils.updateTotalTimeForSelection(context);
		
		// The project is saved after the views refresh, using the already changed remap.
		application.getProjectService().updateTimeRemapItem(project,videoItem,timeRemap);
		
	}
}
