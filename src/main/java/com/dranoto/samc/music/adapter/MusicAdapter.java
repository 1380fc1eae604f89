package com.dranoto.samc.music.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.music.action.OnAudioTrimBarAction;
import com.dranoto.samc.music.action.OnPlayPauseMusicAction;
import com.dranoto.samc.music.action.OnSeekMusicMixAction;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.SamcMusicUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.AudioTrimBar;
import com.dranoto.samc.view.listener.ActionBasedOnAudioBarListener;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnSeekBarChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device music list. Rows are in the same order as onClickItemAction rebuilds it: the map's
 * keys "0".."n-1" flattened, then sorted when the sort value is not 0. The row of the project's
 * music shows the play/pause, trim and mix controls; every other row hides them.
 */
public class MusicAdapter extends BaseAdapter {
    private static final String TAG = "com.dranoto.samc.music.adapter.MusicAdapter";

    /**
     * The store's own map, filled later by SamcTask.loadMusicList; it is read again on every
     * notifyDataSetChanged.
     */
    private Map<String, List<MusicItem>> mapAddMusicItems;

    private MusicActivity musicActivity;

    /**
     * getView and getItem index this list by position; buildList rebuilds it from the map.
     */
    private List<MusicItem> mObjects = new ArrayList<MusicItem>();

    /**
     * Only the selected row has controls, so one set of listeners serves every bind.
     */
    private final ActionBasedOnClickListener onClickPlayPause = new ActionBasedOnClickListener(
            new OnPlayPauseMusicAction());
    private final ActionBasedOnAudioBarListener onAudioTrimBar = new ActionBasedOnAudioBarListener(
            new OnAudioTrimBarAction());
    private final ActionBasedOnSeekBarChangeListener onSeekMusicMix = new ActionBasedOnSeekBarChangeListener(
            new OnSeekMusicMixAction());

    /**
     * The selection the shared player was last prepared for. A click on a row always sets a new
     * trim interval on the item and resets the player, so a new item or a new interval object means
     * the player must be prepared again; a plain rebind must not prepare it twice.
     */
    private MusicItem preparedMusicItem;
    private Interval preparedTrimInterval;

    public MusicAdapter(Map<String, List<MusicItem>> mapAddMusicItems, MusicActivity activity) {
        this.mapAddMusicItems = mapAddMusicItems;
        this.musicActivity = activity;
        // Built right away, so the list stays empty until the map is filled and
        // notifyDataSetChanged runs.
        buildList();
    }

    private void buildList() {
        mObjects.clear();
        // Only keys "0" to "size-1" are read. A map with keys "0" and "2" shows just the items of
        // "0", since "1" is missing and "2" is never reached.
        for (int i = 0; i < mapAddMusicItems.size(); i++) {
            List<MusicItem> items = mapAddMusicItems.get(Integer.toString(i));
            if (items != null) {
                mObjects.addAll(items);
            }
        }
        int sortValue = musicActivity.getSamcApplication().getItemStore().getSelectedMusicSortValue();
        // A sort value of 0 keeps the map order.
        if (sortValue != 0) {
            SamcMusicUtil.sortMusicList(mObjects, sortValue);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuild first, so getCount and getItem already match when the list redraws.
        buildList();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(musicActivity).inflate(R.layout.music_list_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.music_thumbnail);
            holder.title = (TextView) view.findViewById(R.id.txt_music_title);
            holder.artist = (TextView) view.findViewById(R.id.txt_music_artist);
            holder.album = (TextView) view.findViewById(R.id.txt_music_album);
            holder.duration = (TextView) view.findViewById(R.id.txt_music_duration);
            holder.playPause = (CheckBox) view.findViewById(R.id.btn_play_pause);
            holder.trimBar = (AudioTrimBar) view.findViewById(R.id.music_play_seekbar);
            holder.frmMusicBalance = view.findViewById(R.id.frm_music_balance);
            holder.musicMix = (SeekBar) view.findViewById(R.id.music_sound_setting);
            // Focusable children would take the row's clicks away from the list's item listener.
            holder.playPause.setFocusable(false);
            // The mix bar and balance frame may be absent from the layout; every use checks for
            // null.
            if (holder.musicMix != null) {
                holder.musicMix.setFocusable(false);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        MusicItem musicItem = (MusicItem) getItem(position);
        holder.title.setText(musicItem.getTitle());
        holder.artist.setText(musicItem.getArtist());
        holder.album.setText(musicItem.getAlbum());
        // Same mm:ss form as the editor's music info, e.g. 125,000 ms is shown as 02:05.
        int seconds = musicItem.getDuration() / 1000;
        holder.duration.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));

        Bitmap albumCover = null;
        try {
            albumCover = SamcUtil.getArtworkQuick(musicActivity, musicItem.getData(), musicItem.getUri(), 160, 160);
        } catch (RuntimeException e) {
            // A file the retriever cannot open just shows the default cover.
            Log.i(TAG, "::getView: no artwork for " + musicItem.getData());
        }
        if (albumCover != null) {
            holder.thumbnail.setImageBitmap(albumCover);
        } else {
            holder.thumbnail.setImageResource(R.drawable.music_thumb_default);
        }

        // Read on every bind, so a new selection shows once the list is redrawn.
        MusicItem selectedMusicItem = musicActivity.getSamcApplication().getItemStore().getCurrentProjectMusicItem();
        if (isSameMusic(selectedMusicItem, musicItem)) {
            bindSelected(holder, selectedMusicItem);
        } else {
            // A recycled row may have been the selected one. Its controls are hidden and unhooked
            // so they cannot drive the shared player.
            holder.playPause.setOnClickListener(null);
            holder.playPause.setChecked(false);
            holder.playPause.setVisibility(View.GONE);
            holder.trimBar.setOnAudioTrimBarListner(null);
            holder.trimBar.setVisibility(View.GONE);
            if (holder.frmMusicBalance != null) {
                holder.frmMusicBalance.setVisibility(View.GONE);
            }
            if (holder.musicMix != null) {
                holder.musicMix.setOnSeekBarChangeListener(null);
            }
        }
        return view;
    }

