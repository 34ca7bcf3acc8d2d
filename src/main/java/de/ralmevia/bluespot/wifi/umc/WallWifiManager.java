/*
 * Wraps Android's WifiManager and ConnectivityManager to answer questions about the current Wi-Fi
 * link and the dedicated network. refreshConnectionInfo caches SSID, BSSID, IP and MAC in fields.
 * The SSID, BSSID and IP getters refresh before returning, while getMacAddressWithoutColon reads
 * whatever the last refresh stored. isCertainWifiAvailable compares a given SSID with the latest
 * scan results.
 */
package de.ralmevia.bluespot.wifi.umc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.akquinet.android.androlog.Log;

import java.util.List;

// Wrapper fuer androidwifimanager
public class WallWifiManager {

	private boolean uselog = false;

	WifiManager androidWifiManager;

	ConnectivityManager connectivityManager;

	WifiInfo wifiInfo;
	String ssid, bssid, ipAdr, macAdr;

	/**
	 * Default dedicated SSID, used until setSSIDofDedicatedWifi replaces it.
	 */
	String dedicatedwifi_ssid = "!WALL-WIFI-BERLIN";

	public WallWifiManager(Context context) {
		androidWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		refreshConnectionInfo();

	}

	public WifiManager getAndroidWifiManager() {
		return androidWifiManager;
	}

	public String getSSIDofdedicatedWifi() {
		return dedicatedwifi_ssid;
	}

	public void setSSIDofDedicatedWifi(String ssidOfdedicatedWifi) {
		dedicatedwifi_ssid = ssidOfdedicatedWifi;
	}

	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED, not only Wi-Fi.
	 * Returns false if the service or the list is null, or if none is connected.
	 */
	public boolean isNetworkAvailable() {

		if (connectivityManager == null) {
			Log.e("isNetworkAvailable", "getSystemService rendered null");
		} else {

			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();

			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}

			}

		}

		return false;

	}

	/**
	 * Exceptions are caught and printed, so the fields keep their previous values when a read
	 * fails.
	 */
	void refreshConnectionInfo() {
		try {

			wifiInfo = androidWifiManager.getConnectionInfo();
			ssid = wifiInfo.getSSID();

			bssid = wifiInfo.getBSSID();
			int ip = wifiInfo.getIpAddress();
			ipAdr = String.format("%d.%d.%d.%d", (ip & 0xff),
					(ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
			macAdr = wifiInfo.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not refresh, so it uses the MAC from the last refreshConnectionInfo call.
	 */
	public String getMacAddressWithoutColon() {
		return removeChar(macAdr, ':').toLowerCase();
	}

	public String getSsidOfCurrentConnectedWifi() {
		refreshConnectionInfo();
		return ssid;
	}

	public String getBsidOfCurrentConnectedWifi() {
		refreshConnectionInfo();
		return bssid;
	}

	public String getCurrentIpAddress() {
		refreshConnectionInfo();
		return ipAdr;
	}

	/**
	 * Provides if Wifi is enabled or not.
	 * 
	 * 
	 */
	public boolean isWifiEnabled() {

		if (androidWifiManager == null)
			return false;
		else
			return androidWifiManager.isWifiEnabled();
	}

	static String removeChar(String s, char c) {
		StringBuffer r = new StringBuffer(s.length());
		r.setLength(s.length());
		int current = 0;
		for (int i = 0; i < s.length(); i++) {
			char cur = s.charAt(i);
			if (cur != c)
				r.setCharAt(current++, cur);
		}
		return r.toString().trim();
	}

	/**
	 * 
	 * Used to search in a ScanResult for a network with a certain SSID.
	 * 
	 * 
	 */
	public boolean isCertainWifiAvailable(String ssid) {

		// startScan only requests a scan; getScanResults returns the latest results, which may
		// predate this request.
		androidWifiManager.startScan();

		List<ScanResult> results;

		results = androidWifiManager.getScanResults();

		boolean dedicatedWifiFound = false;

		// Iterate over the list of w-spots
		for (ScanResult result : results) {

			if (uselog == true) {
				Log.i("wifi scan result", result.SSID + " level: "
						+ result.level + " BSSID: " + result.BSSID
						+ " frequency: " + result.frequency);
			}

			if (ssid.equals(result.SSID)) {
				dedicatedWifiFound = true;
			}
		}
		return dedicatedWifiFound;
	}

}
