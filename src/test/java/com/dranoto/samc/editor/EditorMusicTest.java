/*
 * Robolectric test that drives the editor's music panel from first pick to removal, checking the
 * views, the music row stored for the project and the playback state. It writes one video and two
 * songs through EditorFlow, opens a new movie editor with the video, then goes through the steps
 * in a fixed order: pick, edit and pause, trim, play, mix, change, remove. The playback state is
 * read from the MediaPlayer kept in a static field of SamcUtil. pickMusic, player and drag are the
 * helpers each step uses.
 */
package com.dranoto.samc.editor;

import static com.dranoto.samc.editor.EditorFlow.app;
import static com.dranoto.samc.AppSteps.click;
import static com.dranoto.samc.editor.EditorFlow.storedMusic;
import static com.dranoto.samc.editor.EditorFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.AudioTrimBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Music in the editor: add and change it, trim its start, play and pause it, mix the volume, remove it. */
@RunWith(RobolectricTestRunner.class)
public class EditorMusicTest {

    /**
     * JUnit calls this after every test, even when an assertion has thrown, so the EditorFlow
     * teardown always runs.
     */
    @org.junit.After
    public void afterEachTest() {
        EditorFlow.afterTest();
    }

    /** Add music (or the music's thumbnail): in the music screen tap the song with that title and press Done. */
    static void pickMusic(ActivityController<EditorActivity> editor, int button, String title) throws Exception {
        // The editor button starts the music screen, and openOver hands back that screen's
        // controller so it can be driven and later closed back onto the editor.
        click(editor.get(), button);
        ActivityController<MusicActivity> controller = EditorFlow.openOver(editor);
        MusicActivity music = controller.get();
        ListView list = music.getMusicListView();
        // The adapter fills in after the screen opens, so the list is polled until both songs
        // written by the test are there.
        waitFor("the music list", () -> list.getAdapter().getCount() >= 2);
        // If no row has the title, position stays -1. If two rows share it, the loop keeps the
        // last one.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MusicItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                position = i;
            }
        }
        // performItemClick needs the row's view, so one is built from the adapter. Idling the main
        // looper then runs what the click posted, before Done is pressed.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
        click(music, R.id.btn_done);
        EditorFlow.back(controller, editor);
    }

    /**
     * Reads SamcUtil's private static mMediaPlayer by reflection. It returns the ShadowMediaPlayer
     * state, or null when no player exists yet.
     */
    static ShadowMediaPlayer.State player() {
        MediaPlayer player = ReflectionHelpers.getStaticField(SamcUtil.class, "mMediaPlayer");
        return player == null ? null : ((ShadowMediaPlayer) Shadow.extract(player)).getState();
    }

    /** A finger drags on the trim bar from x0 to x1 (x from the bar's start, at its middle height). */
    static void drag(AudioTrimBar bar, float x0, float x1) {
        // The bar is drawn first so it has a size. Every event shares the down time t and comes 20
        // ms after the one before: down at x0, move to the midpoint, move to x1, up at x1. The bar
        // therefore sees one continuous gesture.
        EditorFlow.draw(bar);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addTrimPlayMixChangeAndRemoveMusic() throws Exception {
        EditorFlow.video("a.mp4", 30);
        EditorFlow.music("first.mp3", 20);
        EditorFlow.music("second.mp3", 12);
        ActivityController<EditorActivity> controller = EditorFlow.newMovieEditor();
        EditorActivity editor = controller.get();
        EditorFlow.addFromGallery(controller, "a.mp4");
        // The id is read once the video is in, when a current project exists. Every storedMusic
        // lookup below uses it.
        long projectId = app().getCurrentProject().getId();

        pickMusic(controller, R.id.btn_add_music, "first");
        assertEquals("first", ((TextView) editor.findViewById(R.id.txt_music_title)).getText().toString());
        assertEquals("00:20", ((TextView) editor.findViewById(R.id.txt_music_duration)).getText().toString());
        assertEquals(View.VISIBLE, editor.getAudioTrimBar().getVisibility());
        assertTrue(storedMusic(projectId).getData().endsWith("first.mp3"));

        // edit: the music starts; pause it
        editor.getButtonEditMusic().performClick();
        // Pressing edit starts the music at once. A checked play/pause button means it is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, player());
        assertTrue(editor.getPlayPauseMusicButton().isChecked());
        editor.getPlayPauseMusicButton().performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player());
        // Advancing the main looper by 100 ms runs delayed work posted by play and pause before
        // the drags begin.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);

        // trim: move the play head to 60 %, then the trim handle to 50 %: the music starts at 10 s
        AudioTrimBar bar = editor.getAudioTrimBar();
        // The drags treat x = 50 as the start of the track, so 100 px are taken off for the two
        // ends. For a 600 px bar, width is 500: the play head goes to 350 and the handle to
        // ceil(300) = 300.
        int width = bar.getWidth() - 100;
        drag(bar, 50, 50 + width * 0.6f);
        Drawable handle = editor.getResources().getDrawable(R.drawable.music_trim_left_normal_big);
        // The handle drag starts half the left handle's drawable width before x = 50, so the touch
        // lands on the handle. ceil keeps the target from falling short of 50 %, and 50 % of the
        // 20 s song is the 10 000 ms checked within 100 ms.
        drag(bar, 50 - handle.getIntrinsicWidth() / 2f, (float) Math.ceil(50 + width * 0.5f));
        assertEquals(10000, storedMusic(projectId).getTrimInterval().getStartTimeMs(), 100);
        // Only the start was moved, so the end of the trim stays at the full duration.
        assertEquals(storedMusic(projectId).getDuration(), storedMusic(projectId).getTrimInterval().getEndTimeMs());

        // play it, pause, close the editing
        editor.getPlayPauseMusicButton().performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player());
        editor.getPlayPauseMusicButton().performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player());
        // A second tap on edit closes the editing panel. Idling then lets its posted work run
        // before the mix.
        editor.getButtonEditMusic().performClick();
        ShadowLooper.idleMainLooper();

        // mix: the slider at 30 gives the music 70 % volume
        editor.getViewAudioBalance().setProgress(30);
        ShadowLooper.idleMainLooper();
        // Music volume is 100 minus the slider value: 30 gives 70.
        assertEquals(70, storedMusic(projectId).getMusicVolume());

        // change: tap the music's thumbnail and take the other song
        pickMusic(controller, R.id.music_thumbnail, "second");
        // Changing the song replaces the stored row's data but keeps the same project id.
        assertEquals("second", ((TextView) editor.findViewById(R.id.txt_music_title)).getText().toString());
        assertTrue(storedMusic(projectId).getData().endsWith("second.mp3"));

        // remove
        click(editor, R.id.btn_remove_music);
        // Removing clears both the stored row and the item store's current music. The trim bar is
        // hidden and the button goes back to its add label, while the project itself stays.
        assertNull(storedMusic(projectId));
        assertNull(app().getItemStore().getCurrentProjectMusicItem());
        assertEquals(View.GONE, editor.getAudioTrimBar().getVisibility());
        assertEquals(editor.getString(R.string.txt_add_music), editor.getButtonAddMusic().getText().toString());
        assertFalse(app().getCurrentProject() == null);
    }
}
