package de.ralmevia.bluespot.beacon.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import de.ralmevia.bluespot.beacon.notification.BeaconNotification;
import de.ralmevia.bluespot.beacon.pojo.BeaconPojo;
import de.ralmevia.bluespot.beacon.utils.BeaconScanList;
import de.ralmevia.bluespot.beacon.utils.BeaconUtils;
import de.ralmevia.bluespot.beacon.utils.PersistentStorageUtils;

/**
 * AndroidService to check for nearby iBeacons.
 * This Service is Started from the BroadcastReceiver, when bluetooth is enabled
 * from a bluetooth or a boot completed intent filter
 * The BeaconService stops when bluetooth is disabled.
 */
@TargetApi(18)
public class BeaconService extends Service {

    public static final String TAG = BeaconService.class.getCanonicalName();

    private Handler mHandler;
    private BluetoothAdapter bluetoothAdapter;

    private BeaconScanList beaconScanList;

    public boolean screenReceiverRegistered = false;
    public boolean btReceiverRegistered = false;

    /**
     * Set once the scan loop runs, so a further start command starts no second loop.
     */
    private boolean mainLoopStarted = false;

    /**
     * Creating BroadcastReceiver so that the service can recieve
     * intents when bluetooth turned off
     */
    private BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BeaconServiceBroadcastReceiver received: " + action);

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(TAG, "Bluetooth broadcast");
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth STATE_OFF");
                        stopSelf();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Bluetooth STATE_TURNING_OFF");
                        stopSelf();
                        break;
                }
            }
        }
    };

    /**
     * Registered receiver to do an iBeacon scan, after the screen turned on and bluetooth is enabled
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BeaconServiceBroadcastReceiver received: " + action);

            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "SCREEN_ON broadcast");
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    doSingleScan();
                }
            }
        }
    };

    /**
     * Cancelling scan after 6 seconds and sets notification, if iBeacon found
     */
    private Runnable noLoopRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
            if (doNotification()) {
                Log.d(TAG, "Valid device found");
                createNotification();
            } else {
                Log.d(TAG, "Not valid device found retrying...");
            }
        }
    };

    /**
     * Onlescan call back method which called after each device found
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Non-iBeacon adverts are dropped before a BeaconPojo is built.
            if (BeaconUtils.isIbeacon(scanRecord)) {
                BeaconPojo beacon = new BeaconPojo.Builder()
                        .bluetoothDevice(device)
                        .rssi(rssi)
                        .scanRecordAndInfo(scanRecord)
                        .build();
                if (BeaconUtils.isValidBeacon(beacon)) {
                    beaconScanList.addDevice(beacon);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() called");
        // Without BLE support or with the feature disabled, no fields are set up. onStartCommand
        // relies on bluetoothAdapter being null in that case, which makes it stop the service.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && PersistentStorageUtils.isBeaconFeatureEnabled(this)) {
            beaconScanList = new BeaconScanList();
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(btReceiver, bluetoothFilter);
            // These flags keep onDestroy from unregistering a receiver that was never registered,
            // which would throw.
            btReceiverRegistered = true;    //Set to true to unregister the receiver afterwards
            registerReceiver(screenReceiver, screenOnFilter);
            screenReceiverRegistered = true;
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mHandler = new Handler();
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called");
        if (mainLoopStarted) {
            Log.d(TAG, "Scan loop already running");
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            mainLoopStarted = true;
            doMainLoop();
        } else {
            Log.d(TAG, "Starting service not possible");
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "Destroying Service");
        if (btReceiverRegistered) {
            unregisterReceiver(btReceiver);
            //Unregister broadcast receiver if its registered
        }
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
        }
        if (mHandler != null) {
            // Removes pending scans and re-registrations so that none run after destroy.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Main Thread of the Service, scanning continuously for devices
     * every 3 minutes while screen is on or every 15 minutes while screen is off
     */
    public void doMainLoop() {
        Runnable runnable;
        if (isScreenOn()) {
            runnable = mainLoopRunnable(180000);
        } else {
            runnable = mainLoopRunnable(900000);
        }
        scanLeDevice(true, runnable);
    }

    /**
     * Clearing first ensures that only beacons found in this scan count. The stop action is posted
     * before starting, so it fires even if startLeScan fails.
     */
    private void scanLeDevice(boolean enable, Runnable postAction) {
        if (enable) {
            Log.d(TAG, "scanLeDevice() called");
            beaconScanList.clear();
            // Stops the scan and handles its results after 6000 ms.
            mHandler.postDelayed(postAction, 6000);

            if (bluetoothAdapter.startLeScan(mLeScanCallback)) {
                Log.d(TAG, "Scanning...");
            } else {
                Log.d(TAG, "startleScan() cannot be called!!");
            }
        } else {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }


    /**
     * Checks if the screen of the device is on
     *
     * @return true if Screen is on, false if screen is off
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }


    /**
     * Runnable to continue doMainLoop after the given time
     *
     * @param time time to restart scanning
     * @return the runnable ending the current scan and scheduling the next one
     */
    private Runnable mainLoopRunnable(final int time) {
        return new Runnable() {
            @Override
            public void run() {
                //Stop scanning
                bluetoothAdapter.stopLeScan(mLeScanCallback);
                if (doNotification()) {
                    Log.d(TAG, "Valid device found");
                    createNotification();
                } else {
                    Log.d(TAG, "Not valid device found retrying...");
                }
                //Start scanning in set time from now on
                Log.d(TAG, "Repeating main loop in: " + time + "ms");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doMainLoop();
                    }
                }, time);
            }
        };
    }

    /**
     * After the screen turned on, the screen broadcast receiver is unregistered
     * and one scan will be executed.
     * Afterwards the broadcast receiver will be registered again after 30 seconds
     */
    public void doSingleScan() {
        //Do not consume too much energy while scanning after the screen turned on every time
        Log.d(TAG, "Screen on broadcast receiver unregistered");
        // Unregistered for 30 s so that repeated screen-ons don't trigger repeated scans.
        unregisterReceiver(screenReceiver);
        screenReceiverRegistered = false;

        scanLeDevice(true, noLoopRunnable);

        //Registering screenReceiver again after 30 seconds, so a notification can be recreated
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Screen on broadcast receiver registered again");
                IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                registerReceiver(screenReceiver, screenOnFilter);
                screenReceiverRegistered = true;
            }
        }, 30000);
    }

    /**
     * True when the last scan found at least one valid beacon.
     */
    public boolean doNotification() {
        return beaconScanList.getBeaconList().size() > 0;
    }

    public void createNotification() {
        // Only the closest beacon from the last scan is notified about.
        BeaconNotification beaconNotification = new BeaconNotification(beaconScanList.getClosestBeacon());
        beaconNotification.showNotification(BeaconService.this);
    }

}
