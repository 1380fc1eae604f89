/*
 * EditorActivity runs the video editor screen and keeps it in step with the application-wide
 * project, engine and item store. onCreate puts the engine in EDITOR mode, registers for surface
 * callbacks and either reloads the current project's videos and music from the database or
 * switches to the EMPTY state. onPause stores a copy of the timeline pointer in the application,
 * and onResume checks for missing media and then either rebuilds the timeline or restores that
 * pointer and the time labels. onDestroy closes the engine and gallery source and clears the
 * project's items. The state object for currentState handles surface creation, and
 * checkSplitButton enables splitting only when both halves of the selected clip would last at
 * least one second.
 */
package com.dranoto.samc.editor.activity;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.engine.SamcEngineStrategy;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.launch.dialog.ProjectMediaMissingDialogFragment;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.AudioTrimBar;
import com.dranoto.samc.view.FrameLayoutWithMeasureHelper;
import com.dranoto.samc.view.TimelineView;
import com.dranoto.samc.view.TrimVideoView;
import com.dranoto.samc.view.listener.SamcOnTouchSwipeDownSplitListener;
import com.dranoto.samc.view.measure.PreviewMeasureHelper;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.lang.ref.WeakReference;

/**
 * Implements the media-missing dialog listener so the dialog can report the user's choice back
 * through onMediaMissing, and SurfaceHolder.Callback so the preview surface's lifecycle reaches
 * the active state object.
 */
