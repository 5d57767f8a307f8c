/*
 * Wraps the application's WifiManager to read the current SSID, list scan results raw or strongest
 * first, and join a network. It joins either by adding a WPA-PSK configuration or by enabling one
 * that is already saved. Each method delegates to the manager, which is fetched once from the
 * application context.
 */
package com.belrinix.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiUtil {

	/**
	 * This is the only cipher type, and connectWifi sets WPA-PSK key management whatever value is
	 * passed.
	 */
	public enum WifiCipherType {
		WIFICIPHER_WPA
	}

	private WifiManager wifiManager;

	public WifiUtil(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The connected SSID as Android gives it (in quotes), or null when not connected.
	 */
	public String getSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		// A network id of -1 means no network is associated, so that case and an unknown SSID both
		// read as not connected.
		if (info == null || info.getNetworkId() == -1 || info.getSSID() == null
				|| info.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
			return null;
		}
		return info.getSSID();
	}

	public List<ScanResult> getWifiResult() {
		return wifiManager.getScanResults();
	}

	// 按信号强度排序，最强的在前
	public List<ScanResult> getWifiSort() {
		List<ScanResult> list = new ArrayList<ScanResult>(wifiManager.getScanResults());
		Collections.sort(list, new Comparator<ScanResult>() {
			public int compare(ScanResult a, ScanResult b) {
				// Sorts by signal level, highest first: levels -40 and -70 give -70-(-40) = -30,
				// so the -40 network sorts first.
				return b.level - a.level;
			}
		});
		return list;
	}

	public List<ScanResult> getScanResult() {
		// The scan runs asynchronously, so the returned list can still hold the previous scan's
		// results.
		wifiManager.startScan();
		return wifiManager.getScanResults();
	}

	public boolean connectWifi(String ssid, String password, WifiCipherType type) {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiConfiguration config = new WifiConfiguration();
		// The framework expects the SSID and passphrase in double quotes, and connectExistingWifi
		// matches saved SSIDs in the same quoted form.
		config.SSID = "\"" + ssid + "\"";
		config.preSharedKey = "\"" + password + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		int netId = wifiManager.addNetwork(config);
		return netId != -1 && wifiManager.enableNetwork(netId, true);
	}

	public boolean connectExistingWifi(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					return wifiManager.enableNetwork(config.networkId, true);
				}
			}
		}
		return false;
	}

	public void disconnectWifi() {
		wifiManager.disconnect();
	}

	public boolean getWifiStatus() {
		return wifiManager.isWifiEnabled();
	}
}
