/*
 * Puts the editor into its paused-with-clips layout and handles surface creation and the back key
 * in that mode. switchFrom shows the export, play and capture controls, enables every clip-editing
 * button, hides the music panel when the project has no music item, and then hands over to the
 * base state. surfaceCreated seeks the preview to the timeline pointer once the base class has
 * handled the new surface. onBackPressed deletes a movie project that holds no video items, clears
 * it from the application and finishes the activity.
 */
package com.dranoto.samc.editor.activity.state;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.TimelineView;

/**
 * Editor state with clips loaded and the preview paused; all editing controls are enabled.
 *
 */
public class EditorActivityDefaultState extends EditorActivityState {

	public EditorActivityDefaultState() {
		// Do nothing.
	}

	private static final String TAG = EditorActivityDefaultState.class.getName();

	@Override
	public void switchFrom(Context context, Object state) {

		EditorActivity editorActivity = ContextUtil.toEditorActivity(context);

		editorActivity.getButtonExport().setVisibility(View.VISIBLE);
		editorActivity.getButtonExport().setEnabled(true);

		editorActivity.getEditPlayBar().setVisibility(View.VISIBLE);
		editorActivity.getButtonPlayPause().setEnabled(true);
		editorActivity.getButtonPlayPause().setVisibility(View.VISIBLE);
		// Clearing the check matters because the play state's delayed fade callback hides the
		// button only while it is still checked, so pausing within about 1.5 seconds of starting
		// leaves it visible.
		editorActivity.getButtonPlayPause().setChecked(false);

		editorActivity.getButtonAddVideo().setEnabled(true);
		editorActivity.getButtonTrimVideo().setEnabled(true);
		editorActivity.getButtonSplit().setEnabled(true);
		editorActivity.getButtonTimeRemap().setEnabled(true);
		editorActivity.getButtonRotate().setEnabled(true);
		editorActivity.getButtonFlip().setEnabled(true);		
		editorActivity.getButtonRemoveVideo().setEnabled(true);

		editorActivity.getButtonEditMusic().setEnabled(true);
		editorActivity.getButtonRemoveMusic().setEnabled(true);
		if (!editorActivity.getButtonEditMusic().isChecked()) {
			// music editing is not open, so adding music is allowed
			editorActivity.getButtonAddMusic().setEnabled(true);
			editorActivity.getMusicThumbnail().setEnabled(true);
		}

		editorActivity.getSurfaceView().setVisibility(View.VISIBLE);

		// Called after every button above has been enabled, so whatever it sets is not overwritten
		// later in this method.
		editorActivity.checkSplitButton();

		editorActivity.getCaptureButton().setVisibility(View.VISIBLE);

		// With no music item for the current project, the whole music panel is hidden and the add
		// button's label goes back to the add-music text; when a music item exists these views
		// keep their current visibility.
		if (editorActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null) {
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
		// The base switchFrom runs last, after all of this state's view changes.
		super.switchFrom(context, state);
	}

	@Override
	public void surfaceCreated(SamcActivity activity, SurfaceHolder holder) {
		super.surfaceCreated(activity, holder);

		TimelineView view = ContextUtil.toEditorActivity(activity).getViewTimeline();
		// Runs after the base surfaceCreated so the seek to the timeline's current pointer reaches
		// a preview whose surface is already handled.
		SamcUtil.seek(view.getContext(), view.getCurrentPointer());
	}

	/**
	 * Both branches remove the current project only when it is a MOVIE with zero video items, and
	 * then finish the activity; the second branch first pauses music playback. Any exception from
	 * the check or removal is printed and swallowed, so finish still runs. Returns false.
	 */
	@Override
	public boolean onBackPressed(SamcActivity activity) {
		EditorActivity context = ContextUtil.toEditorActivity(activity);
		// The first branch is taken when the activity's current state reports EMPTY and no music
		// item exists for the project.
		if (context.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.EMPTY) && context.getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null) {
			//if no video clip and music 
			try {
				if (context.getSamcApplication().getCurrentProject() != null && context.getSamcApplication().getCurrentProject().getType() == ProjectType.MOVIE && context.getSamcApplication().getCurrentProject().getVideoItems().size() == 0 && context.getSamcApplication().getCurrentProject() != null)
				{
					context.getSamcApplication().getProjectService().removeProject(context.getSamcApplication().getCurrentProject());
					context.getSamcApplication().setCurrentProject(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			context.finish();
		}else{
			SamcUtil.pauseMusicPlay(context);
			try {
				if (context.getSamcApplication().getCurrentProject() != null && context.getSamcApplication().getCurrentProject().getType() == ProjectType.MOVIE && context.getSamcApplication().getCurrentProject().getVideoItems().size() == 0 && context.getSamcApplication().getCurrentProject()  != null)
				{
					context.getSamcApplication().getProjectService().removeProject(context.getSamcApplication().getCurrentProject());
					context.getSamcApplication().setCurrentProject(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			context.finish();
		}
		return false;
	}
}
