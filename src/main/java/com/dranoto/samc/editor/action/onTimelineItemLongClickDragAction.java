/*
 * Handles the drag events of a timeline item being reordered by drag and drop. On drag start, it
 * computes the dragged item's index from the drag x position. Each location event inside the
 * timeline's vertical bounds may schedule a one-clip scroll near a screen edge. It then finds the
 * slot under the finger and swaps the dragged view with its neighbour, one step at a time, until
 * it reaches that slot. Every swap is mirrored in the project's video item list and the swapped
 * indices are saved. On drag end, it seeks to the timeline pointer and refreshes the selection
 * highlight. current_index, replace_index, isMoving and previousDragX persist between events.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.DragAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.TimelineItemVew;

/**
 * During a TimelineItem DND, check to see if that is good position to switch
 * timeline items around, if it is then do the switching...
 * 
 * 
 */
public class onTimelineItemLongClickDragAction extends DragAction{

	private static final String TAG = onTimelineItemLongClickDragAction.class
			.getName();

	/**
	 * Latest drag location, stored on each location event and read by onDrag.
	 */
	private float dragXPos = 0;
	private float dragYPos = 0;

	/**
	 * Screen width in pixels, refreshed on every event. It sets the right scroll zone and converts
	 * the start x into row space.
	 */
	private int realDeviceWidth;
	/**
	 * Slot the dragged item currently occupies; each swap moves it by one, and each onDrag pass
	 * ends by setting it to replace_index.
	 */
	private int current_index;
	/**
	 * Slot under the finger, recomputed on every onDrag pass.
	 */
	private int replace_index;
	/**
	 * True while a delayed edge scroll is pending; it blocks posting another scroll until that
	 * runnable runs and clears it.
	 */
	private boolean isMoving;
	/**
	 * X of the previous location event, giving the drag direction: a right scroll needs x to grow,
	 * and a left scroll needs it to shrink.
	 */
	private float previousDragX;

	public onTimelineItemLongClickDragAction() {
		super();
		this.isMoving = false;
	}

	@Override
	public boolean execute(Context context) {
		DragEvent dragEvent = getDragEvent();
		View view = getView();
		final EditorActivity activity = ((EditorActivity) view.getContext());
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		realDeviceWidth = metrics.widthPixels;

		int dragEvent_ACTION = dragEvent.getAction();
		switch (dragEvent_ACTION) {
		case DragEvent.ACTION_DRAG_STARTED:
			// Converts the screen x into row space by subtracting half the screen width and adding
			// the scroll offset. Example: screen 1080 wide, drag at x 600, scroll 300 gives 600 -
			// 540 + 300 = 360.
			current_index = getFocusingIndex(activity,
					dragEvent.getX() - realDeviceWidth / 2
							+ activity.getViewTimeline().getScrollX());
			return true;

		case DragEvent.ACTION_DRAG_ENDED:
			// The seek happens only here, once the drag ends, not on each swap.
			SamcUtil.seek(activity, activity.getViewTimeline()
					.getCurrentPointer());
			updateSelectedClipItemBGcolor(context);
			return false;

		case DragEvent.ACTION_DRAG_ENTERED:
			return true;
		case DragEvent.ACTION_DRAG_EXITED:
			return true;
		case DragEvent.ACTION_DRAG_LOCATION:
			dragXPos = dragEvent.getX();
			dragYPos = dragEvent.getY();

			// Location events are skipped while the row's layout transition is changing layout, so
			// swaps do not run on views still animating from the previous swap.
			if (!activity.getViewTimeline().getFrameTimelineItems()
					.getLayoutTransition().isChangingLayout()) {
				onDrag(view.getContext(), dragEvent);
			}
			return true;
		default:
		}
		return false;
	}

