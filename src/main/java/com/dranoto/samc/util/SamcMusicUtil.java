/*
 * Drives preview playback of the current project's music through one static MediaPlayer shared by
 * all callers, plus a progress loop that moves an AudioTrimBar. setMusicPlay must run first to
 * create and prepare the player from the item store's current music item. Start, pause, stop and
 * seek then act on that player, and release frees it so the next setMusicPlay builds a new one.
 * The trim bar is registered separately through setMusicSeekBar and is updated by a self-reposting
 * runnable. Most of these methods ignore their MusicActivity argument.
 */
package com.dranoto.samc.util;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.view.AudioTrimBar;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SamcMusicUtil {

    /**
     * Held weakly so that the static field does not keep a finished activity alive;
     * getMusicActivity returns null once the activity has been collected.
     */
    private static WeakReference<MusicActivity> mMusicActivity;
    private static MediaPlayer mMediaPlayer;

    public static void setMusicPlay(MusicActivity musicActivity) {
        String path = musicActivity.getSamcApplication().
                getItemStore().getCurrentProjectMusicItem().getData();

        Uri uri = musicActivity.getSamcApplication().
                getItemStore().getCurrentProjectMusicItem().getUri();

        mMusicActivity = new WeakReference<MusicActivity>(musicActivity);

        // The path is checked even on Android 10 and later, where only the uri is used as the data
        // source.
        if(path != null) {
            try {

                // The player is reused across calls. Calling setDataSource on a reused player is
                // valid only after stop or reset has returned it to the idle state; otherwise it
                // throws IllegalStateException, which is caught below.
                if(mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mMediaPlayer.setDataSource(musicActivity, uri);
                } else {
                    mMediaPlayer.setDataSource(path);
                }
                // prepare() blocks until the source is ready, so this method runs synchronously on
                // the caller's thread.
                mMediaPlayer.prepare();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // At the end of the track the progress loop is removed, so it stops
                        // reposting itself.
                        if(audioTrimBar != null) {
                            audioTrimBar.removeCallbacks(runnable);
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts playback and posts the runnable that begins the trim-bar progress loop.
     */
    public static void startMusicPlay(MusicActivity musicActivity) {
        if(mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        if(audioTrimBar != null) {
            audioTrimBar.post(runnable);
        }
    }

    public static void pauseMusicPlay(MusicActivity musicActivity) {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if(audioTrimBar != null) {
            audioTrimBar.removeCallbacks(runnable);
        }
    }

    public static void stopMusicPlay(MusicActivity musicActivity) {
        if(mMediaPlayer !=null) {
            mMediaPlayer.stop();
            // reset() returns the player to the idle state, so setMusicPlay must run again before
            // the next start.
            mMediaPlayer.reset();
        }
        if(audioTrimBar != null) {
            audioTrimBar.removeCallbacks(runnable);
        }
    }

    public static void releaseMusicPlay(MusicActivity musicActivity) {
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            // Nulling the field makes the other playback calls no-ops and lets the next
            // setMusicPlay create a fresh player.
            mMediaPlayer = null;
        }

        if(audioTrimBar != null) {
            audioTrimBar.removeCallbacks(runnable);
        }
    }

    public static void seekMusicPlay(MusicActivity musicActivity, int position) {
        if(mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * Throws NullPointerException if setMusicPlay has never run, because the reference is only
     * created there.
     */
    public static MusicActivity getMusicActivity() {
        return mMusicActivity.get();
    }


    private static AudioTrimBar audioTrimBar;

    public static void setMusicSeekBar(AudioTrimBar audioTrimBar) {
        SamcMusicUtil.audioTrimBar = audioTrimBar;
    }

    /**
     * Converts the position into a percentage of the duration; for example, 45000 ms into a 180000
     * ms track gives 25.0. The loop reposts itself while the position does not exceed the
     * duration, so it keeps running until pause, stop, release or track completion removes it.
     */
    static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(mMediaPlayer != null) {
                float Duration = mMediaPlayer.getDuration();
                float currentPosition = mMediaPlayer.getCurrentPosition();
                audioTrimBar.setCurrentPos((currentPosition * 100) / Duration);
                if(currentPosition <= Duration) {
                    audioTrimBar.post(this);
                }
            }
        }
    };

    /**
     * Sorts newest first by numeric date strings: isSelected 1 compares getDate_add, and any other
     * value compares getDate_modified. For dates 100 and 200, the item with 200 comes first
     * because compare returns 1 when o2 is larger. A value that is not a valid long throws
     * NumberFormatException out of the sort.
     */
    public static void sortMusicList(List<MusicItem> musicItemList, final int isSelected) {
        Collections.sort(musicItemList, new Comparator<MusicItem>() {
            @Override
            public int compare(MusicItem o1, MusicItem o2) {
                if(isSelected == 1) {
                    if (Long.parseLong(o2.getDate_add()) >
                            Long.parseLong(o1.getDate_add())) {
                        return 1;
                    } else if (Long.parseLong(o2.getDate_add()) <
                            Long.parseLong(o1.getDate_add())) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    if (Long.parseLong(o2.getDate_modified()) >
                            Long.parseLong(o1.getDate_modified())) {
                        return 1;
                    } else if (Long.parseLong(o2.getDate_modified()) <
                            Long.parseLong(o1.getDate_modified())) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }
}
