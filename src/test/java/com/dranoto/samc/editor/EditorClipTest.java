/*
 * Tests clip editing in EditorActivity end to end. Each test writes small videos, opens a new
 * movie editor through EditorFlow and adds the clips from the gallery, then acts through button
 * clicks. It checks three places: the clips stored in the database, the timeline views, and the
 * media descriptors the app last handed the engine. The package-visible helpers turn,
 * playAndPause, export720p and exports read those descriptors and output files for other tests
 * too. afterEachTest lets EditorFlow drain the engine and hide the windows it showed, so each test
 * starts without leftovers.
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

import com.dranoto.samc.R;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.StorageManagerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Remove, rotate, flip and split clips in the editor; capture a still into My Album. */
@RunWith(RobolectricTestRunner.class)
public class EditorClipTest {

    @org.junit.After
    public void afterEachTest() {
        EditorFlow.afterTest();
    }

    @Test
    public void rotateFlipSplitAndRemoveClips() throws Exception {
        // a is 30 frames (1 s) and b is 90 frames (3 s) at 30 fps; these lengths set the split
        // point and the totals checked below.
        EditorFlow.video("a.mp4", 30);
        EditorFlow.video("b.mp4", 90);
        ActivityController<EditorActivity> controller = EditorFlow.newMovieEditor();
        EditorActivity editor = controller.get();
        EditorFlow.addFromGallery(controller, "a.mp4", "b.mp4");
        // The id is read once. stored() reloads the clips from the database on every call, so each
        // check sees what was saved, not what the views show.
        long projectId = app().getCurrentProject().getId();

        // Selecting b first makes rotate and flip apply to index 1, while a at index 0 must keep
        // rotation 0.
        editor.getViewTimeline().getTimelineItemVewAt(1).performClick();
        ShadowLooper.idleMainLooper();
        click(editor, R.id.btn_rotate);
        click(editor, R.id.btn_flip);
        // One rotate stores 180 and one flip stores -1; the timeline view shows the same as a 180
        // rotation and a scaleX of -1.
        assertEquals(180, stored(projectId).get(1).getRotation());
        assertEquals(-1, stored(projectId).get(1).getFlip());
        assertEquals(180f, editor.getViewTimeline().getTimelineItemVewAt(1).getRotation(), 0f);
        assertEquals(-1f, editor.getViewTimeline().getTimelineItemVewAt(1).getScaleX(), 0f);
        assertEquals(0, stored(projectId).get(0).getRotation());

        // 0.6 s into b: too short to cut, the button is off and a swipe is refused
        EditorTest.scrollTo(editor, 1, 0.2f);
        // Both ways of splitting are checked here: the button is disabled, and the swipe from
        // swipeDown is answered with a toast.
        assertFalse(editor.getButtonSplit().isEnabled());
        EditorFlow.swipeDown(editor.getFramePreview());
        // String.valueOf turns a missing toast into the text "null", so the comparison fails and
        // the wait keeps polling instead of throwing.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(
                editor.getString(R.string.txt_too_short_to_cut)));
        // Still two stored clips, so the refused swipe saved nothing.
        assertEquals(2, stored(projectId).size());

        // 1.5 s into b: the split makes two clips that keep the rotation and flip
        EditorTest.scrollTo(editor, 1, 0.5f);
        // 0.5 of b's 3000 ms is 1500 ms, the cut point checked in the trims below.
        assertTrue(editor.getButtonSplit().isEnabled());
        click(editor, R.id.btn_split);
        // The split completes asynchronously; a third timeline child together with the remove
        // button enabled again marks it as done.
        waitFor("the split", () -> editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 3
                && editor.getButtonRemoveVideo().isEnabled());
        List<VideoItem> clips = stored(projectId);
        assertEquals(3, clips.size());
        // b becomes clips 1 and 2 on the same file: clip 1 ends at 1500 and clip 2 runs from 1500
        // to 3000.
        assertEquals(1500, clips.get(1).getTrimInterval().getEndTimeMs());
        assertEquals(1500, clips.get(2).getTrimInterval().getStartTimeMs());
        assertEquals(3000, clips.get(2).getTrimInterval().getEndTimeMs());
        assertEquals(clips.get(1).getVideoPath(), clips.get(2).getVideoPath());
        assertEquals(180, clips.get(2).getRotation());
        assertEquals(-1, clips.get(2).getFlip());
        // 1 s of a plus 1.5 s plus 1.5 s gives 4 s.
        assertEquals("00:00:04", ((android.widget.TextView) editor.findViewById(R.id.txt_totaltime)).getText().toString());

        // remove a: the two halves of b are left, saved in order
        editor.getViewTimeline().getTimelineItemVewAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The play position is moved into a before removing it.
        EditorTest.scrollTo(editor, 0, 0f);
        click(editor, R.id.btn_remove_video);
        clips = stored(projectId);
        assertEquals(2, clips.size());
        // After a is removed, the halves keep their order: the first starts at 0 of b's file and
        // the second at 1500.
        assertTrue(clips.get(0).getVideoPath().endsWith("b.mp4"));
        assertEquals(0, clips.get(0).getTrimInterval().getStartTimeMs());
        assertEquals(1500, clips.get(1).getTrimInterval().getStartTimeMs());
        assertEquals(2, editor.getViewTimeline().getFrameTimelineItems().getChildCount());
        // 1.5 s plus 1.5 s gives 3 s.
        assertEquals("00:00:03", ((android.widget.TextView) editor.findViewById(R.id.txt_totaltime)).getText().toString());
    }

    @Test
    public void captureSavesTheStillUnderThePlayBarToMyAlbum() throws Exception {
        EditorFlow.video("a.mp4", 60);
        ActivityController<EditorActivity> controller = EditorFlow.newMovieEditor();
        EditorActivity editor = controller.get();
        EditorFlow.addFromGallery(controller, "a.mp4");
        // -1 clears any earlier capture time, so the wait below passes only once the scroll has
        // set a new one.
        app().getItemStore().setTimeUsForCapture(-1);
        // a is 60 frames (2 s), so 0.5 puts the play bar at about 1 s.
        EditorTest.scrollTo(editor, 0, 0.5f);
        waitFor("the still", () -> app().getItemStore().getTimeUsForCapture() >= 0);

        click(editor, R.id.btn_capture);
        waitFor("the saved toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(
                editor.getString(R.string.txt_video_frame_saved_to_my_album)));
        // Only names made of SAC-, eight digits, a dash, six digits and .jpg are counted; exactly
        // one means the capture saved one file.
        File[] saved = StorageManagerUtil.getOutputFolder(editor).listFiles((dir, name) -> name.matches("SAC-\\d{8}-\\d{6}\\.jpg"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), options);
        // Only the bounds are decoded, which is enough to show the still keeps the source's 64x48
        // size.
        assertEquals(64, options.outWidth);
        assertEquals(48, options.outHeight);
    }

    /** The multilayer effect a clip's descriptor carries: "Z" (rotated), "Y" (mirrored), "ZY", or "" for none. */
    static String turn(com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor clip) {
        // A clip whose effects are null or empty is neither rotated nor flipped.
        if (clip.segEffects == null || clip.segEffects.length == 0) {
            return "";
        }
        // Exactly one multilayer effect is allowed, and it must span the clip: its interval ends
        // where the clip's does.
        assertEquals(1, clip.segEffects.length);
        assertEquals(com.dranoto.dsg.mmap.api.videoeditor.EffectID.E_MVVE_MULTILAYER_EFFECT, clip.segEffects[0].effectID);
        assertEquals(clip.edlInterval.endTimeMSec, clip.segEffects[0].edlInterval.endTimeMSec);
        StringBuilder out = new StringBuilder();
        boolean opaque = false;
        for (com.dranoto.dsg.mmap.api.videoeditor.EffectParam param : clip.segEffects[0].paramList) {
            // paramId indexes the enum in declaration order, so an out-of-range id throws
            // ArrayIndexOutOfBoundsException.
            com.dranoto.dsg.mmap.api.videoeditor.ParamIds.MVVEEffects_MultiLayerParams id =
                    com.dranoto.dsg.mmap.api.videoeditor.ParamIds.MVVEEffects_MultiLayerParams.values()[param.paramId];
            switch (id) {
                // Letters are added in parameter order, so ZY also means the Z rotation came
                // before the Y rotation.
                case EMultiLayer_RotationDegreesZR0:
                    assertEquals(180, param.seg[0].value);
                    out.append('Z');
                    break;
                case EMultiLayer_RotationDegreesYR0:
                    assertEquals(180, param.seg[0].value);
                    out.append('Y');
                    break;
                // Opacity must be 100; it adds no letter but must be present for any turned clip.
                case EMultiLayer_OpacityR0:
                    assertEquals(100, param.seg[0].value);
                    opaque = true;
                    break;
                // Any other parameter fails the test, so an extra effect setting cannot go
                // unnoticed.
                default:
                    throw new AssertionError("unexpected " + id);
            }
        }
        // An effect that has rotation parameters but no opacity parameter fails here.
        assertTrue(opaque);
        return out.toString();
    }

    /** Play on a screen, read what the engine got (set anew for each preview) once it plays, then pause. */
    static com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] playAndPause(android.app.Activity screen, android.widget.CheckBox play) {
        // The array from before play lets the wait tell a new setMedia apart from the last
        // preview's by identity.
        Object before = EditorFlow.engineMedia();
        play.performClick();
        ShadowLooper.idleMainLooper();
        // Play has started once the array has changed and the button is both enabled and checked.
        waitFor("the preview", () -> EditorFlow.engineMedia() != before && play.isEnabled() && play.isChecked());
        com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] media = EditorFlow.engineMedia();
        // A second click pauses; waiting for enabled and unchecked keeps the caller from acting
        // during the change of state.
        play.performClick();
        waitFor("the pause", () -> play.isEnabled() && !play.isChecked());
        return media;
    }

    @Test
    public void rotationAndFlipReachTheEngineOnTheEditorTrimAndSpeedScreens() throws Exception {
        EditorFlow.video("a.mp4", 30);
        EditorFlow.video("b.mp4", 30);
        EditorFlow.video("c.mp4", 30);
        ActivityController<EditorActivity> controller = EditorFlow.newMovieEditor();
        EditorActivity editor = controller.get();
        EditorFlow.addFromGallery(controller, "a.mp4", "b.mp4", "c.mp4");
        editor.getViewTimeline().getTimelineItemVewAt(0).performClick();
        // Clip a gets one rotate, which should give Z.
        click(editor, R.id.btn_rotate);
        editor.getViewTimeline().getTimelineItemVewAt(1).performClick();
        // Clip b gets three flips, which the assertions expect to leave it mirrored, giving Y.
        click(editor, R.id.btn_flip);
        click(editor, R.id.btn_flip);
        click(editor, R.id.btn_flip);
        editor.getViewTimeline().getTimelineItemVewAt(2).performClick();
        // Clip c gets both a rotate and a flip, which should give ZY.
        click(editor, R.id.btn_rotate);
        click(editor, R.id.btn_flip);
        EditorTest.scrollTo(editor, 0, 0f);

        com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] media = playAndPause(editor, editor.getButtonPlayPause());
        assertEquals(3, media.length);
        // Every clip's descriptor carries its own turn, in timeline order.
        assertEquals("Z", turn(media[0]));
        assertEquals("Y", turn(media[1]));
        assertEquals("ZY", turn(media[2]));

        // the trim screen of c and the speed screen of a preview the clip turned the same way
        editor.getViewTimeline().getTimelineItemVewAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // The trim screen opens for c, the clip selected just before.
        ActivityController<com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity> trim =
                com.dranoto.samc.splitandtrim.SplitAndTrimTest.openTrim(controller);
        media = playAndPause(trim.get(), trim.get().getButtonPlayPause());
        // The trim screen previews c on its own, as a single descriptor.
        assertEquals(1, media.length);
        assertEquals("ZY", turn(media[0]));
        click(trim.get(), R.id.btn_back);
        // back hands the trim screen's result to the editor; the editor is then waited on until it
        // shows its three clips again.
        EditorFlow.back(trim, controller);

        waitFor("the editor", () -> editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 3);
        editor.getViewTimeline().getTimelineItemVewAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // a is selected, so the speed screen previews a alone, rotated.
        click(editor, R.id.btn_timeremap);
        ActivityController<com.dranoto.samc.timeremap.activity.TimeRemapActivity> speed = EditorFlow.openOver(controller);
        waitFor("the speed screen", () -> speed.get().getCurrentState().getStateEnum()
                == com.dranoto.samc.ActivityStateConstant.TimeRemapState.DEFAULT);
        media = playAndPause(speed.get(), speed.get().getButtonPlayPause());
        assertEquals(1, media.length);
        assertEquals("Z", turn(media[0]));
    }

    @Test
    public void afterMissingClipsAreDroppedThePreviewPlaysTheWholeMovieAgain() throws Exception {
        // a's file is kept so it can be deleted while the speed screen is open.
        File a = EditorFlow.video("a.mp4", 30);
        EditorFlow.video("b.mp4", 30);
        EditorFlow.video("c.mp4", 30);
        ActivityController<EditorActivity> controller = EditorFlow.newMovieEditor();
        EditorActivity editor = controller.get();
        EditorFlow.addFromGallery(controller, "a.mp4", "b.mp4", "c.mp4");

        // the speed screen of b; meanwhile a's file goes away; back in the editor the dialog drops it
        editor.getViewTimeline().getTimelineItemVewAt(1).performClick();
        click(editor, R.id.btn_timeremap);
        ActivityController<com.dranoto.samc.timeremap.activity.TimeRemapActivity> speed = EditorFlow.openOver(controller);
        waitFor("the speed screen", () -> speed.get().getCurrentState().getStateEnum()
                == com.dranoto.samc.ActivityStateConstant.TimeRemapState.DEFAULT);
        // The file disappears while the editor is stopped behind the speed screen; the editor only
        // finds out after coming back.
        assertTrue(a.delete());
        click(speed.get(), R.id.btn_back);
        EditorFlow.back(speed, controller);
        // The latest dialog asks about the missing clip, and the positive button drops it.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the timeline without a", () -> editor.getViewTimeline().getFrameTimelineItems().getChildCount() == 2);
        // Two clips remain in the database as well as on the timeline.
        assertEquals(2, stored(app().getCurrentProject().getId()).size());

        // play: the engine gets both clips left, not just the one the speed screen had
        com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] media = playAndPause(editor, editor.getButtonPlayPause());
        // b and c in order; c's interval ends at 2000 ms, that is b's 1 s plus c's 1 s.
        assertEquals(2, media.length);
        assertTrue(media[0].mediaPath.endsWith("b.mp4"));
        assertTrue(media[1].mediaPath.endsWith("c.mp4"));
        assertEquals(2000, media[1].edlInterval.endTimeMSec);
    }

    /** Export at 720p without credits; waits for the done dialog. */
    static void export720p(ActivityController<com.dranoto.samc.export.activity.ExportActivity> export) {
        com.dranoto.samc.export.activity.ExportActivity screen = export.get();
        // Credits are switched off only when on, so the output holds the clips alone.
        if (screen.getCreditsSwitch().isChecked()) {
            screen.getCreditsSwitch().performClick();
        }
        // Choosing 720p starts the export; the fragment tagged projectDoneExport appearing marks
        // its end.
        click(screen, R.id.resolution_chk_720p);
        waitFor("the done dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("projectDoneExport") != null);
        ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("projectDoneExport")).dismiss();
        // The dismissal is run through so the next call does not find the old dialog under the
        // same tag.
        ShadowLooper.idleMainLooper();
    }

    static int exports(android.content.Context context) {
        // Counts only names ending in upper-case .MP4; list gives null when the folder is missing,
        // which counts as 0.
        String[] names = StorageManagerUtil.getOutputFolder(context).list((dir, name) -> name.endsWith(".MP4"));
        return names == null ? 0 : names.length;
    }

    @Test
    public void exportAfterTheSpeedScreenSavesTheWholeMovieAndIsRedoneOnlyAfterAnEdit() throws Exception {
        EditorFlow.video("a.mp4", 30);
        EditorFlow.video("b.mp4", 30);
        ActivityController<EditorActivity> controller = EditorFlow.newMovieEditor();
        EditorActivity editor = controller.get();
        EditorFlow.addFromGallery(controller, "a.mp4", "b.mp4");

        // b gets a 1 s section at 1/2x on the speed screen
        editor.getViewTimeline().getTimelineItemVewAt(1).performClick();
        click(editor, R.id.btn_timeremap);
        ActivityController<com.dranoto.samc.timeremap.activity.TimeRemapActivity> speed = EditorFlow.openOver(controller);
        waitFor("the speed screen", () -> speed.get().getCurrentState().getStateEnum()
                == com.dranoto.samc.ActivityStateConstant.TimeRemapState.DEFAULT);
        // A speed section is added and confirmed with Done, which finishes the speed screen so
        // back() can pass on its result.
        click(speed.get(), R.id.btn_add_timeremap);
        click(speed.get(), R.id.btn_done);
        EditorFlow.back(speed, controller);

        // the export has both clips, b at its speed
        click(editor, R.id.btn_export);
        ActivityController<com.dranoto.samc.export.activity.ExportActivity> export = EditorFlow.openOver(controller);
        export720p(export);
        // The start of the first export, used below to push the second export into a later second.
        long exported = System.currentTimeMillis();
        assertEquals(1, exports(editor));
        com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor[] media = EditorFlow.engineMedia();
        assertEquals(2, media.length);
        // b carries one motion effect. Its interval ending at 3000 ms is a's 1 s plus b's 1 s
        // section at half speed, which takes 2 s.
        assertEquals(1, media[1].motionEffects.length);
        assertEquals(3000, media[1].edlInterval.endTimeMSec);

        // unchanged: the same export is offered again, nothing is saved
        export720p(export);
        // Still one file: the unchanged project was not exported again.
        assertEquals(1, exports(editor));

        // after a rotate the movie is exported anew
        click(export.get(), R.id.btn_back);
        EditorFlow.back(export, controller);
        // A rotate changes the project, so the next export cannot reuse the first.
        click(editor, R.id.btn_rotate);
        click(editor, R.id.btn_export);
        export = EditorFlow.openOver(controller);
        long second = exported / 1000; // exports are named by the second they start in
        // Polls in 20 ms steps until the clock reaches a new second, so the second export's name
        // cannot match the first's.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
        export720p(export);
        // Two files now: the edit led to a fresh export.
        assertEquals(2, exports(editor));
    }
}