    private void bindSelected(ViewHolder holder, MusicItem selectedMusicItem) {
        // References are compared, not values: the same item with a newly set trim interval object
        // is prepared again.
        if (selectedMusicItem != preparedMusicItem || selectedMusicItem.getTrimInterval() != preparedTrimInterval) {
            preparedMusicItem = selectedMusicItem;
            preparedTrimInterval = selectedMusicItem.getTrimInterval();
            SamcMusicUtil.setMusicPlay(musicActivity);
            // The button starts unchecked after each new preparation.
            holder.playPause.setChecked(false);
        }

        holder.playPause.setVisibility(View.VISIBLE);
        holder.playPause.setOnClickListener(onClickPlayPause);

        final AudioTrimBar trimBar = holder.trimBar;
        trimBar.setVisibility(View.VISIBLE);
        // The shared listener is pointed at the button of the row now bound.
        onAudioTrimBar.setPlayPauseButton(holder.playPause);
        trimBar.setOnAudioTrimBarListner(onAudioTrimBar);
        SamcMusicUtil.setMusicSeekBar(trimBar);
        Interval trimInterval = selectedMusicItem.getTrimInterval();
        // A zero duration would divide by zero. For example, a trim start of 30,000 ms in a
        // 120,000 ms track gives 25.
        if (trimInterval != null && selectedMusicItem.getDuration() > 0) {
            final float trimStart = trimInterval.getStartTimeMs() * 100f / selectedMusicItem.getDuration();
            // The bar converts percentages with its width, which is only known after layout.
            trimBar.post(new Runnable() {
                @Override
                public void run() {
                    trimBar.setTrimStart(trimStart);
                }
            });
        }

        if (holder.frmMusicBalance != null) {
            holder.frmMusicBalance.setVisibility(View.VISIBLE);
        }
        if (holder.musicMix != null) {
            // The listener is attached after the progress is set, so binding does not save the
            // volume again.
            holder.musicMix.setOnSeekBarChangeListener(null);
            // The bar runs opposite to the volume: volume 70 shows as progress 30.
            holder.musicMix.setProgress(100 - selectedMusicItem.getMusicVolume());
            holder.musicMix.setOnSeekBarChangeListener(onSeekMusicMix);
        }
    }

    /**
     * Matches by file path or content Uri; the id of the project's music item is its database row
     * id and never equals the MediaStore id of the list item.
     */
    private static boolean isSameMusic(MusicItem selectedMusicItem, MusicItem musicItem) {
        if (selectedMusicItem == null) {
            return false;
        }
        // A null path falls through to the Uri check.
        if (selectedMusicItem.getData() != null && selectedMusicItem.getData().equals(musicItem.getData())) {
            return true;
        }
        // If both Uris are null, there is no match.
        return selectedMusicItem.getUri() != null && selectedMusicItem.getUri().equals(musicItem.getUri());
    }

    class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView artist;
        TextView album;
        TextView duration;
        CheckBox playPause;
        AudioTrimBar trimBar;
        View frmMusicBalance;
        SeekBar musicMix;
    }
}
