package com.dranoto.samc.device.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide Wi-Fi helper: reports connection changes to its listeners, joins the camera's network
 * and goes back to the network that was in use before.
 *
 * Listeners are called on the main thread with the SSID without quotes. The join uses the
 * WifiManager network list (addNetwork, enableNetwork, reconnect); from target SDK 29 on, the
 * platform ignores these calls for normal apps.
 */
public class WifiHandler {
    private static final String TAG = WifiHandler.class.getName();

    private final Context context;
    private final WifiManager wifiManager;
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified.
     */
    private final List<WifiListener> listeners = new CopyOnWriteArrayList<WifiListener>();

    /**
     * Null while unregistered; register and unregister may each be called more than once.
     */
    private BroadcastReceiver receiver;

    /**
     * The network in use before createIfNeededThenConnectToWifi switched away from it, or -1.
     */
    private int lastNetworkId = -1;

    public WifiHandler(Context context) {
        // The application context outlives activities, so the registered receiver does not keep an
        // activity alive. The given context is used only when there is no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public void addListener(WifiListener listener) {
        // Duplicates are ignored, so each listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WifiListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts reporting network state changes. Does nothing when already registered.
     */
    public void register() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {
                    return;
                }
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    return;
                }
                if (info.isConnected()) {
                    // The SSID comes from WifiManager, not the intent. An unknown SSID gives null,
                    // and then nobody is notified.
                    notifyConnected(getConnectedSsid());
                } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                    notifyDisconnected();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Stops reporting. Does nothing when not registered.
     */
    public void unregister() {
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "::unregister: " + e.getMessage());
        }
        receiver = null;
    }

    /**
     * Makes sure Wi-Fi is switched on before a device search.
     */
    public void check() {
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            Log.i(TAG, "::check: enabling Wi-Fi");
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Reports the current state to the listeners: connected with its SSID, or disconnected.
     */
    public void checkForConnection() {
        String ssid = getConnectedSsid();
        if (ssid != null) {
            notifyConnected(ssid);
        } else {
            notifyDisconnected();
        }
    }

    /**
     * Joins the network, adding it first when it is not configured yet. The network in use before
     * is remembered for reconnectToLastWifi.
     */
    public void createIfNeededThenConnectToWifi(String ssid, String password) {
        if (wifiManager == null) {
            return;
        }
        // Configured and connected SSIDs are held in quotes, so comparisons use the quoted form:
        // cam becomes "cam".
        String quotedSsid = quote(ssid);

        WifiInfo current = wifiManager.getConnectionInfo();
        // The previous network is recorded only when connected to a different one. A second join
        // to the camera therefore keeps the original network rather than the camera.
        if (current != null && current.getNetworkId() != -1 && !quotedSsid.equals(current.getSSID())) {
            lastNetworkId = current.getNetworkId();
        }

        int networkId = -1;
        List<WifiConfiguration> configured = null;
        try {
            configured = wifiManager.getConfiguredNetworks();
        } catch (SecurityException e) {
            Log.w(TAG, "::createIfNeededThenConnectToWifi: " + e.getMessage());
        }
        if (configured != null) {
            for (WifiConfiguration configuration : configured) {
                if (quotedSsid.equals(configuration.SSID)) {
                    networkId = configuration.networkId;
                    break;
                }
            }
        }
        if (networkId == -1) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quotedSsid;
            configuration.preSharedKey = quote(password);
            // addNetwork returns -1 on failure. Listeners are still told the join started below,
            // but nothing is enabled.
            networkId = wifiManager.addNetwork(configuration);
        }
        Log.i(TAG, String.format("::createIfNeededThenConnectToWifi: %s id=%d", ssid, networkId));

        for (WifiListener listener : listeners) {
            listener.onWifiConnecting(ssid);
        }
        if (networkId != -1) {
            // true also disables the other configured networks, so the device moves to this one.
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }

    /**
     * Goes back to the network that was in use before the last join, if there was one.
     */
    public void reconnectToLastWifi() {
        if (wifiManager == null || lastNetworkId == -1) {
            return;
        }
        Log.i(TAG, String.format("::reconnectToLastWifi: id=%d", lastNetworkId));
        wifiManager.enableNetwork(lastNetworkId, true);
        wifiManager.reconnect();
        // Cleared so a second call does nothing until another join records a network.
        lastNetworkId = -1;
    }

    /**
     * The SSID of the connected Wi-Fi network without quotes, or null when not connected.
     */
    private String getConnectedSsid() {
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // Quotes are stripped only as a matching pair; an SSID without them is returned as it is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private void notifyConnected(String ssid) {
        if (ssid == null) {
            return;
        }
        for (WifiListener listener : listeners) {
            listener.onWifiConnected(ssid);
        }
    }

    private void notifyDisconnected() {
        for (WifiListener listener : listeners) {
            listener.onWifiDisconnected();
        }
    }

    private static String quote(String value) {
        // No escaping is done: a quote inside the value is kept as it is.
        return String.format("\"%s\"", value);
    }
}
