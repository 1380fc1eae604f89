/*
 * Host stand-in, for running the app under Robolectric: android.widget.VideoView, a shadow extending Robolectric's
 * ShadowVideoView (which only records calls and never prepares or completes) through HostSurfaceView, the stand-in
 * of its superclass SurfaceView. As the device's VideoView does, it plays its video with a MediaPlayer (Robolectric's ShadowMediaPlayer, which HostMedia gives the file's real
 * duration): setVideoPath/setVideoURI prepare it, the listeners get onPrepared, onCompletion and onError with that
 * player, and start, pause, seekTo, isPlaying, getDuration and getCurrentPosition go to it. Nothing is shown.
 */
package com.dranoto.host.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Plays the view's video through a MediaPlayer, holding a start or seek made before preparation
 * until onPrepared. Unlike the device's VideoView, which opens its player only once its surface
 * holder exists, it opens and prepares the player as soon as a path or uri is set. An error that
 * the app's listener leaves unhandled is dropped here, where the device's VideoView shows an error
 * dialog.
 */
@Implements(VideoView.class)
public class HostVideoView extends HostSurfaceView {

    private MediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaPlayer.OnErrorListener onError;

    @Override
    @Implementation
    protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(listener);
        onPrepared = listener;
    }

    @Override
    @Implementation
    protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(listener);
        onCompletion = listener;
    }

    @Override
    @Implementation
    protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(listener);
        onError = listener;
    }

    @Override
    @Implementation
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        open(path, null);
    }

    @Override
    @Implementation
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        open(null, uri);
    }

    /** Opens path, or uri when path is null. */
    private void open(String path, Uri uri) {
        release();
        startWhenPrepared = false;
        seekWhenPrepared = 0;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                prepared = true;
                setDuration(p.getDuration());
                if (onPrepared != null) {
                    onPrepared.onPrepared(p);
                }
                if (seekWhenPrepared != 0) {
                    p.seekTo(seekWhenPrepared);
                }
                if (startWhenPrepared) {
                    p.start();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (onCompletion != null) {
                    onCompletion.onCompletion(p);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                return onError != null && onError.onError(p, what, extra);
            }
        });
        try {
            if (path != null) {
                mp.setDataSource(path);
            } else {
                mp.setDataSource(RuntimeEnvironment.getApplication(), uri);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            if (onError != null) {
                onError.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        if (prepared) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    @Override
    @Implementation
    protected void pause() {
        super.pause();
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        startWhenPrepared = false;
    }

    @Override
    @Implementation
    protected void seekTo(int msec) {
        super.seekTo(msec);
        if (prepared) {
            player.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    @Implementation
    protected boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    @Implementation
    protected int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    @Override
    @Implementation
    protected int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    @Implementation
    protected void stopPlayback() {
        super.stopPlayback();
        release();
    }
}
