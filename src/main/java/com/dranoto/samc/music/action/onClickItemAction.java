/*
 * Handles a tap on a row of the music list. It flattens the stored music groups into one list,
 * re-sorts it when a sort is chosen, and takes the tapped item. That item gets a full-length trim
 * interval and replaces the project's saved music. It then becomes the current item, the activity
 * switches to the selected state, and the adapter is refreshed.
 */
package com.dranoto.samc.music.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.music.adapter.MusicAdapter;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcMusicUtil;

import java.util.ArrayList;
import java.util.List;

public class onClickItemAction extends ViewAction {
    /**
     * This scratch list is reused on every call and cleared first, so repeated taps don't pile up
     * entries.
     */
    private List<MusicItem> mObjects = new ArrayList<MusicItem>();

    @Override
    public void execute(Context context) {
        MusicActivity musicActivity = ContextUtil.toMusicActivity(context);
        SamcApplication app = musicActivity.getSamcApplication();

        int position = getSelectedMusicPosition();
        MusicAdapter ma = getMusicAdapter();

        mObjects.clear();
        // The map's keys are expected to be the strings "0", "1" and so on up to size-1, and the
        // groups are joined in that key order. If a key in that range is missing, get returns null
        // and the inner loop throws.
        for (int i = 0; i < app.getItemStore().getMapAddMusicItems().size(); i++) {
            final String cKey = Integer.toString(i);
            for (final MusicItem musicItem : app.getItemStore().getMapAddMusicItems().get(cKey)) {
                mObjects.add(musicItem);
            }
        }

        // Sort value 0 keeps the loaded order. Any other value re-sorts the list with that same
        // value before the tapped position is used as an index.
        if (musicActivity.getSamcApplication().getItemStore().getSelectedMusicSortValue() != 0) {
            SamcMusicUtil.sortMusicList(mObjects, musicActivity.getSamcApplication().getItemStore()
                    .getSelectedMusicSortValue());
        }

        // The position must fall inside the flattened list; an index past its end throws
        // IndexOutOfBoundsException.
        MusicItem mMusicItem = mObjects.get(position);
        Interval interval = new Interval(0, mMusicItem.getDuration());
        // Choosing an item always resets its trim to the full track, from 0 to its duration, even
        // if it was trimmed before.
        mMusicItem.setTrimInterval(interval);

        // If a music item is already current, the project's stored music is removed before saving.
        // The new choice replaces the old one rather than being added next to it.
        if (app.getItemStore().getCurrentProjectMusicItem() == null) {
            app.getProjectService().saveMusicItem(app.getCurrentProject(), mMusicItem);
        } else {
            app.getProjectService().removeMusicItems(app.getCurrentProject());
            app.getProjectService().saveMusicItem(app.getCurrentProject(), mMusicItem);
        }
        app.getItemStore().setCurrentProjectMusicItem(mMusicItem);
        musicActivity.switchState(musicActivity, ActivityStateConstant.MusicState.MUSIC_SELECTED);
        ma.notifyDataSetChanged();
    }

}
