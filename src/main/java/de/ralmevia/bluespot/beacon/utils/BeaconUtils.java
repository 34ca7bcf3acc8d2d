package de.ralmevia.bluespot.beacon.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import de.ralmevia.bluespot.beacon.pojo.BeaconPojo;

public class BeaconUtils {

    /**
     * Length of the iBeacon payload after the company id: type 0x02, length 0x15, 16-byte UUID,
     * 2-byte major, 2-byte minor, 1-byte tx power.
     */
    private static final int IBEACON_DATA_LENGTH = 2 + 0x15;

    /**
     * Walks the advertisement structures (length, type, data) of a scan record and returns the
     * index of the proximity UUID of an iBeacon record (manufacturer data 0x4C 0x00 0x02 0x15),
     * or -1 if there is none.
     */
    public static int getIbeaconDataStart(byte[] scanRecord) {
        if (scanRecord == null) {
            return -1;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            // Read unsigned, so the length is 0..255 and never negative.
            int length = scanRecord[pos] & 0xff;
            // A zero length ends the data (padding); a structure running past the end is cut off.
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            // Manufacturer specific data: 2-byte company id (little endian) then the payload.
            if (type == 0xff && length >= 3 + IBEACON_DATA_LENGTH
                    && (scanRecord[pos + 2] & 0xff) == 0x4c && (scanRecord[pos + 3] & 0xff) == 0x00
                    && (scanRecord[pos + 4] & 0xff) == 0x02 && (scanRecord[pos + 5] & 0xff) == 0x15) {
                // Skips the length, the type, the two company id bytes and 0x02 0x15.
                return pos + 6;
            }
            // The next structure starts after this structure's length byte and its length bytes.
            pos += length + 1;
        }
        return -1;
    }

    public static boolean isIbeacon(byte[] scanRecord) {
        return getIbeaconDataStart(scanRecord) >= 0;
    }

    /**
     * A beacon is valid when its major and minor could be read.
     */
    public static boolean isValidBeacon(BeaconPojo beacon) {
        return beacon != null && beacon.getMajor() != null && beacon.getMinor() != null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        // No default adapter means the device has no Bluetooth, which counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Bluetooth LE needs the hardware feature.
     */
    public static boolean isDeviceCompatible(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
