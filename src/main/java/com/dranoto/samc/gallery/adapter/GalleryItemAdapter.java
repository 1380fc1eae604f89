/*
 * Feeds a Gallery's current items into an AdapterView. getView inflates a row or reuses a recycled
 * one through a ViewHolder, starts thumbnail generation, and binds the selection tick, duration,
 * size, time, status badge and high-frame-rate label. Every field is rebound on each call, since a
 * recycled row still shows its previous item. A tap on the thumbnail toggles selection for
 * selectable items and always reports the item to the registered listener. That listener has to be
 * set before the first tap.
 */
package com.dranoto.samc.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.gallery.Gallery;
import com.dranoto.samc.gallery.GalleryItem;
import com.dranoto.samc.gallery.task.GenerateThumbnailTask;

public class GalleryItemAdapter extends BaseAdapter {
    /**
     * Inclusive bounds of the frame-rate range that shows the fps label.
     */
    public static final int _120_FPS = 120;
    public static final int _240_FPS = 240;
    private Gallery gallery;
    private LayoutInflater mInflater;
    private OnGalleryItemClickListener onGalleryItemClickListener;

    public GalleryItemAdapter(Gallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public int getCount() {
        return gallery.getCurrentItemCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetched from the gallery's context on every call, not once.
        mInflater = (LayoutInflater)
                gallery.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final GalleryItem galleryItem = gallery.getItemAt(position);
        ViewHolder holder = null;
        View view = null;
        // First use inflates the layout and caches its child views in the tag. Later calls with a
        // recycled view read them back, so findViewById runs only once per row.
        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.gallery_item, null);
            holder.imageview = (ImageView) view.findViewById(R.id.gallery_thumb);
            holder.imageviewInfo = (ImageView) view.findViewById(R.id.gallery_item_info);
            holder.imageTick = (CheckBox) view.findViewById(R.id.gallery_check_icon);
            holder.txtDuration = (TextView) view.findViewById(R.id.txt_duration);
            holder.txtSize = (TextView) view.findViewById(R.id.txt_size);
            holder.txtTime = (TextView) view.findViewById(R.id.txt_time);
            holder.fpsInfo = (LinearLayout) view.findViewById(R.id.frm_gallery_item_fps_info);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        holder.imageview.setId(position);
        GenerateThumbnailTask.generateAndSetThumbnail(holder.imageview, parent, galleryItem,
                gallery.getContext());
        // A new listener is attached on every bind so a recycled view reports the item at its
        // current position, not the one it showed before.
        holder.imageview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (galleryItem.isSelectable()) {
                    galleryItem.setSelected(!galleryItem.isSelected());
                    // Redraws the list so the checkbox reflects the toggled state.
                    notifyDataSetChanged();
                }
                // Called for non-selectable items too, with false, so the listener can react to
                // taps on 4K or 4GB videos.
                onGalleryItemClickListener.onGalleryItemClicked(galleryItem,
                        galleryItem.isSelectable());

            }
        });

        holder.imageTick.setChecked(galleryItem.isSelected());
        holder.txtDuration.setText(galleryItem.getDurationLabel());
        holder.txtSize.setText(galleryItem.getSizeLabel());
        holder.txtTime.setText(galleryItem.getDateString());
        // 4K and 4GB videos are not selectable: show a badge and dim the thumbnail
        if (galleryItem.isIs4KVideo()) {
            holder.imageviewInfo.setImageResource(R.drawable.icn_4k);
            holder.imageview.setAlpha(0.2f);
        } else if (galleryItem.isIs4GBVideo()) {
            holder.imageviewInfo.setImageResource(R.drawable.icn_4gb);
            holder.imageview.setAlpha(0.2f);
        } else if (galleryItem.isActionCamExportedVideo()) {
            holder.imageviewInfo.setImageResource(R.drawable.icon_edit);
            // Alpha is reset in each branch because a recycled view may still be dimmed from a 4K
            // or 4GB item.
            holder.imageview.setAlpha(1f);
        } else {
            // Clearing the badge keeps an icon from a recycled row from showing on a plain item.
            holder.imageviewInfo.setImageResource(android.R.color.transparent);
            holder.imageview.setAlpha(1f);
        }
        // For example, 60 fps hides the label, while 120 and 240 show it with the number.
        if (_120_FPS <= galleryItem.getVideoFps() && galleryItem.getVideoFps() <= _240_FPS) {
            // Looked up on each bind because this view isn't cached in the ViewHolder.
            TextView txtFps = (TextView) view.findViewById(R.id.txt_gallery_item_fps_num);
            txtFps.setText(Integer.toString(galleryItem.getVideoFps()));
            holder.fpsInfo.setVisibility(View.VISIBLE);
        } else {
            holder.fpsInfo.setVisibility(View.GONE);
        }
        return view;
    }

    public OnGalleryItemClickListener getOnGalleryItemClickListener() {
        return onGalleryItemClickListener;
    }

    public void setOnGalleryItemClickListener(
            OnGalleryItemClickListener onGalleryItemClickListener) {
        this.onGalleryItemClickListener = onGalleryItemClickListener;
    }

    /**
     * Child views of one inflated row, stored as that row's tag.
     */
    class ViewHolder {
        ImageView imageview;
        CheckBox imageTick;
        ImageView imageviewInfo;
        TextView txtDuration;
        TextView txtSize;
        TextView txtTime;
        LinearLayout fpsInfo;
    }

    /**
     * isSelectable is false for 4K or 4GB items, whose selection the tap leaves unchanged.
     */
    public interface OnGalleryItemClickListener {
        void onGalleryItemClicked(GalleryItem item, boolean isSelectable);
    }
}
