/*
 * Attaches the editor screen's controls to listener objects that each wrap one action, and handles
 * results that come back from the video and music pickers. onCreate runs the base setup and then
 * initState, which installs the listeners on each control the activity returns. Most listeners are
 * static and shared, but the edit-music and play-pause-music buttons get new listeners each time.
 * onActivityResult picks a branch by request code: a single picked video, several videos taken
 * from the application's gallery selection, or the music item held by the item store.
 */
package com.dranoto.samc.editor.activity.state;

import android.app.Activity;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.editor.action.OnAudioTrimBarAction;
import com.dranoto.samc.editor.action.OnClickAddMusicAction;
import com.dranoto.samc.editor.action.OnClickAddVideoAction;
import com.dranoto.samc.editor.action.OnClickBackAction;
import com.dranoto.samc.editor.action.OnClickCapture;
import com.dranoto.samc.editor.action.OnClickEditMusic;
import com.dranoto.samc.editor.action.OnClickExportAction;
import com.dranoto.samc.editor.action.OnClickFlipAction;
import com.dranoto.samc.editor.action.OnClickMusicThumbnail;
import com.dranoto.samc.editor.action.OnClickRemoveMusic;
import com.dranoto.samc.editor.action.OnClickRemoveVideo;
import com.dranoto.samc.editor.action.OnClickRotateAction;
import com.dranoto.samc.editor.action.OnClickSplitAction;
import com.dranoto.samc.editor.action.OnClickTimeRemapAction;
import com.dranoto.samc.editor.action.OnClickTrimVideoAction;
import com.dranoto.samc.editor.action.OnPlayPauseMusicAction;
import com.dranoto.samc.editor.action.OnSeekAudioMixAction;
import com.dranoto.samc.editor.action.OnTimelineItemClickAction;
import com.dranoto.samc.editor.action.OnTimelineItemLongClickAction;
import com.dranoto.samc.editor.action.OnTimelineScrollChangeAction;
import com.dranoto.samc.editor.action.PlayPauseAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.AudioTrimBar;
import com.dranoto.samc.view.TimelineView;
import com.dranoto.samc.view.listener.ActionBasedOnAudioBarListener;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnLongClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnScrollChangeListener;
import com.dranoto.samc.view.listener.ActionBasedOnSeekBarChangeListener;

import java.util.List;

/**
 * Base class for the editor's other states: EditorActivityVideoSelectedState extends it and so
 * inherits this listener wiring and result handling.
 */
public class EditorActivityState extends SamcActivityState {
    private final static String TAG = "com.dranoto.samc.editor.activity.state.EditorActivityState";

    /**
     * These listeners are created once, when the class loads, and are shared by every instance and
     * every activity that installs them, so any state a wrapped action keeps is shared as well.
     */
    private final static ActionBasedOnClickListener ON_CLICK_PLAY_PAUSE     = new ActionBasedOnClickListener(new PlayPauseAction());
    private final static ActionBasedOnClickListener ON_CLICK_ADD_VIDEO      = new ActionBasedOnClickListener(new OnClickAddVideoAction());
    private final static ActionBasedOnClickListener ON_CLICK_BUTTON_BACK    = new ActionBasedOnClickListener(new OnClickBackAction());
    private final static ActionBasedOnClickListener ON_CLICK_EXPORT         = new ActionBasedOnClickListener(new OnClickExportAction());
    private final static ActionBasedOnClickListener ON_CLICK_TIMELINE_ITEM  = new ActionBasedOnClickListener(
                                                                                    new OnTimelineItemClickAction());
    private final static ActionBasedOnClickListener ON_CLICK_ADD_MUSIC      = new ActionBasedOnClickListener(new OnClickAddMusicAction());
    private final static ActionBasedOnClickListener ON_CLICK_MUSIC_THUMBNAIL = new ActionBasedOnClickListener(
                                                                                        new OnClickMusicThumbnail());
    private final static ActionBasedOnClickListener ON_CLICK_REMOVE_MUSIC   = new ActionBasedOnClickListener(new OnClickRemoveMusic());
    private final static ActionBasedOnClickListener ON_CLICK_REMOVE_VIDEO   = new ActionBasedOnClickListener(new OnClickRemoveVideo());
    private final static ActionBasedOnClickListener ON_CLICK_TRIM_VIDEO     = new ActionBasedOnClickListener(new OnClickTrimVideoAction());
    private final static ActionBasedOnClickListener ON_CLICK_SPRIT          = new ActionBasedOnClickListener(new OnClickSplitAction());
    private final static ActionBasedOnClickListener ON_CLICK_TIMEREMAP      = new ActionBasedOnClickListener(new OnClickTimeRemapAction());
    private final static ActionBasedOnClickListener ON_CLICK_ROTATE         = new ActionBasedOnClickListener(new OnClickRotateAction());
    private final static ActionBasedOnClickListener ON_CLICK_FLIP           = new ActionBasedOnClickListener(new OnClickFlipAction());
    private final static ActionBasedOnClickListener ON_CLICK_CAPTURE        = new ActionBasedOnClickListener(new OnClickCapture());
    private final static ActionBasedOnLongClickListener ON_LONGCLICK_TIMELINE_ITEM = new ActionBasedOnLongClickListener(
                                                                                    new OnTimelineItemLongClickAction());
    private final static ActionBasedOnScrollChangeListener ON_TIMELINE_SCROLL_CHANGE = new ActionBasedOnScrollChangeListener(
            new OnTimelineScrollChangeAction());
    private final static ActionBasedOnAudioBarListener ON_AUDIO_TRIM_ACTION = new ActionBasedOnAudioBarListener(new OnAudioTrimBarAction());
    private final static ActionBasedOnSeekBarChangeListener ON_CHANGE_AUDIO_MIX = new ActionBasedOnSeekBarChangeListener(new OnSeekAudioMixAction());

