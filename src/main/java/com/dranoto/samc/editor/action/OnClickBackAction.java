/*
 * Handles back in the editor according to its state. In PLAY_PREVIEW it only pauses the preview
 * and the editor stays open. In the EMPTY state with no project music item, and in every other
 * case after pausing music, it discards a MOVIE project that has no video items and finishes.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnClickBackAction extends ViewAction {

	@Override
	public void execute(Context context) {
		
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		
		// A back press during preview stops playback instead of leaving.
		if(activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)){
			PlayPauseAction.onPausePlay(context); 
		}else if(activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.EMPTY) && activity.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null){ 
			try {
				// Only a current MOVIE project with zero video items is removed. Errors during
				// removal are printed and the activity still finishes.
				if((activity.getSamcApplication().getCurrentProject() != null) && 
						(activity.getSamcApplication().getCurrentProject().getType() == ProjectType.MOVIE) && 
						(activity.getSamcApplication().getCurrentProject().getVideoItems().size() == 0) && 
						(activity.getSamcApplication().getCurrentProject() != null)){
					activity.getSamcApplication().getProjectService().removeProject(activity.getSamcApplication().getCurrentProject());
					// Clearing the current project keeps later screens from using the removed one.
					activity.getSamcApplication().setCurrentProject(null);
				}		
			} catch (Exception e) { 
				e.printStackTrace();
			}
			activity.finish();
		}else{ 
			// Music is paused before finishing so that playback does not continue after the editor
			// closes.
			SamcUtil.pauseMusicPlay(activity);
			
			try {
				if((activity.getSamcApplication().getCurrentProject() != null) && 
						(activity.getSamcApplication().getCurrentProject().getType() == ProjectType.MOVIE) && 
						(activity.getSamcApplication().getCurrentProject().getVideoItems().size() == 0) && 
						(activity.getSamcApplication().getCurrentProject() != null)){
					activity.getSamcApplication().getProjectService().removeProject(activity.getSamcApplication().getCurrentProject());
					activity.getSamcApplication().setCurrentProject(null);
				}
						
			} catch (Exception e) {
				e.printStackTrace();
			}			
			activity.finish();
		}
	}
}
