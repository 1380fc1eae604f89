/*
 * Puts the editor into its no-clips layout and decides what happens to the current project in that
 * mode. switchFrom disables export, play and the clip-editing buttons, hides the preview surface
 * and capture button, zeroes the time labels, and hides the music panel when there is no project
 * or no music item. When a project exists but has no music item, entering this state deletes that
 * project and clears it from the application before the base switchFrom runs. onBackPressed may
 * delete an empty movie project, pausing music first where music may be playing, and then finishes
 * the activity.
 */
package com.dranoto.samc.editor.activity.state;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * When all are false
 *
 */
public class EditorActivityEmptyState extends EditorActivityState
{

	public EditorActivityEmptyState()
	{
		// Do nothing.
	}

	private static final String TAG = EditorActivityEmptyState.class.getName();

	@Override
	public void switchFrom(Context context, Object state)
	{
		EditorActivity editorActivity = ContextUtil.toEditorActivity(context);

		editorActivity.getButtonExport().setEnabled(false);

		editorActivity.getEditPlayBar().setVisibility(View.VISIBLE);
		editorActivity.getButtonPlayPause().setEnabled(false);
		editorActivity.getButtonPlayPause().setVisibility(View.GONE);

		// Adding video is the only clip button left enabled in this layout.
		editorActivity.getButtonAddVideo().setEnabled(true);
		editorActivity.getSurfaceView().setVisibility(View.GONE);
		editorActivity.getCaptureButton().setVisibility(View.GONE);

		editorActivity.getButtonTrimVideo().setEnabled(false);
		editorActivity.getButtonSplit().setEnabled(false);
		editorActivity.getButtonTimeRemap().setEnabled(false);
		editorActivity.getButtonRotate().setEnabled(false);
		editorActivity.getButtonFlip().setEnabled(false);
		editorActivity.getButtonRemoveVideo().setEnabled(false);

        // Both time labels are reset to zero because no clip is left to give a position or length.
        editorActivity.getTextCurrentTime().setText("00:00:00");
        editorActivity.getTextTotalTime().setText("00:00:00");
        // Either a missing project or a missing music item hides the whole music panel and resets
        // the add-music label.
        if(editorActivity.getSamcApplication().getCurrentProject() == null || editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null) {

			editorActivity.getMusicThumbnail().setVisibility(View.GONE);
			editorActivity.getMusicTitle().setVisibility(View.GONE);
			editorActivity.getMusicArtist().setVisibility(View.GONE);
			editorActivity.getMusicAlbum().setVisibility(View.GONE);
			editorActivity.getMusicDuration().setVisibility(View.GONE);
			editorActivity.getButtonEditMusic().setVisibility(View.GONE);
			editorActivity.getButtonRemoveMusic().setVisibility(View.GONE);
			editorActivity.getAudioTrimBar().setVisibility(View.GONE);
			editorActivity.getPlayPauseMusicButton().setVisibility(View.GONE);
			editorActivity.getFrmViewAudioBalance().setVisibility(View.GONE);
			editorActivity.getButtonAddMusic().setText(R.string.txt_add_music);
		}
        // This removal does not look at project type or video count: any current project without a
        // music item is deleted and the application's current project becomes null, so a later
        // back press here sees no project and simply finishes.
        if (editorActivity.getSamcApplication().getCurrentProject() != null && editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null)
        {
        	Log.i(TAG, "(EditorActivityEmptyState) removed project!!");
        	editorActivity.getSamcApplication().getProjectService().removeProject(editorActivity.getSamcApplication().getCurrentProject());
        	editorActivity.getSamcApplication().setCurrentProject(null);
		}

		super.switchFrom(context, state);
	}

	/**
	 * The branches split on current state, project presence and music item; each one that reaches
	 * the removal check deletes the project only if it is a MOVIE with zero video items, and each
	 * ends by calling finish. Returns false.
	 */
	@Override
	public boolean onBackPressed(SamcActivity activity) {
		EditorActivity editorActivity = ContextUtil.toEditorActivity(activity);
		if (editorActivity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.EMPTY)) {
			//if no video clip and music 
			if(editorActivity.getSamcApplication().getCurrentProject() == null) {
				editorActivity.finish();
			} else {
				if(editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null) {
					try {
						if (editorActivity.getSamcApplication().getCurrentProject().getType() == ProjectType.MOVIE && editorActivity.getSamcApplication().getCurrentProject().getVideoItems().size() == 0) {
							editorActivity.getSamcApplication().getProjectService().removeProject(editorActivity.getSamcApplication().getCurrentProject());
							editorActivity.getSamcApplication().setCurrentProject(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					editorActivity.finish();
				} else{
		        	// A music item exists, so its playback is paused before the removal check and
		        	// finish.
		        	SamcUtil.pauseMusicPlay(editorActivity);
		        	try {
			            if (editorActivity.getSamcApplication().getCurrentProject().getType() == ProjectType.MOVIE && editorActivity.getSamcApplication().getCurrentProject().getVideoItems().size() == 0) {
			            	editorActivity.getSamcApplication().getProjectService().removeProject(editorActivity.getSamcApplication().getCurrentProject());
			            	editorActivity.getSamcApplication().setCurrentProject(null);
			            }
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
	
		        	editorActivity.finish();
		        }
			}
		}else{
        	// When the current state is not EMPTY, a null current project makes the type check
        	// throw inside the try; the exception is printed and caught, and finish still runs.
        	SamcUtil.pauseMusicPlay(editorActivity);
        	try {
	            if (editorActivity.getSamcApplication().getCurrentProject().getType() == ProjectType.MOVIE && editorActivity.getSamcApplication().getCurrentProject().getVideoItems().size() == 0) {
	            	editorActivity.getSamcApplication().getProjectService().removeProject(editorActivity.getSamcApplication().getCurrentProject());
	            	editorActivity.getSamcApplication().setCurrentProject(null);
	            }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

        	editorActivity.finish();
		}
		return false;
	}
}