	private void onDrag(Context context, DragEvent dragEvent) {
		final EditorActivity activity = (EditorActivity) context;
		SamcApplication instance = (SamcApplication) context
				.getApplicationContext();

		// Only a drag whose y lies within the timeline's vertical span scrolls or reorders;
		// elsewhere nothing moves, but current_index is still reset to replace_index at the end.
		if (dragYPos > activity.getViewTimeline().getY()
				&& dragYPos < activity.getViewTimeline().getY()
						+ activity.getViewTimeline().getHeight()) {
			/* scroll the timeline */
			if (previousDragX < dragXPos) {
				// The right zone is the last 150 pixels of the screen, so x above 930 on a
				// 1080-wide screen. There is no scroll once the dragged item is the last child.
				if (dragXPos > realDeviceWidth - 150 // scroll to right
						&& current_index != activity.getViewTimeline()
								.getFrameTimelineItems().getChildCount() - 1) {
					// The scroll step is the first child's width plus the item margin.
					final int CLIP_WIDTH = activity.getViewTimeline()
							.getFrameTimelineItems().getChildAt(0).getWidth();
					final int CLIP_MARGIN = (int) context.getResources().getDimension(
							R.dimen.timeline_item_margine);
					final Runnable sc_right = new Runnable() {
						@Override
						public void run() {
							// Runs 500 ms after posting and reads scrollX at that moment, so it
							// moves one step from wherever the timeline then is.
							activity.getViewTimeline().smoothScrollTo(
									activity.getViewTimeline().getScrollX()
											+ CLIP_WIDTH + CLIP_MARGIN, 0);
							updateSelectedClipItemBGcolor(context);
							isMoving = false;
						}
					};
					// Only one scroll is pending at a time; further events in the zone during the
					// wait post nothing.
					if (!isMoving) {
						activity.getViewTimeline().postDelayed(sc_right, 500);
						isMoving = true;
					}
				}
			} else if (previousDragX > dragXPos) {
				// The left zone is the first 150 pixels; there is no scroll once the dragged item
				// is first.
				if (current_index != 0 && dragXPos < 150) { // scroll to left
					final int CLIP_WIDTH = activity.getViewTimeline()
							.getFrameTimelineItems().getChildAt(0).getWidth();
					final int CLIP_MARGIN = (int) context.getResources().getDimension(
							R.dimen.timeline_item_margine);
					final Runnable sc_left = new Runnable() {
						@Override
						public void run() {
							activity.getViewTimeline().smoothScrollTo(
									activity.getViewTimeline().getScrollX()
											- CLIP_WIDTH - CLIP_MARGIN, 0);
							updateSelectedClipItemBGcolor(context);
							isMoving = false;
						}
					};
					if (!isMoving) {
						activity.getViewTimeline().postDelayed(sc_left, 500);
						isMoving = true;
					}
				}
			}

			// Recorded after the direction checks so the next event compares against this one.
			previousDragX = dragXPos;

			// Stays 0 when no item passes the test below.
			replace_index = 0;
			// find the last item whose center lies left of the drag position
			Log.i(TAG, "dragXPos = " + dragXPos);
			for (int i = 0; i < activity.getViewTimeline()
					.getFrameTimelineItems().getChildCount(); i++) {
				// Compares the finger, shifted right by half the item width, with the item's
				// center mapped to screen space (x plus half its width, plus half the timeline
				// width, minus scroll). Example: item width 100 at x 200, timeline width 1000,
				// scroll 0: the center maps to 750, so the item matches for dragXPos above 700.
				if ((dragXPos + activity.getViewTimeline()
						.getFrameTimelineItems().getChildAt(i).getWidth() / 2) > activity
						.getViewTimeline().getFrameTimelineItems()
						.getChildAt(i).getX()
						+ activity.getViewTimeline().getFrameTimelineItems()
								.getChildAt(i).getWidth()
						/ 2
						+ activity.getViewTimeline().getWidth()
						/ 2
						- activity.getViewTimeline().getScrollX()) {
					replace_index = i;
				}
			}

			Log.i(TAG, "current_index = " + current_index + " replace_index = "
					+ replace_index);

			// Each pass swaps the dragged item one slot left, so a jump of several slots becomes
			// that many adjacent swaps, each mirrored in the project list and saved.
			if (current_index > replace_index) {
				// switch "drag" view with another one so it can give an
				// expression that drag selected item to the left
				while (current_index > replace_index) {
					TimelineItemVew temp = (TimelineItemVew) activity
							.getViewTimeline().getFrameTimelineItems()
							.getChildAt(current_index - 1);
					VideoItem clip_temp = temp.getClipItem();
					TimelineItemVew temp2 = (TimelineItemVew) activity
							.getViewTimeline().getFrameTimelineItems()
							.getChildAt(current_index);
					VideoItem clip_temp2 = temp2.getClipItem();
					// The higher index is removed first so the lower one does not shift. Re-adding
					// at current_index - 1 and then current_index puts the pair back in swapped
					// order.
					activity.getViewTimeline().getFrameTimelineItems()
							.removeViewAt(current_index);
					activity.getViewTimeline().getFrameTimelineItems()
							.removeViewAt(current_index - 1);
					// The project list is edited in the same order as the views so both stay
					// aligned.
					instance.getCurrentProject().removeVideoItemAt(
							current_index);
					instance.getCurrentProject().removeVideoItemAt(
							current_index - 1);
					activity.getViewTimeline().getFrameTimelineItems()
							.addView(temp2, current_index - 1);
					activity.getViewTimeline().getFrameTimelineItems()
							.addView(temp, current_index);

					// When the swap reaches slot 0, the first two children get fresh params with
					// width 0 and matching height: the new first item has no left margin, and the
					// second gets a left margin.
					if (current_index == 1) {
						int MARGIN = (int) context.getResources()
								.getDimension(R.dimen.timeline_item_margine);
						LinearLayout.LayoutParams layout_params2 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						layout_params2.setMargins(0, MARGIN, 0, MARGIN);
						activity.getViewTimeline().getFrameTimelineItems()
								.getChildAt(0).setLayoutParams(layout_params2);

						layout_params2 = new LinearLayout.LayoutParams(0,
								LinearLayout.LayoutParams.MATCH_PARENT);
						layout_params2.setMargins(MARGIN, MARGIN, 0, MARGIN);
						activity.getViewTimeline().getFrameTimelineItems()
								.getChildAt(1).setLayoutParams(layout_params2);
					}

					// Re-marks the child at the pointer index as selected after views have moved.
					updateSelectedClipItemBGcolor(context);

					// Reinserts the pair in swapped order at the same two slots as the views.
					instance.getCurrentProject().addVideoItemAt(
							current_index - 1, clip_temp2);
					instance.getCurrentProject().addVideoItemAt(current_index,
							clip_temp);

					// update clip index
					int temp_index = clip_temp2.getIndex();
					// The two clips exchange their stored index values, then both are saved
					// through the project service.
					clip_temp2.setIndex(clip_temp.getIndex());
					clip_temp.setIndex(temp_index);

					instance.getProjectService().updateVideoItem(
							instance.getCurrentProject(), clip_temp);
					instance.getProjectService().updateVideoItem(
							instance.getCurrentProject(), clip_temp2);

					// Moves the tracked slot one left; the loop stops when it meets replace_index.
					current_index--;
				}
			} else if (current_index < replace_index) {
				// switch "drag" view with another one so it can give an
				// expression that drag selected item to the right
				while (current_index < replace_index) {
					// Mirror of the left case: the dragged item at current_index swaps with its
					// right neighbour until it reaches replace_index.
					TimelineItemVew temp = (TimelineItemVew) activity
							.getViewTimeline().getFrameTimelineItems()
							.getChildAt(current_index);
					VideoItem clip_temp = temp.getClipItem();
					TimelineItemVew temp2 = (TimelineItemVew) activity
							.getViewTimeline().getFrameTimelineItems()
							.getChildAt(current_index + 1);
					VideoItem clip_temp2 = temp2.getClipItem();
					// Again the higher index, current_index + 1, is removed first.
					activity.getViewTimeline().getFrameTimelineItems()
							.removeViewAt(current_index + 1);
					activity.getViewTimeline().getFrameTimelineItems()
							.removeViewAt(current_index);
					instance.getCurrentProject().removeVideoItemAt(
							current_index + 1);
					instance.getCurrentProject().removeVideoItemAt(
							current_index);
					activity.getViewTimeline().getFrameTimelineItems()
							.addView(temp2, current_index);
					activity.getViewTimeline().getFrameTimelineItems()
							.addView(temp, current_index + 1);
					// This layout fix applies when the swap involves slot 0, here when the dragged
					// item leaves the first position.
					if (current_index == 0) {
						int MARGIN = (int) context.getResources()
								.getDimension(R.dimen.timeline_item_margine);
						LinearLayout.LayoutParams layout_params2 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						layout_params2.setMargins(0, MARGIN, 0, MARGIN);
						activity.getViewTimeline().getFrameTimelineItems()
								.getChildAt(0).setLayoutParams(layout_params2);

						layout_params2 = new LinearLayout.LayoutParams(0,
								LinearLayout.LayoutParams.MATCH_PARENT);
						layout_params2.setMargins(MARGIN, MARGIN, 0, MARGIN);
						activity.getViewTimeline().getFrameTimelineItems()
								.getChildAt(1).setLayoutParams(layout_params2);
					}

					updateSelectedClipItemBGcolor(context);
					instance.getCurrentProject().addVideoItemAt(current_index,
							clip_temp2);
					instance.getCurrentProject().addVideoItemAt(
							current_index + 1, clip_temp);

					// update clip index
					int temp_index = clip_temp.getIndex();
					clip_temp.setIndex(clip_temp2.getIndex());
					clip_temp2.setIndex(temp_index);
					instance.getProjectService().updateVideoItem(
							instance.getCurrentProject(), clip_temp);
					instance.getProjectService().updateVideoItem(
							instance.getCurrentProject(), clip_temp2);

					current_index++;
				}
			}
		}
		// current_index tracks the last computed slot even when no reorder ran. With the finger
		// outside the timeline, this is the replace_index from the previous pass.
		current_index = this.replace_index;
	}

