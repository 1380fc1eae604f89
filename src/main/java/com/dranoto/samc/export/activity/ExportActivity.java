/*
 * Runs the export screen for the current project. onCreate inflates the layout and turns on
 * size-change animation for the root. It hands the ExportState enum class to onCreatePost and
 * switches to EMPTY. It then hides the preview frame and credits list, clears the export credit
 * detail, checks the credits switch and resets four saved flags on the current project. Views are
 * reached through getters that keep each lookup in a WeakReference, and state classes and
 * listeners call these getters to reach the UI. onResume checks free space on every resume and
 * offers a dialog that closes the screen when space is short.
 */
package com.dranoto.samc.export.activity;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.export.dialog.DoneExportDialogFragment;
import com.dranoto.samc.export.dialog.ShareListDialogFragment;
import com.dranoto.samc.view.FrameLayoutWithMeasureHelper;
import com.dranoto.samc.view.measure.PreviewMeasureHelper;

import java.lang.ref.WeakReference;

public class ExportActivity  extends SamcActivity{

	/**
	 * Each view field starts null and is filled on the first call to its getter, which also
	 * refills it if the referent has been cleared.
	 */
	private WeakReference<RelativeLayout> frameExportRoot = null;
	private WeakReference<TextView> actionBarTitle = null;
	private WeakReference<CheckBox> credits_switch = null;
	private WeakReference<TextView> txt_onOff = null;
	private WeakReference<Button> btn_720p = null;
	private WeakReference<Button> btn_1080p_30fps = null;
	private WeakReference<Button> btn_1080p_60fps = null;
	private WeakReference<ImageButton> doneButton = null;
	private WeakReference<ImageButton> buttonBack = null;
	private WeakReference<FrameLayoutWithMeasureHelper> framePreview = null;
	private WeakReference<HorizontalScrollView> frmCreditsPreviewList = null;
	private WeakReference<LinearLayout> creditsPreviewList = null;
	private WeakReference<VideoView> mVideoView = null;
	private WeakReference<CheckBox> playButton = null;
	
	/**
	 * Starts at EMPTY and changes only through setCurrentState.
	 */
	private ActivityStateConstant.ExportState currentState = ActivityStateConstant.ExportState.EMPTY;

	@Override
	public SamcActivityState getCurrentState() {
		// The enum constant maps to its state object, so callers get a SamcActivityState rather
		// than the enum itself.
		return this.currentState.getInstance();
	}

	@Override
	public void setCurrentState(Object obj) {
		// The cast accepts only ExportState constants; any other object throws ClassCastException
		// here.
		this.currentState = (ActivityStateConstant.ExportState) obj;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);
		
		
		// getLayoutTransition returns null when the root has no transition set, so CHANGING is
		// enabled only when one exists, letting size changes of children animate too.
		LayoutTransition lt = getFrameEditorRoot().getLayoutTransition();
		if(lt!=null){
			lt.enableTransitionType(LayoutTransition.CHANGING);
		}
		getFramePreview().setMeasureHelper(new PreviewMeasureHelper());
		getActionBarTitle().setText(R.string.txt_export);
		
		// This runs after setContentView so that the state code and the getters can find the
		// views.
		onCreatePost(savedInstanceState, ActivityStateConstant.ExportState.class);
		switchState(this, ActivityStateConstant.ExportState.EMPTY);
		// These views are hidden after the switch to EMPTY, so the screen opens without a preview
		// or credit list.
		getFramePreview().setVisibility(View.GONE);
		getCreditsPreviewList().setVisibility(View.GONE);
		// Null clears any credit detail left in the shared credit store by an earlier export.
		getSamcApplication().getCreditStore().setExportCreditDetail(null);
		// Credits start switched on each time the screen is created.
		getCreditsSwitch().setChecked(true);
		
