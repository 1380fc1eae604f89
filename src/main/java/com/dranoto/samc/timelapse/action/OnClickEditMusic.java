/*
 * Opens or closes the music edit panel, depending on whether the edit-music check button is
 * checked. Opening raises the add-music button to a fixed dimension, shows the play/pause music
 * button, hides remove, disables the thumbnail and add button, and starts the music. Closing
 * undoes each of these and stops the music. The static editPanelHeight carries the original height
 * from open to close, so a close is expected to follow an open.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnClickEditMusic extends ViewAction {
	private static String TAG = OnClickEditMusic.class.getCanonicalName();
	/**
	 * Shared by all instances and 0 until the first open, so a close before any open sets the
	 * add-music height to 0.
	 */
	private static int editPanelHeight = 0;
	@Override
	public void execute(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		
		if (activity.getButtonEditMusic().isChecked()) {
			onOpenEditMusic(context);
		} else {
			onCloseEditMusic(context);
		}
		
		// The height is changed on the existing LayoutParams object, so requestLayout is needed
		// for the new size to take effect.
		activity.getButtonAddMusic().requestLayout();
	}
	
	public static void onOpenEditMusic(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
        ViewGroup.LayoutParams layoutParams = activity.getButtonAddMusic().getLayoutParams();
        OnClickEditMusic.editPanelHeight = layoutParams.height;
        
        layoutParams.height = (int)activity.getResources().getDimension(R.dimen.add_music_height_timelapse);

        activity.getPlayPauseMusicButton().setVisibility(View.VISIBLE);
        activity.getButtonRemoveMusic().setVisibility(View.GONE);
        activity.getMusicThumbnail().setEnabled(false);
        activity.getButtonAddMusic().setEnabled(false);
        
        // Checking the button together with starting playback keeps the button state in step with
        // the music.
        activity.getPlayPauseMusicButton().setChecked(true);
        
        SamcUtil.startMusicPlay(activity);
	}
	
	public static void onCloseEditMusic(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
        ViewGroup.LayoutParams layoutParams = activity.getButtonAddMusic().getLayoutParams();

        layoutParams.height = OnClickEditMusic.editPanelHeight;

        activity.getPlayPauseMusicButton().setVisibility(View.GONE);
        activity.getButtonRemoveMusic().setVisibility(View.VISIBLE);
        activity.getPlayPauseMusicButton().setChecked(false);
        activity.getMusicThumbnail().setEnabled(true);
        activity.getButtonAddMusic().setEnabled(true);
        
        SamcUtil.stopMusicPlay(activity);
	}
}