public class EditorActivity extends SamcActivity implements
	ProjectMediaMissingDialogFragment.MediaFilesMissingDialogListener, SurfaceHolder.Callback {

	private static final String TAG = "com.dranoto.samc.editor.activity.EditorActivity";

	/**
	 * Starts as EMPTY and is replaced only through setCurrentState; getCurrentState and
	 * checkSplitButton both read it, so surface handling and split enabling follow whichever state
	 * was set last.
	 */
	private ActivityStateConstant.EditorState currentState = ActivityStateConstant.EditorState.EMPTY;

	@Override
	public SamcActivityState getCurrentState() {
		// Returns the state object held by the current enum value rather than the enum itself, so
		// callers such as surfaceCreated dispatch to behaviour specific to that state.
		return currentState.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		// Reset on every creation so a new editor instance can show the toast again.
		isAlreadyShowingJerkyToast = false;

		// The preview frame measures itself through this helper, so it is installed before any
		// project content is loaded into the preview.
		getFramePreview().setMeasureHelper(new PreviewMeasureHelper());
		getSamcApplication().getSamcEngine().setSamcEngineStrategy(SamcEngineStrategy.Mode.EDITOR);
		onCreatePost(savedInstanceState, ActivityStateConstant.EditorState.class);

		/* Enable change transitions on the editor root */
		RelativeLayout rootLayout = getFrameEditorRoot();
		LayoutTransition layoutTransition = rootLayout
				.getLayoutTransition();
		// getLayoutTransition returns null when the layout declares no transition, so CHANGING
		// animations are enabled only when one exists.
		if (layoutTransition != null) {
			layoutTransition
					.enableTransitionType(LayoutTransition.CHANGING);
		}

		// initialize Editor activity for new project or loaded project
		if (getSamcApplication().getCurrentProject() != null) {
			Log.i(TAG, "Loaded project!!");
			// Marks a load in progress; onResume reads this to skip the total-time label on the
			// first resume after loading and then clears it.
			getSamcApplication().setLoadingProject(true);
			getSamcApplication().initEngineInstance();
			// Re-reads the project by id from the project service and makes that instance current,
			// replacing the in-memory object the editor was opened with.
			Project loadedProject = getSamcApplication().getProjectService()
					.getProjectById(
							getSamcApplication().getCurrentProject().getId());
			getSamcApplication().setCurrentProject(loadedProject);
			// Empties the timeline items, the seek list and the scroll offset before the load task
			// fills them, matching the rebuild done in onResume.
			getButtonRemoveVideo().setEnabled(false);
			getViewTimeline().getFrameTimelineItems().removeAllViews();
			getListTimelineSeek().removeAllViews();
			getViewTimeline().scrollTo(0, 0);
			
			// Load videos in loaded project to timeline
			SamcTask.loadVideoItemFromDBTask(loadedProject, this);
			// The music row is filled only when the item store already holds a music item for this
			// project.
			if (getSamcApplication().getItemStore().getCurrentProjectMusicItem() != null) {
				SamcUtil.showMusicThumbAndInfo(this, getSamcApplication()
						.getItemStore().getCurrentProjectMusicItem());
			}
		} else {
			Log.i(TAG, "no project!!");
			// With no project, the editor starts in the EMPTY state and the current project is
			// explicitly left null.
			switchState(this, ActivityStateConstant.EditorState.EMPTY);
			getSamcApplication().setCurrentProject(null);
		}

		// Surface callbacks go to this activity, which forwards surfaceCreated to the current
		// state object.
		getSurfaceView().getHolder().addCallback(this);
		getFramePreview().setOnTouchListener(new SamcOnTouchSwipeDownSplitListener(this, 0));
		
		getSamcApplication().getGallery().reloadGallery();
		
		// The timeline and the application each get their own Pointer at the start of the project,
		// so moving one does not move the other; onPause later overwrites the application's
		// pointer with a copy.
		Pointer p = new Pointer(0, 0.0F);
		getViewTimeline().setCurrentPointer(p);
		getSamcApplication().setCurPointer(new Pointer(0, 0.0F));
				
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the missing-media return below: skipping it left the strategy of the trim or
		// speed screen seen last, so the editor then previewed only that screen's clip.
		getSamcApplication().getSamcEngine().setSamcEngineStrategy(SamcEngineStrategy.Mode.EDITOR);
		// A nonzero result from allMediaExist means some media is missing. Returning here skips
		// the timeline refresh until the dialog is handled, so the timeline is not rebuilt from
		// files that are absent.
		if (getSamcApplication().getCurrentProject() != null
				&& getSamcApplication().getCurrentProject().allMediaExist() != 0) {
			showMediaMissingDialog();
			return;
		}
		if (getSamcApplication().getCurrentProject() != null) {
			// A value of 1 requests a full rebuild: the timeline is cleared, all thumbnails are
			// shown again and the flag is reset to 0 so the rebuild happens once per request.
			if (getSamcApplication().getCurrentProject().getNeedToUpdateTimeline() == 1) {
				getButtonRemoveVideo().setEnabled(false);
				getViewTimeline().getFrameTimelineItems().removeAllViews();
				getListTimelineSeek().removeAllViews();
				getViewTimeline().scrollTo(0, 0);

				SamcTask.showAllVideoThumbmail(this, false);
				getSamcApplication().getCurrentProject()
						.setNeedToUpdateTimeline(0);
			} else {
				// Without a rebuild, the pointer saved in onPause is restored, and the
				// current-time label, which onPause reset to 00:00:00, is recomputed from the
				// project's time at that pointer; this only happens when the project has at least
				// one video item.
				if (getSamcApplication().getCurrentProject().getVideoItems()
						.size() > 0) {
					getViewTimeline().setCurrentPointer(
							getSamcApplication().getCurPointer());
					getTextCurrentTime().setText(
							SamcUtil.ConvertMSToTimeFormat(getSamcApplication()
									.getCurrentProject().getTimeAt(
											getViewTimeline()
													.getCurrentPointer())));
				}
			}
			// Clears any split or time-remap selection on every resume; -1 means no item is
			// selected.
			getSamcApplication()
					.getCurrentProject()
					.setSelectedIndexForSplitTimeRemap(-1);
			// When the music editor is open, playback is shown as paused and the music is sought
			// to the trim bar's position read as a percentage of the track length. For example, a
			// 180000 ms track with the bar at 25 seeks to 180000 * 25 / 100 = 45000 ms; the 1.0f
			// factor makes the calculation float before the result is truncated to int.
			if (getButtonEditMusic().isChecked()) {
				getPlayPauseMusicButton().setChecked(false);
				SamcUtil.seekMusicPlay(
						this,
						(int) (((1.0f * getSamcApplication().getItemStore().getCurrentProjectMusicItem().getDuration() * getAudioTrimBar().getCurrentPos()) / 100.0f)));
			}
			// Skipped on the resume that follows a project load; since the flag is cleared just
			// after, every later resume sets the total duration.
			if(!getSamcApplication().isLoadingProject()){
				getTextTotalTime().setText(
					SamcUtil.ConvertMSToTimeFormat(getSamcApplication()
							.getCurrentProject().getTotalDuration()));
			}
			getSamcApplication().setLoadingProject(false);
		}		
	}

	

	@Override
	protected void onPause() {
		// Music is paused only when the music editor is open, mirroring the seek done in onResume.
		if (getButtonEditMusic().isChecked()) {
			SamcUtil.pauseMusicPlay(this);
		}
		// A copy is stored so later changes to the timeline's own pointer do not alter the
		// position saved for the next onResume.
		getSamcApplication().setCurPointer(getViewTimeline().getCurrentPointer().copy());
		// Both labels are blanked here; onResume refills them unless the missing-media dialog
		// stops it early.
		getTextCurrentTime().setText("00:00:00");
		getTextTotalTime().setText("00:00:00");
		// Called last so the pointer and labels are handled while the activity's views are still
		// in their paused-but-present state.
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Teardown order: gallery data source first, then the engine is paused before its instance
		// is closed, then thumbnail bitmaps are recycled.
		getSamcApplication().getGallery().getDataSource().close();
		getSamcApplication().pauseEngine();
		getSamcApplication().closeEngineInstance();
		getSamcApplication().recycleThumbnailBitmap();
		if (getSamcApplication().getCurrentProject() != null) {
			// The project's video list and the store's added-music map are emptied in place, so
			// any other holder of those collections also sees them empty.
			getSamcApplication().getCurrentProject().getVideoItems().clear();
			getSamcApplication().getItemStore().getMapAddMusicItems().clear();
			if (getSamcApplication().getItemStore()
					.getCurrentProjectMusicItem() != null) {
				getSamcApplication().getItemStore()
						.getCurrentProjectMusicItem().clearData();
			}
			getSamcApplication().getItemStore().setCurrentProjectMusicItem(
					null);

			getSamcApplication().setCurrentProject(null);
		}
		// Released whether or not a project was open, so the music player does not outlive the
		// editor.
		SamcUtil.releaseMusicPlay(this);
		super.onDestroy();
	}

	/**
	 * Accepts Object but casts to EditorState, so passing any other type throws
	 * ClassCastException.
	 */
	@Override
	public void setCurrentState(Object currentState) {
		this.currentState = (ActivityStateConstant.EditorState) currentState;
	}

	/* View Getters */
	public ImageButton getButtonAddVideo() {
		if (addButton == null || addButton.get() == null) {
			addButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_add));
		}
		return addButton.get();
	}

	public ImageButton getButtonBack() {
		if (backButton == null || backButton.get() == null) {
			backButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_back));
		}
		return backButton.get();
	}

	public ImageButton getButtonDone() {
		if (doneButton == null || doneButton.get() == null) {
			doneButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_done));
		}
		return this.doneButton.get();
	}

	public CheckBox getButtonPlayPause() {
		if (playButton == null || playButton.get() == null) {
			playButton = new WeakReference<CheckBox>(
					(CheckBox) findViewById(R.id.btn_play_pause));
		}
		return this.playButton.get();
	}

	public ImageButton getButtonExport() {
		if (exportButton == null || exportButton.get() == null) {
			exportButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_export));
		}
		return exportButton.get();
	}

	/**
	 * Used by onCreate, onResume, onPause and checkSplitButton; its current pointer is the
	 * position saved and restored across pause and resume.
	 */
	public TimelineView getViewTimeline() {
		if (viewTimeline == null || viewTimeline.get() == null) {
			viewTimeline = new WeakReference<TimelineView>(
					(TimelineView) findViewById(R.id.view_timeline));
		}
		return viewTimeline.get();
	}

	public LinearLayout getTrimListView() {
		if (mTrimListView == null || mTrimListView.get() == null) {
			mTrimListView = new WeakReference<LinearLayout>(
					(LinearLayout) findViewById(R.id.trim_list_view));
		}
		return mTrimListView.get();
	}

	public TrimVideoView getTrimVideoView() {
		if (mTrimVideoView == null || mTrimVideoView.get() == null) {
			mTrimVideoView = new WeakReference<TrimVideoView>(
					(TrimVideoView) findViewById(R.id.trim_video_view));
		}
		return mTrimVideoView.get();
	}

	public RelativeLayout getFrameEditorRoot() {
		if (frameEditorRoot == null || frameEditorRoot.get() == null) {
			frameEditorRoot = new WeakReference<RelativeLayout>(
					(RelativeLayout) findViewById(R.id.frm_editor_root));
		}
		return frameEditorRoot.get();
	}

	/**
	 * Its holder receives this activity as callback in onCreate.
	 */
	public MmsaGLSurfaceView getSurfaceView() {
		if (mSurfaceView == null || mSurfaceView.get() == null) {
			mSurfaceView = new WeakReference<MmsaGLSurfaceView>(
					(MmsaGLSurfaceView) findViewById(R.id.view_surfaceview));
		}
		return mSurfaceView.get();
	}

	public ImageView getEditPlayBar() {
		if (editPlayBar == null || editPlayBar.get() == null) {
			editPlayBar = new WeakReference<ImageView>(
					(ImageView) findViewById(R.id.edit_play_bar));
		}
		return editPlayBar.get();
	}

	public TextView getButtonAddMusic() {
		if (addMusicButton == null || addMusicButton.get() == null) {
			addMusicButton = new WeakReference<TextView>(
					(TextView) findViewById(R.id.btn_add_music));
		}
		return addMusicButton.get();
	}

	public ImageView getMusicThumbnail() {
		if (musicThumbnail == null || musicThumbnail.get() == null) {
			musicThumbnail = new WeakReference<ImageView>(
					(ImageView) findViewById(R.id.music_thumbnail));
		}
		return musicThumbnail.get();
	}

	public TextView getMusicTitle() {
		if (musicTitle == null || musicTitle.get() == null) {
			musicTitle = new WeakReference<TextView>(
					(TextView) findViewById(R.id.txt_music_title));
		}
		return musicTitle.get();
	}

	public TextView getMusicArtist() {
		if (musicArtist == null || musicArtist.get() == null) {
			musicArtist = new WeakReference<TextView>(
					(TextView) findViewById(R.id.txt_music_artist));
		}
		return musicArtist.get();
	}

	public TextView getMusicAlbum() {
		if (musicAlbum == null || musicAlbum.get() == null) {
			musicAlbum = new WeakReference<TextView>(
					(TextView) findViewById(R.id.txt_music_album));
		}
		return musicAlbum.get();
	}

	public TextView getMusicDuration() {
		if (musicDuration == null || musicDuration.get() == null) {
			musicDuration = new WeakReference<TextView>(
					(TextView) findViewById(R.id.txt_music_duration));
		}
		return musicDuration.get();
	}

	/**
	 * This checkbox's state decides music handling in onResume and onPause and the add-music
	 * button height in onWindowFocusChanged.
	 */
	public CheckBox getButtonEditMusic() {
		if (editMusicButton == null || editMusicButton.get() == null) {
			editMusicButton = new WeakReference<CheckBox>(
					(CheckBox) findViewById(R.id.btn_music_edit));
		}
		return editMusicButton.get();
	}

	public ImageButton getButtonRemoveMusic() {
		if (removeMusicButton == null || removeMusicButton.get() == null) {
			removeMusicButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_remove_music));
		}
		return removeMusicButton.get();
	}

	/**
	 * Its getCurrentPos value is treated as a percentage of the music duration when seeking in
	 * onResume.
	 */
	public AudioTrimBar getAudioTrimBar() {
		if (audioTrimBar == null || audioTrimBar.get() == null) {
			audioTrimBar = new WeakReference<AudioTrimBar>(
					(AudioTrimBar) findViewById(R.id.music_play_seekbar));
		}
		return audioTrimBar.get();
	}

	public CheckBox getPlayPauseMusicButton() {
		if (playPauseMusicButton == null || playPauseMusicButton.get() == null) {
			playPauseMusicButton = new WeakReference<CheckBox>(
					(CheckBox) findViewById(R.id.btn_play_pause_music));
		}
		return playPauseMusicButton.get();
	}

	public ImageButton getButtonTrimVideo() {
		if (trimButton == null || trimButton.get() == null) {
			trimButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_trim_video));
		}
		return trimButton.get();
	}

	public ImageButton getButtonSplit() {
		if (splitButton == null || splitButton.get() == null) {
			splitButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_split));
		}
		return splitButton.get();
	}
	
	public ImageButton getButtonTimeRemap() {
		if (timeRemapButton == null || timeRemapButton.get() == null) {
			timeRemapButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_timeremap));
		}
		return timeRemapButton.get();
	}

	public ImageButton getButtonRotate() {
		if (rotateButton == null || rotateButton.get() == null) {
			rotateButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_rotate));
		}
		return rotateButton.get();
	}

	public ImageButton getButtonFlip() {
		if (flipButton == null || flipButton.get() == null) {
			flipButton = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_flip));
		}
		return flipButton.get();
	}

	/**
	 * Disabled whenever the timeline is cleared for a reload or rebuild.
	 */
	public ImageButton getButtonRemoveVideo() {
		if (removeVideo == null || removeVideo.get() == null) {
			removeVideo = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_remove_video));
		}
		return removeVideo.get();
	}

	public FrameLayout getFrmViewAudioBalance() {
		if (frmAudioBalance == null || frmAudioBalance.get() == null) {
			frmAudioBalance = new WeakReference<FrameLayout>(
					(FrameLayout) findViewById(R.id.frm_music_balance));
		}
		return frmAudioBalance.get();
	}

	public SeekBar getViewAudioBalance() {
		if (viewAudioBalance == null || viewAudioBalance.get() == null) {
			viewAudioBalance = new WeakReference<SeekBar>(
					(SeekBar) findViewById(R.id.music_sound_setting));
		}
		return viewAudioBalance.get();
	}

	/**
	 * Receives the measure helper and the swipe-down touch listener in onCreate.
	 */
	public FrameLayoutWithMeasureHelper getFramePreview() {
		if (framePreview == null || framePreview.get() == null) {
			framePreview = new WeakReference<FrameLayoutWithMeasureHelper>(
					(FrameLayoutWithMeasureHelper) findViewById(R.id.frm_preview));
		}
		return framePreview.get();
	}

	public TextView getTextCurrentTime() {
		if (txtCurrentTime == null || txtCurrentTime.get() == null) {
			txtCurrentTime = new WeakReference<TextView>(
					(TextView) findViewById(R.id.txt_currenttime));
		}
		return txtCurrentTime.get();
	}

	public TextView getTextTotalTime() {
		if (txtTotalTime == null || txtTotalTime.get() == null) {
			txtTotalTime = new WeakReference<TextView>(
					(TextView) findViewById(R.id.txt_totaltime));
		}
		return txtTotalTime.get();
	}

	/**
	 * Its bottom edge is subtracted from the screen height when sizing the add-music button.
	 */
	public LinearLayout getFrmEditorActionButtons() {
		if (frmEditorActionButtons == null
				|| frmEditorActionButtons.get() == null) {
			frmEditorActionButtons = new WeakReference<LinearLayout>(
					(LinearLayout) findViewById(R.id.frm_editor_action_button));
		}
		return frmEditorActionButtons.get();
	}

	public LinearLayout getListTimelineSeek() {
		if (timelineSeekList == null || timelineSeekList.get() == null) {
			timelineSeekList = new WeakReference<LinearLayout>(
					(LinearLayout) findViewById(R.id.timeline_seek_list));
		}
		return timelineSeekList.get();
	}

	public HorizontalScrollView getFrmTimelineSeekList() {
		if (frmTimelineSeekList == null || frmTimelineSeekList.get() == null) {
			frmTimelineSeekList = new WeakReference<HorizontalScrollView>(
					(HorizontalScrollView) findViewById(R.id.frm_timeline_seek));
		}
		return frmTimelineSeekList.get();
	}

	public ImageButton getCaptureButton() {
		if (btnCapture == null || btnCapture.get() == null) {
			btnCapture = new WeakReference<ImageButton>(
					(ImageButton) findViewById(R.id.btn_capture));
		}
		return btnCapture.get();
	}

	public ImageView getImgCaptureEffect() {
		if (ImgCaptureEffect == null || ImgCaptureEffect.get() == null) {
			ImgCaptureEffect = new WeakReference<ImageView>(
					(ImageView) findViewById(R.id.img_capture_effect));
		}
		return ImgCaptureEffect.get();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		getCurrentState().surfaceCreated(this, holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Sizes the add-music button each time window focus changes: a fixed dimension while the music
	 * editor is open, otherwise the screen height minus the action-button frame's bottom edge. For
	 * example, a 1920 px screen with the frame ending at 1200 gives 720 px. The height is written
	 * into the existing LayoutParams object.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// We set the "Add Music" button to fill parent height
		TextView addMusicButton = getButtonAddMusic();
		ViewGroup.LayoutParams layoutParams = addMusicButton.getLayoutParams();
		
		if (getButtonEditMusic().isChecked()) {
			layoutParams.height = (int)getResources().getDimension(R.dimen.add_music_height_edit);
		} else {
			// Get screen height
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int height = displaymetrics.heightPixels;
			
			// new height = screen height - frame buttons height
			layoutParams.height = height - getFrmEditorActionButtons().getBottom();
		}
	}
	
	/**
	 * Set to false in onCreate; public so other code can record that the toast has already been
	 * shown.
	 */
	public boolean isAlreadyShowingJerkyToast; 
	
	/**
	 * Enables split only in the DEFAULT state and only when a clip is selected (a negative index
	 * returns early). The cut time is start + (end - start) * pointer factor, truncated to long,
	 * and both parts must last at least LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION. For example,
	 * with a trim of 2000 to 6000 ms, factor 0.2 gives 2800, leaving 800 ms before the cut, so
	 * split is disabled; factor 0.5 gives 4000, leaving 2000 ms each side, so it is enabled. In
	 * other states the button is left as it was.
	 */
	public void checkSplitButton(){
		 int currentIndex = getSamcApplication().getCurrentProject().getCurrentIndex();
		 if (currentIndex < 0 ) return;
		 
		 if (getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.DEFAULT)){
			 VideoItem videoItem = getSamcApplication().getCurrentProject().getVideoItems().get(currentIndex);
			 long startTimeMs = videoItem.getTrimInterval().getStartTimeMs();
			 long endTimeMs = videoItem.getTrimInterval().getEndTimeMs();
			 long cTime = (long) (startTimeMs + (endTimeMs- startTimeMs) * getViewTimeline().getCurrentPointer().factor);
			 if (((cTime - startTimeMs) >= LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION) && ((endTimeMs - cTime) >= LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION)){
					getButtonSplit().setEnabled(true);				
			 }else {
					getButtonSplit().setEnabled(false);
			 }
		 }		
	}
	
	
	/**
	 * Show missing media dialog
	 */
	public void showMediaMissingDialog() {
		// A new fragment is shown under the PROJECT_MEDIA_MISSING tag; onResume calls this and
		// skips its timeline refresh.
		ProjectMediaMissingDialogFragment dialog = new ProjectMediaMissingDialogFragment();
		dialog.show(getSupportFragmentManager(), PROJECT_MEDIA_MISSING);
	}

	@Override
	public void onMediaMissing(int which, Bundle args) {
		switch (which) {
		case 0:
			SamcTask.removeMissingMedia(this, false);
			break;
		}
	}

	/**
	 * Minimum length in milliseconds that each side of a split must keep, checked in
	 * checkSplitButton.
	 */
	private static final int LIMITATION_VIDEO_TRIM_SPLIT_MIN_DURATION = 1000;
	/**
	 * View caches filled lazily by the getters above; being weak, any of them may be cleared and
	 * looked up again on the next call.
	 */
	private WeakReference<LinearLayout> mTrimListView;
	private WeakReference<TrimVideoView> mTrimVideoView;
	private WeakReference<RelativeLayout> frameEditorRoot;
	private WeakReference<MmsaGLSurfaceView> mSurfaceView;
	private WeakReference<CheckBox> playButton;
	private WeakReference<ImageButton> addButton;
	private WeakReference<ImageButton> backButton;
	private WeakReference<ImageButton> doneButton;
	private WeakReference<ImageButton> exportButton;
	private WeakReference<ImageView> editPlayBar;
	private WeakReference<TextView> addMusicButton;
	private WeakReference<ImageView> musicThumbnail;
	private WeakReference<TextView> musicTitle;
	private WeakReference<TextView> musicArtist;
	private WeakReference<TextView> musicAlbum;
	private WeakReference<TextView> musicDuration;
	private WeakReference<CheckBox> editMusicButton;
	private WeakReference<ImageButton> removeMusicButton;
	private WeakReference<AudioTrimBar> audioTrimBar;
	private WeakReference<CheckBox> playPauseMusicButton;
	private WeakReference<ImageButton> trimButton;
	private WeakReference<ImageButton> splitButton;
	private WeakReference<ImageButton> rotateButton;
	private WeakReference<ImageButton> flipButton;
	private WeakReference<ImageButton> removeVideo;
	private WeakReference<ImageButton> btnCapture;
	private WeakReference<ImageView> ImgCaptureEffect;
	private WeakReference<FrameLayout> frmAudioBalance;
	private WeakReference<SeekBar> viewAudioBalance;
	private WeakReference<FrameLayoutWithMeasureHelper> framePreview;
	private WeakReference<LinearLayout> timelineSeekList;
	private WeakReference<HorizontalScrollView> frmTimelineSeekList;
	private WeakReference<LinearLayout> frmEditorActionButtons;
	private WeakReference<TimelineView> viewTimeline;
	private WeakReference<TextView> txtCurrentTime;
	private WeakReference<TextView> txtTotalTime;
	private WeakReference<ImageButton> timeRemapButton;

	
}
