/*
 * Selects the clicked timeline seek item. During preview playback the click is ignored.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.view.View;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnClickTimelineSeekAction extends ViewAction{
	@Override
	public void execute(Context context)
	{
		View view = getView();
		// The editor activity is taken from the clicked view's context rather than from the
		// context argument.
		if(ContextUtil.toEditorActivity(view.getContext()).getCurrentState()
				.getStateEnum().equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
			// Cannot select timelineseek item when play preview.
			return;
		}
		SamcUtil.selectTimelineSeekItem(view);
	}
}
