/*
 * Self-reposting progress task. Each run pushes the VideoView's current position to the highlights
 * bar of the ImportHighLightActivity behind the view's context. It schedules itself again 100 ms
 * later only while the video is playing, so the loop ends once playback stops. Subclasses only
 * supply the VideoView.
 */
package com.dranoto.samc.importhighlight.action;

import android.widget.VideoView;

import com.dranoto.samc.util.ContextUtil;

public abstract class UpdateVideoProgress implements Runnable {
    public abstract VideoView getVideoView();
    @Override
    public void run() {
        final VideoView videoView=getVideoView();
        final int currentPosition=videoView.getCurrentPosition();
        ContextUtil.toImportHighLightActivity(videoView.getContext()).
                getHighlightsBar().setCurrentPosition(currentPosition);
        if (videoView.isPlaying())
            videoView.postDelayed(this, 100);
    }
}
