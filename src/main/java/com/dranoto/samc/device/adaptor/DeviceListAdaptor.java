/*
 * Backs a ListView of the devices known to a DeviceConnect, one row per device showing its
 * friendly name. getItem returns the position, not the device. getView inflates a fresh row on
 * every call and ignores convertView, so rows are never recycled.
 */
package com.dranoto.samc.device.adaptor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.device.DeviceConnect;
import com.dranoto.samc.device.DeviceDetail;

public class DeviceListAdaptor extends BaseAdapter {

    private DeviceConnect deviceConnect;

    public DeviceListAdaptor(DeviceConnect deviceConnect) {
        this.deviceConnect = deviceConnect;
    }

    @Override
    public int getCount() {
        return this.deviceConnect.getDeviceCount();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The position must be below getDeviceCount, which is the same bound the ListView uses
        // when it asks for rows.
        DeviceDetail deviceDetail = deviceConnect.getDeviceAt(position);

        convertView = View.inflate(parent.getContext(), R.layout.view_import_video_device_list_item, null);

        TextView textView = (TextView) convertView.findViewById(R.id.txt_device_name);
        textView.setText(deviceDetail.getFriendlyName());

        return convertView;
    }
}
