/*
 * Keeps the list of found devices behind the launch screen's device list and runs the network
 * camera search that fills it. searchDevices starts an SSDP search through SimpleSsdpClient and
 * shows a connecting dialog. When a device is found, it adds the device, selects position 0 and
 * opens the activity that getCurrentDeviceClass picks. After errors it searches again until the
 * retry limit is reached, then shows an alert. searchUsbDevices adds one UsbDevice per non-primary
 * external storage label. All search state lives in one static SearchStatus, so only one search
 * runs at a time across all instances, and the cancel listeners, the result handler and
 * searchDevices coordinate through it under its lock.
 */
package com.dranoto.samc.device;

import android.app.AlertDialog;
import com.dranoto.samc.ActivityStateConstant;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.example.sony.cameraremote.ServerDevice;
import com.example.sony.cameraremote.SimpleSsdpClient;
import com.dranoto.samc.R;
import com.dranoto.samc.importhighlight.activity.ImportHighLightActivity;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.StorageManagerUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceConnect {
    private static final String TAG = "com.dranoto.device.DeviceConnect";

    /**
     * Holds both ServerDevice and UsbDevice entries, so both must implement DeviceDetail;
     * positions here are the ones getDeviceAt and setCurrentDevice take.
     */
    private List<DeviceDetail> serverDevices = new ArrayList<DeviceDetail>();

    private DeviceDetail currentDevice;

    /**
     * Shared search state: searching blocks a second search, cancled records that the user
     * cancelled, and progressDialog is the single connecting dialog, or null when none is shown.
     */
    private static class SearchStatus {
        private SimpleSsdpClient ssdpClient;
        private ProgressDialog progressDialog;
        private boolean searching = false;
        private boolean cancled = false;

        private void hide() {
            if (progressDialog != null) {
                progressDialog.hide();
            }
        }

        private void cancelSearching() {
            if (ssdpClient != null) {
                ssdpClient.cancelSearching();
            }
        }
    }

    private static SearchStatus searchStatus = new SearchStatus();

    public void addServerDevice(ServerDevice serverDevice) {
        serverDevices.add(serverDevice);
    }

    public int getDeviceCount() {
        return serverDevices.size();
    }

    public static void searchDevices(final Context context, final DeviceConnect deviceConnect,final  int retry) {

        synchronized (searchStatus) {
            // A pending cancel makes this call clear the flag and return without searching, so
            // only a later call starts a new search.
            if (searchStatus.searching || searchStatus.cancled) {
                if (searchStatus.cancled) {
                    searchStatus.cancled = false;
                }
                return;
            }
            searchStatus.searching = true;
            searchStatus.cancled = false;
        }

        searchStatus.ssdpClient = new SimpleSsdpClient();
        // Devices from an earlier search are dropped before the new search starts.
        deviceConnect.clearServerDevices();

        final LaunchActivity launchActivity = ContextUtil.toLaunchActivity(context);
        final  ListView viewDeviceList=launchActivity.getViewDeviceList();
        final BaseAdapter baseAdapter = (BaseAdapter) viewDeviceList.getAdapter();

        createAndShowConnectingDialog(context);

        // found devices are handed over to the UI thread
        final SimpleSsdpClient.SearchResultHandler resultHandler = new SimpleSsdpClient.SearchResultHandler() {
            int count = 0;

            // Each found device is handled on the list view's thread, where the adapter and dialog
            // are touched. The device is appended and position 0 becomes current, so the first
            // device in the list is opened, not necessarily the one just found.
            @Override
            public void onDeviceFound(final ServerDevice device) {
                viewDeviceList.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceConnect.addServerDevice(device);
                        baseAdapter.notifyDataSetChanged();
                        deviceConnect.setCurrentDevice(0);
                        synchronized (searchStatus) {
                            // After a cancel, the device is still listed but no activity is
                            // started; in both cases the dialog is hidden and the search is marked
                            // finished.
                            if (!searchStatus.cancled) {
                                // Request code REQUEST_CODE_IMPORT_VIEW identifies this result in the activity's
                                // result handling.
                                launchActivity.startActivityForResult(new Intent(context, deviceConnect.getCurrentDeviceClass()), ActivityStateConstant.REQUEST_CODE_IMPORT_VIEW);
                            }
                            searchStatus.hide();
                            searchStatus.searching = false;
                            searchStatus.progressDialog = null;
                        }
                    }
                });
            }

            @Override
            public void onFinished() {
            }

            // A cancel ends the retry chain here without showing any alert.
            @Override
            public void onErrorFinished() {
                synchronized (searchStatus) {
                    if (searchStatus.cancled) {
                        searchStatus.searching = false;
                        searchStatus.progressDialog = null;
                        return;
                    }
                }

                // count is kept in this handler across retries. With retry 2, the first and second
                // errors search again and the third shows the alert, so up to three searches run.
                if (++count > retry) {
                    viewDeviceList.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (searchStatus) {
                                searchStatus.hide();
                                searchStatus.searching = false;
                                searchStatus.progressDialog = null;
                            }

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(launchActivity);
                            alertDialogBuilder.setMessage(launchActivity.getResources().getString(R.string.txt_failed_to_connect_to_camera_please_turn_on_camera_wifi_and_then_go_to_settings_wi_fi_and_connect_to_camera_wifi));
                            alertDialogBuilder.setPositiveButton(launchActivity.getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.create().show();
                        }
                    });
                    return;
                }
                Log.i(TAG, String.format("::onErrorFinished: ", ""));
                // The same handler is reused so that count carries over; the new search waits 100
                // ms on the list view's thread.
                final SimpleSsdpClient.SearchResultHandler handler = this;
                viewDeviceList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchStatus.ssdpClient.search(handler);
                    }
                }, 100);
            }
        };

        searchStatus.ssdpClient.search(resultHandler);
    }

    private void clearServerDevices() {
        serverDevices.clear();
    }

    /**
     * Returns without change if a dialog is already stored, so only one connecting dialog exists
     * at a time.
     */
    public static void createAndShowConnectingDialog(Context context) {
        if (searchStatus.progressDialog != null) {
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.txt_connecting_));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setCanceledOnTouchOutside(false);
        // The Cancel button and a back-press cancel do the same thing: mark the search cancelled,
        // stop the SSDP client and forget the dialog. Touching outside the dialog does not cancel.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                synchronized (searchStatus) {
                    searchStatus.cancled = true;
                    searchStatus.cancelSearching();
                    searchStatus.searching = false;
                    searchStatus.progressDialog = null;
                }
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                synchronized (searchStatus) {
                    searchStatus.cancled = true;
                    searchStatus.cancelSearching();
                    searchStatus.searching = false;
                    searchStatus.progressDialog = null;
                }
            }
        });
        progressDialog.show();
        // The dialog is stored only after show, so the found-device and error paths can hide it.
        searchStatus.progressDialog = progressDialog;
    }

    public DeviceDetail getDeviceAt(int position) {
        return serverDevices.get(position);
    }

    /**
     * Throws IndexOutOfBoundsException if position is outside the list, for example 0 on an empty
     * list.
     */
    public void setCurrentDevice(int position) {
        this.currentDevice = serverDevices.get(position);
    }

    public DeviceDetail getCurrentDevice() {
        return currentDevice;
    }

    public void resetStore() {
        serverDevices.clear();
    }

    private void addUsbDevice(UsbDevice usbDevice) {
        serverDevices.add(usbDevice);
    }

    /**
     * Adds to the current list without clearing it, skipping the label "primary". Each UsbDevice
     * is built from its storage label, and the adapter is notified after each one.
     */
    public static void searchUsbDevices(Context context, DeviceConnect deviceConnect) {
        final LaunchActivity activity = ContextUtil.toLaunchActivity(context);
        BaseAdapter listAdapter = (BaseAdapter) activity.getViewDeviceList().getAdapter();
        for (String label : StorageManagerUtil.getExternalStroages(context).keySet()) {
            if ("primary".equals(label)) {
                continue;
            }
            deviceConnect.addUsbDevice(new UsbDevice(label));
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Network cameras open ImportVideoActivity and USB volumes open ImportHighLightActivity; any
     * other type, or no current device, gives null.
     */
    public Class<?> getCurrentDeviceClass() {
        if (currentDevice instanceof ServerDevice) {
            return ImportVideoActivity.class;
        } else if (currentDevice instanceof UsbDevice) {
            return ImportHighLightActivity.class;
        }
        return null;
    }
}
