/*
 * Toggles the music edit panel from the checked state of the edit-music button. Opening shrinks
 * the add-music area to a fixed height, shows the play/pause control, locks the thumbnail and add
 * button, and starts music unless preview is playing. Closing restores the area's height, reverses
 * those controls and stops the music.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnClickEditMusic extends ViewAction {


    private static final String TAG = "com.dranoto.samc.editor.action.OnClickEditMusic";


    @Override
    public void execute(Context context) {
        EditorActivity activity = ContextUtil.toEditorActivity(context);

        // The button's checked state has already changed by the time this runs, so checked means
        // "open the panel".
        if (activity.getButtonEditMusic().isChecked()) {
            onOpenEditMusic(context);
        } else {
            onCloseEditMusic(context);
        }
        // The layout params are changed in place rather than through setLayoutParams, so this
        // request is what makes the new height take effect.
        activity.getButtonAddMusic().requestLayout();


    }

    public static void onOpenEditMusic(Context context) {
        final EditorActivity activity = ContextUtil.toEditorActivity(context);

        ViewGroup.LayoutParams params = activity.getButtonAddMusic().getLayoutParams();
        params.height = (int) (activity.getResources().getDimension(R.dimen.add_music_height_edit));
        activity.getPlayPauseMusicButton().setVisibility(View.VISIBLE);
        activity.getButtonRemoveMusic().setVisibility(View.GONE);
        activity.getMusicThumbnail().setEnabled(false);
        activity.getButtonAddMusic().setEnabled(false);

        // During preview playback the music is left to that playback; otherwise the play/pause
        // button is checked to match the music started here.
        if (activity.getCurrentState().getStateEnum() != ActivityStateConstant.EditorState.PLAY_PREVIEW) {
            activity.getPlayPauseMusicButton().setChecked(true);
            SamcUtil.startMusicPlay(activity);
        }
    }

    public static void onCloseEditMusic(Context context) {
        EditorActivity activity = ContextUtil.toEditorActivity(context);

        ViewGroup.LayoutParams params = activity.getButtonAddMusic().getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // The add-music area fills the space below the action-button frame; for example, a 1920 px
        // display with the frame's bottom at 1400 gives 520 px.
        params.height = displayMetrics.heightPixels - activity.getFrmEditorActionButtons().getBottom();

        activity.getPlayPauseMusicButton().setVisibility(View.GONE);
        activity.getButtonRemoveMusic().setVisibility(View.VISIBLE);
        activity.getPlayPauseMusicButton().setChecked(false);
        activity.getMusicThumbnail().setEnabled(true);
        activity.getButtonAddMusic().setEnabled(true);

        SamcUtil.stopMusicPlay(activity);

    }

}
