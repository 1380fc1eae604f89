/*
 * Toggles the rotation of the currently selected video item and saves it through the project
 * service. It then applies the new rotation to that item's timeline view and seeks to the current
 * pointer so the preview shows the change.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.TimelineItemVew;

public class OnClickRotateAction extends ViewAction {


    @Override
    public void execute(Context context) {

        EditorActivity activity = ContextUtil.toEditorActivity(context);

        SamcApplication samcApplication = ContextUtil.toSamcApplication(context);
        VideoItem videoItem = samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getCurrentIndex());
        // The toggle changes the in-memory item first; updateVideoItem then stores it.
        videoItem.toggleRotation();
        samcApplication.getProjectService().updateVideoItem(samcApplication.getCurrentProject(), videoItem);

        TimelineItemVew timelineItemView = activity.getViewTimeline().getTimelineItemVewAt(samcApplication.getCurrentProject().getCurrentIndex());
        // The rotation is read back from the project list after the toggle, so the view shows the
        // value that was just saved.
        timelineItemView.setRotation(samcApplication.getCurrentProject().getVideoItems().get(samcApplication.getCurrentProject().getCurrentIndex()).getRotation());

        // Seeking to the unchanged pointer refreshes the preview with the new rotation.
        SamcUtil.seek(activity, activity.getViewTimeline().getCurrentPointer());


    }
}
