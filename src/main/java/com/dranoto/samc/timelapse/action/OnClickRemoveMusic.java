/*
 * Removes the current project's music: it pauses any running preview, resets the add-music button,
 * hides every music detail and editing view, and then clears the stored music item and its saved
 * records.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;
import android.view.View;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickRemoveMusic extends ViewAction {
	private static final String TAG = "com.dranoto.samc.editor.action.OnClickRemoveMusic";
	@Override
	public void execute(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		
		// The preview is paused first so it does not keep running while its music is removed.
		if (activity.getCurrentState().getStateEnum() == ActivityStateConstant.TimelapseState.PLAY_PREVIEW)
			PlayPauseAction.onPausePlay(context);
		
		activity.getButtonAddMusic().setText(R.string.txt_add_music);
		activity.getButtonAddMusic().setEnabled(true);
		activity.getMusicThumbnail().setVisibility(View.GONE);
		activity.getMusicTitle().setVisibility(View.GONE);
		activity.getMusicArtist().setVisibility(View.GONE);
		activity.getMusicAlbum().setVisibility(View.GONE);
		activity.getMusicDuration().setVisibility(View.GONE);
		activity.getButtonEditMusic().setVisibility(View.GONE);
		activity.getButtonRemoveMusic().setVisibility(View.GONE);
		
		activity.getAudioTrimBar().setVisibility(View.GONE);
		activity.getPlayPauseMusicButton().setVisibility(View.GONE);
		activity.getFrmViewAudioBalance().setVisibility(View.GONE);
		
		activity.getButtonEditMusic().setChecked(false);
		
		// Assumes a current music item exists; its data is cleared before the store's reference is
		// set to null.
		activity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().clearData();
		activity.getSamcApplication().getItemStore().setCurrentProjectMusicItem(null);
		// Also deletes the saved music items of the current project, so the removal persists
		// beyond the in-memory store.
		activity.getSamcApplication().getProjectService().removeMusicItems(activity.getSamcApplication().getCurrentProject());
	}
}