    @Override
    public void onCreate(SamcActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // The cast requires an EditorActivity; any other SamcActivity throws ClassCastException.
        // It runs after the base onCreate, so the listeners are attached once the base setup has
        // finished.
        initState((EditorActivity)activity);

    }

    @Override
    public void onSaveInstanceState(SamcActivity activity, Bundle outState) {
        // Only delegates; this state adds nothing of its own to the saved bundle.
        super.onSaveInstanceState(activity, outState);
    }

    /**
     * Each control is null-checked and skipped when the activity returns none, so a missing view
     * leaves only that control unwired instead of failing the whole setup.
     */
    private void initState(final EditorActivity activity) {
        ImageButton buttonAddVideo = activity.getButtonAddVideo();
        if (buttonAddVideo != null) {
            buttonAddVideo.setOnClickListener(ON_CLICK_ADD_VIDEO);
        }

        ImageButton buttonBack = activity.getBackButton();
        if (buttonBack != null) {
            buttonBack.setOnClickListener(ON_CLICK_BUTTON_BACK);
        }

        ImageButton buttonExport = activity.getButtonExport();
        if (buttonExport != null) {
            buttonExport.setOnClickListener(ON_CLICK_EXPORT);
        }

        ImageButton buttonTrim = activity.getButtonTrimVideo();
        if (buttonTrim != null) {
            buttonTrim.setOnClickListener(ON_CLICK_TRIM_VIDEO);
        }

        ImageButton buttonSplit = activity.getButtonSplit();
        if (buttonSplit != null) {
            buttonSplit.setOnClickListener(ON_CLICK_SPRIT);
        }

        ImageButton buttonTimeRemap = activity.getButtonTimeRemap();
        if (buttonTimeRemap != null) {
            buttonTimeRemap.setOnClickListener(ON_CLICK_TIMEREMAP);
        }

        ImageButton buttonRotate = activity.getButtonRotate();
        if (buttonRotate != null) {
            buttonRotate.setOnClickListener(ON_CLICK_ROTATE);
        }

        ImageButton buttonFlip = activity.getButtonFlip();
        if (buttonFlip != null) {
            buttonFlip.setOnClickListener(ON_CLICK_FLIP);
        }

        TimelineView timeline = activity.getViewTimeline();
        if (timeline != null) {
            // The timeline takes separate item click and long-click listeners, each wrapping its
            // own timeline action.
            timeline.setOnItemClickListener(ON_CLICK_TIMELINE_ITEM);
            timeline.setOnItemLongClickListener(ON_LONGCLICK_TIMELINE_ITEM);
        }

        CheckBox buttonPlayPause = activity.getButtonPlayPause();
        if (buttonPlayPause != null) {
            buttonPlayPause.setOnClickListener(ON_CLICK_PLAY_PAUSE);
        }

        TextView buttonAddMusic = activity.getButtonAddMusic();
        if (buttonAddMusic != null) {
            buttonAddMusic.setOnClickListener(ON_CLICK_ADD_MUSIC);
        }

        ImageView musicThumbnail = activity.getMusicThumbnail();
        if (musicThumbnail != null) {
            musicThumbnail.setOnClickListener(ON_CLICK_MUSIC_THUMBNAIL);
        }

        CheckBox buttonEditMusic = activity.getButtonEditMusic();
        if (buttonEditMusic != null) {
            // Unlike the static listeners above, a new listener and action are built on every
            // call, so they are not shared with other activities.
            buttonEditMusic.setOnClickListener(new ActionBasedOnClickListener(new OnClickEditMusic()));
        }

        ImageButton removeMusic = activity.getButtonRemoveMusic();
        if(removeMusic != null) {
            removeMusic.setOnClickListener(ON_CLICK_REMOVE_MUSIC);
        }

        ImageButton buttonRemoveVideo = activity.getButtonRemoveVideo();
        if(buttonRemoveVideo != null) {
            buttonRemoveVideo.setOnClickListener(ON_CLICK_REMOVE_VIDEO);
        }
        AudioTrimBar audioBar = activity.getAudioTrimBar();
        if(audioBar != null) {
            // The audio trim bar uses its own listener type rather than a click listener, so the
            // trim action receives the bar's own callbacks.
            audioBar.setOnAudioTrimBarListner(ON_AUDIO_TRIM_ACTION);
        }

        CheckBox playPauseMusicButton = activity.getPlayPauseMusicButton();
        if(playPauseMusicButton != null) {
            // Also built fresh on each call, like the edit-music listener.
            playPauseMusicButton.setOnClickListener(new ActionBasedOnClickListener(new OnPlayPauseMusicAction()));
        }
        SeekBar viewAudioBalance = activity.getViewAudioBalance();
        if(viewAudioBalance != null) {
            // The seek bar reports position changes to the audio-mix action through a seek-bar
            // listener.
            viewAudioBalance.setOnSeekBarChangeListener(ON_CHANGE_AUDIO_MIX);
        }
        ImageButton captureButton =  activity.getCaptureButton();
        if(captureButton!= null){
            captureButton.setOnClickListener(ON_CLICK_CAPTURE);
        }
        // The scroll listener is attached without a null check, so this method requires
        // getViewTimeline() to return a view; a null timeline throws NullPointerException here,
        // even though the item listeners above were guarded.
        activity.getViewTimeline().setOnScrollChangeListener(ON_TIMELINE_SCROLL_CHANGE);
    }

