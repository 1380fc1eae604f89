/*
 * Pushes the shared ViewAction when a music list row is tapped. The action gets the row view, its
 * position and the adapter given at construction.
 */
package com.dranoto.samc.view.listener;

import android.view.View;
import android.widget.AdapterView;

import com.dranoto.samc.action.Action;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.music.adapter.MusicAdapter;

public class MusicListOnItemClickListener implements AdapterView.OnItemClickListener {

    private static final String TAG = "com.dranoto.samc.view.listener.ActionBaseOnItemClickListener";

    private ViewAction          action;

    private MusicAdapter        musicAdapter;

    public MusicListOnItemClickListener(MusicAdapter adapter, ViewAction action) {
        this.action = action;
        musicAdapter = adapter;

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        action.setView(view);
        // The position is the row index in the adapter's list.
        action.setSelectedMusicPosition(i);
        action.setMusicAdapter(musicAdapter);
        Action.INVOKER.push(view.getContext(), action);
    }
}
