/*
 * Removes the project's music. It pauses preview playback if it is running, resets the music area
 * to its "add music" look, releases the player, clears the stored music item, and deletes the
 * project's music records. If the project has no video items, the project itself is removed and
 * cleared.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnClickRemoveMusic extends ViewAction {

    private static final String TAG = "com.dranoto.samc.editor.action.OnClickRemoveMusic";

    @Override
    public void execute(Context context) {

        EditorActivity activity = ContextUtil.toEditorActivity(context);

        // Playback is paused first so the player is not released while the preview is still
        // driving it.
        if (activity.getCurrentState().getStateEnum() == ActivityStateConstant.EditorState.PLAY_PREVIEW) {
            PlayPauseAction.onPausePlay(context);
        }

        activity.getButtonAddMusic().setText(R.string.txt_add_music);
        activity.getButtonAddMusic().setEnabled(true);
        activity.getMusicThumbnail().setVisibility(View.GONE);
        activity.getMusicTitle().setVisibility(View.GONE);
        activity.getMusicArtist().setVisibility(View.GONE);
        activity.getMusicAlbum().setVisibility(View.GONE);
        activity.getMusicDuration().setVisibility(View.GONE);

        activity.getButtonEditMusic().setVisibility(View.GONE);
        activity.getButtonRemoveMusic().setVisibility(View.GONE);
        activity.getAudioTrimBar().setVisibility(View.GONE);
        activity.getPlayPauseMusicButton().setVisibility(View.GONE);
        activity.getFrmViewAudioBalance().setVisibility(View.GONE);

        // Unchecking keeps the hidden edit button from reopening the panel in its edit state the
        // next time it is shown.
        activity.getButtonEditMusic().setChecked(false);

        SamcUtil.releaseMusicPlay(activity);

        // The item's data is cleared before the store's reference is dropped; this needs a
        // non-null music item, since the result is used without a check.
        activity.getSamcApplication().getItemStore().getCurrentProjectMusicItem().clearData();

        activity.getSamcApplication().getItemStore().setCurrentProjectMusicItem(null);

        ViewGroup.LayoutParams params = activity.getButtonAddMusic().getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // Height is the space below the action-button frame, computed the same way as when the
        // edit panel closes.
        params.height = displayMetrics.heightPixels - activity.getFrmEditorActionButtons().getBottom();

        activity.getSamcApplication().getProjectService().removeMusicItems(activity.getSamcApplication().getCurrentProject());
        // A project with no video items is removed and the current project cleared, since nothing
        // is left in it once the music is gone.
        if (activity.getSamcApplication().getCurrentProject().getVideoItems().size() == 0) {
            Log.i(TAG, "(OnClickRemoveMusicf) removed project!!");
            activity.getSamcApplication().getProjectService().removeProject(activity.getSamcApplication().getCurrentProject());
            activity.getSamcApplication().setCurrentProject(null);
        }

    }

}