    @Override
    public boolean onActivityResult(SamcActivity activity, int requestCode, int resultCode, Intent data) {
        // The cast assumes that results only reach this state through an EditorActivity.
        EditorActivity editorActivity = (EditorActivity) activity;
        // Result REQUEST_CODE_PICK_FROM_ALBUM shows a single picked video's thumbnail. It needs RESULT_OK and non-null
        // data.
        if(requestCode == ActivityStateConstant.REQUEST_CODE_PICK_FROM_ALBUM && resultCode == Activity.RESULT_OK &&
                data != null){
            // Passes the whole intent on, so the task works from the returned data.
            SamcTask.showVideoThumbmail(editorActivity,data);
        }


        // Result REQUEST_CODE_PICK_FROM_ALBUM_NEW reads the selection from the gallery held by the application, not from the
        // intent. The intent's extras only gate whether the gallery is read.
        if(requestCode == ActivityStateConstant.REQUEST_CODE_PICK_FROM_ALBUM_NEW && resultCode == Activity.RESULT_OK && data != null){
            if (data.getExtras() != null) {
                // The raw List is handed to the thumbnail task unchanged; its size is logged first
                // for tracing.
                List items = activity.getSamcApplication()
                        .getGallery()
                        .getSelectedItems();

                Log.i(TAG, "ss::onActivityResult count = " + items.size());
                SamcTask.showVideoThumbmailMultiple(editorActivity, items);
            }
        } else if(requestCode == ActivityStateConstant.REQUEST_CODE_PICK_FROM_MUSIC){
            MusicItem item = activity.getSamcApplication().getItemStore().getCurrentProjectMusicItem();
            if (item != null) {
                SamcUtil.showMusicThumbAndInfo(editorActivity, item);

                // The add-music button is stretched from the bottom of the action-button frame to
                // the bottom of the display. For example, with heightPixels 1920 and a frame
                // bottom of 1400, the height becomes 520. No requestLayout is called here, so the
                // new height applies only when a later layout pass runs.
                ViewGroup.LayoutParams layoutParams = editorActivity.getButtonAddMusic().getLayoutParams();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // The display's metrics are filled into a fresh DisplayMetrics object; only
                // heightPixels is used.
                editorActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                layoutParams.height = height -  editorActivity.getFrmEditorActionButtons().getBottom();
            }
        }

        // Always returns false, whichever branch ran.
        return false;
    }
}
