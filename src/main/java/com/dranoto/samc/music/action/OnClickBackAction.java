/*
 * Handles the back button on the music screen. It frees the player, gives a selected item a trim
 * interval if it has none, and closes the activity with a cancel result.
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

public class OnClickBackAction extends ViewAction {
    @Override
    public void execute(Context context) {
        MusicActivity musicActivity = ContextUtil.toMusicActivity(context);
        SamcMusicUtil.releaseMusicPlay(musicActivity);

        SamcApplication app = musicActivity.getSamcApplication();

        MusicItem musicItem = app.getItemStore().getCurrentProjectMusicItem();
        // A selected item with no trim interval gets one covering the whole track, from 0 to its
        // duration, so later readers never see a null range. If no item is selected, this step is
        // skipped.
        if (null != musicItem && null == musicItem.getTrimInterval()) {
            Interval interval = new Interval();
            interval.setStartTimeMs(0);
            interval.setEndTimeMs(musicItem.getDuration());
            musicItem.setTrimInterval(interval);
        }

        // The caller gets RESULT_CANCELED, but the selected item and its trim interval stay in the
        // item store, because nothing here removes them.
        musicActivity.setResult(Activity.RESULT_CANCELED);
        musicActivity.finish();
    }

}
