/*
 * Responds to drags on an EditTimeRemapView by seeking the preview surface to the time under the
 * dragged trim handle or position pointer. Scrolls only seek, while releases seek and then resize
 * the time-remap thumbnail strip with an animated layout change. Seeking reads the application's
 * current project on every call, turns the handle fraction into microseconds and passes it to the
 * engine together with the item at the project's selected split/time-remap index.
 */
package com.dranoto.samc.view.listener;

import android.animation.LayoutTransition;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.EditTimeRemapView;

@Deprecated
public class SamcOnEditTimeRemapViewListener implements EditTimeRemapView.OnEditTimeRemapViewListener {
	
	private static final String TAG = SamcOnEditTimeRemapViewListener.class.getName();
	
	@Override
	public void onScrollTrimLeft(EditTimeRemapView view) {
		TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(view.getContext());
		// getTrimLeft is a fraction of the timeline, which seekVideo scales by the trim duration.
		seekVideo(timeRemapActivity, view.getTrimLeft());
	}

	@Override
	public void onScrollTrimRight(EditTimeRemapView view) {
		TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(view.getContext());
		seekVideo(timeRemapActivity, view.getTrimRight());
	}

	@Override
	public void onDownTrimLeft(EditTimeRemapView view) {
		// Do nothing.
	}

	@Override
	public void onDownTrimRight(EditTimeRemapView view) {
		// Do nothing.
	}

	@Override
	public void onDownCurrentPointer(EditTimeRemapView view) {
		// Do nothing.
	}

	@Override
	public void onScrollCurrentPointer(EditTimeRemapView view) {
		TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(view.getContext());
		seekVideo(timeRemapActivity, view.getCurrentPositionPointer());
	}

	@Override
	public void onUpTrimLeft(EditTimeRemapView view) {
		TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(view.getContext());
		seekVideo(timeRemapActivity, view.getTrimLeft());
		// Only release events collapse the strip, so it does not reanimate during a drag.
		collapseTrimBar(timeRemapActivity);
	}

	@Override
	public void onUpTrimRight(EditTimeRemapView view) {
		TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(view.getContext());
		seekVideo(timeRemapActivity, view.getTrimRight());
		collapseTrimBar(timeRemapActivity);
	}

	@Override
	public void onUpCurrentPointer(EditTimeRemapView view) {
		TimeRemapActivity timeRemapActivity = ContextUtil.toTimeRemapActivity(view.getContext());
		seekVideo(timeRemapActivity, view.getCurrentPositionPointer());
		collapseTrimBar(timeRemapActivity);
	}

	
	/**
	 * Installs a fresh LayoutTransition with CHANGING enabled so that the width changes below
	 * animate. The listener removes the transition again afterwards, so later layout changes in
	 * the strip are not animated. Only strips with more than 7 children are resized: the first
	 * view of the selected child gets width 0 and every other child gets imageWidth. Each child
	 * must be a ViewGroup, or the cast fails.
	 */
	private void collapseTrimBar(final TimeRemapActivity timeRemapActivity) {
		// Animate trim bar collapse.
		final LinearLayout timeRemapListView = timeRemapActivity
				.getTimeRemapListView();
		timeRemapListView.setLayoutTransition(new LayoutTransition());
		timeRemapListView.getLayoutTransition().enableTransitionType(
				LayoutTransition.CHANGING);
		timeRemapListView.getLayoutTransition().addTransitionListener(
				new LayoutTransition.TransitionListener() {

					@Override
					public void startTransition(LayoutTransition transition,
							ViewGroup container, View view, int transitionType) {

					}

					@Override
					public void endTransition(LayoutTransition transition,
							ViewGroup container, View view, int transitionType) {
						// endTransition fires once per animated view, so the isRunning check
						// delays removal until the last animation ends.
						if (!transition.isRunning()) {
							timeRemapListView.setLayoutTransition(null);
						}
					}
				});

		// Get childCount.
		int childCount = timeRemapListView.getChildCount();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		timeRemapActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// With a 1080-pixel-wide display, 1080 / 7.8 = 138.46, which truncates to 138 pixels per
		// thumbnail.
		int imageWidth = (int) (displayMetrics.widthPixels / 7.8);

		if (childCount > 7) {
			for (int i = 0; i < childCount; i++) {
				ViewGroup viewGroup = (ViewGroup) timeRemapListView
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
		}
	}
	
	/**
	 * Seeks to the dragged position, a fraction of the view's timeline mapped as the view's
	 * setTimeRemapLeftRight maps it: split start plus trim duration times the fraction.
	 */
	private void seekVideo(final TimeRemapActivity timeRemapActivity, float position) {
		SamcApplication application = ContextUtil.toSamcApplication(timeRemapActivity);
		VideoItem currentVideoItem = application.getCurrentProject().getCurrentEditVideoItem();
		// For a split start of 2000 ms, a trim duration of 4000 ms and position 0.5, the seek time
		// is 2,000,000 + 2,000,000 = 4,000,000 us.
		long seekUs = (long) (1000 * currentVideoItem.getSplitInterval().getStartTimeMs()
				+ 1000 * currentVideoItem.getTrimInterval().getDuration() * position);
		Log.i(TAG, String.format("::seekVideo: seekUs=%d", seekUs));

		Project currentProject = application.getCurrentProject();
		// The engine receives the item at the selected split/time-remap index, while the time
		// comes from getCurrentEditVideoItem.
		VideoItem videoItem = currentProject.getVideoItems().get(currentProject.getSelectedIndexForSplitTimeRemap());
		
		application.getSamcEngine().seekVideo(timeRemapActivity, videoItem, timeRemapActivity.getSurfaceView().getHolder(), seekUs);
		
		// Relative to the split start from here on.
		seekUs = seekUs - (long)(currentVideoItem.getSplitInterval().getStartTimeMs() * 1000);
		// Continuing the example, 4,000,000 - 2,000,000 = 2,000,000 us is passed on.
		updateCurrentTime(timeRemapActivity, seekUs);
	}
	
	private void updateCurrentTime(TimeRemapActivity timeRemapActivity, long seekUs) {
		VideoItem videoItem = timeRemapActivity.getSamcApplication().getCurrentProject().getVideoItems().get(timeRemapActivity.getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());
	}
}
