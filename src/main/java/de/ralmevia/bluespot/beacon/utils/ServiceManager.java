package de.ralmevia.bluespot.beacon.utils;

import android.app.ActivityManager;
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

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Starts the service unless it runs already: every start command of BeaconService begins a
     * scan loop of its own, so a second start would scan twice as often.
     */
    public void startService(Context context) {
        if (isServiceRunning(context)) {
            Log.d(TAG, "BeaconService already running");
            return;
        }
        Log.d(TAG, "Starting BeaconService");
        context.startService(new Intent(context, BeaconService.class));
    }

    public void closeService(Context context) {
        Log.d(TAG, "Stopping BeaconService");
        context.stopService(new Intent(context, BeaconService.class));
    }

    /**
     * Asks the system, since the service can stop itself (Bluetooth turned off) without telling
     * anyone. The app's own services are still listed on newer platforms.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String name = BeaconService.class.getName();
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (name.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
