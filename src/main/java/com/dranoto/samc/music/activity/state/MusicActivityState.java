/*
 * Shared setup for the music screen's states. On creation it builds a MusicAdapter over the item
 * store's music map and starts loading music when that map is empty. It then wires the list, done,
 * back and sort controls to their actions. The done and back listeners are single static objects
 * shared by every instance. The sort spinner writes the chosen position into the item store, and
 * the item-click action reads that value to order the list before indexing into it.
 */
package com.dranoto.samc.music.activity.state;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.music.action.OnClickBackAction;
import com.dranoto.samc.music.action.onClickDoneAction;
import com.dranoto.samc.music.action.onClickItemAction;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.music.adapter.MusicAdapter;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.MusicListOnItemClickListener;

public class MusicActivityState extends SamcActivityState {
    private static final String TAG = "com.dranoto.samc.music.activity.state.MusicActivityState";

    /**
     * These listeners are created once when the class loads and reused by every activity instance.
     * The wrapped actions get the activity from the context passed to execute, so they keep no
     * activity of their own.
     */
    private static final ActionBasedOnClickListener ON_CLICK_DONE = new ActionBasedOnClickListener(
            new onClickDoneAction());
    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_BACK = new ActionBasedOnClickListener(
            new OnClickBackAction());

    @Override
    public void onCreate(SamcActivity context, Bundle savedInstanceState) {
        super.onCreate(context, savedInstanceState);
        // The hosting activity must be a MusicActivity; any other type makes this cast throw.
        initState((MusicActivity) context);
    }

    private void initState(final MusicActivity musicActivity) {
        Log.i(TAG, "[lks]initState");

        SamcApplication app = musicActivity.getSamcApplication();

        // The adapter is built before the emptiness check so the loader below can be given it to
        // fill.
        final MusicAdapter ma = new MusicAdapter(app.getItemStore().getMapAddMusicItems(), musicActivity);

        // Loading runs only when the map is empty, so coming back to the screen reuses entries
        // already in the store.
        if (app.getItemStore().getMapAddMusicItems().isEmpty()) {
            SamcTask.loadMusicList(app, ma);
        }

        ListView musicListview = musicActivity.getMusicListView();
        // These null checks let setup continue when the layout lacks the list or the buttons.
        if (null != musicListview) {
            musicListview.setAdapter(ma);
            // Each state creation makes a new item-click action, and that action keeps its own
            // scratch list across taps.
            musicListview.setOnItemClickListener(new MusicListOnItemClickListener(ma, new onClickItemAction()));
        }

        ImageButton btn_done = musicActivity.getButtonDone();
        if (null != btn_done) {
            btn_done.setOnClickListener(ON_CLICK_DONE);
        }

        ImageButton btn_back = musicActivity.getBackButton();
        if (null != btn_back) {
            btn_back.setOnClickListener(ON_CLICK_BUTTON_BACK);
        }

        // The spinner is used without a null check, so the layout must contain view_spinner or
        // setAdapter throws.
        Spinner dropdown = musicActivity.getSortButton();
        // The order of these entries fixes the sort values stored: 0 for name, 1 for time and
        // date, 2 for recent. Value 0 means the item action skips re-sorting.
        String[] items = new String[] { musicActivity.getResources().getString(R.string.txt_name),
                musicActivity.getResources().getString(R.string.txt_time_and_date),
                musicActivity.getResources().getString(R.string.txt_recent) };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(musicActivity,
                R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                ((MusicActivity) view.getContext()).getSamcApplication().getItemStore()
                        .setSelectedMusicSortValue(position);
                // The adapter is notified after the stored sort value changes so the list is
                // redrawn.
                ma.notifyDataSetChanged();
                Log.i(TAG, "[lks]onItemSelected position = " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "[lks]onNothingSelected");
            }
        });

    }
}
