/*
 * Starts and pauses the preview playback of the clip being cut and trimmed, driven by the
 * play/pause check box. Both paths switch the activity state, disable the two play toggles and the
 * preview surface, and keep the two toggles' checked marks equal. The controls are enabled again
 * only when OnProgressUpdatePreviewAction receives one of its negative progress states.
 */
package com.dranoto.samc.splitandtrim.action;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnPlayPauseAction extends ViewAction {

    private static final String TAG = "com.dranoto.samc.editor.action.PlayPauseAction";

    /**
     * The box's checked state is the request: checked starts playback and unchecked pauses it.
     */
    @Override
    public void execute(Context context) {
        if (((CheckBox) this.getView()).isChecked()) {
            onStartPlay(context);
        } else {
            onPausePlay(context);
        }
    }

    public static void onPausePlay(Context context) {
        Log.i(TAG, "PlayPauseAction pause");

        SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(context);
        SamcApplication samcApplication = ContextUtil.toSamcApplication(context);
        splitAndTrimActivity.switchState(context, ActivityStateConstant.SplitAndTrimState.DEFAULT);

        // These controls stay disabled until a progress state of -2, -3 or -4 enables them again.
        splitAndTrimActivity.getButtonPlayPause().setEnabled(false);
        splitAndTrimActivity.getButtonPlayPause().setChecked(false);
        splitAndTrimActivity.getTrimPlayButton().setEnabled(false);
        splitAndTrimActivity.getTrimPlayButton().setChecked(false);
        splitAndTrimActivity.getSurfaceView().setEnabled(false);

        samcApplication.pauseEngine();
    }

    public static void onStartPlay(Context context) {
        Log.i(TAG, "PlayPauseAction play");

        SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(context);
        splitAndTrimActivity.switchState(context, ActivityStateConstant.SplitAndTrimState.PLAY_PREVIEW);

        splitAndTrimActivity.getTrimPlayButton().setEnabled(false);
        splitAndTrimActivity.getButtonPlayPause().setEnabled(false);
        splitAndTrimActivity.getSurfaceView().setEnabled(false);

        // Both toggles are checked so the screen's two play controls agree while the preview runs.
        splitAndTrimActivity.getTrimPlayButton().setChecked(true);
        splitAndTrimActivity.getButtonPlayPause().setChecked(true);

        SamcUtil.playPreviewForCutAndTrim(context);
    }

}
