/*
 * Base state for the export screen, binding UI controls to action-backed listeners. onCreate casts
 * the activity to ExportActivity and attaches listeners to the three resolution buttons, done,
 * back, the credits switch and play/pause. onPause pauses the video and unchecks play/pause before
 * the parent pause runs.
 */
package com.dranoto.samc.export.activity.state;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.export.action.OnClickBackAction;
import com.dranoto.samc.export.action.OnClickCreditSwitch;
import com.dranoto.samc.export.action.OnClickDoneAction;
import com.dranoto.samc.export.action.OnClickPlayPauseAction;
import com.dranoto.samc.export.action.OnSelectResolutionAction;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedOnCheckedChangeListener;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;

public class ExportActivityState extends SamcActivityState {

	/**
	 * These four listeners are static, so every state instance and activity shares the same
	 * listener and action objects.
	 */
	private static final ActionBasedOnClickListener ON_CLICK_DONE;
	private static final ActionBasedOnClickListener ON_CLICK_BUTTON_BACK;
	private static final ActionBasedOnCheckedChangeListener ON_CLICK_CREDITS_SWITCH;
	private static final ActionBasedOnCheckedChangeListener ON_CLICK_PLAY_PAUSE;
	
	static {
		ON_CLICK_DONE = new ActionBasedOnClickListener(new OnClickDoneAction());
		ON_CLICK_BUTTON_BACK = new ActionBasedOnClickListener(new OnClickBackAction());
		ON_CLICK_CREDITS_SWITCH = new ActionBasedOnCheckedChangeListener(new OnClickCreditSwitch());
		ON_CLICK_PLAY_PAUSE = new ActionBasedOnCheckedChangeListener(new OnClickPlayPauseAction());
	}
	
	@Override
	public void onCreate(SamcActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		// The activity must be an ExportActivity; any other SamcActivity fails this cast.
		initState((ExportActivity) activity);
	}

	private void initState(ExportActivity activity) {
		Button btn1;
		btn1 = activity.getButton720p();
		// Getters return null when a view is missing from the layout, so each binding is skipped
		// in that case.
		if(btn1 != null){
			// Each resolution button gets its own listener and action instance, unlike done and
			// back, which share the static ones.
			btn1.setOnClickListener(new ActionBasedOnClickListener(new OnSelectResolutionAction()));
		}
		btn1 = activity.getButton1080p30fps();
		if(btn1 != null){
			btn1.setOnClickListener(new ActionBasedOnClickListener(new OnSelectResolutionAction()));
		}
		btn1 = activity.getButton1080p60fps();
		if(btn1 != null){
			btn1.setOnClickListener(new ActionBasedOnClickListener(new OnSelectResolutionAction()));
		}
		ImageButton btn2 = activity.getButtonDone();
		if(btn2 != null){
			btn2.setOnClickListener(ON_CLICK_DONE);
		}
		btn2 = activity.getBackButton();
		if(btn2 != null){
			btn2.setOnClickListener(ON_CLICK_BUTTON_BACK);
		}
		
		final CheckBox chk1 = activity.getCreditsSwitch();
		if(chk1 != null){
			chk1.setOnCheckedChangeListener(ON_CLICK_CREDITS_SWITCH);
		}
		final CheckBox chk2 = activity.getButtonPlayPause();
		if(chk2 != null){
			chk2.setOnCheckedChangeListener(ON_CLICK_PLAY_PAUSE);
		}
	}
	
	@Override
	public void onPause(SamcActivity activity) {
		final ExportActivity a = ContextUtil.toExportActivity(activity);
		// The video is paused before the checkbox is cleared. setChecked(false) calls
		// ON_CLICK_PLAY_PAUSE only when the box was checked, which keeps the toggle in line with
		// the paused player.
		a.getVideoView().pause();
		final CheckBox checkBox = a.getButtonPlayPause();
		checkBox.setChecked(false);
		super.onPause(activity);
	}
}
