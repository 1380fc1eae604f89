/*
 * Watches Wi-Fi state broadcasts for one activity and closes that activity after the link drops.
 * The receiver is registered on the given activity and returned, so the caller holds the reference
 * needed to unregister it. The first broadcast that reports a disconnected network shows a dialog,
 * and both its OK button and cancelling it finish the activity. Later disconnects only increase
 * the counter.
 */
package com.dranoto.samc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dranoto.samc.R;

public class NetworkUtil {

    private static final String TAG =  NetworkUtil.class.getName();

    /** Get network state change receiver for exit */
    public static BroadcastReceiver createAndRegisterReceiverForFinishOnDisconnected(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();
        // This action string equals WifiManager.NETWORK_STATE_CHANGED_ACTION, whose broadcasts
        // carry EXTRA_NETWORK_INFO.
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            // A per-receiver count of disconnect broadcasts that is never reset, so a reconnect
            // followed by a second drop shows no second dialog.
            int count = 0;
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) return; // no network info attached
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (!networkInfo.isConnected()) {
                    // The cast relies on the context passed to onReceive being the activity that
                    // registered this receiver.
                    final Activity currentActivity = ContextUtil.toActivity(context);
                    Log.i(TAG, String.format("::onReceive: count=%d", count));
                    if (count < 1) { // show the dialog only on the first disconnect
                        AlertDialog.Builder builderNetwork = new AlertDialog.Builder(currentActivity);
                        builderNetwork.setTitle(currentActivity.getResources().getString(R.string.txt_disconnected_));
                        builderNetwork.setPositiveButton(
                                currentActivity.getResources().getString(R.string.txt_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        currentActivity.finish();
                                    }
                                });
                        builderNetwork.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                currentActivity.finish();
                            }
                        });
                        builderNetwork.create().show();
                    }
                    ++count;
                }
            }
        };
        activity.registerReceiver(receiver, intentFilter);
        return receiver;
    }
}
