/*
 * Opens the music picker from the editor for a result. If there is no current project, it first
 * creates a MOVIE project with the project service's default name, makes it current and saves it.
 * This gives the chosen music a project to attach to.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Intent;
import android.util.Log;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickAddMusicAction extends ViewAction implements SamcConstants {

	private static final String TAG = OnClickAddMusicAction.class.getName();

	@Override
	public void execute(Context context) {
		
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		
		
		//check current project is null
		if(activity.getSamcApplication().getCurrentProject() == null)
		{
			Log.i(TAG, "(OnClickAddMusicAction) added project!!");
			// The project is made current before its name and type are set, and it is saved only
			// after both are filled in.
			Project project = new Project();
			activity.getSamcApplication().setCurrentProject(project);
			project.setName(activity.getSamcApplication().getProjectService().getDefaultProjectName(activity.getSamcApplication(),ProjectType.MOVIE)); 
			project.setType(ProjectType.MOVIE);
			activity.getSamcApplication().getProjectService().saveProject(project);
		}
		
		Intent intent = new Intent(context,MusicActivity.class);
		// Request code REQUEST_CODE_PICK_FROM_MUSIC identifies the music picker's result in the editor's
		// onActivityResult.
		ContextUtil.toActivity(context).startActivityForResult(intent, ActivityStateConstant.REQUEST_CODE_PICK_FROM_MUSIC);
	}
}
