/*
 * Backs a ListView of DeviceItems held in a DeviceStore, one row per item. Each row shows a group
 * header, a file name or timelapse summary, time, duration, size, resolution, selection state and
 * a thumbnail. Views are recycled through tags keyed by view id. Size and thumbnail loading go to
 * GetContentLenghthTask and DownloadThumbTask, which fill the views later. Selection lives in the
 * store: a row click is forwarded to the ListView, and the checkbox is then refreshed from the
 * store.
 */
package com.dranoto.samc.device.adaptor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.device.task.GetContentLenghthTask;
import com.dranoto.samc.device.task.DownloadThumbTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeviceItemListAdapter extends BaseAdapter {

    private static final String TAG = "com.dranoto.samc.device.adaptor.DeviceVideoListAdapter";

    private DeviceStore deviceStore;

    public DeviceItemListAdapter(DeviceStore deviceStore) {
        this.deviceStore = deviceStore;
    }

    @Override
    public int getCount() {
        return this.deviceStore.getDeviceVideoCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as the item, so callers get an index into the DeviceStore
        // rather than a DeviceItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows with a thumbnail URL are type 1, and rows without one or with no item are type 0. The
     * ListView recycles a convertView only into a row of the same type.
     */
    @Override
    public int getItemViewType(int position) {
        DeviceItem item = deviceStore.getDeviceItemAt(position);
        if (item == null) {
            return 0;
        }
        else if (item.getThumbnailUrl() == null) {
            return 0;
        }
        else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;

        CheckBox selectedCheckBox;
        ImageView previewImgView;
        TextView filenameTxtView;
        TextView createdDateTxtView;
        TextView durationTxtView;
        TextView sizeTxtView;
        TextView resolutionTxtView;
        TextView groupNameTextView;
        ProgressBar listItemProgressBar;

        DeviceItem deviceItem = deviceStore.getDeviceItemAt(position);

        // On first inflation each child view is found once and stored as a tag under its own id.
        // Recycled rows read them back from the tags, which avoids repeated findViewById calls.
        if (convertView == null) {
            // inflate the layout
            convertView = View.inflate(parent.getContext(), R.layout.view_import_video_list_item, null);

            // selectedCheckBox
            selectedCheckBox = (CheckBox) convertView.findViewById(R.id.btn_selected);
            convertView.setTag(R.id.btn_selected, selectedCheckBox);

            // previewImgView
            previewImgView = (ImageView) convertView.findViewById(R.id.img_video_thumb);
            convertView.setTag(R.id.img_video_thumb, previewImgView);

            // filenameTxtView
            filenameTxtView = (TextView) convertView.findViewById(R.id.txt_filename);
            convertView.setTag(R.id.txt_filename, filenameTxtView);

            // createdDateTxtView
            createdDateTxtView = (TextView) convertView.findViewById(R.id.txt_created_date);
            convertView.setTag(R.id.txt_created_date, createdDateTxtView);

            // durationTxtView
            durationTxtView = (TextView) convertView.findViewById(R.id.txt_duration);
            convertView.setTag(R.id.txt_duration, durationTxtView);

            // sizeTxtView
            sizeTxtView = (TextView) convertView.findViewById(R.id.txt_size);
            convertView.setTag(R.id.txt_size, sizeTxtView);

            // resolutionTxtView
            resolutionTxtView = (TextView) convertView.findViewById(R.id.txt_resolution);
            convertView.setTag(R.id.txt_resolution, resolutionTxtView);

            // txt_group_name
            groupNameTextView = (TextView) convertView.findViewById(R.id.txt_group_name);
            convertView.setTag(R.id.txt_group_name, groupNameTextView);

            // listItemProgressBar
            listItemProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_loading_item);
            convertView.setTag(R.id.progress_loading_item, listItemProgressBar);
        } else {
            // selectedCheckBox
            selectedCheckBox = (CheckBox) convertView.getTag(R.id.btn_selected);

            // previewImgView
            previewImgView = (ImageView) convertView.getTag(R.id.img_video_thumb);

            // filenameTxtView
            filenameTxtView = (TextView) convertView.getTag(R.id.txt_filename);

            // createdDateTxtView
            createdDateTxtView = (TextView) convertView.getTag(R.id.txt_created_date);

            // durationTxtView
            durationTxtView = (TextView) convertView.getTag(R.id.txt_duration);

            // sizeTxtView
            sizeTxtView = (TextView) convertView.getTag(R.id.txt_size);

            // resolutionTxtView
            resolutionTxtView = (TextView) convertView.getTag(R.id.txt_resolution);

            // txt_group_name
            groupNameTextView = (TextView) convertView.getTag(R.id.txt_group_name);

            // listItemProgressBar
            listItemProgressBar = (ProgressBar) convertView.getTag(R.id.progress_loading_item);
        }

        // Final copies let the anonymous click listener below capture the row view and checkbox.
        final View result2 = convertView;
        final CheckBox checkBox = selectedCheckBox;

        // set the sections
        groupNameTextView.setText(deviceItem.getGroupName(parent.getContext()));
        // The header shows on the first row and wherever the group name differs from the previous
        // row, so rows are expected in group order. For example, the groups A, A, B show a header
        // on rows 0 and 2.
        if (position == 0) {
            groupNameTextView.setVisibility(View.VISIBLE);
        }
        else {
            if (deviceStore.getDeviceItemAt(position - 1).getGroupName(parent.getContext()).equals(deviceItem.getGroupName(parent.getContext()))) {
                groupNameTextView.setVisibility(View.GONE);
            }
            else {
                groupNameTextView.setVisibility(View.VISIBLE);
            }
        }

        // set the list item values
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(parent.getContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(parent.getContext());

        // A timelapse cluster shows its date in the title, and its interval and image count
        // instead of duration and size. For example, an interval of 5000 ms shows as 5 seconds.
        if (deviceItem.getIsTimelapseCluster()) {
            String dateString = dateFormat.format(new Date(deviceItem.getCreatedTime()));
            String timeString = timeFormat.format(new Date(deviceItem.getCreatedTime()));

            filenameTxtView.setText(String.format(parent.getContext().getString(R.string.txt_timelapse_cluster_d_m_yy), dateString));
            createdDateTxtView.setText(timeString);

            durationTxtView.setText(String.format(parent.getContext().getString(R.string.txt___sec_intervals), deviceItem.getInterval()/1000));
            sizeTxtView.setText(String.format(parent.getContext().getString(R.string.txt___images), deviceItem.getContents().size()));
        }
        else {
            filenameTxtView.setText(deviceItem.getFileName());
            createdDateTxtView.setText(timeFormat.format(new Date(deviceItem.getCreatedTime())));

            // calculate duration and size
            if (deviceItem.getDuration() > 0) {
                // Converts milliseconds to hours, minutes and seconds. For example, 3725000 ms
                // gives 3725 s and 62 min, so 1 h, 2 min, 5 s.
                long totalSeconds = deviceItem.getDuration()/1000;
                long totalMinutes = totalSeconds/60;
                long totalHours = totalMinutes/60;

                long hours = totalHours;
                long minutes = totalMinutes%60;
                long seconds = totalSeconds%60;

                durationTxtView.setText(String.format(parent.getContext().getString(R.string.txt_duration__02d_02d_02d), hours, minutes, seconds));
            }
            else {
                durationTxtView.setText("");
            }

            if (deviceItem.getSize() > 0) {
                // Sizes use decimal units with integer division. For example, 850000 shows as
                // 850KB, and 2500000 shows as 2MB, with the remainder dropped.
                if (deviceItem.getSize() / 1000000 == 0) {
                    sizeTxtView.setText(String.format("%dKB", deviceItem.getSize() / 1000));
                } else {
                    sizeTxtView.setText(String.format("%dMB", deviceItem.getSize() / 1000000));
                }
            }
            else {
                // Clearing first keeps a recycled row from showing the previous item's size while
                // the task fetches the content length and sets it on this TextView.
                sizeTxtView.setText("");
                GetContentLenghthTask.getContentLengthAndSet(parent.getContext(), deviceItem, sizeTxtView);
            }
        }

        resolutionTxtView.setText(deviceItem.getResolution());
        // The checkbox is not clickable, so taps reach the row listener. The checkbox only mirrors
        // the store's selection for this position.
        selectedCheckBox.setClickable(false);
        selectedCheckBox.setChecked(deviceStore.isSelected(position));

        // download the thumbnails
        if (deviceItem.getIsTimelapseCluster()) {
            // A cluster uses the thumbnail of its last content item, so its contents list must not
            // be empty.
            DownloadThumbTask.downloadAndSetThumbnail(parent.getContext(), previewImgView, parent, deviceItem.getContents().get(deviceItem.getContents().size() - 1).getThumbnailUrl(), deviceItem.getContents().get(deviceItem.getContents().size() - 1).getFileName());
        } else {
            DownloadThumbTask.downloadAndSetThumbnail(parent.getContext(), previewImgView, parent, deviceItem.getThumbnailUrl(), deviceItem.getFileName());
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {

            // Forwards the tap as a ListView item click so the list's item-click listener can
            // update the selection. The checkbox is then re-read from the store, so it reflects
            // whatever that listener decided.
            @Override
            public void onClick(View view) {
                // trigger the parent's click event
                ListView listview = (ListView) parent;
                listview.performItemClick(result2, position, position);

                checkBox.setChecked(deviceStore.isSelected(position));
            }

        };

        result = convertView;
        result.setOnClickListener(onClickListener);

        // display if this item is downloaded
        if (deviceItem.getDownloadedFilePath() != null) {
            result.setAlpha(0.2f);
        } else {
            result.setAlpha(1.0f);
        }

        // if this is the last item and it's a cluster and there's still more items to load, then display the loading spinner
        if (getCount() == position + 1 && deviceItem.getIsTimelapseCluster() && !deviceStore.getDidReturnContentList()) {
            listItemProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            listItemProgressBar.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * @param timestamp
     * @return date in SimpleDateFormat form (yyyy-MM-dd)
     */
    public static String getDate(long timestamp) {

        // Calendar.getInstance uses the default time zone, and the formatter uses the default
        // locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        return simpleDateFormat.format(calendar.getTime());

    }

    /**
     * @param timestamp
     * @return time in SimpleDateFormat form (K:mm a)
     */
    public static String getTime(long timestamp) {

        // K is the 0-11 hour, so 12:30 in the afternoon formats as "0:30 PM".
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("K:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        return simpleTimeFormat.format(calendar.getTime());
    }
}
