/*
 * Works like the back action, except that during preview it calls the engine pause directly. It
 * does not switch the state or disable the controls as onPausePlay does. In any other state it
 * records the item index and pointer position on the application and finishes the activity.
 */
package com.dranoto.samc.timeremap.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickDoneAction extends ViewAction {

	@Override
	public void execute(Context context) {
		TimeRemapActivity activity = ContextUtil.toTimeRemapActivity(context);
		
		if(activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.TimeRemapState.PLAY_PREVIEW))
		{
			activity.getSamcApplication().pauseEngine();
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
