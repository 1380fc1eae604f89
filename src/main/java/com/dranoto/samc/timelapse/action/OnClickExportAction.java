package com.dranoto.samc.timelapse.action;

import android.content.Context;
import android.content.Intent;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * Opens the export screen for the timelapse project. The preview and the music are stopped first;
 * the engine keeps its TIMELAPSE strategy, since the export screen sets none.
 */
public class OnClickExportAction extends ViewAction {

	@Override
	public void execute(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		// Playback is paused only while the preview is actually playing.
		if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.TimelapseState.PLAY_PREVIEW)) {
			PlayPauseAction.onPausePlay(context);
		}
		SamcUtil.pauseMusicPlay(activity);
		// An open music editor is unchecked and closed before leaving, so the timelapse screen
		// does not come back with it half open.
		if (activity.getButtonEditMusic().isChecked()) {
			activity.getButtonEditMusic().setChecked(false);
			OnClickEditMusic.onCloseEditMusic(context);
			// Lays the add-music button out again once the music editor has closed.
			activity.getButtonAddMusic().requestLayout();
		}

		// Started for a result, so the timelapse screen can act on REQUEST_CODE_EXPORT when export
		// returns.
		activity.startActivityForResult(new Intent(context, ExportActivity.class),
				ActivityStateConstant.REQUEST_CODE_EXPORT);
	}

}
