/*
 * Lists the videos on the connected device and imports the ranges held by the highlights bar,
 * either into a new movie project or into the gallery. onCreate sets the layout and enters the
 * default state. It then points the device store at the connection's current device, wires the
 * list, play/pause, import and highlighter controls to their actions, and finally starts loading
 * the device's video items. The view getters look widgets up by id on first use and cache them.
 * The selected device item is kept here and read by both import methods, together with the
 * highlights bar's ranges.
 */
package com.dranoto.samc.importhighlight.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.device.adaptor.UsbDeviceVideoListAdapter;
import com.dranoto.samc.device.task.DownloadVideosTask;
import com.dranoto.samc.importhighlight.action.OnClickImportAction;
import com.dranoto.samc.importhighlight.action.OnClickPlayPauseAction;
import com.dranoto.samc.importhighlight.action.OnClickUsbDeviceVideoItemAction;
import com.dranoto.samc.importhighlight.action.OnTouchImportHighlighter;
import com.dranoto.samc.importvideo.action.OnClickDownloadAction;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.view.HighlightsSelectionBar;
import com.dranoto.samc.view.ThumbView;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnItemClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnTouchListener;
import com.dranoto.view.VideoViewWithMeasureHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImportHighLightActivity extends SamcActivity implements SamcConstants {
	private static String TAG = ImportHighLightActivity.class
			.getCanonicalName();
	/**
	 * Every widget field is a weak reference filled lazily by its getter, so the activity never
	 * keeps a view alive on its own; a view that has been released is found again by id.
	 */
	private WeakReference<HighlightsSelectionBar> mHighlightsBar;
	private WeakReference<ImageButton> mButtonHighlighter;
	private WeakReference<ImageButton> mButtonImport;
	private WeakReference<TextView> actionBarTitle;
	/**
	 * The device item both import methods download from. It starts null and changes only through
	 * setSelectedDeviceItem.
	 */
	private DeviceItem selectedDeviceItem;

	/**
	 * Starts as DEFAULT even before onCreate switches to DEFAULT. getCurrentState reads it and
	 * setCurrentState replaces it.
	 */
	private ActivityStateConstant.ImportHighlightState currentState=ActivityStateConstant.ImportHighlightState.DEFAULT;

	private WeakReference<ThumbView> mThumbView;
	private WeakReference<VideoViewWithMeasureHelper> viewVideoView;
	private WeakReference<CheckBox> buttonPlayPause;
	private WeakReference<ListView> viewImportVideoList;
	private WeakReference<ImageButton> buttonDownload;
	/**
	 * Static, so this single listener, built once when the class loads, is attached to the list of
	 * every instance of this screen.
	 */
	private static final ActionBasedOnItemClickListener ON_CLICK_USB_VIDEO_ITEM = new ActionBasedOnItemClickListener(
			new OnClickUsbDeviceVideoItemAction());

	@Override
	public SamcActivityState getCurrentState() {
		// Returns the state object the enum constant supplies, not the constant itself.
		return currentState.getInstance();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_highlight);
		getActionBarTitle().setText(R.string.txt_import_highlights);

		onCreatePost(savedInstanceState, ActivityStateConstant.ImportHighlightState.class);
		this.switchState(this,ActivityStateConstant.ImportHighlightState.DEFAULT);
		// The store's device is copied from the connection, as the video import screen does, so
		// the chosen volume is the one listed.
		getSamcApplication().getDeviceStore().setCurrentDevice(
				getSamcApplication().getDeviceConnect().getCurrentDevice());
		getViewImportVideoList().setOnItemClickListener(ON_CLICK_USB_VIDEO_ITEM);
		getButtonPlayPause().setOnClickListener(
				new ActionBasedOnClickListener(new OnClickPlayPauseAction()));
		getButtonImport().setOnClickListener(
				new ActionBasedOnClickListener(new OnClickImportAction()));
		getViewImportVideoList().setAdapter(
				new UsbDeviceVideoListAdapter(getSamcApplication()
						.getDeviceStore()));
		getButtonHighlighter().setOnTouchListener(
				new ActionBasedOnTouchListener(new OnTouchImportHighlighter()));

		// Loading starts last, after the store's current device is set and the adapter over the
		// same store is attached.
		DeviceStore.loadUsbDeviceVideoItems(ImportHighLightActivity.this,
				getSamcApplication().getDeviceStore());
	}


	public TextView getActionBarTitle() {
		// Looks the view up again when nothing is cached or the cached view was cleared. If the id
		// is missing from the current layout the result is null, and the next call tries again.
		if (this.actionBarTitle == null || this.actionBarTitle.get() == null) {
			this.actionBarTitle = new WeakReference<TextView>(
					(TextView) findViewById(R.id.txt_action_name));
		}
		return actionBarTitle.get();
	}

	public ThumbView getThumbView() {
		if (this.mThumbView == null || this.mThumbView.get() == null) {
			this.mThumbView = new WeakReference<ThumbView>(
					(ThumbView) findViewById(R.id.view_thumbbar));
		}
		return mThumbView.get();
	}

	public ListView getViewImportVideoList() {
		if (this.viewImportVideoList == null
				|| this.viewImportVideoList.get() == null) {
			this.viewImportVideoList = new WeakReference<ListView>(
					(ListView) findViewById(R.id.frm_horizontalListView));
		}
		return viewImportVideoList.get();
	}


	public ImageButton getButtonDownload() {
		if (this.buttonDownload == null || this.buttonDownload.get() == null) {
			this.buttonDownload = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_download));
		}
		return buttonDownload.get();
	}


	public VideoViewWithMeasureHelper getViewVideoView() {
		if (this.viewVideoView == null || this.viewVideoView.get() == null) {
			this.viewVideoView = new WeakReference<VideoViewWithMeasureHelper>(
					(VideoViewWithMeasureHelper) findViewById(R.id.view_videoview));
		}
		return viewVideoView.get();
	}

	public CheckBox getButtonPlayPause() {
		if (this.buttonPlayPause == null || this.buttonPlayPause.get() == null) {
			this.buttonPlayPause = new WeakReference<CheckBox>(
					(CheckBox) findViewById(R.id.btn_play_pause));
		}
		return this.buttonPlayPause.get();
	}

	public HighlightsSelectionBar getHighlightsBar() {
		if (this.mHighlightsBar == null || this.mHighlightsBar.get() == null) {
			this.mHighlightsBar = new WeakReference<HighlightsSelectionBar>(
					(HighlightsSelectionBar) findViewById(R.id.view_selectionbar));
		}
		return mHighlightsBar.get();
	}

	public ImageButton getButtonHighlighter() {

		if (this.mButtonHighlighter == null
				|| this.mButtonHighlighter.get() == null) {
			this.mButtonHighlighter = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.button_highlighter));
		}
		return mButtonHighlighter.get();

	}

	public ImageButton getButtonImport() {
		if (this.mButtonImport == null || this.mButtonImport.get() == null) {
			this.mButtonImport = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_import));
		}
		return mButtonImport.get();
	}

	public DeviceItem getSelectedDeviceItem() {
		return selectedDeviceItem;
	}

	public void setSelectedDeviceItem(DeviceItem selectedDeviceItem) {
		this.selectedDeviceItem = selectedDeviceItem;
	}


	@Override
	public void setCurrentState(Object newState) {
		// Any object that is not an ImportHighlightState makes this cast throw ClassCastException.
		currentState = (ActivityStateConstant.ImportHighlightState) newState;
	}


	// import to a new project
	public void importAndStartNewProject() {
		Log.i(TAG, "::importAndStartNewProject:");
		// Handed to the download task empty; the completion callback builds the project from
		// whatever the list holds when it runs.
		final List<VideoItem> clips = new ArrayList<VideoItem>();
		DownloadVideosTask.downloadFrmoUsb(this, getSelectedDeviceItem(), getHighlightsBar().getHighlights(), clips,
				new DownloadVideosTask.OnCompleteListener() {
			@Override
			public void onComleted() {
				// a new movie project of the clips, in highlight order, saved as the editor saves one and
				// opened as the launcher opens a project: from the service's project list, clips loaded
				SamcApplication application = getSamcApplication();
				Project project = new Project();
				project.setName(application.getProjectService().getDefaultProjectName(application, ProjectType.MOVIE));
				project.setType(ProjectType.MOVIE);
				application.getProjectService().saveProject(project);
				for (int i = 0; i < clips.size(); i++) {
					// Indices follow list order, so three clips get 0, 1 and 2.
					clips.get(i).setIndex(i);
					application.getProjectService().saveVideoItem(project, clips.get(i));
				}
				application.getProjectService().loadProjects();
				// getId is read after saveProject, so the lookup uses the id the save leaves on
				// the object; the reloaded project then replaces the local one.
				project = application.getProjectService().getProjectById(project.getId());
				application.getProjectService().loadVideoItems(project);
				application.setCurrentProject(project);
				// The editor opens only if the loaded project has at least one video item; with
				// none, the user stays on this screen.
				OnClickDownloadAction.launchEditScreen(ImportHighLightActivity.this);
			}
		});
	}

	// import to my gallery

	public void importAndSaveToMyGallery() {
		Log.i(TAG, "::importAndSaveToMyGallery:");
		// The same download as the project import, but with no clip list and no completion
		// callback, so nothing runs here when it finishes.
		DownloadVideosTask.downloadFrmoUsb(this, getSelectedDeviceItem(),getHighlightsBar().getHighlights());
	}
}
