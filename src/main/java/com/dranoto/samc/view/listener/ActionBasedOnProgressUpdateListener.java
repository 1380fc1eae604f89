/*
 * Forwards video editor progress callbacks into the action pipeline. On each update, the shared
 * ViewAction gets the state, the progress and the output path, and is pushed with the stored
 * context.
 */
package com.dranoto.samc.view.listener;

import android.content.Context;

import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;

public class ActionBasedOnProgressUpdateListener implements OnProgressUpdateListener {

    private static final String TAG = ActionBasedOnProgressUpdateListener.class.getName();

    private ViewAction          action;

    private Context             context;

    private String              outputPath;

    public ActionBasedOnProgressUpdateListener(Context context, String outputPath, ViewAction action) {
        this.action = action;
        this.context = context;
        this.outputPath = outputPath;
    }

    /**
     * With this constructor outputPath stays null, so every update sets a null output path on the
     * action.
     */
    public ActionBasedOnProgressUpdateListener(Context context, ViewAction action) {
        this.action = action;
        this.context = context;
    }

    @Override
    public void onProgressUpdate(int progressState, float progress) {
        action.setProgressState(progressState);
        action.setProgress(progress);
        action.setOutputPath(outputPath);
        Action.INVOKER.push(context, action);
    }
}
