/*
 * Tests the speed screen, which holds sections of a clip played at another speed, opened from the
 * editor. Each test builds an editor over a generated clip, opens the speed screen over it and
 * drives it through helpers. These helpers turn the speed wheel, tap the strip to move the play
 * bar and drag a section's end handle. Results are checked in three places: the sections stored
 * for the clip, the total-time label and the media handed to the playback engine. Views are
 * redrawn after each step because the wheel and the segment view read their state when drawn.
 * EditorFlow.afterTest runs after every test.
 */
package com.dranoto.samc.timeremap;

import static com.dranoto.samc.editor.EditorFlow.app;
import static com.dranoto.samc.AppSteps.click;
import static com.dranoto.samc.editor.EditorFlow.storedSpeeds;
import static com.dranoto.samc.editor.EditorFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.samc.ActivityStateConstant.TimeRemapState;
import com.dranoto.samc.R;
import com.dranoto.samc.editor.EditorFlow;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.TimeRemap.TimeRemapType;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.SplitAndTrimTest;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.timeremap.activity.TimeRemapActivity;
import com.dranoto.samc.view.MultiSegmentView;
import com.dranoto.samc.view.SpeedSelectorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The speed screen, opened from the editor's speed button. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTest {

    /**
     * Lets EditorFlow clean up after each test so nothing carries over into the next one.
     */
    @org.junit.After
    public void afterEachTest() {
        EditorFlow.afterTest();
    }

    static ActivityController<TimeRemapActivity> openSpeed(ActivityController<EditorActivity> editor) throws Exception {
        click(editor.get(), R.id.btn_timeremap);
        ActivityController<TimeRemapActivity> controller = EditorFlow.openOver(editor);
        TimeRemapActivity speed = controller.get();
        // The screen counts as ready when the strip shows 7 children and the state is DEFAULT. The
        // segment view is then drawn once so it has a layout for touches.
        waitFor("the speed screen", () -> speed.getTimeRemapListView().getChildCount() == 7
                && speed.getCurrentState().getStateEnum() == TimeRemapState.DEFAULT);
        EditorFlow.draw(speed.getViewSpeedSegment());
        return controller;
    }

    /** Turns the speed wheel until speed is on the selection line (the wheel reads it when drawn). */
    static void chooseSpeed(TimeRemapActivity speed, TimeRemapType type) {
        SpeedSelectorView wheel = speed.getViewSpeedSelector();
        LinearLayout list = wheel.findViewById(R.id.timeremap_value_list);
        // Wheel rows are offset by one from the enum order, so a type with ordinal o is child o +
        // 1.
        View row = list.getChildAt(type.ordinal() + 1);
        // Scrolls the wheel so the row's centre sits 1.5 row heights below the top. For 100 px
        // rows, a row spanning 300 to 400 has its centre at 350, so the wheel scrolls to 350 − 150
        // = 200.
        wheel.scrollTo(0, (row.getTop() + row.getBottom()) / 2 - list.getChildAt(0).getMeasuredHeight() * 3 / 2);
        // The wheel takes its selection when drawn, so it is drawn first; the segment view is
        // drawn next to show the selected section's new speed.
        EditorFlow.draw(wheel);
        EditorFlow.draw(speed.getViewSpeedSegment());
    }

    /** x on the speed strip of a fraction of the clip. */
    static float x(TimeRemapActivity speed, float fraction) {
        View strip = speed.getTimeRemapListView();
        // Linear in the fraction. A strip at left 40 that is 800 px wide gives 40 + 0.5 × 800 =
        // 440 for 0.5.
        return strip.getLeft() + strip.getWidth() * fraction;
    }

    /** A tap on the strip where there is no section: the play bar goes there, no section is selected. */
    static void tap(TimeRemapActivity speed, float fraction) {
        MultiSegmentView view = speed.getViewSpeedSegment();
        // Rounds up so the touch lands at or just past the target fraction, never before it. The
        // touch is at y = 2, on the strip's top edge.
        float x = (float) Math.ceil(x(speed, fraction));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 2, 0));
        // Runs the work the tap posted to the main looper before the view is redrawn.
        ShadowLooper.idleMainLooper();
        EditorFlow.draw(view);
    }

    /** Drags the end handle of the selected section to a fraction of the clip. */
    static void dragEnd(TimeRemapActivity speed, float from, float to) {
        MultiSegmentView view = speed.getViewSpeedSegment();
        View strip = speed.getTimeRemapListView();
        Drawable handle = speed.getResources().getDrawable(R.drawable.handle_timeremap_end);
        // The end handle sits below the strip's centre by a fourteenth of the strip's width plus
        // half the handle's height. A strip 100 px high and 700 px wide with a 40 px handle gives
        // 50 + 50 + 20 = 120.
        float y = strip.getMeasuredHeight() / 2f + strip.getMeasuredWidth() / 14f + handle.getMinimumHeight() / 2f;
        // Starts at the handle's horizontal centre, half a handle width right of the section's
        // end.
        float x0 = x(speed, from) + handle.getMinimumWidth() / 2f;
        float x1 = (float) Math.ceil(x(speed, to));
        SplitAndTrimTest.drag(view, x0, x1, y);
        EditorFlow.draw(view);
    }

    /** The stored section that starts at startMs (the database keeps them in the order they were added). */
    static TimeRemap startingAt(List<TimeRemap> sections, float startMs) {
        // Compares start times exactly and returns the first match. It throws an AssertionError
        // naming the start when none matches, so the test fails with that message.
        for (TimeRemap section : sections) {
            if (section.getStartTimeMs() == startMs) {
                return section;
            }
        }
        throw new AssertionError("no section starts at " + startMs + " ms");
    }

    static String text(TimeRemapActivity speed, int id) {
        return ((TextView) speed.findViewById(id)).getText().toString();
    }

    @Test
    public void addChangeResizePreviewAndRemoveSpeedSectionsThenDone() throws Exception {
        EditorFlow.video("a.mp4", 120);
        ActivityController<EditorActivity> editor = SplitAndTrimTest.editorWith("a.mp4");
        ActivityController<TimeRemapActivity> controller = openSpeed(editor);
        TimeRemapActivity speed = controller.get();
        VideoItem clip = app().getCurrentProject().getCurrentEditVideoItem();
        assertEquals(speed.getString(R.string.txt_speed), text(speed, R.id.txt_action_name));
        // 00:00:04 is the whole clip's length while no section is selected.
        assertEquals("00:00:04", text(speed, R.id.txt_totaltime));
        assertTrue(speed.getAddTimeRemapButton().isEnabled());

        // add at the start: a 1 s section at the wheel's speed, 1/2x, selected
        click(speed, R.id.btn_add_timeremap);
        List<TimeRemap> stored = storedSpeeds(clip);
        assertEquals(1, stored.size());
        assertEquals(TimeRemapType.X12, stored.get(0).getRemapType());
        assertEquals(0, stored.get(0).getStartTimeMs(), 0);
        assertEquals(1000, stored.get(0).getEndTimeMs(), 0);
        assertEquals(0, speed.getViewSpeedSegment().getCurrentSelection());
        assertTrue(speed.getRemoveTimeRemapButton().isEnabled());
        // While a section is selected, the label shows that section's played length: 1 s at 1/2x
        // plays as 2 s.
        assertEquals("00:00:02", text(speed, R.id.txt_totaltime));

        // change it to 2x: it grows to the 2 s that 2x needs
        chooseSpeed(speed, TimeRemapType.X2);
        stored = storedSpeeds(clip);
        assertEquals(TimeRemapType.X2, stored.get(0).getRemapType());
        // A 2x section needs 2 s of clip, so its end moves from 1000 to 2000 ms. It then plays as
        // 1 s.
        assertEquals(2000, stored.get(0).getEndTimeMs(), 0);
        assertEquals("00:00:01", text(speed, R.id.txt_totaltime));

        // stretch it to 3 s
        dragEnd(speed, 0.5f, 0.75f);
        stored = storedSpeeds(clip);
        assertEquals(3000, stored.get(0).getEndTimeMs(), 20);

        // preview: the engine plays the clip with the section at 2x
        Object before = EditorFlow.engineMedia();
        click(speed, R.id.btn_play_pause);
        assertEquals(TimeRemapState.PLAY_PREVIEW, speed.getCurrentState().getStateEnum());
        waitFor("the preview to start", () -> EditorFlow.engineMedia() != before && speed.getButtonPlayPause().isEnabled());
        MediaDescriptor[] media = EditorFlow.engineMedia();
        assertEquals(1, media[0].motionEffects.length);
        // The first segment of the only motion effect carries X2's native value, so the preview
        // plays the section at 2x.
        assertEquals(TimeRemapType.X2.nativeValue, media[0].motionEffects[0].paramList[0].seg[0].value);
        click(speed, R.id.btn_play_pause);
        waitFor("the engine to stop", () -> speed.getCurrentState().getStateEnum() == TimeRemapState.DEFAULT
                && speed.getButtonPlayPause().isEnabled());

        // remove it
        speed.getViewSpeedSegment().setCurrentSelection(0);
        click(speed, R.id.btn_remove_timeremap);
        assertEquals(0, storedSpeeds(clip).size());
        assertEquals("00:00:04", text(speed, R.id.txt_totaltime));

        // add a 1/2x section again and leave with Done: the editor's movie is 1 s longer
        chooseSpeed(speed, TimeRemapType.X12);
        click(speed, R.id.btn_add_timeremap);
        click(speed, R.id.btn_done);
        EditorFlow.back(controller, editor);
        // The editor's total becomes 4 − 1 + 2 = 5 s, because the 1/2x section turns 1 s of clip
        // into 2 s.
        assertEquals("00:00:05", ((TextView) editor.get().findViewById(R.id.txt_totaltime)).getText().toString());
    }

    @Test
    public void sectionsNeedRoomStayInOrderAndCannotOverlapOrShrinkBelowTheirMinimum() throws Exception {
        EditorFlow.video("a.mp4", 120);
        ActivityController<EditorActivity> editor = SplitAndTrimTest.editorWith("a.mp4");
        ActivityController<TimeRemapActivity> controller = openSpeed(editor);
        TimeRemapActivity speed = controller.get();
        VideoItem clip = app().getCurrentProject().getCurrentEditVideoItem();

        // less than a second left after the play bar: no room for a section
        tap(speed, 0.8f);
        assertFalse(speed.getAddTimeRemapButton().isEnabled());

        // a section at 2 s, then one at the start: they are kept in time order
        tap(speed, 0.5f);
        assertTrue(speed.getAddTimeRemapButton().isEnabled());
        click(speed, R.id.btn_add_timeremap);
        tap(speed, 0f);
        assertTrue(speed.getAddTimeRemapButton().isEnabled());
        click(speed, R.id.btn_add_timeremap);
        // The section added at the start sorts first and is the one selected.
        assertEquals(0, speed.getViewSpeedSegment().getCurrentSelection());
        assertEquals(0, clip.getTimeRemapPositionsAndValue().get(0).getStartTimeMs(), 0);
        assertEquals(2000, clip.getTimeRemapPositionsAndValue().get(1).getStartTimeMs(), 20);
        assertEquals(2, storedSpeeds(clip).size());

        // the first section's end cannot pass the start of the next one
        dragEnd(speed, 0.25f, 0.9f);
        assertEquals(clip.getTimeRemapPositionsAndValue().get(1).getStartTimeMs(),
                clip.getTimeRemapPositionsAndValue().get(0).getEndTimeMs(), 5);
        // nor go below the half second that 1/2x needs
        dragEnd(speed, clip.getTimeRemapPositionsAndValue().get(0).getEndTimeMs() / 4000f, 0.02f);
        assertEquals(500, clip.getTimeRemapPositionsAndValue().get(0).getEndTimeMs(), 20);
        assertEquals(500, startingAt(storedSpeeds(clip), 0).getEndTimeMs(), 20);

        // removing the selected one leaves the other; Back keeps it
        click(speed, R.id.btn_remove_timeremap);
        assertEquals(1, storedSpeeds(clip).size());
        assertEquals(2000, storedSpeeds(clip).get(0).getStartTimeMs(), 20);
        // The remaining section stays after Back, so the editor shows 4 − 1 + 2 = 5 s.
        click(speed, R.id.btn_back);
        EditorFlow.back(controller, editor);
        assertEquals("00:00:05", ((TextView) editor.get().findViewById(R.id.txt_totaltime)).getText().toString());
    }

    @Test
    public void applyingATrimDropsTheSpeedSectionsLeftOutside() throws Exception {
        EditorFlow.video("a.mp4", 120);
        ActivityController<EditorActivity> editor = SplitAndTrimTest.editorWith("a.mp4");
        ActivityController<TimeRemapActivity> controller = openSpeed(editor);
        TimeRemapActivity speed = controller.get();
        VideoItem clip = app().getCurrentProject().getCurrentEditVideoItem();
        click(speed, R.id.btn_add_timeremap); // 0..1 s at 1/2x
        tap(speed, 0.75f);
        click(speed, R.id.btn_add_timeremap); // 3..4 s at 1/2x
        click(speed, R.id.btn_done);
        EditorFlow.back(controller, editor);

        ActivityController<SplitAndTrimActivity> trimController = SplitAndTrimTest.openTrim(editor);
        SplitAndTrimActivity trim = trimController.get();
        SplitAndTrimTest.movePointer(trim, 0.6f);
        // A trim-out at 0.6 of the 4 s clip keeps 0 to 2.4 s.
        click(trim, R.id.btn_trimout); // 0..2.4 s
        click(trim, R.id.btn_trim);
        assertEquals(clip.getTrimInterval().getEndTimeMs(), clip.getSplitInterval().getEndTimeMs());
        assertEquals(2400, clip.getSplitInterval().getEndTimeMs(), 20);
        List<TimeRemap> stored = storedSpeeds(clip);
        assertEquals(1, stored.size());
        // The 0..1 s section lies inside the trim and is kept as it was. The 3..4 s section lies
        // outside it and is dropped, both in the database and on the clip.
        assertEquals(1000, stored.get(0).getEndTimeMs(), 0);
        assertEquals(1, clip.getTimeRemapPositionsAndValue().size());
        waitFor("the trim screen", () -> trim.getCurrentState().getStateEnum()
                == com.dranoto.samc.ActivityStateConstant.SplitAndTrimState.DEFAULT);
        click(trim, R.id.btn_back);
        EditorFlow.back(trimController, editor);
        waitFor("the editor's timeline", () -> editor.get().getViewTimeline().getFrameTimelineItems().getChildCount() == 1);
        // 2.4 s of clip, with its 1 s section played as 2 s, makes 3.4 s, shown as 00:00:03.
        assertEquals("00:00:03", ((TextView) editor.get().findViewById(R.id.txt_totaltime)).getText().toString());
    }

    @Test
    public void aOneSecondClipTakesOneSectionOfItsLength() throws Exception {
        EditorFlow.video("a.mp4", 30);
        ActivityController<EditorActivity> editor = SplitAndTrimTest.editorWith("a.mp4");
        TimeRemapActivity speed = openSpeed(editor).get();
        VideoItem clip = app().getCurrentProject().getCurrentEditVideoItem();
        assertTrue(speed.getAddTimeRemapButton().isEnabled());
        // The wheel starts at 1/2x, so the section added next is a 1/2x one.
        assertEquals(TimeRemapType.X12.ordinal(), speed.getViewSpeedSelector().getCurrentSelection());

        click(speed, R.id.btn_add_timeremap);
        // The whole 1 s clip becomes one 1 s section, which plays as 2 s.
        assertEquals(1000, storedSpeeds(clip).get(0).getEndTimeMs(), 0);
        assertEquals("00:00:02", text(speed, R.id.txt_totaltime));
    }
}
