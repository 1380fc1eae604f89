/*
 * Mirrors the selected video item: it toggles the item's flip, saves the item through the project
 * service, sets the timeline thumbnail's x-scale to the new flip value, and seeks to the current
 * pointer so the preview redraws.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnClickFlipAction extends ViewAction {

    @Override
    public void execute(Context context) {
        EditorActivity activity = ContextUtil.toEditorActivity(context);
        SamcApplication app = ContextUtil.toSamcApplication(context);
        // The item is chosen by the project's current index, while the seek below uses the
        // timeline pointer.
        VideoItem videoItem = activity.getSamcApplication().getCurrentProject().getVideoItems().get(app.getCurrentProject().getCurrentIndex());

        videoItem.toggleFlip();
        activity.getSamcApplication().	getProjectService().updateVideoItem(activity.getSamcApplication().getCurrentProject(), videoItem);
        // The flip value is used directly as x-scale, so a value of -1 shows the thumbnail
        // mirrored and 1 shows it normally.
        activity.getViewTimeline().getTimelineItemVewAt(app.getCurrentProject().getCurrentIndex()).setScaleX(((VideoItem) activity.getSamcApplication().getCurrentProject().getVideoItems().get(app.getCurrentProject().getCurrentIndex())).getFlip());
        SamcUtil.seek(activity, activity.getViewTimeline().getCurrentPointer());
    }
}
