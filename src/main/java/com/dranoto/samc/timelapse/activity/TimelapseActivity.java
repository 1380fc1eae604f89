/*
 * Runs the time-lapse editing screen. onCreate inflates the layout, switches the shared engine to
 * time-lapse mode and builds seven square timeline thumbnails. It then either opens the gallery to
 * pick a project, or restores the current time-lapse project's music info, trim snapshot,
 * thumbnails, preview position and pan/zoom toggles. Views are reached through public getters that
 * cache findViewById results in weak references, so helpers handed this activity can reach them.
 * Surface creation goes to the state object picked by currentState. onDestroy clears the current
 * project, so the next launch opens the gallery.
 */
package com.dranoto.samc.timelapse.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranoto.dsg.aos.ct.PanType;
import com.dranoto.dsg.aos.ct.ZoomType;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.engine.SamcEngineStrategy;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.timelapse.action.OnClickAddMusicAction;
import com.dranoto.samc.timelapse.action.OnClickEditMusic;
import com.dranoto.samc.timelapse.action.OnClickRemoveMusic;
import com.dranoto.samc.timelapse.activity.state.TimelapseActivityDefaultState;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.AudioTrimBar;
import com.dranoto.samc.view.FrameLayoutWithMeasureHelper;
import com.dranoto.samc.view.MultiTrimBar;
import com.dranoto.samc.view.SimpleTrimVideoView;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.measure.PreviewMeasureHelper;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.lang.ref.WeakReference;

/**
 * Implements SurfaceHolder.Callback only to pass surface creation on to the current state; surface
 * changes and destruction are ignored.
 */
public class TimelapseActivity extends SamcActivity implements SurfaceHolder.Callback {

	private final static String TAG = TimelapseActivity.class.getName();
	/**
	 * Click listeners built once when the class loads and shared by every instance; each wraps one
	 * music action object, and initUI attaches them to the add, remove and edit music buttons.
	 */
	private static final ActionBasedOnClickListener ON_CLICK_ADD_MUSIC = new ActionBasedOnClickListener(new OnClickAddMusicAction());
	private static final ActionBasedOnClickListener ON_CLICK_REMOVE_MUSIC = new ActionBasedOnClickListener(new OnClickRemoveMusic());
	private static final ActionBasedOnClickListener ON_CLICK_EDIT_MUSIC = new ActionBasedOnClickListener(new OnClickEditMusic());
	/**
	 * Each view field caches a weak reference to a view found by id. Its getter re-runs
	 * findViewById when the field is unset or the referent has been cleared, and returns null if
	 * the id is absent from the inflated layout.
	 */
	private WeakReference<ImageButton> buttonBack;
	private WeakReference<ImageButton> backButton;
	private WeakReference<TextView> txtCurrentTime;
	private WeakReference<TextView> txtTotalTime;
	private WeakReference<CheckBox> playButton;
	private WeakReference<ProgressBar> viewProgress;
	private WeakReference<LinearLayout> frameTimelineThumbs;	
	private WeakReference<ImageButton> exportButton;
	private WeakReference<TextView> actionBarTitle;
	private WeakReference<SimpleTrimVideoView> mTrimVideoView;
	private WeakReference<MmsaGLSurfaceView> mSurfaceView;
	private WeakReference<SeekBar> viewAudioBalance;
	private WeakReference<CheckBox> buttonPanLeft;
	private WeakReference<CheckBox> buttonPanRight;
	private WeakReference<CheckBox> buttonZoomIn;
	private WeakReference<CheckBox> buttonZoomOut;
	private WeakReference<ImageButton> buttonOff;
	private WeakReference<FrameLayoutWithMeasureHelper> framePreview;
	private WeakReference<TextView> addMusicButton;
	private WeakReference<CheckBox> editMusicButton;
	private WeakReference<ImageButton> removeMusicButton;
	private WeakReference<TextView> musicDuration;
	private WeakReference<TextView> musicTitle;
	private WeakReference<TextView> musicArtist;
	private WeakReference<TextView> musicAlbum;
	private WeakReference<ImageView> musicThumbnail;
	private WeakReference<AudioTrimBar> audioTrimBar;
	private WeakReference<MultiTrimBar> editMusicPlaySeekBar;
	private WeakReference<CheckBox> playPauseMusicButton;
	private WeakReference<FrameLayout> frmAudioBalance;
	/**
	 * Selected screen state: DEFAULT from the constructor until setCurrentState replaces it, and
	 * mapped to a state object by getCurrentState.
	 */
	private ActivityStateConstant.TimelapseState currentState;

