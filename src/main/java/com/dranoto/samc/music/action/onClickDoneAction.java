/*
 * Handles the done button on the music screen. It frees the player, fills in a full-length trim
 * interval for a selected item that has none, and closes the activity with RESULT_OK.
 */
package com.dranoto.samc.music.action;

import android.app.Activity;
import android.content.Context;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcMusicUtil;

public class onClickDoneAction extends ViewAction {
    @Override
    public void execute(Context context) {
        MusicActivity musicActivity = ContextUtil.toMusicActivity(context);

        SamcMusicUtil.releaseMusicPlay(musicActivity);

        SamcApplication app = musicActivity.getSamcApplication();

        final MusicItem musicItem = app.getItemStore().getCurrentProjectMusicItem();
        // This is the same default as the back path. An item 180000 ms long with no interval gets
        // the range 0 to 180000; an item that already has an interval keeps it.
        if (null != musicItem && null == musicItem.getTrimInterval()) {
            Interval interval = new Interval();
            interval.setStartTimeMs(0);
            interval.setEndTimeMs(musicItem.getDuration());
            musicItem.setTrimInterval(interval);
        }

        // The result code is the only difference from the back handler, and it lets the caller
        // tell a confirmed choice from a cancel.
        musicActivity.setResult(Activity.RESULT_OK);
        musicActivity.finish();
    }
}
