package de.ralmevia.bluespot.beacon.pojo;

import android.bluetooth.BluetoothDevice;

import de.ralmevia.bluespot.beacon.utils.BeaconUtils;

/**
 * An iBeacon, either seen in a scan (built with the Builder) or read by Gson from the backend
 * ({"major":"1","minor":"2","city":"Berlin","metadata":{...}}).
 */
public class BeaconPojo {

    private String uuid;
    private String major;
    private String minor;
    private String city;
    private BeaconMetadataPojo metadata;

    private int rssi;
    private int txPower;

    // Not part of the backend JSON.
    private transient BluetoothDevice device;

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

    public String getUuid() {
        return uuid;
    }

    public int getRssi() {
        return rssi;
    }

    public static class Builder {

        private final BeaconPojo beacon = new BeaconPojo();

        public Builder bluetoothDevice(BluetoothDevice device) {
            beacon.device = device;
            return this;
        }

        public Builder rssi(int rssi) {
            beacon.rssi = rssi;
            return this;
        }

        /**
         * Reads proximity UUID, major, minor and tx power from an iBeacon advertisement. A record
         * that is not an iBeacon leaves them unset.
         */
        public Builder scanRecordAndInfo(byte[] scanRecord) {
            int start = BeaconUtils.getIbeaconDataStart(scanRecord);
            if (start < 0) {
                return this;
            }
            // start points at the 16-byte proximity UUID, after 0x4C 0x00 0x02 0x15.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                if (i == 4 || i == 6 || i == 8 || i == 10) {
                    sb.append('-');
                }
                sb.append(String.format("%02x", scanRecord[start + i] & 0xff));
            }
            beacon.uuid = sb.toString();
            int major = ((scanRecord[start + 16] & 0xff) << 8) | (scanRecord[start + 17] & 0xff);
            int minor = ((scanRecord[start + 18] & 0xff) << 8) | (scanRecord[start + 19] & 0xff);
            beacon.major = String.valueOf(major);
            beacon.minor = String.valueOf(minor);
            // Signed: the calibrated RSSI at 1 m, e.g. -59.
            beacon.txPower = scanRecord[start + 20];
            return this;
        }

        public BeaconPojo build() {
            return beacon;
        }
    }
}
