/*
 * Reacts to progress reports from the preview engine. Negative progress states drive the UI:
 * enabling or disabling the play button and surface view, setting or clearing the keep-screen-on
 * flag, leaving preview playback, and showing, updating and hiding a horizontal progress dialog
 * whose cancel paths stop the pre-generator engine. Any other state is treated as playback
 * progress in percent. It updates the current-time label, scrolls the timeline to the matching
 * thumbnail position, resets the pointer at 0 and 100, and shows the jerky-segment toast once.
 */
package com.dranoto.samc.editor.action;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcScopeConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.TimelineItemVew;
import com.dranoto.samc.view.TimelineView;

public class OnProgressUpdatePreviewAction extends ViewAction implements SamcScopeConstant {
	private static final String TAG = "com.dranoto.samc.editor.action.OnProgressUpdatePreviewAction";
	/**
	 * Created by the -5 case and then used by -6 and -7; each -5 report builds a new dialog and
	 * replaces this reference.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void execute(final Context context) {

		final EditorActivity editorActivity = ContextUtil.toEditorActivity(context);
		Project currentProject = ((SamcApplication) editorActivity.getApplicationContext()).getCurrentProject();

		// Negative values select a UI case below; any other value falls through to the default
		// progress handling.
		int progressState = getProgressState();
		final float progress = getProgress();

		switch (progressState) {
		// Re-enables the controls without touching the keep-screen-on flag or the editor state.
		case -4:
			editorActivity.getButtonPlayPause().setEnabled(true);
			editorActivity.getSurfaceView().setEnabled(true);

			break;

		// Both codes let the screen sleep again and re-enable the controls.
		case -3:
		case -2:

			editorActivity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			editorActivity.getButtonPlayPause().setEnabled(true);
			editorActivity.getSurfaceView().setEnabled(true);


			// Only a preview in progress is stopped: the play button is unchecked and the editor
			// returns to the DEFAULT state.
			if (editorActivity.getCurrentState().getStateEnum()
					.equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {

				editorActivity.getButtonPlayPause().setChecked(false);
				editorActivity.switchState(context,
						ActivityStateConstant.EditorState.DEFAULT);

			}

			break;

		// Blocks play/pause and surface input and keeps the screen on; a -2 or -3 report undoes
		// both.
		case -1:
			editorActivity.getButtonPlayPause().setEnabled(false);
			editorActivity.getSurfaceView().setEnabled(false);
			editorActivity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;


		case -5:
			//showing progress dialog

			editorActivity.getButtonPlayPause().post(new Runnable() {
				@Override
				public void run() {
					// The dialog is built inside a runnable posted through the play button, so it
					// is created on the UI thread.
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(editorActivity.getResources().getString(R.string.txt_processing_video___));
					progressDialog.setCanceledOnTouchOutside(false);
					// Both the negative button and a cancel of the dialog call
					// cancelCurrentProcess on the engine.
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getResources().getText(R.string.txt_cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreGeneratorEngine.getEngine().cancelCurrentProcess();
						}

					});
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							PreGeneratorEngine.getEngine().cancelCurrentProcess();

						}
					});
					progressDialog.show();
				}
			});
			break;

		// Hides, rather than dismisses, the dialog created by the last -5 report.
		case -6:
			editorActivity.getButtonPlayPause().post(new Runnable() {

				@Override
				public void run() {
					progressDialog.hide();
				}
			});
			break;

		case  -7:
			editorActivity.getButtonPlayPause().post(new Runnable() {

				@Override
				public void run() {
					// getProgress is read when the runnable runs and is truncated to an int for
					// the dialog.
					progressDialog.setProgress((int) getProgress());
				}
			});
			break;

		default:

			// Progress is a percentage of the project's total duration in milliseconds. Example: a
			// 20000 ms project at progress 25 gives currentFrame 5000.
			int currentFrame = (int) ((int) currentProject.getTotalDuration() * progress / 100f);

			TimelineView timelineView = editorActivity.getViewTimeline();
			LinearLayout timelineItems = timelineView.getFrameTimelineItems();

			editorActivity.getTextCurrentTime().setText(SamcUtil.ConvertMSToTimeFormat((int) currentFrame));

			int nextthumnail = 0;
			int recordframe = 0;
			
			// Walks the items, adding up their timeline durations until it reaches the one
			// containing currentFrame. Example: with durations 4000 and 6000 and currentFrame
			// 5000, item 0 ends at 4000, so recordframe becomes 4000; item 1 ends at 10000, so the
			// position is 1000 ms into item 1.
			for (int i = 0; i < timelineView.getFrameTimelineItems().getChildCount(); i++) {

				// get current timelineitem view
				TimelineItemVew timelineItemVew = ((TimelineItemVew) timelineItems.getChildAt(i));
				// Item views and project video items are matched by position, so both lists must
				// be in the same order.
				VideoItem videoItem = editorActivity.getSamcApplication().getCurrentProject().getVideoItems().get(i);
				int itemEndFrame = (int) (recordframe + videoItem.getTimelineDuration());

				if (currentFrame > itemEndFrame) {
					recordframe = itemEndFrame;
				} else {
					double durationFraction = videoItem.getDurationFraction(currentFrame - recordframe);
					// The offset uses this item's width for every earlier item. Example: with
					// width 200 and margin 10, item 1 starts at 210, and the scroll target adds
					// the returned duration fraction times 200.
					double itemOffset = i * (timelineItemVew.getWidth() + editorActivity.getResources().getDimension(R.dimen.timeline_item_margine));
					double tnWidth = timelineItemVew.getWidth();
					nextthumnail = (int) (itemOffset + (durationFraction * tnWidth));
					break;
				}
			}

			// The timeline only scrolls forward. A target left of the current scroll position is
			// ignored, and so is a currentFrame past every item, which leaves the target at 0.
			if(nextthumnail > timelineView.getScrollX()) {
				timelineView.smoothScrollTo(nextthumnail, 0);
			}

			// At the end, the pointer first moves to the end of its item. Then, 300 ms later, it
			// returns to the start of the first item and seeks there.
			if ((int)progress == 100) {
				if (editorActivity.getViewTimeline().getCurrentPointer().factor < 1) {
					editorActivity.getViewTimeline().setCurrentPointerSmooth(new Pointer(editorActivity.getViewTimeline().getCurrentPointer().index, 1));
				}
				if (editorActivity.getViewTimeline().getCurrentPointer().factor > 0) {
					editorActivity.getViewTimeline().postDelayed(new Runnable() {
						@Override
						public void run() {
							editorActivity.getViewTimeline().setCurrentPointerSmooth(new Pointer(0, 0));
							SamcUtil.seek(editorActivity, editorActivity.getViewTimeline().getCurrentPointer());
						}
					}, 300);
				}
			} else if(progress==0) {
				// At progress 0 the pointer is set directly, without animation, to the start of
				// the first item.
				editorActivity.getViewTimeline().setCurrentPointer(new Pointer(0, 0));
			}

			// isAlreadyShowingJerkyToast stops the toast from showing more than once; this action
			// never resets the flag.
			if (SamcUtil.isCurrentPointerOnJerkySegment(context, editorActivity.getSamcApplication().getCurrentProject().getVideoItems().get(editorActivity.getViewTimeline().getCurrentPointer().index), editorActivity.getViewTimeline().getCurrentPointer().factor)) {
				if (!editorActivity.isAlreadyShowingJerkyToast) {
					SamcUtil.showingJerkyPreviewToast(context);
					editorActivity.isAlreadyShowingJerkyToast = true;
				}
			}

			break;

		}
	}
}
