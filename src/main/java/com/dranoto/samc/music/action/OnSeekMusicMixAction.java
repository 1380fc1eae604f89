/*
 * Turns the mix seek bar's progress into the current project's music volume, then saves the
 * changed item through the project service.
 */
package com.dranoto.samc.music.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnSeekMusicMixAction extends ViewAction {
    @Override
    public void execute(Context context) {
        MusicActivity musicActivity = ContextUtil.toMusicActivity(context);
        int seekBarProgress = getMusicMixProgress();

        MusicItem musicItem = musicActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem();

        // Volume is the inverse of progress: progress 30 stores volume 70, and progress 0 stores
        // 100. A current project music item must exist, or this call throws NullPointerException.
        musicItem.setMusicVolume(100 - seekBarProgress);
        musicActivity.getSamcApplication().getProjectService()
                .updateMusicItem(musicActivity.getSamcApplication().getCurrentProject(), musicItem);

    }

}
