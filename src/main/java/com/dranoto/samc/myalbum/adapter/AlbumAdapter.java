/*
 * Feeds a grid of album items to cells that each show a thumbnail, a movie mark and a remove
 * button, using a list the activity passes in and this adapter reads without copying. The
 * thumbnail is decoded by loadThumbnail on a background pool and set on the cell's ImageView once
 * ready. Taps on remove go back to the activity as the item's position in that list.
 */
package com.dranoto.samc.myalbum.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dranoto.samc.R;
import com.dranoto.samc.myalbum.activity.AlbumActivity;

import java.util.List;

/**
 * Grid cells of My Album: a thumbnail, a mark on movies, and a remove button.
 */
public class AlbumAdapter extends BaseAdapter {

    private static final String TAG = AlbumAdapter.class.getName();

    private final AlbumActivity activity;
    private final List<AlbumActivity.AlbumItem> items;

    public AlbumAdapter(AlbumActivity activity, List<AlbumActivity.AlbumItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it moves when an earlier item is removed and does not follow
        // the same item across changes.
        return position;
    }

    /**
     * A fresh cell is inflated on every call, because its thumbnail is filled in later by a
     * background task that holds on to its view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View child = View.inflate(parent.getContext(), R.layout.album_grid_item, null);
        AlbumActivity.AlbumItem item = items.get(position);

        ImageView thumbnail = (ImageView) child.findViewById(R.id.img_album_item);
        // The size is a third of the screen width, so on a 1080-pixel-wide screen the Q path asks
        // for 360 by 360.
        int thumbnailSize = activity.getResources().getDisplayMetrics().widthPixels / 3;
        loadThumbnail(thumbnail, item, thumbnailSize);

        child.findViewById(R.id.img_album_item_video).setVisibility(item.video ? View.VISIBLE : View.GONE);

        View remove = child.findViewById(R.id.btn_remove);
        // Not focusable, so the button does not keep the grid from reporting item clicks.
        remove.setFocusable(false);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity receives the position captured when this cell was built.
                activity.showDeleteDialog(position);
            }
        });
        return child;
    }

    private static void loadThumbnail(final ImageView imageView, final AlbumActivity.AlbumItem item, final int size) {
        // Runs on the shared thread pool instead of the serial default, so several cells decode at
        // once.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Sources are tried in order: a content Uri on Android Q and later, then a
                    // movie frame from the file, then the image file itself.
                    if (item.uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return imageView.getContext().getContentResolver().loadThumbnail(item.uri, new Size(size, size), null);
                    }
                    if (item.video) {
                        return ThumbnailUtils.createVideoThumbnail(item.file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    }
                    // inSampleSize 4 decodes at a quarter of the width and height.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    return BitmapFactory.decodeFile(item.file.getAbsolutePath(), options);
                } catch (Exception e) {
                    Log.i(TAG, "::loadThumbnail: " + item.name + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    imageView.setImageBitmap(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
