/*
 * Drives the split and trim screen over an editor that holds one clip, with EditorFlow building
 * the project, opening the screen and returning to the editor. The touch helpers turn fractions of
 * the clip's split into screen x positions and send finger-like drags to the trim view. The play
 * bar is grabbed near the top of that view, and the trim handles at their edge beside the trim
 * line. After each change the tests compare the clip's trim and split intervals, both in memory
 * and as stored for the project, and check which buttons the range enables.
 */
package com.dranoto.samc.splitandtrim;

import static com.dranoto.samc.editor.EditorFlow.app;
import static com.dranoto.samc.AppSteps.click;
import static com.dranoto.samc.editor.EditorFlow.stored;
import static com.dranoto.samc.editor.EditorFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dranoto.samc.ActivityStateConstant.SplitAndTrimState;
import com.dranoto.samc.R;
import com.dranoto.samc.editor.EditorFlow;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.StorageManagerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The split & trim screen, opened from the editor's trim button. */
@RunWith(RobolectricTestRunner.class)
public class SplitAndTrimTest {

    @org.junit.After
    public void afterEachTest() {
        // EditorFlow.afterTest runs after every test in this class, whether the test passed or
        // failed.
        EditorFlow.afterTest();
    }

    public static ActivityController<EditorActivity> editorWith(String... clips) throws Exception {
        // Opens a new movie project's editor, then adds the given clips from the gallery.
        ActivityController<EditorActivity> editor = EditorFlow.newMovieEditor();
        EditorFlow.addFromGallery(editor, clips);
        return editor;
    }

    /** Trim on the editor's current clip: the screen once its thumbnails are in and it is ready. */
    public static ActivityController<SplitAndTrimActivity> openTrim(ActivityController<EditorActivity> editor) throws Exception {
        click(editor.get(), R.id.btn_trim_video);
        ActivityController<SplitAndTrimActivity> controller = EditorFlow.openOver(editor);
        SplitAndTrimActivity trim = controller.get();
        // The screen counts as ready once the strip holds seven thumbnails and the state is
        // DEFAULT, and the tests touch it only after both hold.
        waitFor("the thumbnails", () -> trim.getTrimListView().getChildCount() == 7
                && trim.getCurrentState().getStateEnum() == SplitAndTrimState.DEFAULT);
        return controller;
    }

    /** x in the trim view of a fraction of the clip's split (the strip is centred on the screen), at or just past it. */
    public static float x(SplitAndTrimActivity trim, float fraction) {
        int strip = trim.getTrimListView().getWidth();
        // The strip is centred, so its left edge sits at half the leftover screen width. With a
        // 1080 px screen and a 960 px strip, left is 60, and fraction 0.25 gives 60 + 240 = 300.
        int left = (trim.getResources().getDisplayMetrics().widthPixels - strip) / 2;
        // Rounding up puts the touch at or just past the exact point, never before it.
        return (float) Math.ceil(left + strip * fraction);
    }

