/*
 * Syncs the editor to the timeline pointer after a scroll. In the default state it seeks playback
 * to the pointer and shows the pointer's time. Whenever the pointer lands on a different clip, it
 * moves the selection highlight from the project's current index to the new one, in both the frame
 * timeline and the seek list, and then stores that index. It returns early when no project is
 * open, and otherwise ends by calling checkSplitButton.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.widget.ImageView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.SamcUtil;

public class OnTimelineScrollChangeAction extends ViewAction {

	private static String TAG = OnTimelineScrollChangeAction.class.getName();

	@Override
	public void execute(Context context) {
		EditorActivity activity = ((EditorActivity) getView().getContext());
		if (activity.getSamcApplication().getCurrentProject() == null) {
			return;
		}
		// Only the default state moves playback on a scroll; in any other state the pointer change
		// leaves playback where it is.
		if (activity.getCurrentState().getStateEnum()
				.equals(ActivityStateConstant.EditorState.DEFAULT)) {
			SamcUtil.seek(activity, activity.getViewTimeline()
					.getCurrentPointer());
		}

		int index = activity.getViewTimeline().getCurrentPointer().index;
		// The bound check keeps getChildAt within the children. Example: current index 2, pointer
		// index 3, 5 children: child 3 and seek item 3 become selected, child 2 and seek item 2
		// revert to normal, and the project index becomes 3.
		if (activity.getSamcApplication().getCurrentProject().getCurrentIndex() != index
				&& index < activity.getViewTimeline().getFrameTimelineItems()
						.getChildCount()

		) {
			activity.getViewTimeline().getFrameTimelineItems()
					.getChildAt(index).setSelected(true);
			activity.getViewTimeline().getFrameTimelineItems()
					.getChildAt(activity.getSamcApplication()
							.getCurrentProject().getCurrentIndex())
					.setSelected(false);
			((ImageView) activity.getListTimelineSeek().getChildAt(index)
					.findViewById(R.id.img_timeline_seek)).setBackground(activity
					.getResources().getDrawable(R.drawable.btn_seek_selected));
			((ImageView) activity
					.getListTimelineSeek()
					.getChildAt(
							activity.getSamcApplication().getCurrentProject()
									.getCurrentIndex())
					.findViewById(R.id.img_timeline_seek)).setBackground(activity
					.getResources().getDrawable(R.drawable.btn_seek_normal));
			// Must stay after the deselect calls, which read the old index from the project.
			activity.getSamcApplication().getCurrentProject()
					.setCurrentIndex(index);
		}

		if (activity.getCurrentState().getStateEnum()
				.equals(ActivityStateConstant.EditorState.DEFAULT)
				&& index < activity.getViewTimeline().getFrameTimelineItems()
						.getChildCount()) {
			activity.getTextCurrentTime().setText(
					SamcUtil.ConvertMSToTimeFormat(activity
							.getSamcApplication().getCurrentProject()
							.getTimeAt(activity.getViewTimeline().getCurrentPointer())));
		}

		activity.checkSplitButton();
	}

}
