/*
 * Base state of the timelapse screen, extended by the default and play states. When the activity
 * is created, it attaches shared click listeners to the export, play/pause, pan, zoom, off, back
 * and music buttons. It also hooks a listener to the audio trim bar and a new one to the trim
 * video view. Each listener wraps an action object that receives the events.
 */
package com.dranoto.samc.timelapse.activity.state;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.timelapse.action.OnAudioTrimBarAction;
import com.dranoto.samc.timelapse.action.OnClickBackAction;
import com.dranoto.samc.timelapse.action.OnClickExportAction;
import com.dranoto.samc.timelapse.action.OnClickTimelapseEffectButton;
import com.dranoto.samc.timelapse.action.OnPlayPauseMusicAction;
import com.dranoto.samc.timelapse.action.PlayPauseAction;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.view.AudioTrimBar;
import com.dranoto.samc.view.listener.ActionBasedOnAudioBarListener;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.TimelapseOnTrimVideoViewListener;

public class TimelapseActivityState extends SamcActivityState {

    private static final String TAG = TimelapseActivityState.class.getName();

    /**
     * These listeners are static, so each one is shared by every state object and every activity
     * using this class. Any state held by the wrapped actions is shared the same way.
     */
    private static final ActionBasedOnClickListener ON_CLICK_PLAY_PAUSE = new ActionBasedOnClickListener(
            new PlayPauseAction());

    /**
     * One listener serves five buttons: pan left, pan right, zoom in, zoom out and off.
     */
    private final static ActionBasedOnClickListener ON_CLIKC_TIMELAPSE = new ActionBasedOnClickListener(
            new OnClickTimelapseEffectButton());

    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_BACK = new ActionBasedOnClickListener(
            new OnClickBackAction());

    private static final ActionBasedOnClickListener ON_CLICK_EXPORT = new ActionBasedOnClickListener(
            new OnClickExportAction());

    private static final ActionBasedOnClickListener ON_CLICK_MUSIC_PLAY_PAUSE = new ActionBasedOnClickListener(
            new OnPlayPauseMusicAction());

    private static final ActionBasedOnAudioBarListener ON_AUDIO_TRIM_ACTION = new ActionBasedOnAudioBarListener(
            new OnAudioTrimBarAction());

    /**
     * Casts to TimelapseActivity, so this state and its subclasses work only with that activity.
     * Wiring runs after the parent's onCreate.
     */
    @Override
    public void onCreate(SamcActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        initState((TimelapseActivity) activity);
    }

    /**
     * Adds nothing to the bundle beyond what the parent stores.
     */
    @Override
    public void onSaveInstanceState(SamcActivity activity, Bundle outState) {
        super.onSaveInstanceState(activity, outState);
    }

    /**
     * Each optional view is null-checked, so a layout without that button just skips its listener.
     * The trim video view is not checked and must exist.
     */
    private void initState(TimelapseActivity timelapseActivity) {
        ImageButton buttonExport = timelapseActivity.getButtonExport();
        if (buttonExport != null) {
            buttonExport.setOnClickListener(ON_CLICK_EXPORT);
        }

        CheckBox buttonPlayPause = timelapseActivity.getButtonPlayPause();
        if (buttonPlayPause != null) {
            buttonPlayPause.setOnClickListener(ON_CLICK_PLAY_PAUSE);
        }

        CheckBox btnPanLeft = timelapseActivity.getButtonPanLeft();
        if (btnPanLeft != null) {
            btnPanLeft.setOnClickListener(ON_CLIKC_TIMELAPSE);
        }

        CheckBox btnPanRight = timelapseActivity.getButtonPanRight();
        if (btnPanRight != null) {
            btnPanRight.setOnClickListener(ON_CLIKC_TIMELAPSE);
        }

        CheckBox btnZoomIn = timelapseActivity.getButtonZoomIn();
        if (btnZoomIn != null) {
            btnZoomIn.setOnClickListener(ON_CLIKC_TIMELAPSE);
        }

        CheckBox btnZoomOut = timelapseActivity.getButtonZoomOut();
        if (btnZoomOut != null) {
            btnZoomOut.setOnClickListener(ON_CLIKC_TIMELAPSE);
        }

        ImageButton btnOff = timelapseActivity.getButtonOff();
        if (btnOff != null) {
            btnOff.setOnClickListener(ON_CLIKC_TIMELAPSE);
        }

        ImageButton backButton = timelapseActivity.getBackButton();
        if (backButton != null) {
            backButton.setOnClickListener(ON_CLICK_BUTTON_BACK);
        }

        CheckBox playPauseMusicButton = timelapseActivity.getPlayPauseMusicButton();
        if (playPauseMusicButton != null) {
            playPauseMusicButton.setOnClickListener(ON_CLICK_MUSIC_PLAY_PAUSE);
        }

        AudioTrimBar audioTrimBar = timelapseActivity.getAudioTrimBar();
        if (audioTrimBar != null) {
            audioTrimBar.setOnAudioTrimBarListner(ON_AUDIO_TRIM_ACTION);
        }

        // Unlike the static listeners, a new trim-view listener is made on each call, so each
        // created activity gets its own.
        timelapseActivity.getTrimVideoView().setOnTrimVideoViewListener(
                new TimelapseOnTrimVideoViewListener());
    }
}