	public TimelapseActivity() {
		currentState = ActivityStateConstant.TimelapseState.DEFAULT;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any getter below runs, otherwise findViewById returns null
		// and the first call on a view throws.
		setContentView(R.layout.activity_timelapse);
		
		getActionBarTitle().setText(R.string.txt_time_lapse);
		addTimelineThumbs(this, getFrameTimelineThumbs());
		getFramePreview().setMeasureHelper(new PreviewMeasureHelper());
		getSamcApplication().getSamcEngine().setSamcEngineStrategy(SamcEngineStrategy.Mode.TIMELAPSE);
		// onCreatePost gets the TimelapseState enum class, the same enum that setCurrentState
		// casts its argument to.
		onCreatePost(savedInstanceState, ActivityStateConstant.TimelapseState.class);
		
		getSamcApplication().initEngineInstance();
		// Surface creation is forwarded to the current state, which shows the frame at the pointer.
		getSurfaceView().getHolder().addCallback(this);
		
		// Resets the trim view to the range 0f to 1f; onResume performs the same reset before it
		// rebuilds the thumbnails.
		getTrimVideoView().setTrim(0f, 1f);
		
		// initUI runs before the project check, so the music views start hidden before the branch
		// below may call showTimelapseMusicThumbAndInfo.
		initUI();
		
		if (null == this.getSamcApplication().getCurrentProject()
				|| null == this.getSamcApplication().getItemStore().getCurrentTimelapseProject()) {
			// With no current project or no current time-lapse project there is nothing to show,
			// so the gallery is opened to pick one; result code REQUEST_CODE_LAUNCH_TIMELAPSE_GALLERY is not handled in
			// onActivityResult here.
			startActivityForResult(new Intent(this, TimelapseGalleryActivity.class), ActivityStateConstant.REQUEST_CODE_LAUNCH_TIMELAPSE_GALLERY);
		}else {
			//If current project exists and current time lapse project exists, refresh all UIs. 
			getSamcApplication().getProjectService().loadMusicItems(this.getSamcApplication().getCurrentProject());
			// Read after loadMusicItems has run for the current project; a null item skips the
			// music display and leaves the views as initUI set them.
			MusicItem currentMusicItem = this.getSamcApplication().getItemStore().getCurrentProjectMusicItem();
			if(null != currentMusicItem){
				SamcUtil.showTimelapseMusicThumbAndInfo(this, currentMusicItem);
			}
			TimelapseProject tlProj = this.getSamcApplication().getItemStore().getCurrentTimelapseProject();
			
			// Copies the current trim values into the original-trim fields, a snapshot of the trim
			// as it stands when the screen opens; onResume takes the same snapshot after a
			// rebuild.
			tlProj.setOriginalTrimLeft(tlProj.getTrimLeft());
			tlProj.setOriginalTrimRight(tlProj.getTrimRight());
			
			TimelapseActivityDefaultState.createTimelineThumbsForTimelapse(this, tlProj);
			// A fresh Pointer(0, 0f) goes to seekFromTimelapse; onResume passes the same starting
			// pointer after rebuilding the thumbnails.
			Pointer pt = new Pointer(0, 0f);
			SamcUtil.seekFromTimelapse(this, pt);
			// Pan and zoom toggles mirror the project, each pair set so that at most one box is
			// checked. For example, PAN_RIGHT leaves left unchecked and right checked, and any pan
			// type other than the two named unchecks both; zoom works the same way.
			if(tlProj.getPanType() == PanType.PAN_LEFT){
				getButtonPanLeft().setChecked(true);
				getButtonPanRight().setChecked(false);
			}else if(tlProj.getPanType() == PanType.PAN_RIGHT){
				getButtonPanLeft().setChecked(false);
				getButtonPanRight().setChecked(true);
			}else{
				getButtonPanLeft().setChecked(false);
				getButtonPanRight().setChecked(false);
			}
			
			if(tlProj.getZoomType() == ZoomType.ZOOM_IN){
				getButtonZoomIn().setChecked(true);
				getButtonZoomOut().setChecked(false);
			}else if(tlProj.getZoomType() == ZoomType.ZOOM_OUT){
				getButtonZoomIn().setChecked(false);
				getButtonZoomOut().setChecked(true);
			}else{
				getButtonZoomIn().setChecked(false);
				getButtonZoomOut().setChecked(false);
			}
		}
	}
	/**
	 * Fills the timeline strip with seven empty ImageViews. The padding on each side is half the
	 * minimum width of the trim_left_normal drawable, so a 40px drawable gives 20px left and
	 * right, and the thumbnails sit inside that inset.
	 */
	private void addTimelineThumbs(Context context, LinearLayout frmTimelineThumbs) {
		int nThumbNum = 7;
		int nHorizonalPadding = getResources().getDrawable(R.drawable.trim_left_normal).getMinimumWidth() / 2;
		frmTimelineThumbs.setPadding(nHorizonalPadding, 0, nHorizonalPadding, 0);
		int i = 0;
		while (i < nThumbNum) {
			android.widget.ImageView iv = new android.widget.ImageView(context) {
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Forces the height to equal the resolved width, which makes each thumbnail
					// square. For the exact width spec a weighted child receives, resolveSize
					// returns that width, so a view 100px wide is measured 100px tall.
					int nWidth = resolveSize(0, widthMeasureSpec);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY));
				}
			};
			// CENTER_CROP scales an image to cover the whole square and crops the overflow, so
			// frames of any aspect ratio fill their slot.
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Zero width with weight 1.0 splits the inner width equally, so a 700px inner width
			// gives each of the seven views 100px.
			frmTimelineThumbs.addView(iv, new LinearLayout.LayoutParams(0, 0, 1.0f));
			i++;
		}
	}
	
	/**
	 * Attaches the shared music listeners, hides every music detail view and the audio balance
	 * frame, and sets the add-music label. The listener calls are null-guarded but the visibility
	 * calls are not, so all these views must exist in the layout.
	 */
	private void initUI(){
		TextView buttonAddMusic = getButtonAddMusic();
		if(null != buttonAddMusic){
			buttonAddMusic.setOnClickListener(ON_CLICK_ADD_MUSIC);
		}
		
		ImageButton buttonRemoveMusic = getButtonRemoveMusic();
		if(null != buttonRemoveMusic){
			buttonRemoveMusic.setOnClickListener(ON_CLICK_REMOVE_MUSIC);
		}
		
		CheckBox buttonEditMusic = getButtonEditMusic();
		if(null != buttonEditMusic){
			buttonEditMusic.setOnClickListener(ON_CLICK_EDIT_MUSIC);
		}
		
		this.getMusicThumbnail().setVisibility(View.GONE);
		this.getMusicTitle().setVisibility(View.GONE);
		this.getMusicArtist().setVisibility(View.GONE);
		this.getMusicAlbum().setVisibility(View.GONE);
		this.getMusicDuration().setVisibility(View.GONE);
		this.getButtonEditMusic().setVisibility(View.GONE);
		this.getButtonRemoveMusic().setVisibility(View.GONE);
		this.getAudioTrimBar().setVisibility(View.GONE);
		this.getPlayPauseMusicButton().setVisibility(View.GONE);
		this.getFrmViewAudioBalance().setVisibility(View.GONE);
		this.getButtonAddMusic().setText(R.string.txt_add_music);
	}

	/**
	 * Looks up the music_sound_setting view; the frame around it is reached separately through
	 * getFrmViewAudioBalance.
	 */
	public SeekBar getViewAudioBalance() {
		if (null == viewAudioBalance || null == viewAudioBalance.get()) {
			viewAudioBalance = new WeakReference<SeekBar>((SeekBar) findViewById(R.id.music_sound_setting));
		}
		return viewAudioBalance.get();
	}

	public TextView getActionBarTitle() {
		if (null == actionBarTitle || null == actionBarTitle.get()) {
			actionBarTitle = new WeakReference<TextView>((TextView) findViewById(R.id.txt_action_name));
		}
		return actionBarTitle.get();
	}

	public CheckBox getButtonPanLeft() {
		if (null == buttonPanLeft || null == buttonPanLeft.get()) {
			buttonPanLeft = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_pan_left));
		}
		return buttonPanLeft.get();
	}
	
	public CheckBox getButtonPanRight() {
		if (null == buttonPanRight || null == buttonPanRight.get()) {
			buttonPanRight = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_pan_right));
		}
		return buttonPanRight.get();
	}
	
	public CheckBox getButtonZoomIn() {
		if (null == buttonZoomIn || null == buttonZoomIn.get()) {
			buttonZoomIn = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_zoom_in));
		}
		return buttonZoomIn.get();
	}

	public CheckBox getButtonZoomOut() {
		if (null == buttonZoomOut || null == buttonZoomOut.get()) {
			buttonZoomOut = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_zoom_out));
		}
		return buttonZoomOut.get();
	}

	public ImageButton getButtonOff() {
		if (null == buttonOff || null == buttonOff.get()) {
			buttonOff = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_off));
		}
		return buttonOff.get();
	}

	public SimpleTrimVideoView getTrimVideoView() {
		if (null == mTrimVideoView || null == mTrimVideoView.get()) {
			mTrimVideoView = new WeakReference<SimpleTrimVideoView>((SimpleTrimVideoView) findViewById(R.id.trim_video_view));
		}
		return mTrimVideoView.get();
	}

	/**
	 * Looks up the same btn_back id as getBackButton, but caches it in its own field.
	 */
	public ImageButton getButtonBack() {
		if (null == backButton || null == backButton.get()) {
			backButton = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_back));			
		}
		return backButton.get();
	}
	
	/**
	 * When the item store flags the thumbnails as stale, repeats onCreate's trim reset, trim
	 * snapshot, thumbnail rebuild and seek to the starting pointer.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(this.getSamcApplication().getItemStore().getNeedUpdateTimelapaseThumbnails()){
			
			getTrimVideoView().setTrim(0f, 1f);
			
			// Read without a null check, so the stale flag must only be set while a time-lapse
			// project is selected.
			TimelapseProject tlProj = this.getSamcApplication().getItemStore().getCurrentTimelapseProject();
			
			tlProj.setOriginalTrimLeft(tlProj.getTrimLeft());
			tlProj.setOriginalTrimRight(tlProj.getTrimRight());
			
			TimelapseActivityDefaultState.createTimelineThumbsForTimelapse(this, tlProj);
			Pointer pt = new Pointer(0, 0f);
			SamcUtil.seekFromTimelapse(this, pt);
		}
		
		// The flag is cleared on every resume, whether or not a rebuild ran, so one setting of the
		// flag causes at most one rebuild.
		this.getSamcApplication().getItemStore().setNeedUpdateTimelapaseThumbnails(false);
	}

	/**
	 * The engine is paused on every pause, but music playback is paused only while the edit-music
	 * toggle is checked; the superclass runs last.
	 */
	@Override
	protected void onPause() {
		getSamcApplication().pauseEngine();
		if(this.getButtonEditMusic().isChecked()){
			SamcUtil.pauseMusicPlay(this);
		}
		super.onPause();
	}

	@Override
	public SamcActivityState getCurrentState() {
		// getInstance maps the enum constant to its state object, which receives forwarded events
		// such as surfaceCreated.
		return currentState.getInstance();
	}

	@Override
	public void setCurrentState(final Object state) {
		// The argument must be a TimelapseState constant; any other type throws ClassCastException
		// at this cast.
		this.currentState = (ActivityStateConstant.TimelapseState) state;
	}

	@Override
	public ImageButton getBackButton() {
		if (null == buttonBack || null == buttonBack.get()) {
			buttonBack = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_back));
		}
		return buttonBack.get();
	}

	public CheckBox getButtonPlayPause() {
		if (null == playButton || null == playButton.get()) {
			playButton = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_play_pause));
		}
		return playButton.get();
	}

	public ImageButton getButtonExport() {
		if (null == exportButton || null == exportButton.get()) {
			exportButton = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_export));
		}
		return exportButton.get();
	}

	public MmsaGLSurfaceView getSurfaceView() {
		if (null == mSurfaceView || null == mSurfaceView.get()) {
			mSurfaceView = new WeakReference<MmsaGLSurfaceView>((MmsaGLSurfaceView) findViewById(R.id.view_surfaceview));
		}
		return mSurfaceView.get();
	}
	
	public TextView getButtonAddMusic() {
		if (null == addMusicButton || null == addMusicButton.get()) {
			addMusicButton = new WeakReference<TextView>((TextView) findViewById(R.id.btn_add_music));
		}
		return addMusicButton.get();
	}
	
	public ImageView getMusicThumbnail() {
		if (null == musicThumbnail || null == musicThumbnail.get()) {
			musicThumbnail = new WeakReference<ImageView>((ImageView) findViewById(R.id.music_thumbnail));
		}
		return musicThumbnail.get();
	}
	
	public TextView getMusicTitle() {
		if (null == musicTitle || null == musicTitle.get()) {
			musicTitle = new WeakReference<TextView>((TextView) findViewById(R.id.txt_music_title));
		}
		return musicTitle.get();
	}
	
	public TextView getMusicArtist() {
		if (null == musicArtist || null == musicArtist.get()) {
			musicArtist = new WeakReference<TextView>((TextView) findViewById(R.id.txt_music_artist));
		}
		return musicArtist.get();
	}
	
	public TextView getMusicAlbum() {
		if (null == musicAlbum || null == musicAlbum.get()) {
			musicAlbum = new WeakReference<TextView>((TextView) findViewById(R.id.txt_music_album));
		}
		return musicAlbum.get();
	}
	
	public TextView getMusicDuration() {
		if (null == musicDuration || null == musicDuration.get()) {
			musicDuration = new WeakReference<TextView>((TextView) findViewById(R.id.txt_music_duration));
		}
		return musicDuration.get();
	}
	
	public CheckBox getButtonEditMusic() {
		if (null == editMusicButton || null == editMusicButton.get()) {
			editMusicButton = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_music_edit));
		}
		return editMusicButton.get();
	}
	
	public ImageButton getButtonRemoveMusic() {
		if (null == removeMusicButton || null == removeMusicButton.get()) {
			removeMusicButton = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_remove_music));
		}
		return removeMusicButton.get();
	}
	
	/**
	 * Shares the music_play_seekbar id with getAudioTrimBar, cast here to MultiTrimBar.
	 */
	public MultiTrimBar getEditMusicPlaySeekBar() {
		if (null == editMusicPlaySeekBar || null == editMusicPlaySeekBar.get()) {
			editMusicPlaySeekBar = new WeakReference<MultiTrimBar>((MultiTrimBar) findViewById(R.id.music_play_seekbar));
		}
		return editMusicPlaySeekBar.get();
	}
	
	/**
	 * Uses the same music_play_seekbar id as getEditMusicPlaySeekBar, cast to AudioTrimBar; the
	 * view must be an instance of both types, or one of the casts throws ClassCastException.
	 */
	public AudioTrimBar getAudioTrimBar() {
		if (null == audioTrimBar || null == audioTrimBar.get()) {
			audioTrimBar = new WeakReference<AudioTrimBar>((AudioTrimBar) findViewById(R.id.music_play_seekbar));
		}
		return audioTrimBar.get();
	}
	
	public CheckBox getPlayPauseMusicButton() {
		if (null == playPauseMusicButton || null == playPauseMusicButton.get()) {
			playPauseMusicButton = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_play_pause_music));
		}
		return playPauseMusicButton.get();
	}
	
	public FrameLayout getFrmViewAudioBalance() {
		if (null == frmAudioBalance || null == frmAudioBalance.get()) {
			frmAudioBalance = new WeakReference<FrameLayout>((FrameLayout) findViewById(R.id.frm_music_balance));
		}
		return frmAudioBalance.get();
	}

	public FrameLayoutWithMeasureHelper getFramePreview() {
		if (null == framePreview || null == framePreview.get()) {
			framePreview = new WeakReference<FrameLayoutWithMeasureHelper>(
					(FrameLayoutWithMeasureHelper) findViewById(R.id.frm_preview));
			
		}
		return framePreview.get();
	}

	public TextView getTextCurrentTime() {
		if (null == txtCurrentTime || null == txtCurrentTime.get()) {
			txtCurrentTime = new WeakReference<TextView>((TextView) findViewById(R.id.txt_currenttime));
		}
		return txtCurrentTime.get();
	}

	public TextView getTextTotalTime() {
		if (null == txtTotalTime || null == txtTotalTime.get()) {
			txtTotalTime = new WeakReference<TextView>((TextView) findViewById(R.id.txt_totaltime));
		}
		return txtTotalTime.get();
	}

	public ProgressBar getViewProgress() {
		if (null == viewProgress || null == viewProgress.get()) {
			viewProgress = new WeakReference<ProgressBar>((ProgressBar) findViewById(R.id.view_progress));
		}
		return viewProgress.get();
	}

	/**
	 * Returns the strip that addTimelineThumbs fills during onCreate, before any thumbnail images
	 * are created.
	 */
	public LinearLayout getFrameTimelineThumbs() {
		if (null == frameTimelineThumbs || null == frameTimelineThumbs.get()) {
			frameTimelineThumbs = new WeakReference<LinearLayout>((LinearLayout) findViewById(R.id.frm_timeline_thumbs));
		}
		return frameTimelineThumbs.get();
	}
	
	/**
	 * Size and format changes need no handling here; only creation reaches the state.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface is handed to whichever state is current at that moment, so a state
		// change before creation changes who handles it.
		getCurrentState().surfaceCreated(this, holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_CODE_PICK_FROM_MUSIC is the request code for music picking; on return, the chosen music item's info is
		// shown if the item store has one, whatever the result code.
		if(requestCode == ActivityStateConstant.REQUEST_CODE_PICK_FROM_MUSIC){
			MusicItem musicItem = this.getSamcApplication().getItemStore().getCurrentProjectMusicItem();
			if(null != musicItem){
				SamcUtil.showTimelapseMusicThumbAndInfo(this, musicItem);
			}
		}
		// The superclass handler runs after the music display, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The engine is paused first and music playback released before the superclass runs.
	 */
	@Override
	protected void onDestroy() {
		getSamcApplication().pauseEngine();
		// Clearing both the current project and the time-lapse project means the next onCreate
		// finds neither and opens the gallery; nothing is cleared when no current project is set.
		if(null != this.getSamcApplication().getCurrentProject()){
			this.getSamcApplication().setCurrentProject(null);
			this.getSamcApplication().getItemStore().setCurrentTimelapseProject(null);
		}
		SamcUtil.releaseMusicPlay(this);
		super.onDestroy();
	}

}
