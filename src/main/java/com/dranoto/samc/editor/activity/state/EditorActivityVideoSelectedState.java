/*
 * Sets up the editor's selected-video trim mode and tears it down again. switchFrom stores the
 * activity in a static weak reference, hides export and the play bar, gives the timeline its
 * taller selected height, and shows the trim controls and Done button. switchTo hides the trim
 * views, clears the trim listener and restores the normal timeline height. Both call the
 * superclass last, and a back press moves to the DEFAULT editor state.
 */
package com.dranoto.samc.editor.activity.state;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.editor.action.OnClickDoneAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.TimelineView;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.SamcOnTrimVideoViewListener;

import java.lang.ref.WeakReference;

public class EditorActivityVideoSelectedState extends EditorActivityState {
    private final static String TAG = "com.dranoto.samc.editor.activity.state.EditorActivityVideoSeletecState";

    /**
     * Static, so it is shared by every instance. It stays null until setEditorActivity runs, and
     * get() returns null once the activity has been garbage-collected.
     */
    private static WeakReference<EditorActivity> mEditorActivity;

    private final static ActionBasedOnClickListener ON_CLICK_DONE = new ActionBasedOnClickListener(new OnClickDoneAction());


    @Override
    public void switchFrom(Context activity, Object data) {
        EditorActivity editorActivity = ContextUtil.toEditorActivity(activity);
        // Stored before any other work, so code reaching the activity through the static getter
        // sees the one this state is entering.
        setEditorActivity(editorActivity);

        editorActivity.getButtonExport().setVisibility(View.GONE);
        editorActivity.getEditPlayBar().setVisibility(View.GONE);

        TimelineView timeline = editorActivity.getViewTimeline();
        timeline.setSelected(true);
        // Null cannot bind to a boolean parameter, so this calls a different, reference-typed
        // setSelected overload from the one on the line above.
        timeline.setSelected(null);
        ViewGroup.LayoutParams layoutParams = timeline.getLayoutParams();
        // getDimension returns pixels as a float, and the cast truncates them, for example 180.75
        // to 180.
        layoutParams.height = (int)editorActivity.getResources().getDimension(R.dimen.timeline_height_selected_mode);
        // Changing the layout params in place does not start a layout by itself, so the request is
        // needed for the new height to show.
        timeline.requestLayout();
        startTrimVideo(editorActivity);

        super.switchFrom(activity, data);
    }

    @Override
    public void switchTo(Context activity, Object data) {

        EditorActivity editorActivity = ContextUtil.toEditorActivity(activity);
        editorActivity.getButtonAddVideo().setVisibility(View.VISIBLE);
        editorActivity.getButtonPlayPause().setVisibility(View.VISIBLE);
        editorActivity.getButtonTimeRemap().setVisibility(View.GONE);
        editorActivity.getButtonRotate().setVisibility(View.GONE);
        editorActivity.getButtonDone().setVisibility(View.GONE);
        editorActivity.getTrimListView().setVisibility(View.GONE);
        editorActivity.getTrimVideoView().setVisibility(View.GONE);
        // Removing the listener stops the trim view from reporting to the listener installed in
        // startTrimVideo after this mode ends.
        editorActivity.getTrimVideoView().setOnTrimVideoViewListener(null);

        TimelineView timeline = editorActivity.getViewTimeline();
        ViewGroup.LayoutParams layoutParams = timeline.getLayoutParams();
        layoutParams.height = (int)editorActivity.getResources().getDimension(R.dimen.timeline_height);
        timeline.requestLayout();
        timeline.setSelected(false);

        super.switchTo(activity, data);
    }

    private void startTrimVideo(EditorActivity editorActivity) {
        editorActivity.getButtonAddVideo().setVisibility(View.INVISIBLE);
        editorActivity.getButtonExport().setVisibility(View.GONE);
        editorActivity.getButtonPlayPause().setVisibility(View.GONE);
        editorActivity.getButtonTimeRemap().setVisibility(View.VISIBLE);
        // Time remap is shown but disabled in this mode.
        editorActivity.getButtonTimeRemap().setEnabled(false);
        editorActivity.getButtonRotate().setVisibility(View.VISIBLE);
        editorActivity.getButtonDone().setVisibility(View.VISIBLE);
        editorActivity.getTrimListView().setVisibility(View.VISIBLE);
        // A new trim listener is created each time this mode is entered.
        editorActivity.getTrimVideoView().setOnTrimVideoViewListener(new SamcOnTrimVideoViewListener());
        ImageButton doneButton = editorActivity.getButtonDone();
        if (doneButton != null) {
            doneButton.setOnClickListener(ON_CLICK_DONE);
        }
    }

    public static EditorActivity getEditorActivity() {
        // Throws NullPointerException if setEditorActivity has never run, and returns null once
        // the referenced activity has been collected.
        return mEditorActivity.get();
    }

    public static void setEditorActivity(EditorActivity editorActivity) {
        mEditorActivity = new WeakReference<>(editorActivity);
    }

    @Override
    public boolean onBackPressed(SamcActivity activity) {
        // Back always returns to the DEFAULT state and reports the press as handled.
        activity.switchState(activity, ActivityStateConstant.EditorState.DEFAULT);
        return true;
    }
}
