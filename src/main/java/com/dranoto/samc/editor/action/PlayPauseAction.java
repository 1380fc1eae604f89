/*
 * Toggles the editor preview from the play/pause checkbox. A checked box starts playback only if
 * all timeline files exist; otherwise the box is unchecked again and a toast reports missing
 * files. An unchecked box pauses. The static onStartPlay and onPausePlay can also be called
 * directly. Each one switches the editor state, disables the play/pause button and the surface
 * view, and then either starts the preview or pauses the engine.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcScopeConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * play/pause the preview
 *
 */
public class PlayPauseAction extends ViewAction implements SamcScopeConstant {

	private static final String TAG = PlayPauseAction.class.getName();

	@Override
	public void execute(Context context) {
		CheckBox playButton = (CheckBox) getView();
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		if (playButton.isChecked()) {
			// play
			boolean files_are_ok = SamcUtil.checkTimelineFilesExists(activity);
			if (files_are_ok) {
				onStartPlay(context);
			} else {
				// Reverting the check keeps the button consistent with the preview, which was
				// never started.
				playButton.setChecked(false);
				Toast.makeText(activity, R.string.txt_some_files_are_missing,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// pause
			onPausePlay(context);
		}
	}

	/**
	 * 
	 * pre-action for a preview pause..
	 * 
	 * @param context
	 */
	public static void onPausePlay(Context context) {
		Log.i(TAG, "PlayPauseAction pause");
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		SamcApplication app = ContextUtil.toSamcApplication(context);
		// UI part
		activity.switchState(context,
				ActivityStateConstant.EditorState.DEFAULT);
		
		// disable the play/pause button and the video view
		activity.getButtonPlayPause().setEnabled(false);
		activity.getSurfaceView().setEnabled(false);
		// Engine part
		app.pauseEngine();

	}

	/**
	 * pre-action for a preview play.
	 * 
	 * 
	 * @param context
	 */
	public static void onStartPlay(Context context) {
		Log.i(TAG, "PlayPauseAction play");
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		// UI part
		activity.switchState(context,
				ActivityStateConstant.EditorState.PLAY_PREVIEW);
		
		SamcUtil.playPreviewForEditor(context);

		// disable the play/pause button and the video view
		activity.getButtonPlayPause().setEnabled(false);
		activity.getSurfaceView().setEnabled(false);

		// Music playback, if on, is paused so it does not play alongside the preview.
		if (activity.getPlayPauseMusicButton().isChecked()) {
			// pause music playing..
			SamcUtil.pauseMusicPlay(activity);
		}
		// The pointer index picks the video item, and its factor locates the position within that
		// item. The toast shows at most once, because nothing in this class clears the flag set
		// below.
		if (SamcUtil.isCurrentPointerOnJerkySegment(context,
				(VideoItem) activity.getSamcApplication().getCurrentProject()
						.getVideoItems()
						.get(activity.getViewTimeline().getCurrentPointer().index),
				activity.getViewTimeline().getCurrentPointer().factor)
				&& !activity.isAlreadyShowingJerkyToast) {
			SamcUtil.showingJerkyPreviewToast(context);
			activity.isAlreadyShowingJerkyToast = true;
		}

	}

}
