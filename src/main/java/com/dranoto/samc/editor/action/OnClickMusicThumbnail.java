package com.dranoto.samc.editor.action;

import android.app.Activity;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Context;
import android.content.Intent;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

/**
 * Opens the music picker after stopping any playing music. The result is returned under request
 * code REQUEST_CODE_PICK_FROM_MUSIC.
 */
public class OnClickMusicThumbnail extends ViewAction {

    @Override
    public void execute(Context context) {
        EditorActivity activity = (EditorActivity) context;

        /* stop any playing music */
        SamcUtil.stopMusicPlay(activity);
        // Music is already stopped one line above, so this second stop repeats the same call.
        if (activity.getButtonEditMusic().isChecked()) {
            SamcUtil.stopMusicPlay(activity);
        }

        /* open music activity */
        Activity visualActivity = ContextUtil.toActivity(context);
        Intent intent = new Intent(context, MusicActivity.class);
        visualActivity.startActivityForResult(intent, ActivityStateConstant.REQUEST_CODE_PICK_FROM_MUSIC);
    }

}
