/*
 * Callbacks for each stage of a Wi-Fi scan and connection: scan start, results with configured
 * networks, connecting, connected and disconnected.
 */
package com.dranoto.samc.device.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.List;

public interface WifiListener {
	public void onWifiStartScan();
	public void onWifiScanFinished(List<ScanResult> scanResults, List<WifiConfiguration> configNetworks);
	public void onWifiConnecting(String ssid);
	public void onWifiConnected(String ssid);
	public void onWifiDisconnected();
}