    /** Drags on the view (the trim view, the speed sections) from x0 to x1 at height y, as a finger does. */
    public static void drag(View view, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Five evenly spaced moves 20 ms apart, then up at 120 ms. Idling the looper lets the
        // screen finish handling the gesture before the test reads the result.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Moves the play bar (grabbed above the handles) to a fraction of the split. */
    public static void movePointer(SplitAndTrimActivity trim, float to) {
        // Starts from the play bar's current fraction and drags at y = 10, above the handles, so
        // the bar is moved rather than a handle.
        drag(trim.getTrimVideoView(), x(trim, trim.getTrimVideoView().getCurrentPositionPointer()), x(trim, to), 10);
    }

    public static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void stepTrimApplySplitCaptureAndPlayThenBackToTheEditor() throws Exception {
        EditorFlow.video("a.mp4", 120);
        ActivityController<EditorActivity> editorController = editorWith("a.mp4");
        EditorActivity editor = editorController.get();
        long projectId = app().getCurrentProject().getId();
        ActivityController<SplitAndTrimActivity> trimController = openTrim(editorController);
        SplitAndTrimActivity trim = trimController.get();
        assertEquals(trim.getString(R.string.txt_cut_and_trim), text(trim, R.id.txt_action_name));
        // At first the trim is the whole 4 s clip, so there is nothing to apply and the trim
        // button is off.
        assertEquals("00:00:04", text(trim, R.id.txt_trimtime));
        assertFalse(trim.getButtonTrim().isEnabled());

        // frame step forward and back
        click(trim, R.id.btn_trim_next);
        // The frame step finishes in the background, so the test waits for the capture time to
        // change.
        waitFor("the next frame", () -> app().getItemStore().getTimeUsForCapture() > 0);
        assertEquals(33333, app().getItemStore().getTimeUsForCapture(), 1);
        assertEquals("00:00:00.001", text(trim, R.id.txt_currenttime));
        click(trim, R.id.btn_trim_previous);
        waitFor("the previous frame", () -> app().getItemStore().getTimeUsForCapture() == 0);

        // trim in at 1 s and out at 3 s, then apply: the clip is 1..3 s
        movePointer(trim, 0.25f);
        assertEquals("00:00:01", text(trim, R.id.txt_currenttime));
        click(trim, R.id.btn_trimin);
        movePointer(trim, 0.75f);
        click(trim, R.id.btn_trimout);
        VideoItem clip = app().getCurrentProject().getCurrentEditVideoItem();
        assertEquals(1000, clip.getTrimInterval().getStartTimeMs(), 20);
        assertEquals(3000, clip.getTrimInterval().getEndTimeMs(), 20);
        // A trim from 1 to 3 s is 2 s long, and a changed trim enables the trim button.
        assertEquals("00:00:02", text(trim, R.id.txt_trimtime));
        assertTrue(trim.getButtonTrim().isEnabled());
        click(trim, R.id.btn_trim);
        waitFor("the new thumbnails", () -> trim.getTrimListView().getChildCount() == 7
                && trim.getCurrentState().getStateEnum() == SplitAndTrimState.DEFAULT);
        // Applying the trim makes the stored split interval equal to the trim, so from here on the
        // strip covers 1..3 s.
        assertEquals(clip.getTrimInterval().getStartTimeMs(), stored(projectId).get(0).getSplitInterval().getStartTimeMs());
        assertEquals(clip.getTrimInterval().getEndTimeMs(), stored(projectId).get(0).getSplitInterval().getEndTimeMs());

        // play, then pause
        click(trim, R.id.btn_trim_play);
        // Play switches the state to PLAY_PREVIEW at once. The button is re-enabled only once the
        // preview has started, so the second tap waits for that.
        assertEquals(SplitAndTrimState.PLAY_PREVIEW, trim.getCurrentState().getStateEnum());
        waitFor("the preview to start", () -> trim.getButtonPlayPause().isEnabled());
        click(trim, R.id.btn_trim_play);
        assertEquals(SplitAndTrimState.DEFAULT, trim.getCurrentState().getStateEnum());
        waitFor("the engine to stop", () -> trim.getButtonPlayPause().isEnabled());

        // split in the middle: two clips of 1 s
        movePointer(trim, 0.5f);
        assertTrue(trim.getButtonSplit().isEnabled());
        click(trim, R.id.btn_split);
        waitFor("the split", () -> trim.getVideoClipsThumbnails().getChildCount() == 2 && stored(projectId).size() == 2);
        List<VideoItem> clips = stored(projectId);
        // The two clips meet at the cut: the first ends where the second starts, at about 2000 ms.
        assertEquals(clips.get(0).getTrimInterval().getEndTimeMs(), clips.get(1).getTrimInterval().getStartTimeMs());
        assertEquals(2000, clips.get(1).getTrimInterval().getStartTimeMs(), 40);

        // capture the still shown
        waitFor("the screen", () -> trim.getCurrentState().getStateEnum() == SplitAndTrimState.DEFAULT);
        click(trim, R.id.btn_capture);
        waitFor("the saved toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(
                trim.getString(R.string.txt_video_frame_saved_to_my_album)));
        assertEquals(1, StorageManagerUtil.getOutputFolder(trim).list((dir, name) -> name.endsWith(".jpg")).length);

        // back: the editor shows both clips
        click(trim, R.id.btn_back);
        EditorFlow.back(trimController, editorController);
        waitFor("the editor's timeline", () -> editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 2);
        // Two clips of 1 s each make a total of 2 s.
        assertEquals("00:00:02", ((TextView) editor.findViewById(R.id.txt_totaltime)).getText().toString());
    }

