/*
 * Plays or pauses the background music to match the checkbox that triggered the action. When the
 * box becomes checked during preview playback, the preview is paused before music starts; when it
 * is unchecked, music playback is paused.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnPlayPauseMusicAction extends ViewAction {

	private static String TAG = "com.dranoto.samc.editor.action.OnPlayPauseMusicAction";

	@Override
	public void execute(Context context) {
		CheckBox checkBoxMusicPlay = (CheckBox) getView();
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		if (checkBoxMusicPlay.isChecked()) {
			Log.i(TAG, "PlayPauseAction play");
			// The state check only decides whether the preview is paused; music starts in any
			// state.
			if (activity
					.getCurrentState()
					.getStateEnum()
					.equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
				PlayPauseAction.onPausePlay(context);
			}

			SamcUtil.startPlayMusic(activity);
		} else {
			Log.i(TAG, "PlayPauseAction pause");
			SamcUtil.pauseMusicPlay(activity);
		}
	}
}
