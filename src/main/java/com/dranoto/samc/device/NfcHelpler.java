package com.dranoto.samc.device;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.FormatException;
import android.nfc.NfcAdapter;
import android.util.Pair;

import com.dranoto.samc.device.util.NFCHandler;
import com.dranoto.samc.util.ContextUtil;

/**
 * Keeps one default NFC adapter and turns foreground dispatch on and off around the activity
 * lifecycle; it also reads Wi-Fi credentials from MIME records and joins that network.
 */
public class NfcHelpler {
    private static final String TAG = NfcHelpler.class.getName();

    private NfcAdapter nfcAdapter;

    public void onCreate(Context context) {
        // The adapter is null on devices without NFC, so every later use checks it first.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    public void onResume(Activity context) {
        if(nfcAdapter != null) {
            // Must be called from onResume and undone in onPause, because foreground dispatch is
            // only allowed while the activity is in the foreground.
            nfcAdapter.enableForegroundDispatch(
                    context,
                    NFCHandler.getPendingIntent(context),
                    NFCHandler.getIntentFilterArray(),
                    NFCHandler.getTechListArray());
        }
    }

    public void onPause(Activity context) {
        if(nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(context);
        }
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // SINGLE_TOP sends the tag intent to the running activity instead of starting a new copy
        // of it.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        // Null filters and tech lists make this activity receive every discovered tag while it is
        // in the foreground.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    /**
     * Reads the tag's Wi-Fi settings with NFCHandler.parseIntent and starts a disconnect, join and
     * search sequence for them.
     */
    private static void resolveIntent(Intent intent, Activity context) {
        try {
            Pair<String, String> settings = NFCHandler.parseIntent(intent);
            if (settings != null) {
                String ssid = settings.first;
                String password = settings.second;

                // Wi-Fi info: ssid, password
                final WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = ssid;
                conf.preSharedKey = password;

                // WifiManager.addNetwork expects the SSID and the WPA key
                // inside double quotes; the unquoted conf object is never
                // passed on.
                final WifiConfiguration formatedConf = new WifiConfiguration();
                formatedConf.SSID = String.format("\"%s\"", ssid);
                formatedConf.preSharedKey = String.format("\"%s\"", password);

                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // The network is added only after a DISCONNECTED broadcast
                // arrives, so disconnecting first is what starts the sequence.
                wifiManager.disconnect();

                BroadcastReceiver wifiStateListener = new BroadcastReceiver() {
                    // Lets the device search run only on a connection that
                    // comes after this receiver saw a disconnect, not on the
                    // connection that was already up.
                    boolean disconnected = false;

                    @Override
                    public void onReceive(Context c, Intent intent) {
                        if(intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {
                            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                                disconnected = true;
                                // Each DISCONNECTED broadcast adds the configuration
                                // again, so a flapping link can add it more than
                                // once.
                                int id = wifiManager.addNetwork(formatedConf);
                                wifiManager.enableNetwork(id, true);
                                wifiManager.reconnect();
                            }

                            if (disconnected && info.isConnected()) {
                                // device connect
                                DeviceConnect.searchDevices(c, ContextUtil.toSamcApplication(context).getDeviceConnect(), 256);
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                // The receiver is never unregistered, so it keeps reacting to
                // network changes after the connection succeeds.
                context.registerReceiver(wifiStateListener, filter);
            }
        } catch (FormatException e) {
            e.printStackTrace();
        }
    }
}