    /** Drags the in (left) or out (right) handle of the trim view from one fraction to another. */
    public static void dragHandle(SplitAndTrimActivity trim, boolean in, float from, float to) {
        // The touch is placed half a handle width outside the trim line, to the left for the in
        // handle and to the right for the out handle, so it lands on the handle. It is sent at the
        // view's vertical middle.
        int width = trim.getResources().getDrawable(in ? R.drawable.handle_trim_in : R.drawable.handle_trim_out).getMinimumWidth();
        float x = x(trim, from) + (in ? -width / 2f : width / 2f);
        drag(trim.getTrimVideoView(), x, x(trim, to), trim.getTrimVideoView().getHeight() / 2f);
    }

    @Test
    public void trimKeepsAtLeast1200msAndTheTrimButtonsFollowTheRange() throws Exception {
        EditorFlow.video("a.mp4", 120);
        ActivityController<EditorActivity> editor = editorWith("a.mp4");
        SplitAndTrimActivity trim = openTrim(editor).get();
        VideoItem clip = app().getCurrentProject().getCurrentEditVideoItem();

        // the in handle dragged almost to the end stops a second before the out handle; the trim keeps 1.2 s
        dragHandle(trim, true, 0f, 0.95f);
        // Dragging the in handle to 0.95, that is 3.8 s, stops at 2800 ms, 1200 ms before the 4000
        // ms end, and the stored row matches.
        assertEquals(4000, clip.getTrimInterval().getEndTimeMs());
        assertEquals(2800, clip.getTrimInterval().getStartTimeMs());
        assertEquals(2800, stored(app().getCurrentProject().getId()).get(0).getTrimInterval().getStartTimeMs());
        // 1.2 s is shown in whole seconds.
        assertEquals("00:00:01", text(trim, R.id.txt_trimtime));
        assertTrue(trim.getButtonTrim().isEnabled());
        assertFalse(trim.getTrimInButton().isEnabled());
        // At the minimum length, the trim in and trim out buttons are both disabled.
        assertFalse(trim.getTrimOutButton().isEnabled());

        // back to the start: the whole clip again, nothing to apply
        dragHandle(trim, true, trim.getTrimVideoView().getTrimLeft(), 0f);
        assertEquals(0, clip.getTrimInterval().getStartTimeMs());
        // Back at the full clip, there is again nothing to apply.
        assertFalse(trim.getButtonTrim().isEnabled());

        // out at the play bar (0.4 s): the handle keeps a second after the in handle, the trim 1.2 s
        movePointer(trim, 0.1f);
        // 0.1 of 4 s is 0.4 s, but trim out sets the end to 1200 ms, the minimum after a start of
        // 0.
        click(trim, R.id.btn_trimout);
        assertEquals(0, clip.getTrimInterval().getStartTimeMs());
        assertEquals(1200, clip.getTrimInterval().getEndTimeMs());
    }

    @Test
    public void splitNeedsASecondOnBothSidesOfThePlayBarWithinTheTrim() throws Exception {
        EditorFlow.video("a.mp4", 120);
        ActivityController<EditorActivity> editor = editorWith("a.mp4");
        SplitAndTrimActivity trim = openTrim(editor).get();
        long projectId = app().getCurrentProject().getId();

        movePointer(trim, 0.5f);
        // 0.5 is 2 s, so the trim becomes 2..4 s.
        click(trim, R.id.btn_trimin); // trim 2..4 s
        movePointer(trim, 0.7f); // 0.8 s after the trim start
        assertFalse(trim.getButtonSplit().isEnabled());
        // Swiping down on the preview also tries a split. With split off, it shows the too-short
        // toast and stores no second clip.
        EditorFlow.swipeDown(trim.getFramePreview());
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(
                trim.getString(R.string.txt_too_short_to_cut)));
        assertEquals(1, stored(projectId).size());

