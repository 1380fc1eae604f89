package com.dranoto.samc.view.listener;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.SimpleTrimVideoView;

/**
 * Listener for the timelapse trim handles. The view always starts at 0..1 over the range the
 * project had on entry (originalTrimLeft..originalTrimRight), so handle fractions are mapped into
 * that range before they become the project's trim.
 */
public class TimelapseOnTrimVideoViewListener implements SimpleTrimVideoView.OnTrimVideoViewListener {
	private static final String TAG = TimelapseOnTrimVideoViewListener.class.getName();

	@Override
	public void onDownTrimLeft(SimpleTrimVideoView trimVideoView) {
		// Do nothing.
	}

	@Override
	public void onDownTrimRight(SimpleTrimVideoView trimVideoView) {
		// Do nothing.
	}

	@Override
	public void onDownCurrentPointer(SimpleTrimVideoView trimVideoView) {
		// Do nothing.
	}

	@Override
	public void onUpTrimLeft(SimpleTrimVideoView trimVideoView) {
		// The trim is saved only when a handle is released. While scrolling it is changed in
		// memory only.
		saveTrim(trimVideoView);
	}

	@Override
	public void onUpTrimRight(SimpleTrimVideoView trimVideoView) {
		saveTrim(trimVideoView);
	}

	@Override
	public void onUpCurrentPointer(SimpleTrimVideoView trimVideoView) {
		// Do nothing: the pointer already seeked while it moved.
	}

	/**
	 * The preview shows the first frame of the new range.
	 */
	@Override
	public void onScrollTrimLeft(SimpleTrimVideoView trimVideoView) {
		// No seek happens when there is no project.
		if (updateTrim(trimVideoView)) {
			SamcUtil.seekFromTimelapse(trimVideoView.getContext(), new Pointer(0, 0f));
		}
	}

	/**
	 * The preview shows the last frame of the new range.
	 */
	@Override
	public void onScrollTrimRight(SimpleTrimVideoView trimVideoView) {
		if (updateTrim(trimVideoView)) {
			SamcUtil.seekFromTimelapse(trimVideoView.getContext(), new Pointer(0, 1f));
		}
	}

	/**
	 * Seeks to the pointer as a fraction of the trimmed span, the same position play starts from.
	 */
	@Override
	public void onScrollCurrentPointer(SimpleTrimVideoView trimVideoView) {
		// Checked first, so no seek is made while there is no project.
		if (getTimelapseProject(trimVideoView) == null) {
			return;
		}
		// Example: handles at 0.2 and 0.6 with the pointer at 0.3 give 0.25. With equal handles
		// the float division gives NaN or infinity.
		float factor = (trimVideoView.getCurrentPositionPointer() - trimVideoView.getTrimLeft())
				/ (trimVideoView.getTrimRight() - trimVideoView.getTrimLeft());
		SamcUtil.seekFromTimelapse(trimVideoView.getContext(), new Pointer(0, factor));
	}

	/**
	 * Example: an entry range of 0.2..0.6 with handles at 0.5 and 1 gives a trim of 0.4..0.6.
	 * Returns false while there is no timelapse project.
	 */
	private boolean updateTrim(SimpleTrimVideoView trimVideoView) {
		TimelapseProject timelapseProject = getTimelapseProject(trimVideoView);
		if (timelapseProject == null) {
			return false;
		}
		float originalLeft = timelapseProject.getOriginalTrimLeft();
		// Computed from the entry range, not the current trim, so repeated scrolls map from the
		// same base and don't compound.
		float originalLength = timelapseProject.getOriginalTrimRight() - originalLeft;
		// Both ends are written on every call, even when only one handle moved.
		timelapseProject.setTrimLeft(originalLeft + trimVideoView.getTrimLeft() * originalLength);
		timelapseProject.setTrimRight(originalLeft + trimVideoView.getTrimRight() * originalLength);
		return true;
	}

	private void saveTrim(SimpleTrimVideoView trimVideoView) {
		if (!updateTrim(trimVideoView)) {
			return;
		}
		SamcApplication application = ContextUtil.toSamcApplication(trimVideoView.getContext());
		// Persists the trim set just above. The project is read from the item store again.
		application.getProjectService().updateTimelapseItem(application.getCurrentProject(),
				getTimelapseProject(trimVideoView));
	}

	private TimelapseProject getTimelapseProject(SimpleTrimVideoView trimVideoView) {
		TimelapseActivity timelapseActivity = ContextUtil.toTimelapseActivity(trimVideoView.getContext());
		return timelapseActivity.getSamcApplication().getItemStore().getCurrentTimelapseProject();
	}
}
