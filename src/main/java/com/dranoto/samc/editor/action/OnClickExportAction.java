/*
 * Handles the export click in the editor. It pauses a running preview and the music first. It then
 * opens the export screen only when every timeline file still exists.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * Stops the preview and the music, then opens the export screen for the current project; with
 * clip files missing it only shows a toast.
 */
public class OnClickExportAction extends ViewAction {

    @Override
    public void execute(Context context) {
        // The context must resolve to an EditorActivity.
        EditorActivity activity = ContextUtil.toEditorActivity(context);
        if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
            PlayPauseAction.onPausePlay(context);
        }
        SamcUtil.pauseMusicPlay(activity);

        if (SamcUtil.checkTimelineFilesExists(activity)) {
            // Started for a result, so the editor receives the export outcome under
            // REQUEST_CODE_EXPORT.
            activity.startActivityForResult(new Intent(context, ExportActivity.class),
                    ActivityStateConstant.REQUEST_CODE_EXPORT);
        } else {
            Toast.makeText(activity, R.string.txt_some_files_are_missing, Toast.LENGTH_SHORT).show();
        }
    }
}