        movePointer(trim, 0.76f); // 1.04 s after the trim start, 0.96 s before its end
        // 1.04 s after the start is enough, but 0.96 s before the end is not, so split stays off.
        assertFalse(trim.getButtonSplit().isEnabled());

        dragHandle(trim, true, trim.getTrimVideoView().getTrimLeft(), 0f); // trim 0..4 s
        // With the trim back at 0..4 s, 0.26 is 1.04 s, a second clear of both ends, so the split
        // lands near 1040 ms.
        movePointer(trim, 0.26f);
        assertTrue(trim.getButtonSplit().isEnabled());
        EditorFlow.swipeDown(trim.getFramePreview());
        waitFor("the split", () -> stored(projectId).size() == 2);
        assertEquals(1040, stored(projectId).get(1).getTrimInterval().getStartTimeMs(), 20);
    }

    @Test
    public void backCommitsTheTrimAndTheEditorThenSplitsWithinIt() throws Exception {
        EditorFlow.video("a.mp4", 120);
        ActivityController<EditorActivity> editorController = editorWith("a.mp4");
        EditorActivity editor = editorController.get();
        long projectId = app().getCurrentProject().getId();
        ActivityController<SplitAndTrimActivity> trimController = openTrim(editorController);
        SplitAndTrimActivity trim = trimController.get();
        movePointer(trim, 0.25f);
        // The trim is only marked here, not applied with the trim button.
        click(trim, R.id.btn_trimin); // 1..4 s, not applied: Back commits it
        click(trim, R.id.btn_back);
        EditorFlow.back(trimController, editorController);
        waitFor("the editor's timeline", () -> editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 1);
        VideoItem clip = stored(projectId).get(0);
        // Back applied it: the stored split start equals the trim start, at about 1000 ms.
        assertEquals(clip.getTrimInterval().getStartTimeMs(), clip.getSplitInterval().getStartTimeMs());
        assertEquals(1000, clip.getSplitInterval().getStartTimeMs(), 20);

        // 0.6 s into the trimmed clip is too close to its start; 1.5 s is fine
        com.dranoto.samc.editor.EditorTest.scrollTo(editor, 0, 0.2f);
        assertFalse(editor.getButtonSplit().isEnabled());
        com.dranoto.samc.editor.EditorTest.scrollTo(editor, 0, 0.5f);
        assertTrue(editor.getButtonSplit().isEnabled());
        click(editor, R.id.btn_split);
        waitFor("the split", () -> stored(projectId).size() == 2 && editor.getButtonRemoveVideo().isEnabled());
        List<VideoItem> clips = stored(projectId);
        long cut = clips.get(0).getTrimInterval().getEndTimeMs();
        // The cut sits 1500 ms into the trimmed clip. The first clip keeps the old start, both
        // clips' trim and split meet at the cut, and the second still ends at 4000 ms.
        assertEquals(clip.getTrimInterval().getStartTimeMs() + 1500, cut, 20);
        assertEquals(clip.getTrimInterval().getStartTimeMs(), clips.get(0).getTrimInterval().getStartTimeMs());
        assertEquals(cut, clips.get(0).getSplitInterval().getEndTimeMs());
        assertEquals(cut, clips.get(1).getTrimInterval().getStartTimeMs());
        assertEquals(cut, clips.get(1).getSplitInterval().getStartTimeMs());
        assertEquals(4000, clips.get(1).getTrimInterval().getEndTimeMs());
        assertEquals(4000, clips.get(1).getSplitInterval().getEndTimeMs());
    }
}