	/**
	 * get the correct current_index of where the drag item based on the drag
	 * xPos
	 * 
	 * @param context
	 * @param xPos
	 * @return
	 */
	public int getFocusingIndex(Context context, float xPos) {
		int result = 0;
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		// Every slot is sized from the first child's width plus the item margin.
		int CLIP_WIDTH = activity.getViewTimeline().getFrameTimelineItems()
				.getChildAt(0).getWidth();
		int CLIP_MARGIN = (int) context.getResources().getDimension(
				R.dimen.timeline_item_margine);
		// Example: width 100 and margin 10 give index (250-100)/110+1 = 2 for xPos 250, and 0 for
		// any xPos below 100.
		if (xPos < CLIP_WIDTH) {
			result = 0;
		} else {
			// The cast applies to the difference before dividing, so this is integer division on
			// the truncated value.
			result = (int) (xPos - CLIP_WIDTH) / (CLIP_WIDTH + CLIP_MARGIN) + 1;
		}
		return result;
	}

	/**
	 * When the item has been switched, then update it BackGroung color so it
	 * can be self updated
	 * 
	 * @param context
	 */
	public void updateSelectedClipItemBGcolor(Context context) {
		EditorActivity activity = ContextUtil.toEditorActivity(context);
		for (int i = 0; i < activity.getViewTimeline().getFrameTimelineItems()
				.getChildCount(); i++) {
			// Exactly the child at the pointer index is selected and all others are cleared, so
			// the highlight follows the pointer after views move.
			activity.getViewTimeline().getFrameTimelineItems().getChildAt(i)
					.setSelected((i == activity.getViewTimeline().getCurrentPointer().index));
		}
	}
}
