/*
 * Lazily created singleton that starts and stops BeaconService by sending explicit intents through
 * the given context; it keeps no state besides its own instance.
 */
package de.ralmevia.bluespot.beacon.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.ralmevia.bluespot.beacon.service.BeaconService;

/**
 * Starts and stops the BeaconService.
 */
public class ServiceManager {

    public static final String TAG = ServiceManager.class.getCanonicalName();

    private static ServiceManager instance;

    private ServiceManager() {
    }

    /**
     * Synchronized so that two threads calling it for the first time at once cannot create two
     * instances.
     */
    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * A further start only reaches the running service, which starts no second scan loop.
     */
    public void startService(Context context) {
        Log.d(TAG, "Starting BeaconService");
        context.startService(new Intent(context, BeaconService.class));
    }

    /**
     * Android stops the service however many times it was started.
     */
    public void closeService(Context context) {
        Log.d(TAG, "Stopping BeaconService");
        context.stopService(new Intent(context, BeaconService.class));
    }
}
