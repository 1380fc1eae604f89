package com.dranoto.samc.gallery.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.gallery.Gallery;
import com.dranoto.samc.gallery.GalleryGroup;
import com.dranoto.samc.gallery.task.GenerateThumbnailTask;

/**
 * Lists the date groups of the gallery's current source, one row per group. The list has no item
 * click listener: each row hands its own clicks to the group click listener.
 */
public class GalleryGroupAdapter extends BaseAdapter {
    private Gallery gallery;
    private OnGalleryGroupClickListener onGalleryGroupClickListener;

    /**
     * Built in the Gallery constructor, while the application has no base context yet, so only the
     * gallery is kept here.
     */
    public GalleryGroupAdapter(Gallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public int getCount() {
        // Counts only the groups of the current source, so a change of source shows only after
        // notifyDataSetChanged.
        return gallery.getCurrentGroupCount();
    }

    @Override
    public Object getItem(int position) {
        // Same lookup as getView; position must be below getCount.
        return gallery.getGruopAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow its group when the source changes.
        return position;
    }

    /**
     * Rows are inflated with the list's context, since the gallery's own context is the
     * application. A recycled row keeps its holder; every field is set again on each bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read on each bind, so the row shows whichever group is now at this position.
        final GalleryGroup galleryGroup = gallery.getGruopAt(position);
        ViewHolder holder;
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_group_item, parent, false);
            holder = new ViewHolder();
            holder.imageview = (ImageView) view.findViewById(R.id.img_gallery_group_thumb);
            holder.txtDate = (TextView) view.findViewById(R.id.txt_gallery_group_date);
            holder.txtCount = (TextView) view.findViewById(R.id.txt_gallery_group_count);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtDate.setText(galleryGroup.getDateStr(parent.getContext()));
        holder.txtCount.setText(Integer.toString(galleryGroup.getItemCount()));
        // A group only exists once an item was added to it, so the first item is always there.
        GenerateThumbnailTask.generateAndSetThumbnail(parent.getContext(), holder.imageview, parent,
                galleryGroup.getFirstItem());

        // A new listener on each bind captures this row's group, so a recycled row never reports
        // the group it showed before. The field is read at click time: a listener set later still
        // applies, and with none the click is ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGalleryGroupClickListener != null) {
                    onGalleryGroupClickListener.onGalleryGroupClicked(galleryGroup);
                }
            }
        });
        return view;
    }

    public void setOnGalleryGroupClickListener(OnGalleryGroupClickListener onGalleryGroupClickListener) {
        this.onGalleryGroupClickListener = onGalleryGroupClickListener;
    }

    class ViewHolder {
        ImageView imageview;
        TextView txtDate;
        TextView txtCount;
    }

    public interface OnGalleryGroupClickListener {
        void onGalleryGroupClicked(GalleryGroup galleryGroup);
    }
}
