package com.dranoto.samc.device.adaptor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.device.task.GenerateVideoThumbTask;

import java.io.File;

/**
 * Lists the video files of a USB or SD card volume held in the device store: a thumbnail taken
 * from the video and the file name. Items only carry their file path.
 */
public class UsbDeviceVideoListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = UsbDeviceVideoListAdapter.class.getName();

    private DeviceStore deviceStore;

    public UsbDeviceVideoListAdapter(DeviceStore deviceStore) {
        this.deviceStore = deviceStore;
    }

    @Override
    public int getCount() {
        // The count comes straight from the store, so the list must be told of changes through
        // notifyDataSetChanged.
        return this.deviceStore.getDeviceVideoCount();
    }

    @Override
    public Object getItem(int position) {
        // Items are addressed by position; the data comes from deviceStore.getDeviceItemAt.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the store's list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceItem deviceItem = deviceStore.getDeviceItemAt(position);
        String path = deviceItem.getFilePath();

        // A row is reused only for the same file, so a thumbnail still being made for a recycled
        // row cannot land on another file's row.
        if (convertView != null && path != null && path.equals(convertView.getTag())) {
            return convertView;
        }

        // Inflated with the list's context: the item actions cast the view context to the
        // activity.
        View row = View.inflate(parent.getContext(), R.layout.view_usb_device_video_list_item, null);
        // The tag is the path compared above. A null path never matches, so such rows are always
        // inflated anew.
        row.setTag(path);

        TextView fileNameTextView = (TextView) row.findViewById(R.id.txt_filename);
        // With a null path the row shows an empty name and no thumbnail is requested.
        fileNameTextView.setText(path != null ? new File(path).getName() : "");

        ImageView thumbImageView = (ImageView) row.findViewById(R.id.img_video_thumb);
        if (path != null) {
            GenerateVideoThumbTask.generateAndSetThumbnail(parent.getContext(), thumbImageView, path);
        }

        return row;
    }
}
