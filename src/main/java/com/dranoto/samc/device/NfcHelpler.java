/*
 * Reads Wi-Fi credentials from NFC tags and joins that network, then starts a device search once
 * the phone reconnects. The instance methods hold the NfcAdapter and turn foreground dispatch on
 * in onResume and off in onPause. onCreate must run first, or the adapter stays null and both
 * calls do nothing. resolveIntent walks each NDEF message and each MIME record in it, and pulls an
 * SSID and a password out of the record's bytes. It then disconnects Wi-Fi and registers a
 * receiver that adds and enables the network after the disconnect.
 */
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
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.dranoto.samc.device.util.NFCHandler;
import com.dranoto.samc.util.ContextUtil;

import java.io.UnsupportedEncodingException;

import org.ndeftools.Message;
import org.ndeftools.MimeRecord;
import org.ndeftools.Record;

public class NfcHelpler {
    private static final String TAG = NfcHelpler.class.getName();

    /**
     * Null until onCreate runs, and also null on devices without NFC hardware, which is why
     * onResume and onPause check it.
     */
    private NfcAdapter nfcAdapter;

    public void onCreate(Context context) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * The pending intent, intent filters and tech lists all come from NFCHandler, so matching tags
     * are delivered to this activity while it is in the foreground.
     */
    public void onResume(Activity context) {
        if(nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(
                    context,
                    NFCHandler.getPendingIntent(context),
                    NFCHandler.getIntentFilterArray(),
                    NFCHandler.getTechListArray());
        }
    }

    /**
     * Android requires foreground dispatch to be disabled before the activity leaves the
     * foreground, so this must pair with onResume.
     */
    public void onPause(Activity context) {
        if(nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(context);
        }
    }

    /**
     * Passing null filters and null tech lists makes the activity receive every discovered tag.
     * The SINGLE_TOP flag lets a running instance get the tag intent instead of a new activity
     * being started.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    private static void resolveIntent(Intent intent, Activity context) {
        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // The extra is absent, and rawMsgs null, when the tag carries no NDEF data, so nothing
            // further happens in that case.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    try {
                        Message msg = new Message(msgs[i]);
                        for (Record record : msg) {

                            if (record instanceof MimeRecord) {
                                MimeRecord mRecord = (MimeRecord) record;

                                try {
                                    byte[] data = mRecord.getData();
                                    int prefix, ssidLength, passwordLength;
                                    String ssid, password;

                                    // Parsing uses fixed offsets, and each length is one unsigned
                                    // byte (the & 0xFF maps it to 0..255). Every bounds check
                                    // skips the record with continue instead of throwing.
                                    prefix = 8;
                                    if (data == null || data.length <= prefix) {
                                        continue;
                                    }
                                    // Example: if data[8] is 4, the SSID is bytes 9 through 12.
                                    ssidLength = data[prefix] & 0xFF;
                                    // The SSID bytes must all fit after its length byte; otherwise
                                    // the record is skipped.
                                    if (data.length - (prefix + 1) < ssidLength) {
                                        continue;
                                    }
                                    ssid = new String(data, prefix + 1, ssidLength, "US-ASCII");

                                    // password length byte sits at 12 + ssidLength
                                    prefix += 1 + ssidLength + 3;

                                    // Continuing the example with ssidLength 4, prefix becomes 8 +
                                    // 1 + 4 + 3 = 16. This check ensures the password length byte
                                    // at index 16 exists.
                                    if (data.length <= prefix) {
                                        continue;
                                    }
                                    passwordLength = data[prefix] & 0xFF;
                                    if (data.length - (prefix + 1) < passwordLength) {
                                        continue;
                                    }
                                    password = new String(data, prefix + 1, passwordLength, "US-ASCII");

                                    // Wi-Fi info: ssid, password
                                    final WifiConfiguration conf = new WifiConfiguration();
                                    conf.SSID = ssid;
                                    conf.preSharedKey = password;

                                    // WifiManager expects SSID and preSharedKey wrapped in double
                                    // quotes for plain-text values, so this quoted copy is the one
                                    // added to the system.
                                    final WifiConfiguration formatedConf = new WifiConfiguration();
                                    formatedConf.SSID = String.format("\"%s\"", ssid);
                                    formatedConf.preSharedKey = String.format("\"%s\"", password);

                                    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                    // Disconnecting first makes the receiver see a DISCONNECTED
                                    // state, and that state is what triggers adding and enabling
                                    // the new network.
                                    wifiManager.disconnect();

                                    BroadcastReceiver wifiStateListener = new BroadcastReceiver() {
                                        // Set on the first DISCONNECTED broadcast, so a connected
                                        // state reported before the switch does not start the
                                        // device search.
                                        boolean disconnected = false;

                                        @Override
                                        public void onReceive(Context c, Intent intent) {
                                            if(intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {
                                                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                                                if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                                                    disconnected = true;
                                                    int id = wifiManager.addNetwork(formatedConf);
                                                    wifiManager.enableNetwork(id, true);
                                                    wifiManager.reconnect();
                                                }

                                                // Only after a disconnect was observed does a
                                                // connected state mean the tag's network is now
                                                // joined; the search then runs with the
                                                // application's DeviceConnect.
                                                if (disconnected && info.isConnected()) {
                                                    // device connect
                                                    DeviceConnect.searchDevices(c, ContextUtil.toSamcApplication(context).getDeviceConnect(), 256);
                                                }
                                            }
                                        }
                                    };

                                    // The receiver is registered on the activity passed in, and it
                                    // listens only for network state changes, which carry
                                    // EXTRA_NETWORK_INFO.
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                    context.registerReceiver(wifiStateListener, filter);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (FormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
