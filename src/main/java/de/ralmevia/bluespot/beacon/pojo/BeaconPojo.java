package de.ralmevia.bluespot.beacon.pojo;

import android.bluetooth.BluetoothDevice;

import de.ralmevia.bluespot.beacon.utils.BeaconUtils;

/**
 * An iBeacon, either seen in a scan (built with the Builder) or read by Gson from the backend
 * ({"major":"1","minor":"2","city":"Berlin","metadata":{...}}).
 */
public class BeaconPojo {

    private String major;
    private String minor;
    private String city;
    private BeaconMetadataPojo metadata;

    /**
     * Set only by the Builder from a scan. Higher values mean a stronger signal in
     * BeaconScanList.getClosestBeacon.
     */
    private int rssi;

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getCity() {
        return city;
    }

    public BeaconMetadataPojo getMetadata() {
        return metadata;
    }

    public int getRssi() {
        return rssi;
    }

    public static class Builder {

        private final BeaconPojo beacon = new BeaconPojo();

        public Builder bluetoothDevice(BluetoothDevice device) {
            return this;
        }

        public Builder rssi(int rssi) {
            beacon.rssi = rssi;
            return this;
        }

        /**
         * Reads major and minor from an iBeacon advertisement. A record that is not an iBeacon
         * leaves them unset.
         */
        public Builder scanRecordAndInfo(byte[] scanRecord) {
            // Negative when the record holds no iBeacon data. In that case major and minor stay
            // null and isValidBeacon is false.
            int start = BeaconUtils.getIbeaconDataStart(scanRecord);
            if (start < 0) {
                return this;
            }
            // start points at the 16-byte proximity UUID, after 0x4C 0x00 0x02 0x15.
            int major = ((scanRecord[start + 16] & 0xff) << 8) | (scanRecord[start + 17] & 0xff);
            int minor = ((scanRecord[start + 18] & 0xff) << 8) | (scanRecord[start + 19] & 0xff);
            beacon.major = String.valueOf(major);
            beacon.minor = String.valueOf(minor);
            return this;
        }

        /**
         * Returns the same instance every time, so later builder calls change beacons already
         * built.
         */
        public BeaconPojo build() {
            return beacon;
        }
    }
}
