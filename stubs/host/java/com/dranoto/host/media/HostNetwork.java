/*
 * Host stand-in, for running the app under Robolectric: the Wi-Fi and NFC state of the device, set through
 * Robolectric's own shadows (ShadowWifiManager, ShadowWifiInfo, ShadowConnectivityManager, ShadowNfcAdapter) by
 * the start or a test, one method per state a job needs. Wi-Fi changes also send the sticky
 * android.net.wifi.STATE_CHANGE broadcast (WifiManager.NETWORK_STATE_CHANGED_ACTION) with the NetworkInfo extra,
 * which the app's receivers (NetworkUtil, WifiHandler, NfcHelpler) listen for; the broadcasts are delivered when
 * the main looper runs.
 */
package com.dranoto.host.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.util.Pair;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.List;

public final class HostNetwork {

    private HostNetwork() {
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Wi-Fi on and connected to the network ssid (unquoted): WifiManager.getConnectionInfo gives its SSID (quoted,
     * as a device gives it) and its network id (the configured network of that SSID, added when there is none),
     * ConnectivityManager's active network is that Wi-Fi, and the connected state is broadcast.
     */
    public static void connectWifi(Context context, String ssid) {
        WifiManager wifiManager = wifi(context);
        wifiManager.setWifiEnabled(true);
        String quoted = "\"" + ssid + "\"";
        int networkId = -1;
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration configuration : configured) {
                if (quoted.equals(configuration.SSID)) {
                    networkId = configuration.networkId;
                }
            }
        }
        if (networkId == -1) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quoted;
            networkId = wifiManager.addNetwork(configuration);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setNetworkId(networkId);
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        setWifiState(context, info, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    /** Wi-Fi on but connected to no network; the disconnected state is broadcast. */
    public static void disconnectWifi(Context context) {
        wifi(context).setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setNetworkId(-1);
        shadowInfo.setSupplicantState(SupplicantState.DISCONNECTED);
        setWifiState(context, info, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    /**
     * The device joins the network that the app last asked for with WifiManager.enableNetwork, as connectWifi
     * does. False when the app has enabled no configured network.
     */
    public static boolean connectEnabledNetwork(Context context) {
        ShadowWifiManager shadowWifi = Shadow.extract(wifi(context));
        Pair<Integer, Boolean> last = shadowWifi.getLastEnabledNetwork();
        WifiConfiguration configuration = last == null ? null : shadowWifi.getWifiConfiguration(last.first);
        if (configuration == null || configuration.SSID == null) {
            return false;
        }
        String ssid = configuration.SSID;
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        connectWifi(context, ssid);
        return true;
    }

    private static void setWifiState(Context context, WifiInfo info, NetworkInfo.DetailedState detailed,
                                     NetworkInfo.State state) {
        ShadowWifiManager shadowWifi = Shadow.extract(wifi(context));
        shadowWifi.setConnectionInfo(info);
        boolean connected = state == NetworkInfo.State.CONNECTED;
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0,
                true, state);
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowConnectivity = Shadow.extract(connectivity);
        // With Wi-Fi disconnected there is no active network at all, whereas a device may still
        // report mobile data as active.
        shadowConnectivity.setActiveNetworkInfo(connected ? networkInfo : null);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        if (connected) {
            intent.putExtra(WifiManager.EXTRA_BSSID, info.getBSSID());
            intent.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        }
        context.getApplicationContext().sendStickyBroadcast(intent);
    }

    /**
     * The device has NFC, switched on: NfcAdapter.getDefaultAdapter gives an enabled adapter. Call it before the
     * app first asks for the adapter (a context keeps the NfcManager it made).
     */
    public static NfcAdapter enableNfc(Context context) {
        ShadowPackageManager packageManager = Shadow.extract(context.getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context.getApplicationContext());
        ShadowNfcAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        return adapter;
    }
}
