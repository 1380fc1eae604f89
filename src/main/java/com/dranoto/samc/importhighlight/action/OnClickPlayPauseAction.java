/*
 * Play and pause toggle bound to a CheckBox. Checking it starts the activity's video and posts an
 * UpdateVideoProgress loop that feeds positions to the highlights bar. Unchecking it pauses the
 * video. A completion listener unchecks the box when playback ends, so the box matches the stopped
 * video.
 */
package com.dranoto.samc.importhighlight.action;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.VideoView;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.importhighlight.activity.ImportHighLightActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.view.VideoViewWithMeasureHelper;

public class OnClickPlayPauseAction extends ViewAction {
    @Override
    public void execute(Context context) {
        // getView must return a CheckBox, or this cast fails.
        final CheckBox checkBox = (CheckBox) getView();
        ImportHighLightActivity activity = ContextUtil.toImportHighLightActivity(context);
        final VideoViewWithMeasureHelper viewVideoView = activity.getViewVideoView();
        if (checkBox.isChecked()) {
            viewVideoView.start();

            // Posted rather than run directly, so the first progress update comes on a later pass
            // of the view's message queue, after start.
            viewVideoView.post(new UpdateVideoProgress() {
                @Override
                public VideoView getVideoView() {
                    return viewVideoView;
                }
            });
        } else {
            viewVideoView.pause();
        }
        // Set again on every click, replacing the listener from the previous click.
        viewVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                checkBox.setChecked(false);
            }
        });
    }
}
