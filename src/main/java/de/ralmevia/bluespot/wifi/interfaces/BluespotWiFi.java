package de.ralmevia.bluespot.wifi.interfaces;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Wi-Fi access for finding and connecting to Bluespot hotspots.
 */
public interface BluespotWiFi {

    /**
     * @return DeviceType the device type (None, Other, NormalHotspot or Bluespot).
     */
    public abstract DeviceType isConnected();

    /**
     * Connects to the next found Bluespot AccessPoint based on SSID.
     */
    public abstract boolean connect();

    public abstract List<ScanResult> hotspots();

    /**
     * Kind of network the device is on, with None meaning not connected.
     */
    public enum DeviceType {
        None,
        Other, NormalHotspot, Bluespot;
    }

    public abstract boolean scan();

    public abstract boolean isSaved(String bssid, String ssid);
}
