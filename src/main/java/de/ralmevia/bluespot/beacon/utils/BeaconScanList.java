package de.ralmevia.bluespot.beacon.utils;

import de.ralmevia.bluespot.beacon.pojo.BeaconPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Beacons seen during one scan. The scan callback adds from a Bluetooth thread while the service
 * reads on the main thread, so every access is synchronized.
 */
public class BeaconScanList {

    private final List<BeaconPojo> beacons = new ArrayList<>();

    public synchronized void addDevice(BeaconPojo beacon) {
        beacons.add(beacon);
    }

    public synchronized void clear() {
        beacons.clear();
    }

    /**
     * @return a copy of the beacons seen so far
     */
    public synchronized List<BeaconPojo> getBeaconList() {
        // Callers iterate the copy without holding the lock while the scan thread keeps adding.
        return new ArrayList<>(beacons);
    }

    /**
     * @return the beacon with the strongest signal, or null if none was seen
     */
    public synchronized BeaconPojo getClosestBeacon() {
        BeaconPojo closest = null;
        for (BeaconPojo beacon : beacons) {
            // Strictly greater, so on equal RSSI the beacon seen first wins.
            if (closest == null || beacon.getRssi() > closest.getRssi()) {
                closest = beacon;
            }
        }
        return closest;
    }
}
