/*
 * Exercises the music screen end to end. Songs are written into the emulated Music folder, and the
 * editor's add-music button opens the screen. The tests then tap rows, press play, move the mix
 * slider and drag the trim bar the way a finger would. After each step they read the choice back
 * from the database through storedMusic rather than trusting the views. Finally the screen's
 * result is handed to the editor by hand, to see what the editor keeps.
 */
package com.dranoto.samc.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranoto.host.Host;
import com.dranoto.samc.AppSteps;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.view.AudioTrimBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The music screen: device audio, choose, preview, trim and mix, Done / Back; its rules. */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    /** AudioTrimBar's margin left and right of its bar, px. */
    private static final int BAR_MARGIN = 50;

    private static File music() {
        Host.install();
        // Host.install() is called before the external storage directory is read, and the returned
        // folder is where the tests drop their audio files.
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /** Opens the music screen from the editor's add-music button and waits for the device's songs. */
    private static MusicActivity openMusic(Activity editor, int songs) throws Exception {
        AppSteps.click(editor, R.id.btn_add_music);
        MusicActivity screen = Host.openNext(editor);
        ListView list = screen.getMusicListView();
        // The list is polled for up to 10 s until it holds exactly the expected count, so a stray
        // extra entry makes the wait time out.
        AppSteps.waitFor(songs + " songs", 10000, () -> list.getAdapter().getCount() == songs);
        // Lays the list out so getChildAt returns row views.
        AppSteps.layOut(list);
        return screen;
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.txt_music_title)).getText().toString();
    }

    private static void tapSong(ListView list, int position) {
        // The position is also passed as the row id. The list is laid out again afterwards so the
        // chosen row shows its expanded controls.
        list.performItemClick(list.getChildAt(position), position, position);
        AppSteps.layOut(list);
    }

    /** The project's music row as stored in the database. */
    private static MusicItem storedMusic(Activity activity) {
        SamcApplication app = (SamcApplication) activity.getApplication();
        // A fresh Project with only the id set is loaded from the database, so the result is what
        // was saved, not the screen's in-memory choice. A null result means no music row is
        // stored.
        Project stored = new Project();
        stored.setId(app.getCurrentProject().getId());
        app.getProjectService().loadMusicItems(stored);
        return stored.getSelectedMusicItem();
    }

    /** Drags on the trim bar from one point of the bar (0..1) to another, as a finger would. */
    private static void drag(AudioTrimBar bar, float fromX, float to) {
        // The bar is drawn once into a throwaway bitmap before any touch, so whatever it works out
        // while drawing is in place when the touches arrive.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        float y = bar.getHeight() / 2f;
        // Maps a fraction of the bar to pixels inside the margins. With a 1080 px wide bar, 0.6
        // gives 50 + 0.6 × 980 = 638.
        float toX = BAR_MARGIN + to * (bar.getWidth() - 2 * BAR_MARGIN);
        long t = SystemClock.uptimeMillis();
        // Down at the start point, one move at 50 ms and up at 100 ms, all on the bar's vertical
        // middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static float seekX(AudioTrimBar bar) {
        // getCurrentPos is treated as a percentage, hence the division by 100.
        return BAR_MARGIN + bar.getCurrentPos() * (bar.getWidth() - 2 * BAR_MARGIN) / 100;
    }

    private static float trimHandleX(AudioTrimBar bar) {
        // Same mapping for the trim start, then 8 px further left, so the touch lands on the trim
        // handle rather than on the play position.
        return BAR_MARGIN + bar.getTrimStart() * (bar.getWidth() - 2 * BAR_MARGIN) / 100 - 8;
    }

    @Test
    public void chooseASongPreviewTrimAndMixItThenDoneShowsItInTheEditor() throws Exception {
        File music = music();
        AppSteps.writeMp3(new File(music, "Beta.mp3"), 8);
        AppSteps.writeMp3(new File(music, "Alpha.mp3"), 20);
        // openMusic waits for exactly two songs, so the empty wav file must not be listed.
        new File(music, "gamma.wav").createNewFile();
        ActivityController<EditorActivity> shown = AppSteps.openEditorController();
        EditorActivity editor = shown.get();
        MusicActivity screen = openMusic(editor, 2);
        // The editor is paused while the music screen covers it, and it is resumed only after it
        // has been given the result.
        shown.pause();
        ListView list = screen.getMusicListView();
        assertEquals("Alpha", title(list, 0));
        assertEquals("Beta", title(list, 1));
        assertEquals("00:20", ((TextView) list.getChildAt(0).findViewById(R.id.txt_music_duration)).getText().toString());
        // A row's play control stays hidden until that song is chosen.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_play_pause).getVisibility());

        tapSong(list, 0);
        View row = list.getChildAt(0);
        CheckBox play = row.findViewById(R.id.btn_play_pause);
        AudioTrimBar bar = row.findViewById(R.id.music_play_seekbar);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btn_play_pause).getVisibility());
        MusicItem stored = storedMusic(screen);
        assertEquals("Alpha", stored.getTitle());
        assertEquals(0, stored.getTrimInterval().getStartTimeMs());
        // A newly chosen song is stored untrimmed, from 0 to its full 20000 ms.
        assertEquals(20000, stored.getTrimInterval().getEndTimeMs());

        // preview: the play position moves along the bar while it plays (its updates repost themselves)
        play.performClick();
        // Five seconds of a 20 s song is 25 % of the bar. Main-looper tasks are then run one at a
        // time, at most ten, until the position leaves 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        for (int i = 0; i < 10 && bar.getCurrentPos() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(25f, bar.getCurrentPos(), 1f);
        play.performClick();
        AppSteps.layOut(list);
        assertFalse(play.isChecked());

        // mix: the slider runs opposite to the music volume
        ((SeekBar) row.findViewById(R.id.music_sound_setting)).setProgress(30);
        // Slider value 30 is stored as volume 70, that is 100 minus the slider.
        assertEquals(70, storedMusic(screen).getMusicVolume());

        // trim: move the play position to 60 %, then the trim handle to 40 %
        drag(bar, seekX(bar), 0.6f);
        drag(bar, trimHandleX(bar), 0.4f);
        assertEquals(40f, bar.getTrimStart(), 1f);
        stored = storedMusic(screen);
        // The trim handle at 40 % of 20 s gives a start of 8000 ms, allowed 200 ms for pixel
        // rounding, while the end stays at 20000.
        assertEquals(8000, stored.getTrimInterval().getStartTimeMs(), 200);
        assertEquals(20000, stored.getTrimInterval().getEndTimeMs());

        AppSteps.click(screen, R.id.btn_done);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is delivered to the editor by hand before it resumes, and only then does the
        // editor show the chosen title.
        shadowOf(editor).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        shown.resume();
        assertEquals("Alpha", editor.getMusicTitle().getText().toString());
    }

    @Test
    public void trimKeepsFiveSecondsSortingPicksTheShownSongAndShortSongsAreRefused() throws Exception {
        File music = music();
        File alpha = AppSteps.writeMp3(new File(music, "Alpha.mp3"), 20);
        File beta = AppSteps.writeMp3(new File(music, "Beta.mp3"), 3);
        // Alpha's file is dated one day back, so sorting by recent puts Beta first.
        alpha.setLastModified(System.currentTimeMillis() - 86400000L);
        ActivityController<EditorActivity> shown = AppSteps.openEditorController();
        EditorActivity editor = shown.get();
        MusicActivity screen = openMusic(editor, 2);
        shown.pause();
        ListView list = screen.getMusicListView();

        tapSong(list, 0);
        AudioTrimBar bar = list.getChildAt(0).findViewById(R.id.music_play_seekbar);
        // Both the play position and the trim handle are dragged to the very end of the bar.
        drag(bar, seekX(bar), 1f);
        drag(bar, trimHandleX(bar), 1f);
        MusicItem stored = storedMusic(screen);
        // The trim start stops at 15000 ms, that is 20000 − 5000, so five seconds always remain.
        assertEquals("at least 5 s stay", 15000, stored.getTrimInterval().getStartTimeMs());
        assertEquals(20000, stored.getTrimInterval().getEndTimeMs());

        // sorted by "recent" the newer song comes first, and tapping it chooses it, untrimmed
        Spinner sort = screen.findViewById(R.id.view_spinner);
        // The false argument selects the entry without animating.
        sort.setSelection(2, false);
        AppSteps.layOut(sort);
        AppSteps.layOut(list);
        assertEquals("Beta", title(list, 0));
        tapSong(list, 0);
        stored = storedMusic(screen);
        assertEquals("Beta", stored.getTitle());
        // Choosing another song stores it untrimmed, and the play control moves to its row.
        assertEquals(0, stored.getTrimInterval().getStartTimeMs());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_play_pause).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btn_play_pause).getVisibility());

        // Back keeps the choice; the editor refuses a song shorter than 5 s and drops it
        AppSteps.click(screen, R.id.btn_back);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Beta is 3 s long, under the 5 s minimum. After a cancelled return the editor shows a
        // toast, and neither the database nor the item store keeps the song.
        shadowOf(editor).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
        shown.resume();
        assertEquals(editor.getString(R.string.txt_at_least_5secs_of_music_is_needed), ShadowToast.getTextOfLatestToast());
        assertNull(storedMusic(editor));
        assertNull(editor.getSamcApplication().getItemStore().getCurrentProjectMusicItem());
    }
}
