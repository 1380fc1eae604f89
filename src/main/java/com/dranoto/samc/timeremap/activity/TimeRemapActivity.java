/*
 * Runs the time-remap (speed) editing screen for one clip of the current project. onCreate
 * switches the shared engine to TIME_REMAP mode, puts the screen in the EMPTY state and wires the
 * preview, thumbnails, surface callback and total-time label for the clip whose index it stores as
 * the project's split/time-remap selection. Behaviour that varies by mode lives in state objects:
 * setCurrentState stores a TimeRemapState constant, and getCurrentState turns it into its
 * SamcActivityState, which receives surfaceCreated. The state classes reach the widgets through
 * lazy getters that cache each view in a WeakReference.
 */
package com.dranoto.samc.timeremap.activity;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.engine.SamcEngineStrategy;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.FrameLayoutWithMeasureHelper;
import com.dranoto.samc.view.MultiSegmentView;
import com.dranoto.samc.view.SpeedSelectorView;
import com.dranoto.samc.view.measure.PreviewMeasureHelper;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.lang.ref.WeakReference;

public class TimeRemapActivity extends SamcActivity implements
        SurfaceHolder.Callback {
    /**
     * Each view field below is filled on first use by its getter and refilled by findViewById
     * whenever the field is null or its referent has been cleared.
     */
    private WeakReference<FrameLayoutWithMeasureHelper> framePreview;
    private WeakReference<TextView> actionName;
    private WeakReference<CheckBox> playButton;
    private WeakReference<LinearLayout> videoClipsThumbnails;
    private WeakReference<MmsaGLSurfaceView> mSurfaceView;
    private WeakReference<LinearLayout> timeremapListView;
    private WeakReference<MultiSegmentView> viewSpeedSegment;
    private WeakReference<SpeedSelectorView> viewSpeedSelector;
    private WeakReference<ImageButton> buttonBack;
    private WeakReference<ImageButton> buttonDone;
    private WeakReference<ImageButton> buttonRemoveTimeRemap;
    private WeakReference<ImageButton> buttonAddTimeRemap;
    private WeakReference<TextView> txtCurrentTime;
    private WeakReference<TextView> txtTotalTime;
    /**
     * Starts as DEFAULT and is replaced by every setCurrentState call, so getCurrentState reflects
     * the last state switched to.
     */
    private ActivityStateConstant.TimeRemapState timeRemapState = ActivityStateConstant.TimeRemapState.DEFAULT;
    /**
     * Public flag reset to false on each onCreate; other code reads and sets it.
     */
    public boolean isAlreadyShowingJerkyToast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because every view getter used below resolves its view
        // with findViewById on this content.
        setContentView(R.layout.activity_timeremap);
        isAlreadyShowingJerkyToast = false;
        // The engine comes from the application, so this mode stays in force for any later user of
        // that engine.
        getSamcApplication().getSamcEngine()
                .setSamcEngineStrategy(SamcEngineStrategy.Mode.TIME_REMAP);
        // Enters EMPTY before onCreatePost, so the buttons start in that state's configuration.
        switchState(this, ActivityStateConstant.TimeRemapState.EMPTY);
        getFramePreview().setMeasureHelper(new PreviewMeasureHelper());
        getActionName().setText(getResources().getString(R.string.txt_speed));
        onCreatePost(savedInstanceState,
                ActivityStateConstant.TimeRemapState.class);
        SamcTask.loadTimeRemapThumbnails(this);
        getTimeRemapListView().setVisibility(View.VISIBLE);
        getSamcApplication()
                .getCurrentProject()
                .setSelectedIndexForSplitTimeRemap(
                        getSamcApplication().getCurrentProject().getCurrentIndex());
        // Registering here, before the surface is created, lets surfaceCreated reach the current
        // state.
        getSurfaceView().getHolder().addCallback(this);
        // The remove button starts disabled whatever state has been entered.
        getRemoveTimeRemapButton().setEnabled(false);
        // The cast assumes the entry at the selected index is a VideoItem; a non-video item would
        // throw ClassCastException here.
        VideoItem currentVideoItem = (VideoItem) getSamcApplication()
                .getCurrentProject()
                .getVideoItems()
                .get(getSamcApplication().getCurrentProject()
                        .getSelectedIndexForSplitTimeRemap());
        // Shows the clip's timeline duration, formatted by SamcUtil, as the total time.
        getTextTotalTime().setText(
                SamcUtil.ConvertMSToTimeFormat(currentVideoItem
                        .getTimelineDuration()));
        // Gives the speed segment view the time-remap list container as its reference view.
        getViewSpeedSegment().setReference(getTimeRemapListView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setCurrentState(Object state) {
        // The cast requires a TimeRemapState constant; any other type throws ClassCastException.
        this.timeRemapState = (ActivityStateConstant.TimeRemapState) state;

    }

    @Override
    public SamcActivityState getCurrentState() {
        // Looks up the state object for the stored constant on each call; the constant decides
        // which state class handles the event.
        return timeRemapState.getInstance();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Forwards surface creation to whatever state is current when the surface appears.
        getCurrentState().surfaceCreated(this, holder);
    }

    /**
     * Size and format changes are ignored; only surface creation is forwarded.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Returns null if the layout has no view with this id, because findViewById then yields null;
     * the same holds for every getter below.
     */
    public FrameLayoutWithMeasureHelper getFramePreview() {
        if (framePreview == null || framePreview.get() == null) {
            this.framePreview = new WeakReference<FrameLayoutWithMeasureHelper>(
                    (FrameLayoutWithMeasureHelper) findViewById(R.id.frm_preview));
        }
        return framePreview.get();
    }

    public TextView getActionName() {
        if (actionName == null || actionName.get() == null) {
            this.actionName = new WeakReference<TextView>(
                    (TextView) findViewById(R.id.txt_action_name));
        }
        return actionName.get();
    }

    public LinearLayout getVideoClipsThumbnails() {
        if (videoClipsThumbnails == null || videoClipsThumbnails.get() == null) {
            videoClipsThumbnails = new WeakReference<LinearLayout>(
                    (LinearLayout) this
                            .findViewById(R.id.video_clips_thumbnails));
        }
        return videoClipsThumbnails.get();
    }

    public CheckBox getButtonPlayPause() {
        if (playButton == null || playButton.get() == null) {
            playButton = new WeakReference<CheckBox>(
                    (CheckBox) findViewById(R.id.btn_play_pause));
        }
        return playButton.get();
    }

    public MmsaGLSurfaceView getSurfaceView() {
        if (mSurfaceView == null || mSurfaceView.get() == null) {
            mSurfaceView = new WeakReference<MmsaGLSurfaceView>(
                    (MmsaGLSurfaceView) findViewById(R.id.view_surfaceview));
        }
        return mSurfaceView.get();
    }

    public LinearLayout getTimeRemapListView() {
        if (timeremapListView == null || timeremapListView.get() == null) {
            timeremapListView = new WeakReference<LinearLayout>(
                    (LinearLayout) this.findViewById(R.id.timeremap_list_view));
        }
        return timeremapListView.get();
    }

    public MultiSegmentView getViewSpeedSegment() {
        if (viewSpeedSegment == null || viewSpeedSegment.get() == null) {
            viewSpeedSegment = new WeakReference<MultiSegmentView>(
                    (MultiSegmentView) this
                            .findViewById(R.id.view_speed_segment));
        }
        return viewSpeedSegment.get();
    }

    public SpeedSelectorView getViewSpeedSelector() {
        if (viewSpeedSelector == null || viewSpeedSelector.get() == null) {
            viewSpeedSelector = new WeakReference<SpeedSelectorView>(
                    (SpeedSelectorView) this
                            .findViewById(R.id.view_speed_selector));
        }
        return viewSpeedSelector.get();
    }

    /**
     * Overrides the base activity's back-button getter, so shared base code reaches this layout's
     * back button.
     */
    @Override
    public ImageButton getBackButton() {
        if (buttonBack == null || buttonBack.get() == null) {
            buttonBack = new WeakReference<ImageButton>(
                    (ImageButton) findViewById(R.id.btn_back));
        }
        return buttonBack.get();
    }

    public ImageButton getDoneButton() {
        if (buttonDone == null || buttonDone.get() == null) {
            buttonDone = new WeakReference<ImageButton>(
                    (ImageButton) findViewById(R.id.btn_done));
        }
        return buttonDone.get();
    }

    public ImageButton getAddTimeRemapButton() {
        if (buttonAddTimeRemap == null || buttonAddTimeRemap.get() == null) {
            buttonAddTimeRemap = new WeakReference<ImageButton>(
                    (ImageButton) findViewById(R.id.btn_add_timeremap));
        }
        return buttonAddTimeRemap.get();
    }

    public ImageButton getRemoveTimeRemapButton() {
        if (buttonRemoveTimeRemap == null || buttonRemoveTimeRemap.get() == null) {
            buttonRemoveTimeRemap = new WeakReference<ImageButton>(
                    (ImageButton) findViewById(R.id.btn_remove_timeremap));
        }
        return buttonRemoveTimeRemap.get();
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
}
