/*
 * Drives the split-and-trim screen from TrimVideoView handle gestures. Dragging a trim handle
 * rewrites the selected video item's trim interval from the handle fractions, enforcing a 1200 ms
 * minimum. It then saves the item through the project service and flags the timeline for refresh.
 * Scrolls and releases seek the preview and refresh the current-time label and the split, trim-in
 * and trim-out buttons, and releases also collapse the thumbnail strip. A static helper clips a
 * video item's time-remap segments to a new trim edge. All shared state is read from the
 * application's current project on each call.
 */
package com.dranoto.samc.view.listener;

import android.animation.LayoutTransition;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.TrimVideoView;

public class SamcOnTrimVideoViewListener implements TrimVideoView.OnTrimVideoViewListener,
		SamcConstants {
	private static final String TAG = SamcOnTrimVideoViewListener.class.getName();
	
	/**
	 * Tells updateTrimTime which edge to move when clamping to the minimum length. Its ordinal
	 * (TRIM_LEFT = 0) is also what the static helper compares `from` against.
	 */
	private enum FromAction {
		TRIM_LEFT,
		TRIM_RIGHT
	}

	@Override
	public void onScrollTrimLeft(TrimVideoView view) {
	    // The Trim button is disabled only while both handles sit at the full-range ends 0 and 1;
	    // any other pair of positions enables it.
	    SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(view.getContext());
	    // Reset Trim button state
	     if (view.getTrimLeft() == 0 && view.getTrimRight() == 1) {
	         splitAndTrimActivity.getButtonTrim().setEnabled(false);
	     } else {
	         splitAndTrimActivity.getButtonTrim().setEnabled(true);
	     }
	    
	    // The trim interval is written before seeking, because seekVideo reads it to decide
	    // whether Split is enabled.
	    this.updateTrimTime(view, FromAction.TRIM_LEFT);
		this.seekVideo(splitAndTrimActivity);
		// Runs after seekVideo so that it overrides the trim-in state that
		// updateTrimInOutButtonState just set.
		splitAndTrimActivity.getTrimInButton().setEnabled(false);
	}

	@Override
	public void onScrollTrimRight(TrimVideoView view) {
	    SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(view.getContext());
        // Reset Trim button state
         if (view.getTrimLeft() == 0 && view.getTrimRight() == 1) {
             splitAndTrimActivity.getButtonTrim().setEnabled(false);
         } else {
             splitAndTrimActivity.getButtonTrim().setEnabled(true);
         }
	    this.updateTrimTime(view, FromAction.TRIM_RIGHT);
		this.seekVideo(splitAndTrimActivity);
		// Runs after seekVideo for the same reason, overriding the trim-out state.
		splitAndTrimActivity.getTrimOutButton().setEnabled(false);
	}

	@Override
	public void onDownTrimLeft(TrimVideoView view) {
		// Do nothing.
	}

	@Override
	public void onDownTrimRight(TrimVideoView view) {
		// Do nothing.
	}

	@Override
	public void onDownCurrentPointer(TrimVideoView view) {
		// Do nothing.
	}

	@Override
	public void onScrollCurrentPointer(TrimVideoView view) {
		SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(view.getContext());
		// Moving the pointer only seeks and leaves the trim interval untouched.
		seekVideo(splitAndTrimActivity);
	}

	@Override
	public void onUpTrimLeft(TrimVideoView view) {
		SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(view.getContext());
		seekVideo(splitAndTrimActivity);
		collapseTrimBar(splitAndTrimActivity);
	}

	@Override
	public void onUpTrimRight(TrimVideoView view) {
		SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(view.getContext());
		seekVideo(splitAndTrimActivity);
		collapseTrimBar(splitAndTrimActivity);
	}

	@Override
	public void onUpCurrentPointer(TrimVideoView view) {
		SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(view.getContext());
		seekVideo(splitAndTrimActivity);
		collapseTrimBar(splitAndTrimActivity);
	}
	
	/**
	 * Works like the time-remap strip collapse: a temporary CHANGING transition, then zero width
	 * for the selected child's first view and widthPixels / 7.8 for the others, e.g. 1440 / 7.8
	 * truncates to 184. Here the trim view is also zoomed out, but only when the strip has more
	 * than 7 children.
	 */
	private void collapseTrimBar(final SplitAndTrimActivity splitAndTrimActivity) {
		// Animate trim bar collapse.
		final LinearLayout trimListView = splitAndTrimActivity
				.getTrimListView();
		trimListView.setLayoutTransition(new LayoutTransition());
		trimListView.getLayoutTransition().enableTransitionType(
				LayoutTransition.CHANGING);
		trimListView.getLayoutTransition().addTransitionListener(
				new LayoutTransition.TransitionListener() {

					@Override
					public void startTransition(LayoutTransition transition,
							ViewGroup container, View view, int transitionType) {

					}

					@Override
					public void endTransition(LayoutTransition transition,
							ViewGroup container, View view, int transitionType) {
						// Removes the transition only after the last running animation has ended.
						if (!transition.isRunning()) {
							trimListView.setLayoutTransition(null);
						}
					}
				});

		// Get childCount.
		int childCount = trimListView.getChildCount();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		splitAndTrimActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		int imageWidth = (int) (displayMetrics.widthPixels / 7.8);

		if (childCount > 7) {
			for (int i = 0; i < childCount; i++) {
				ViewGroup viewGroup = (ViewGroup) trimListView
						.getChildAt(i);
				View view = viewGroup.getChildAt(0);
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				Log.i(TAG, String.format("::onUpCurrentPointer: layoutParams.width = %d", lp.width));

				if (view.isSelected()) {
					lp.width = 0;
				} else {
					lp.width = imageWidth;
				}
				view.setLayoutParams(lp);
			}
			splitAndTrimActivity.getTrimVideoView().setZoomOut();
		}
	}

	/**
	 * Clips the item's time-remap segments (in ms) to a new trim edge. A `from` of 0 treats
	 * trimTime as the new start, and any other value treats it as the new end. Each branch
	 * compares trimTime with a segment and with its next or previous neighbour by index, and
	 * returns after its first change.
	 */
	public static void setTimeRemapPostionAndValueWhenTrim(
			VideoItem videoItem, int from, long trimTime) {
		if (from == FromAction.TRIM_LEFT.ordinal()) {
			for (int i = 0; i < videoItem.getTimeRemapPositionsAndValue()
					.size(); i++) {
				// The scan starts at index 0, so a trimTime at or before a segment's start, with
				// no earlier branch matching, leaves the list untouched.
				if (0 <= trimTime && trimTime <= videoItem
						.getTimeRemapPositionsAndValue().get(i)
						.getStartTimeMs()) {
					return;
				} else if (videoItem.getTimeRemapPositionsAndValue().get(i)
						.getStartTimeMs() < trimTime
						&& trimTime < videoItem.getTimeRemapPositionsAndValue()
								.get(i).getEndTimeMs()) {
					// The start is moved before the removals because removing index 0 i times
					// shifts this segment down to index 0. For example, segments [1000-2000] and
					// [3000-4000] with trimTime 3500 become [3500-4000].
					videoItem.getTimeRemapPositionsAndValue().get(i)
							.setStartTimeMs(trimTime);

					for (int j = 0; j < i; j++) {
						videoItem.getTimeRemapPositionsAndValue().remove(0);
					}
					return;
				} else if ((i + 1 < videoItem.getTimeRemapPositionsAndValue()
						.size())
						&& videoItem.getTimeRemapPositionsAndValue().get(i)
								.getEndTimeMs() < trimTime
						&& trimTime < videoItem.getTimeRemapPositionsAndValue()
								.get(i + 1).getStartTimeMs()) {

					// A trimTime in the gap after segment i drops segments 0 through i. For
					// example, 2500 turns the list above into [3000-4000].
					for (int j = 0; j <= i; j++) {
						videoItem.getTimeRemapPositionsAndValue().remove(0);
					}
					return;
				}
			}

			// This is reached when no branch matched, such as a trimTime past every segment or a
			// negative one, and it empties the list.
			for (int i = videoItem.getTimeRemapPositionsAndValue().size() - 1; i >= 0; i--) {
				videoItem.getTimeRemapPositionsAndValue().remove(i);
			}
		} else {
			// The right edge is scanned from the last segment down. If that segment ends at or
			// before trimTime, and trimTime is within the video duration, nothing changes.
			for (int i = videoItem.getTimeRemapPositionsAndValue().size() - 1; i >= 0; i--) {
				if (videoItem.getTimeRemapPositionsAndValue().get(i)
						.getEndTimeMs() <= trimTime
						&& trimTime <= videoItem.getVideoDuration()) {
					return;
				} else if (videoItem.getTimeRemapPositionsAndValue().get(i)
						.getStartTimeMs() < trimTime
						&& trimTime < videoItem.getTimeRemapPositionsAndValue()
								.get(i).getEndTimeMs()) {
					// For segments [1000-2000] and [3000-4000] with trimTime 1500, index 0
					// matches, its end becomes 1500, and index 1 is removed, leaving [1000-1500].
					videoItem.getTimeRemapPositionsAndValue().get(i)
							.setEndTimeMs(trimTime);

					// Removal runs from the end down to i + 1, so each index stays valid as the
					// list shrinks.
					for (int j = videoItem.getTimeRemapPositionsAndValue()
							.size() - 1; j > i; j--) {
						videoItem.getTimeRemapPositionsAndValue().remove(j);
					}
					return;
				} else if ((i - 1 > 0)
						&& videoItem.getTimeRemapPositionsAndValue().get(i - 1)
								.getEndTimeMs() < trimTime
						&& trimTime < videoItem.getTimeRemapPositionsAndValue()
								.get(i).getStartTimeMs()) {
					// The gap check needs i - 1 > 0, so it applies only from index 2 upward, and
					// it removes segment i and everything after it.
					for (int j = videoItem.getTimeRemapPositionsAndValue()
							.size() - 1; j >= i; j--) {
						videoItem.getTimeRemapPositionsAndValue().remove(j);
					}
					return;
				}
			}

			// This is reached when no branch matched, and it empties the list.
			for (int i = videoItem.getTimeRemapPositionsAndValue().size() - 1; i >= 0; i--) {
				videoItem.getTimeRemapPositionsAndValue().remove(i);
			}
		}
	}

	/**
	 * Seeks to the touched handle's fraction of the split duration, not of the trim duration.
	 * Split start 10,000 ms, split duration 20,000 ms and handle fraction 0.25 give 10,000,000 +
	 * 5,000,000 = 15,000,000 us, or 5,000,000 us relative to the split start. That relative time
	 * then drives the Split button check and the current-time label.
	 */
	private void seekVideo(final SplitAndTrimActivity splitAndTrimActivity) {
		SamcApplication application = ContextUtil.toSamcApplication(splitAndTrimActivity);
		VideoItem currentVideoItem = application.getCurrentProject().getCurrentEditVideoItem();
		long seekUs = 0;
		
		float touchHandlePosition = splitAndTrimActivity.getTrimVideoView().getCurrentTouchHandelPosition();

		Log.i(TAG, String.format("::seekVideo: seekUs=%d", seekUs));

		// Set seekUs from relative currentHandlePosition
		long startMs = 0;
		float endMs = 0;

		startMs = currentVideoItem.getSplitInterval().getStartTimeMs() * 1000;
		endMs = (currentVideoItem.getSplitInterval().getDuration() * 1000) * touchHandlePosition;
		
		seekUs = (long) (startMs + endMs);

		Project currentProject = application.getCurrentProject();
		VideoItem videoItem = currentProject.getVideoItems().get(
				currentProject.getSelectedIndexForSplitTimeRemap());

		application.getSamcEngine().seekVideo(splitAndTrimActivity, videoItem,
				splitAndTrimActivity.getSurfaceView().getHolder(), seekUs);

		seekUs = seekUs - (long) (currentVideoItem.getSplitInterval()
				.getStartTimeMs() * 1000);
		
		// Disable subclipping split button
		// Disable when less than 1 second under split length (in and out)
		// Time format is microseconds (us)
		final long ONE_SECOND_IN_US = 1000000;
		
		// Time from the trim start to the pointer, and from the pointer to the trim end, both
		// relative to the split start. With a trim of 12,000-25,000 ms this gives 5,000,000 -
		// 2,000,000 = 3,000,000 us in and 15,000,000 - 5,000,000 = 10,000,000 us out, both at
		// least one second.
		long splitTrimInDurationUs = (long) (seekUs - (currentVideoItem.getTrimInterval().getStartTimeMs() - currentVideoItem.getSplitInterval().getStartTimeMs()) * 1000);
		long splitTrimOutDurationUs = (long) (currentVideoItem.getTrimInterval().getEndTimeMs() - currentVideoItem.getSplitInterval().getStartTimeMs()) * 1000 - seekUs;
		if (splitTrimInDurationUs >= ONE_SECOND_IN_US && splitTrimOutDurationUs >= ONE_SECOND_IN_US) { // do not enable split button if duration is less than 1 second
            // In PLAY_PREVIEW the button is neither enabled nor disabled here, so it keeps its
            // previous state.
            if (!splitAndTrimActivity.getCurrentState().getStateEnum().equals(ActivityStateConstant.SplitAndTrimState.PLAY_PREVIEW)) {
                splitAndTrimActivity.getButtonSplit().setEnabled(true);
            }
		} else {
		    splitAndTrimActivity.getButtonSplit().setEnabled(false);
		}
				
		this.updateCurrentTime(splitAndTrimActivity, seekUs);
		this.updateTrimInOutButtonState(splitAndTrimActivity);
	}

	/**
	 * Maps the handle fractions onto the split interval in ms. Split start 10,000 ms, split
	 * duration 20,000 ms, left 0.1 and right 0.15 give 12,000-13,000 ms. That 1000 ms is under
	 * 1200, so a left drag sets the start to 11,800 and a right drag sets the end to 13,200.
	 */
	private void updateTrimTime(TrimVideoView view, FromAction from) {

		SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(view.getContext());
		SamcApplication application = ContextUtil.toSamcApplication(splitAndTrimActivity);
		VideoItem videoItem = application.getCurrentProject().getVideoItems().get(application.getCurrentProject().getSelectedIndexForSplitTimeRemap());

		Interval trimInterval = videoItem.getTrimInterval();
		Interval splitInterval = videoItem.getSplitInterval();
		// The split duration is truncated to an int before scaling.
		int splitTimeDuration = (int)splitInterval.getDuration();
		float leftHandelPos = view.getTrimLeft();
		float rightHandelPos = view.getTrimRight();

		trimInterval.setStartTimeMs((long) ((float)splitTimeDuration * leftHandelPos + splitInterval.getStartTimeMs()));
		trimInterval.setEndTimeMs((long) ((float) splitTimeDuration * rightHandelPos + splitInterval.getStartTimeMs()));

		// If Trim duration is less than minimum length, re-adjust trim points
		if (trimInterval.getDuration() < 1200L) {
		    if (from == FromAction.TRIM_LEFT) {		        
		        trimInterval.setStartTimeMs(trimInterval.getEndTimeMs() - 1200L);
		    } else {
                trimInterval.setEndTimeMs(trimInterval.getStartTimeMs() + 1200L);
		    }
		}
		
		// The item is saved, the trim-length label refreshed, and the timeline flagged, all after
		// any clamping.
		application.getProjectService().updateVideoItem(application.getCurrentProject(), videoItem);
		splitAndTrimActivity.getTextTrimTime().setText(SamcUtil.ConvertMSToTimeFormat(trimInterval.getDuration()));		
		application.getCurrentProject().setNeedToUpdateTimeline(1);
	}

	/**
	 * Shows the relative seek time converted to ms normally, and in frame-number form from the
	 * microsecond value while the trim view reports a long click.
	 */
	private void updateCurrentTime(SplitAndTrimActivity splitAndTrimActivity, long seekUs) {
	    VideoItem videoItem = splitAndTrimActivity.getSamcApplication().getCurrentProject().getVideoItems().get(splitAndTrimActivity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
	    if (!splitAndTrimActivity.getTrimVideoView().getIsLongClicked()) {
	        splitAndTrimActivity.getTextCurrentTime().setText(SamcUtil.ConvertMSToTimeFormat((long) (seekUs/1000.0)));
        } else {
            splitAndTrimActivity.getTextCurrentTime().setText(SamcUtil.ConvertUSToTimeFormatWithFrameNum(seekUs, videoItem));
        }
	}
	
	private void updateTrimInOutButtonState(SplitAndTrimActivity splitAndTrimActivity) {
	    VideoItem videoItem = splitAndTrimActivity.getSamcApplication().getCurrentProject().getVideoItems().get(splitAndTrimActivity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
        // At or below the 1200 ms minimum both buttons are disabled. Otherwise each is disabled
        // only when the pointer fraction exactly equals that handle's fraction.
        if (videoItem.getTrimInterval().getDuration() <= 1200L) {
            splitAndTrimActivity.getTrimInButton().setEnabled(false);
            splitAndTrimActivity.getTrimOutButton().setEnabled(false);
        } else {
            if (splitAndTrimActivity.getTrimVideoView().getCurrentPositionPointer() == splitAndTrimActivity.getTrimVideoView().getTrimLeft()) {
                splitAndTrimActivity.getTrimInButton().setEnabled(false);
            } else {
                splitAndTrimActivity.getTrimInButton().setEnabled(true);
            }
            
            if (splitAndTrimActivity.getTrimVideoView().getCurrentPositionPointer() == splitAndTrimActivity.getTrimVideoView().getTrimRight()) {
                splitAndTrimActivity.getTrimOutButton().setEnabled(false);
            } else {
                splitAndTrimActivity.getTrimOutButton().setEnabled(true);
            }
        }
	}
}
