/*
 * Hosts the add-music screen. It inflates the layout, sets the title, hands setup to its state
 * machine starting in EMPTY, and lets states and actions reach its views through lookup getters.
 * The current state is held as a MusicState enum value, and that value's getInstance returns the
 * state object. When the screen pauses, playback pauses and any visible checked play toggles are
 * unchecked. Back releases the player, fills in a missing full-length trim interval and reports
 * RESULT_CANCELED, doing the same work as the back button action.
 */
package com.dranoto.samc.music.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.util.SamcMusicUtil;

import java.lang.ref.WeakReference;

public class MusicActivity extends SamcActivity {

    /**
     * Each view handle is kept in a weak reference so the activity does not hold its views alive.
     * A getter calls findViewById again whenever the reference is missing or has been cleared.
     */
    private WeakReference<TextView> actionBarTitle;

    private WeakReference<ImageButton> doneButton;

    private WeakReference<ImageButton> buttonBack;

    private WeakReference<ListView> musicListView;

    private WeakReference<Spinner> dropdownSort;

    /**
     * Starts at EMPTY; setCurrentState replaces it.
     */
    private ActivityStateConstant.MusicState currentState = ActivityStateConstant.MusicState.EMPTY;

    @Override
    public SamcActivityState getCurrentState() {
        return currentState.getInstance();
    }

    @Override
    public void setCurrentState(Object state) {
        // Only MusicState values are accepted; any other object throws ClassCastException.
        currentState = (ActivityStateConstant.MusicState) state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the getters below use findViewById, which finds
        // nothing before the layout exists.
        setContentView(R.layout.activity_music);
        getActionBarTitle().setText(R.string.txt_add_music);
        onCreatePost(savedInstanceState, ActivityStateConstant.MusicState.class);

        // The screen explicitly enters EMPTY each time the activity is created.
        switchState(this, ActivityStateConstant.MusicState.EMPTY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        SamcMusicUtil.pauseMusicPlay(this);

        // Only the row views currently attached to the list are visited. Any visible, checked play
        // toggle is unchecked so the rows show the paused state set just above.
        for (int i = 0; i < getMusicListView().getChildCount(); i++) {
            View child = getMusicListView().getChildAt(i);
            if (child != null) {
                // Every row is expected to contain btn_play_pause; if a row lacks it, playPause is
                // null and the visibility check throws.
                CheckBox playPause = (CheckBox) child.findViewById(R.id.btn_play_pause);
                if ((playPause.getVisibility() == View.VISIBLE) && playPause.isChecked()) {
                    playPause.setChecked(false);
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The player is released before the item check and before finishing, so it does not
        // outlive the screen.
        SamcMusicUtil.releaseMusicPlay(this);
        SamcApplication app = getSamcApplication();
        MusicItem musicItem = app.getItemStore().getCurrentProjectMusicItem();
        // A selected item with no trim interval gets the range 0 to its duration, the same as the
        // back and done actions.
        if (null != musicItem && null == musicItem.getTrimInterval()) {
            Interval interval = new Interval();
            interval.setStartTimeMs(0);
            interval.setEndTimeMs(musicItem.getDuration());
            musicItem.setTrimInterval(interval);
        }

        // The result must be set before super.onBackPressed finishes the activity; a result set
        // after finishing would not reach the caller.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Returns null when the layout has no view with this id, so callers must allow for null.
     */
    public TextView getActionBarTitle() {
        if (null == actionBarTitle || null == actionBarTitle.get()) {
            actionBarTitle = new WeakReference<TextView>((TextView) findViewById(R.id.txt_action_name));
        }
        return actionBarTitle.get();
    }

    public ImageButton getButtonDone() {
        if (null == doneButton || null == doneButton.get()) {
            doneButton = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_done));
        }
        return doneButton.get();
    }

    public ListView getMusicListView() {
        if (null == musicListView || null == musicListView.get()) {
            musicListView = new WeakReference<ListView>((ListView) findViewById(R.id.view_music_list));
        }
        return musicListView.get();
    }

    @Override
    public ImageButton getBackButton() {
        if (null == buttonBack || null == buttonBack.get()) {
            buttonBack = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_back));
        }
        return buttonBack.get();
    }

    public Spinner getSortButton() {
        if (null == dropdownSort || null == dropdownSort.get()) {
            dropdownSort = new WeakReference<Spinner>((Spinner) findViewById(R.id.view_spinner));
        }
        return dropdownSort.get();
    }

}
