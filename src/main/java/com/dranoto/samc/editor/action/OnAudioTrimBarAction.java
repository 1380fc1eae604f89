/*
 * On a trim bar change in the editor, seeks music playback to the action's current music position,
 * pauses it and unchecks the play/pause music button to match.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnAudioTrimBarAction extends ViewAction {

	@Override
	public void execute(Context context) { 
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		
		SamcUtil.seekMusicPlay(activity, getMusicCurPosition());
		SamcUtil.pauseMusicPlay(activity);
		
    	activity.getPlayPauseMusicButton().setChecked(false);		
	}

}
