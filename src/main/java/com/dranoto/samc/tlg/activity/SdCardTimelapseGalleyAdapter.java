/*
 * Lists the timelapse clusters found on a camera SD card. The constructor starts an AsyncTask
 * whose background step asks CameraSdCard for image items on the given card and publishes each one
 * flagged as a timelapse cluster. On the UI thread, onProgressUpdate appends each published item
 * to deviceItems and refreshes the list, and onPostExecute shows or hides the activity's
 * empty-state texts. getView draws one row per cluster and shows a group header only where the
 * group name changes from the row above, so the order in which items are published decides the
 * headers.
 */
package com.dranoto.samc.tlg.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.device.CameraSdCard;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.util.ContextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SdCardTimelapseGalleyAdapter extends BaseAdapter {

    private static final String TAG = SdCardTimelapseGalleyAdapter.class.getName();
    /**
     * Shared by every instance and read only from getView; it yields 14 digits running from year
     * down to second.
     */
    private static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Filled only from onProgressUpdate, on the UI thread, so getCount and getView see a list that
     * grows while the task runs.
     */
    private List<DeviceItem> deviceItems;

    public SdCardTimelapseGalleyAdapter(Context context, final String sdcard) {
        deviceItems = new ArrayList<DeviceItem>();
        final TimelapseGalleryActivity timelapseGalleryActivity = ContextUtil.toTimelapseGalleryActivity(context);
        deviceItems.clear();
        // executeOnExecutor runs the task on the thread pool, so it is not queued behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, DeviceItem, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The spinner has an empty title and message, and stays up until the first cluster
                // arrives or the task ends.
                progressDialog = ProgressDialog.show(context, "", "");
            }

            @Override
            protected void onProgressUpdate(DeviceItem... val) {
                // The first published item dismisses the spinner; later calls find it already
                // closed.
                progressDialog.cancel();
                // Only the first vararg is read, because each publishProgress call passes a single
                // item.
                deviceItems.add(val[0]);
                // Notifying after each item makes rows appear one by one as clusters are found,
                // rather than all at the end.
                notifyDataSetChanged();
                super.onProgressUpdate(val);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                CameraSdCard item = new CameraSdCard(sdcard);
                // Only the "images" media type is read; a null result means no items are published
                // and the list stays empty.
                List<DeviceItem> back = item.getDeviceItemListFromSDCardForMediaType("images");
                if (back != null) {
                    for (DeviceItem deviceItem : back) {
                        // Items that are not timelapse clusters are dropped.
                        if (deviceItem.getIsTimelapseCluster()) {
                            publishProgress(deviceItem);
                        }
                    }
                } else {
                    progressDialog.cancel();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.cancel();
                // A count of zero after the task means no cluster was published. In that case the
                // SD card empty text is shown; the local empty text is hidden either way.
                if(getCount() == 0) {
                    timelapseGalleryActivity.getNoLocalClustersTextView().setVisibility(View.GONE);
                    timelapseGalleryActivity.getNoSDcardClustersTextView().setVisibility(View.VISIBLE);
                } else {
                    timelapseGalleryActivity.getNoLocalClustersTextView().setVisibility(View.GONE);
                    timelapseGalleryActivity.getNoSDcardClustersTextView().setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getCount() {
        return deviceItems.size();
    }

    @Override
    public Object getItem(int i) {
        return deviceItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageView imgVideoThumb;
        TextView txtFilename;
        TextView txtCreatedDate;
        TextView txtDuration;
        TextView txtSize;
        TextView txtResolution;
        TextView txtGroupName;
        // Child views found on first inflation are stored as tags keyed by their own ids, so a
        // recycled row reads them back without another findViewById.
        if (view == null) {
            view = View.inflate(viewGroup.getContext(), R.layout.view_timelapse_list_item, null);
            imgVideoThumb = (ImageView) view.findViewById(R.id.img_video_thumb);
            view.setTag(R.id.img_video_thumb, imgVideoThumb);
            txtFilename = (TextView) view.findViewById(R.id.txt_filename);
            view.setTag(R.id.txt_filename, txtFilename);
            txtCreatedDate = (TextView) view.findViewById(R.id.txt_created_date);
            view.setTag(R.id.txt_created_date, txtCreatedDate);
            txtDuration = (TextView) view.findViewById(R.id.txt_duration);
            view.setTag(R.id.txt_duration, txtDuration);
            txtSize = (TextView) view.findViewById(R.id.txt_size);
            view.setTag(R.id.txt_size, txtSize);
            txtResolution = (TextView) view.findViewById(R.id.txt_resolution);
            view.setTag(R.id.txt_resolution, txtResolution);
            txtGroupName = (TextView) view.findViewById(R.id.txt_group_name);
            view.setTag(R.id.txt_group_name, txtGroupName);
        } else {
            imgVideoThumb = (ImageView) view.getTag(R.id.img_video_thumb);
            txtFilename = (TextView) view.getTag(R.id.txt_filename);
            txtCreatedDate = (TextView) view.getTag(R.id.txt_created_date);
            txtDuration = (TextView) view.getTag(R.id.txt_duration);
            txtSize = (TextView) view.getTag(R.id.txt_size);
            txtResolution = (TextView) view.getTag(R.id.txt_resolution);
            txtGroupName = (TextView) view.getTag(R.id.txt_group_name);
        }

        DeviceItem deviceItem = deviceItems.get(i);
        txtGroupName.setText(deviceItem.getTimelapseGroupName());
        // Header example: for group names A, A, B, rows 0 and 2 show the header and row 1 hides
        // it. Visibility is set in every branch because a recycled row may still carry the
        // previous row's setting.
        if(i > 0) {
            DeviceItem deviceItem2 = deviceItems.get(i - 1);
            if (deviceItem2.getTimelapseGroupName().equals(deviceItem.getTimelapseGroupName())) {
                txtGroupName.setVisibility(View.GONE);
            } else {
                txtGroupName.setVisibility(View.VISIBLE);
            }
        } else {
            txtGroupName.setVisibility(View.VISIBLE);
        }
        // The title joins the formatted creation time, an underscore, and the raw interval value.
        txtFilename.setText(this.yyyyMMddHHmmss.format(new Date(deviceItem.getCreatedTime())) + "_" + deviceItem.getInterval());
        txtCreatedDate.setText(getTime(deviceItem.getCreatedTime()));
        // Integer division truncates, so an interval of 2500 is shown as "2 sec".
        txtDuration.setText((deviceItem.getInterval()/1000) + " sec");
        txtSize.setText(deviceItem.getContents().size() + " photos");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 8 decodes 1/8 of the width and height; a 4000x3000 image becomes
        // 500x375, which keeps thumbnails small.
        options.inSampleSize = 8;
        // The thumbnail is the first content item's url decoded as a file path, so a cluster needs
        // at least one item. A failed decode gives null, which leaves the image empty.
        final Bitmap bitmap = BitmapFactory.decodeFile(((DeviceItem)deviceItem.getContents().get(0)).getUrl(), options);
        imgVideoThumb.setImageBitmap(bitmap);
        return view;
    }

    /**
     * Formats epoch milliseconds as a year-month-day date in the device's default time zone.
     */
    public static String getDate(long milliSeconds) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return dateFormat.format(calendar.getTime());
    }

    public static String getTime(long milliSeconds) {
        // "K" is the 0-11 hour, so 12:30 in the afternoon is shown as "0:30 PM".
        SimpleDateFormat dateFormat = new SimpleDateFormat("K:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return dateFormat.format(calendar.getTime());
    }
}