		//reset save check flag
		getSamcApplication().getCurrentProject().setSaved720pNoCredit(false);
		getSamcApplication().getCurrentProject().setSaved720pWithCredit(false);
		getSamcApplication().getCurrentProject().setSaved1080pNoCredit(false);
		getSamcApplication().getCurrentProject().setSaved1080pWithCredit(false);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// check storage
		if (!getSamcApplication().checkFreeSpaceForLoadCredits()) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ExportActivity.this);
			dlgAlert.setTitle(getResources().getString(R.string.txt_warning));
			dlgAlert.setMessage(getResources().getString(R.string.txt_not_enough_storage_on_device));
			dlgAlert.setPositiveButton(getResources().getString(R.string.txt_ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dlgAlert.create().show();
		}
	}
	
	public RelativeLayout getFrameEditorRoot() {
		// The lookup runs again when the reference was never set or its view was collected. The
		// result is null when the id is not in the inflated layout, and every getter below follows
		// this same pattern.
		if(this.frameExportRoot == null || this.frameExportRoot.get() == null){
			this.frameExportRoot = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frm_export_root));
		}
		return this.frameExportRoot.get();
	}
	
	public TextView getActionBarTitle() {
		if(this.actionBarTitle == null || this.actionBarTitle.get() == null){
			this.actionBarTitle = new WeakReference<TextView>((TextView) findViewById(R.id.txt_action_name));
		}
		return this.actionBarTitle.get();
	}
	
	public CheckBox getCreditsSwitch() {
		if(this.credits_switch == null || this.credits_switch.get() == null){
			this.credits_switch = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.switch_credits));
		}
		return this.credits_switch.get();
	}
	
	public TextView getTextOnOff() {
		if(this.txt_onOff == null || this.txt_onOff.get() == null){
			this.txt_onOff = new WeakReference<TextView>((TextView) findViewById(R.id.txt_on_off));
		}
		return this.txt_onOff.get();
	}


	public Button getButton720p() {
		if(this.btn_720p == null || this.btn_720p.get() == null){
			this.btn_720p = new WeakReference<Button>((Button) findViewById(R.id.resolution_chk_720p));
		}
		return this.btn_720p.get();
	}
	
	public Button getButton1080p30fps() {
		if(this.btn_1080p_30fps == null || this.btn_1080p_30fps.get() == null){
			this.btn_1080p_30fps = new WeakReference<Button>((Button) findViewById(R.id.resolution_chk_1080p_30fps));
		}
		return this.btn_1080p_30fps.get();
	}
	
	public Button getButton1080p60fps() {
		if(this.btn_1080p_60fps == null || this.btn_1080p_60fps.get() == null){
			this.btn_1080p_60fps = new WeakReference<Button>((Button) findViewById(R.id.resolution_chk_1080p_60fps));
		}
		return this.btn_1080p_60fps.get();
	}
	
	public ImageButton getButtonDone() {
		if(this.doneButton == null || this.doneButton.get() == null){
			this.doneButton = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_done));
		}
		return this.doneButton.get();
	}
	
	/**
	 * This overrides the base class getter so shared SamcActivity code can reach this layout's
	 * back button.
	 */
	@Override
	public ImageButton getBackButton() {
		if(this.buttonBack == null || this.buttonBack.get() == null){
			this.buttonBack = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_back));
		}
		return this.buttonBack.get();
	}
	public FrameLayoutWithMeasureHelper getFramePreview() {
		if(this.framePreview == null || this.framePreview.get() == null){
			this.framePreview = new WeakReference<FrameLayoutWithMeasureHelper>((FrameLayoutWithMeasureHelper)findViewById(R.id.frm_preview));
		}
		return this.framePreview.get();
	}
	
	public HorizontalScrollView getFrmCreditsPreviewList() {
		if(this.frmCreditsPreviewList == null || this.frmCreditsPreviewList.get() == null){
			this.frmCreditsPreviewList = new WeakReference<HorizontalScrollView>((HorizontalScrollView) findViewById(R.id.frm_credits_preview_list));
		}
		return this.frmCreditsPreviewList.get();
	}
	
	public LinearLayout getCreditsPreviewList() {
		if(this.creditsPreviewList == null || this.creditsPreviewList.get() == null){
			this.creditsPreviewList = new WeakReference<LinearLayout>((LinearLayout) findViewById(R.id.credits_preview_list));
		}
		return this.creditsPreviewList.get();
	}
	
	public VideoView getVideoView() {
		if(this.mVideoView == null || this.mVideoView.get() == null){
			this.mVideoView = new WeakReference<VideoView>((VideoView) findViewById(R.id.video_view));
		}
		return this.mVideoView.get();
	}
	
	public CheckBox getButtonPlayPause() {
		if(this.playButton == null || this.playButton.get() == null){
			this.playButton = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_play_pause));
		}
		return this.playButton.get();
	}
	
	
	/**
	 * The fragment is shown under the PROJECT_DONE_EXPORT tag through the support fragment
	 * manager.
	 */
	public void showDoneExportDialog() {
		DoneExportDialogFragment doneExportDialogFragment = new DoneExportDialogFragment();
		doneExportDialogFragment.show(getSupportFragmentManager(), PROJECT_DONE_EXPORT);
	}
	/**
	 * This works like showDoneExportDialog, but with the share list fragment and the PROJECT_SHARE
	 * tag.
	 */
	public void showSharetDialog() {
		ShareListDialogFragment shareListDialogFragment = new ShareListDialogFragment();
		shareListDialogFragment.show(getSupportFragmentManager(), PROJECT_SHARE);
	}
	
	
}
