/*
 * Robolectric tests for the movie editor's timeline and preview. Each test writes clips through
 * EditorFlow, opens a new movie editor and adds clips from the gallery. It then drives the
 * timeline by scrolling, tapping, long-pressing and dispatching drag events. Assertions compare
 * the editor's state enum, the time texts, the project's clips in memory and the rows stored under
 * the project id. Every helper that changes a view idles the main looper, so posted layout and
 * callbacks run before anything is checked.
 */
package com.dranoto.samc.editor;

import static com.dranoto.samc.editor.EditorFlow.app;
import static com.dranoto.samc.AppSteps.click;
import static com.dranoto.samc.editor.EditorFlow.stored;
import static com.dranoto.samc.editor.EditorFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;

import com.dranoto.samc.ActivityStateConstant.EditorState;
import com.dranoto.samc.R;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.StorageManagerUtil;
import com.dranoto.samc.view.TimelineItemVew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The editor from the new movie project button: add, navigate, reorder, preview, edit, capture. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @org.junit.After
    public void afterEachTest() {
        EditorFlow.afterTest();
    }

    /**
     * Keeps only file names, so list equality checks the clip order whatever folder the clips are
     * in.
     */
    private static List<String> names(List<VideoItem> items) {
        List<String> out = new ArrayList<>();
        for (VideoItem item : items) {
            out.add(new File(item.getVideoPath()).getName());
        }
        return out;
    }

    private static String text(EditorActivity editor, int id) {
        return ((android.widget.TextView) editor.findViewById(id)).getText().toString();
    }

    /** Moves the timeline so that the centre play bar lies at factor of clip index, as a swipe does. */
    public static void scrollTo(EditorActivity editor, int index, float factor) {
        // Scroll x is the clip's left plus factor times its width. A clip at left 300 with width
        // 200 and factor 0.5 scrolls to 400.
        View clip = editor.getViewTimeline().getFrameTimelineItems().getChildAt(index);
        editor.getViewTimeline().scrollTo((int) (clip.getLeft() + clip.getWidth() * factor), 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The event is built with only an action and coordinates and sent from the root, so whatever
     * drag handling the editor has under that root receives it.
     */
    private static void drag(View root, int action, float x, float y) {
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addVideosFromTheGalleryNavigateTheTimelineAndDragToReorder() throws Exception {
        EditorFlow.video("a.mp4", 30);
        EditorFlow.video("b.mp4", 90);
        EditorFlow.video("c.mp4", 30);
        EditorFlow.video("d.mp4", 30);
        ActivityController<EditorActivity> controller = EditorFlow.newMovieEditor();
        EditorActivity editor = controller.get();
        // With no clips the editor is EMPTY. Adding clips moves it to DEFAULT.
        assertEquals(EditorState.EMPTY, editor.getCurrentState().getStateEnum());

        EditorFlow.addFromGallery(controller, "a.mp4", "b.mp4", "c.mp4");
        assertEquals(EditorState.DEFAULT, editor.getCurrentState().getStateEnum());
        long projectId = app().getCurrentProject().getId();
        assertEquals(List.of("a.mp4", "b.mp4", "c.mp4"), names(stored(projectId)));
        // The total of 00:00:05 is a's 1 s, b's 3 s and c's 1 s. The 3000 ms end of b's trim is
        // its full length.
        assertEquals(3000, stored(projectId).get(1).getTrimInterval().getEndTimeMs());
        assertEquals("00:00:05", text(editor, R.id.txt_totaltime));

        // swipe to the middle of b: b is the current clip, 1 s + 1.5 s into the movie
        scrollTo(editor, 1, 0.5f);
        assertEquals(1, app().getCurrentProject().getCurrentIndex());
        assertTrue(editor.getViewTimeline().getTimelineItemVewAt(1).isSelected());
        assertFalse(editor.getViewTimeline().getTimelineItemVewAt(0).isSelected());
        // 2.5 s shows as 00:00:02, so the current time text drops the fraction.
        assertEquals("00:00:02", text(editor, R.id.txt_currenttime));

        // tap c: the pointer goes to its start
        editor.getViewTimeline().getTimelineItemVewAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, editor.getViewTimeline().getCurrentPointer().index);
        assertEquals(0f, editor.getViewTimeline().getCurrentPointer().factor, 0f);
        // The start of c is a's 1 s plus b's 3 s, which is 4 s.
        assertEquals("00:00:04", text(editor, R.id.txt_currenttime));

        // long-press a and drag it past c: the new order is saved
        scrollTo(editor, 0, 0f);
        TimelineItemVew a = editor.getViewTimeline().getTimelineItemVewAt(0);
        assertTrue(a.performLongClick());
        View root = editor.getFrameEditorRoot();
        // y is the timeline's vertical middle in root coordinates. The x values add centre to
        // child offsets: the drag starts over the middle of a and ends three quarters into c, past
        // c's middle, which puts a after c.
        float y = editor.getViewTimeline().getY() + editor.getViewTimeline().getHeight() / 2f;
        float centre = editor.getViewTimeline().getWidth() / 2f;
        View c = editor.getViewTimeline().getTimelineItemVewAt(2);
        drag(root, android.view.DragEvent.ACTION_DRAG_STARTED, centre + a.getWidth() / 2f, y);
        drag(root, android.view.DragEvent.ACTION_DRAG_LOCATION, centre + c.getLeft() + c.getWidth() * 0.75f, y);
        drag(root, android.view.DragEvent.ACTION_DRAG_ENDED, centre + c.getLeft() + c.getWidth() * 0.75f, y);
        // The new order must agree in memory, in the stored rows and in the child views. The view
        // at slot 2 must now hold a.
        assertEquals(List.of("b.mp4", "c.mp4", "a.mp4"), names(app().getCurrentProject().getVideoItems()));
        assertEquals(List.of("b.mp4", "c.mp4", "a.mp4"), names(stored(projectId)));
        assertEquals("a.mp4", new File(((TimelineItemVew) editor.getViewTimeline().getFrameTimelineItems()
                .getChildAt(2)).getClipItem().getVideoPath()).getName());

        // the timeline settles after the drop; with c current, d goes into the slot after it: a moves up, each
        // row keeps its slot
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        scrollTo(editor, 1, 0.5f);
        EditorFlow.addFromGallery(controller, "d.mp4");
        List<VideoItem> rows = stored(projectId);
        assertEquals(List.of("b.mp4", "c.mp4", "d.mp4", "a.mp4"), names(rows));
        // Stored indexes must equal list positions 0 to 3, with no gaps or repeats after the move
        // and the insert.
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i, rows.get(i).getIndex());
        }
    }

    @Test
    public void previewPlaysToTheEndPausesAndSeeksToAStill() throws Exception {
        EditorFlow.video("a.mp4", 30);
        EditorFlow.video("b.mp4", 60);
        ActivityController<EditorActivity> controller = EditorFlow.newMovieEditor();
        EditorActivity editor = controller.get();
        EditorFlow.addFromGallery(controller, "a.mp4", "b.mp4");
        android.widget.CheckBox play = editor.getButtonPlayPause();

        // play from the start: the engine gets both clips back to back and plays to the end, then the editor stops
        click(editor, R.id.btn_play_pause);
        assertEquals(EditorState.PLAY_PREVIEW, editor.getCurrentState().getStateEnum());
        // The wait needs both the DEFAULT state and an enabled button before the unchecked state
        // is checked.
        waitFor("the preview to end", () -> editor.getCurrentState().getStateEnum() == EditorState.DEFAULT
                && play.isEnabled());
        assertFalse(play.isChecked());
        // at the end the play bar goes back to the start
        waitFor("the rewind", () -> editor.getViewTimeline().getCurrentPointer().index == 0
                && editor.getViewTimeline().getCurrentPointer().factor == 0);
        // The engine got both clips. b sits in the edit list from 1000 to 3000 ms, straight after
        // a's first second.
        com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] media = EditorFlow.engineMedia();
        assertEquals(2, media.length);
        assertEquals(0, media[1].edlInterval.startTimeMSec - 1000);
        assertEquals(3000, media[1].edlInterval.endTimeMSec);

        // play again and pause at once: the editor is back in its default state and the engine stops
        click(editor, R.id.btn_play_pause);
        waitFor("the preview to start", () -> play.isEnabled());
        assertTrue(play.isChecked());
        click(editor, R.id.btn_play_pause);
        // Pausing switches the state at once. The button is enabled again only once the engine has
        // stopped, so that part is waited for.
        assertEquals(EditorState.DEFAULT, editor.getCurrentState().getStateEnum());
        waitFor("the engine to stop", () -> play.isEnabled());
        assertFalse(play.isChecked());

        // swipe to the middle of b: its frame at 1 s is shown and kept for capture
        app().getItemStore().setTimeUsForCapture(-1);
        scrollTo(editor, 1, 0.5f);
        waitFor("the still", () -> app().getItemStore().getTimeUsForCapture() >= 0);
        // The middle of b's 2 s is 1 s into b, 1 000 000 µs give or take 34 000. Adding a's 1 s
        // makes the movie time 00:00:02.
        assertEquals(1000000, app().getItemStore().getTimeUsForCapture(), 34000);
        assertEquals("00:00:02", text(editor, R.id.txt_currenttime));
    }
}
