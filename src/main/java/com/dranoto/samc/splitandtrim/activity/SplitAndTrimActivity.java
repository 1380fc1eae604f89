/*
 * Hosts the cut-and-trim screen: it puts the shared engine into split-and-trim mode, loads the
 * layout and thumbnails, and picks the clip to edit from the project's current index. The screen
 * state lives in one enum field. getCurrentState turns that field into a state object, which
 * receives surface creation; the action classes change the field through switchState. Each view is
 * looked up lazily and held through a weak reference, and its getter finds it again if the
 * reference has been cleared. Pausing the screen pauses the engine.
 */
package com.dranoto.samc.splitandtrim.activity;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.dranoto.samc.view.TrimVideoView;
import com.dranoto.samc.view.listener.SamcOnTouchSwipeDownSplitListener;
import com.dranoto.samc.view.measure.PreviewMeasureHelper;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.lang.ref.WeakReference;

public class SplitAndTrimActivity
      extends SamcActivity
      implements SurfaceHolder.Callback {

    /**
     * Each view field is a cache that its getter fills on first use; a null or cleared reference
     * triggers a fresh findViewById.
     */
    private WeakReference<FrameLayoutWithMeasureHelper> framePreview;
    private WeakReference<LinearLayout> videoClipsThumbnails;
    private WeakReference<HorizontalScrollView> frmVideoClipsThumbnails;
    private WeakReference<ImageButton> buttonTrimPrevious;
    private WeakReference<CheckBox> buttonTrimPlay;
    private WeakReference<ImageButton> buttonTrimNext;
    private WeakReference<ImageButton> buttonTrimIn;
    private WeakReference<ImageButton> buttonTrimOut;
    private WeakReference<ImageButton> buttonTrim;
    private WeakReference<ImageButton> buttonSplit;
    private WeakReference<TextView> txtCurrentTime;
    private WeakReference<TextView> txtTrimTime;
    private WeakReference<ImageButton> btnCapture;
    private WeakReference<ImageView> ImgCaptureEffect;
    private WeakReference<CheckBox> playButton;
    private WeakReference<ImageButton> buttonBack;
    private WeakReference<LinearLayout> mTrimListView;
    private WeakReference<TextView> actionName;
    private WeakReference<MmsaGLSurfaceView> mSurfaceView;
    private WeakReference<TrimVideoView> mTrimVideoView;
    /**
     * The current screen state. onCreate sets it to EMPTY right away, and the action classes
     * switch it between DEFAULT and PLAY_PREVIEW.
     */
    private ActivityStateConstant.SplitAndTrimState splitAndTrimState = ActivityStateConstant.SplitAndTrimState.DEFAULT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine mode is chosen before the layout and surface exist, so anything the surface
        // triggers already sees SPIT_TRIM.
        getSamcApplication().getSamcEngine().setSamcEngineStrategy(SamcEngineStrategy.Mode.SPIT_TRIM);
        // Must run before any getter below, since every getter relies on findViewById against this
        // layout.
        setContentView(R.layout.activity_splitandtrim);
        switchState(this, ActivityStateConstant.SplitAndTrimState.EMPTY);

        getFramePreview().setMeasureHelper(new PreviewMeasureHelper());
        getActionName().setText(getResources().getString(R.string.txt_cut_and_trim));

        // Receives the saved bundle and the state enum class once the initial EMPTY state is in
        // place.
        onCreatePost(savedInstanceState, ActivityStateConstant.SplitAndTrimState.class);

        SamcTask.loadSplitAndTrimThumbnails(this);
        getTrimListView().setVisibility(View.VISIBLE);

        // Every action on this screen reads the clip by this selected index, so it must be set
        // before the item is looked up below; it copies the project's current index.
        getSamcApplication().getCurrentProject().setSelectedIndexForSplitTimeRemap(getSamcApplication().getCurrentProject().getCurrentIndex());
        final VideoItem currentVideoItem = (VideoItem) getSamcApplication().getCurrentProject().getVideoItems()
                .get(getSamcApplication().getCurrentProject().getSelectedIndexForSplitTimeRemap());

        // Shows the clip's trimmed duration, given in ms, formatted for display.
        getTextTrimTime().setText(SamcUtil.ConvertMSToTimeFormat(currentVideoItem.getTrimInterval().getDuration()));
        // From here on, surface callbacks reach this activity; only surfaceCreated does any work.
        getSurfaceView().getHolder().addCallback(this);
        // Touches on the preview frame go to the swipe-down split listener.
        getFramePreview().setOnTouchListener(new SamcOnTouchSwipeDownSplitListener(this, 1));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the engine before the superclass pause, so playback does not continue while the
        // screen is hidden.
        getSamcApplication().pauseEngine();
        super.onPause();
    }

    @Override
    public SamcActivityState getCurrentState() {
        // Derives the state object from the current enum constant through getInstance, so changing
        // the field changes which object handles later calls.
        return splitAndTrimState.getInstance();
    }

    @Override
    public void setCurrentState(Object state) {
        // Unchecked cast: any value that is not a SplitAndTrimState throws ClassCastException.
        splitAndTrimState = (ActivityStateConstant.SplitAndTrimState) state;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each state handles surface creation in its own way; the activity only forwards the call.
        getCurrentState().surfaceCreated(this, holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public FrameLayoutWithMeasureHelper getFramePreview() {
        // findViewById returns null if the id is absent from the layout. The getter then returns
        // null and tries again on the next call.
        if (framePreview == null || framePreview.get() == null) {
            framePreview = new WeakReference<>((FrameLayoutWithMeasureHelper) findViewById(R.id.frm_preview));
        }

        return framePreview.get();
    }

    public TextView getActionName() {
        if (actionName == null || actionName.get() == null) {
            actionName = new WeakReference<TextView>((TextView) findViewById(R.id.txt_action_name));
        }

        return actionName.get();
    }

    public LinearLayout getVideoClipsThumbnails() {
        if (videoClipsThumbnails == null || videoClipsThumbnails.get() == null) {
            videoClipsThumbnails = new WeakReference<>((LinearLayout) findViewById(R.id.video_clips_thumbnails));
        }

        return videoClipsThumbnails.get();
    }

    public HorizontalScrollView getFrmVideoClipsThumbnails() {
        if (frmVideoClipsThumbnails == null || frmVideoClipsThumbnails.get() == null) {
            frmVideoClipsThumbnails = new WeakReference<>((HorizontalScrollView) findViewById(R.id.frm_video_clips_thumbnails));
        }

        return frmVideoClipsThumbnails.get();
    }

    public CheckBox getButtonPlayPause() {
        // The play/pause box; the actions keep its checked mark equal to the trim play box.
        if (playButton == null || playButton.get() == null) {
            playButton = new WeakReference<>((CheckBox) findViewById(R.id.btn_play_pause));
        }

        return playButton.get();
    }

    /**
     * The actions disable it while playback starts or pauses, and progress states -2, -3 and -4
     * enable it again.
     */
    public MmsaGLSurfaceView getSurfaceView() {
        if (mSurfaceView == null || mSurfaceView.get() == null) {
            mSurfaceView = new WeakReference<>((MmsaGLSurfaceView) findViewById(R.id.view_surfaceview));
        }

        return mSurfaceView.get();
    }

    /**
     * Made visible in onCreate once thumbnail loading has been started.
     */
    public LinearLayout getTrimListView() {
        if (mTrimListView == null || mTrimListView.get() == null) {
            mTrimListView = new WeakReference<LinearLayout>((LinearLayout) findViewById(R.id.trim_list_view));
        }
        return mTrimListView.get();
    }

    /**
     * Its pointer fraction, from 0 to 1, tracks playback progress within the trim.
     */
    public TrimVideoView getTrimVideoView() {
        if (mTrimVideoView == null || mTrimVideoView.get() == null) {
            mTrimVideoView = new WeakReference<TrimVideoView>((TrimVideoView) findViewById(R.id.trim_video_view));
        }
        return mTrimVideoView.get();
    }

    @Override
    public ImageButton getBackButton() {
        // Overrides the base activity's getter with the back button from this layout.
        if (buttonBack == null || buttonBack.get() == null) {
            buttonBack = new WeakReference<>((ImageButton) findViewById(R.id.btn_back));
        }

        return buttonBack.get();
    }

    public ImageButton getTrimPreviousButton() {
        if (buttonTrimPrevious == null || buttonTrimPrevious.get() == null) {
            buttonTrimPrevious = new WeakReference<>((ImageButton) findViewById(R.id.btn_trim_previous));
        }

        return buttonTrimPrevious.get();
    }

    /**
     * The second play toggle; it is checked, unchecked and enabled together with the play/pause
     * box.
     */
    public CheckBox getTrimPlayButton() {
        if (buttonTrimPlay == null || buttonTrimPlay.get() == null) {
            buttonTrimPlay = new WeakReference<>((CheckBox) findViewById(R.id.btn_trim_play));
        }

        return buttonTrimPlay.get();
    }

    public ImageButton getTrimNextButton() {
        if (buttonTrimNext == null || buttonTrimNext.get() == null) {
            buttonTrimNext = new WeakReference<>((ImageButton) findViewById(R.id.btn_trim_next));
        }

        return buttonTrimNext.get();
    }

    public ImageButton getTrimInButton() {
        if (buttonTrimIn == null || buttonTrimIn.get() == null) {
            buttonTrimIn = new WeakReference<>((ImageButton) findViewById(R.id.btn_trimin));
        }

        return buttonTrimIn.get();
    }

    public ImageButton getTrimOutButton() {
        if (buttonTrimOut == null || buttonTrimOut.get() == null) {
            buttonTrimOut = new WeakReference<>((ImageButton) findViewById(R.id.btn_trimout));
        }

        return buttonTrimOut.get();
    }

    public ImageButton getButtonTrim() {
        if (buttonTrim == null || buttonTrim.get() == null) {
            buttonTrim = new WeakReference<>((ImageButton) findViewById(R.id.btn_trim));
        }

        return buttonTrim.get();
    }

    public ImageButton getButtonSplit() {
        if (buttonSplit == null || buttonSplit.get() == null) {
            buttonSplit = new WeakReference<>((ImageButton) findViewById(R.id.btn_split));
        }

        return buttonSplit.get();
    }

    /**
     * Updated during the preview with the time elapsed inside the trim.
     */
    public TextView getTextCurrentTime() {
        if (txtCurrentTime == null || txtCurrentTime.get() == null) {
            txtCurrentTime = new WeakReference<>((TextView) findViewById(R.id.txt_currenttime));
        }

        return txtCurrentTime.get();
    }

    /**
     * Set once in onCreate to the trim duration.
     */
    public TextView getTextTrimTime() {
        if (txtTrimTime == null || txtTrimTime.get() == null) {
            txtTrimTime = new WeakReference<>((TextView) findViewById(R.id.txt_trimtime));
        }

        return txtTrimTime.get();
    }

    /**
     * Returns the capture button from this layout, with the same weak caching as the other
     * getters.
     */
    public ImageButton getCaptureButton() {
        if (btnCapture == null || btnCapture.get() == null) {
            btnCapture = new WeakReference<>((ImageButton) findViewById(R.id.btn_capture));
        }

        return btnCapture.get();
    }

    /**
     * Same lazy lookup, for the image shown as the capture effect.
     */
    public ImageView getImgCaptureEffect() {
        if (ImgCaptureEffect == null || ImgCaptureEffect.get() == null) {
            ImgCaptureEffect = new WeakReference<>((ImageView) findViewById(R.id.img_capture_effect));
        }

        return ImgCaptureEffect.get();
    }

}
