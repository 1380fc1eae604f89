/*
 * Handles the back click. During preview it only pauses, through the shared pause path. In any
 * other state it stores the split item's index and the segment pointer as the application's
 * current pointer, then closes the activity.
 */
package com.dranoto.samc.timeremap.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickBackAction extends ViewAction{

	@Override
	public void execute(Context context) {
		TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
		
		if(activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.TimeRemapState.PLAY_PREVIEW))
		{
			OnPlayPauseAction.onPausePlay(context);
		}
		else
		{
			Pointer pointer = new Pointer(activity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap(),
					activity.getViewSpeedSegment().getCurrentPositionPointer());
			activity.getSamcApplication().setCurPointer(pointer);
			
			activity.finish();
		}
	}

}
