package de.ralmevia.bluespot.wifi.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class WifiUtils {

    private static final String TAG = "WifiUtils";

    private static final String WIFI_INTERFACE = "wlan0";

    /**
     * @return the BSSID of the access point the device is connected to, or null
     */
    public static String getBssid(Context context) {
        // Taken from the application context, so the manager does not hold on to an activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // The BSSID itself may be null when no access point is connected.
        return info == null ? null : info.getBSSID();
    }

    /**
     * True when any network (Wi-Fi, mobile...) is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the hardware address of the Wi-Fi interface, as "AA:BB:CC:DD:EE:FF".
     *
     * @return the address, or an empty string if there is no such interface
     */
    public static String getMACAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 counts. With none, the loop ends and "" is
                // returned.
                if (!WIFI_INTERFACE.equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                // The interface exists but reports no hardware address, e.g. when it is down.
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // The mask gives the unsigned value, e.g. byte -1 → 255 → "FF". Six bytes make
                    // 17 characters with the colons.
                    sb.append(String.format("%02X", b & 0xff));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            Log.e(TAG, "Reading the MAC address failed", e);
        }
        // Also reached when listing the interfaces failed.
        return "";
    }
}
