/*
 * Starts the beacon scanning service through ServiceManager when Bluetooth reports STATE_ON or the
 * device finishes booting; every other broadcast or Bluetooth state is only logged.
 */
package de.ralmevia.bluespot.beacon.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.ralmevia.bluespot.beacon.utils.ServiceManager;

/**
 * Broadcast receiver to receive  boot completed or bluetooth broadcasts.
 * It logs the Action and starts BeaconService when needed
 *
 */
public class BeaconBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = BeaconBroadcastReceiver.class.getCanonicalName();


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Broadcast received: " + action);

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            Log.d(TAG, "Bluetooth Broadcast type");
            // With ERROR as the default, an intent lacking the state extra matches no case and
            // does nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            Log.d(TAG, "State integer: " + state);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // Only STATE_ON starts the service; for the off states BeaconService stops
                    // itself through its own receiver.
                    ServiceManager.getInstance().startService(context);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG, "Boot completed Broadcast type");
            // At boot the service is started even if Bluetooth is off; BeaconService then stops
            // itself when the adapter is not enabled.
            ServiceManager.getInstance().startService(context);
        }
    }
}
