/*
 * Applies the audio mix seek bar to the current project's music item. A running preview is paused
 * first, then the music volume is set to 100 minus the mix progress and the item is saved through
 * the project service.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.util.ContextUtil;

public class OnSeekAudioMixAction extends ViewAction {

	@Override
	public void execute(Context context) {
        final EditorActivity activity = ContextUtil.toEditorActivity(context);
        if (activity
				.getCurrentState()
				.getStateEnum()
				.equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
			// pause engine
			PlayPauseAction.onPausePlay(context);
		}
		
		int mixProgress = getMusicMixProgress();
		
		MusicItem selectMusicItem = activity.getSamcApplication().getItemStore()
				.getCurrentProjectMusicItem();
		// Example: mix progress 30 sets the music volume to 70; a higher mix value lowers the
		// music.
		selectMusicItem.setMusicVolume(100 - mixProgress);
		
		activity.getSamcApplication()
				.getProjectService()
				.updateMusicItem(activity.getSamcApplication().getCurrentProject(),
						selectMusicItem);
	}
	
}
