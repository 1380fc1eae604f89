/*
 * Selects the clicked timeline item and moves the pointer to its start. During preview playback
 * the click is ignored.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.TimelineItemVew;

public class OnTimelineItemClickAction extends ViewAction {
	
	private static final String 	TAG = OnTimelineItemClickAction.class.getCanonicalName();
	
	@Override 
	public void execute(Context context) 
	{
			
		EditorActivity activity = ContextUtil.toEditorActivity(context); 
		
		if(activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
			//Cannot select timeline item when play preview.
			return;
		}
		
		TimelineItemVew timelineItemVew = (TimelineItemVew) getView();
		// The index returned by setSelected becomes the pointer's index with factor 0, the start
		// of that item.
		int timelineItemIndex = activity.getViewTimeline().setSelected(timelineItemVew);
		activity.getViewTimeline().setCurrentPointer(new Pointer(timelineItemIndex, 0));
		
	}
}
