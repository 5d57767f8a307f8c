/*
 * Static queries on the phone's connectivity: whether any network is up, whether that network is
 * Wi-Fi, a 0/1/2 code combining both, and the current Wi-Fi connection info.
 */
package com.belrinix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkChecker {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when the service is unavailable, and both callers treat that as no network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 无网络:0 其他网络:1 WiFi:2, as NetStateService reports it.
	 */
	public static int getCurrentNetworkType(Context context) {
		if (!isNetworkConnected(context)) {
			return 0;
		}
		// For example, connected mobile data gives 1 and connected Wi-Fi gives 2.
		return isWiFiActive(context) ? 2 : 1;
	}

	public static WifiInfo getWifiInfo(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager == null ? null : wifiManager.getConnectionInfo();
	}

	public static boolean isWiFiActive(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
