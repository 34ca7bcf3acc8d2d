package de.ralmevia.bluespot.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * When at least one location listener is subscribed and a location source is available then the
 * location changed events will be sent. Only one active location provider will be used at any
 * given moment. The client should request another provider if no location was sent.
 *
 * Warning: if there is no provider available for asking then the client may wait forever for data
 * @see de.ralmevia.bluespot.interfaces.OnCurrentLocationListener#onRequestProvider()
 */
public class LocationController implements LocationProvider, LocationListener {

    private static final String TAG = LocationController.class.getSimpleName();
    /**
     * This code is passed to requestPermissions, and the permission result for it is delivered
     * back to the activity.
     */
    private final int PERMISSION_REQUEST_LOCATION = 0;
    private final Context mContext;
    private final LocationManager mManager;
    /**
     * List of observers for the location changed event
     */
    private final List<OnCurrentLocationListener> mLiseners = new ArrayList<>();
    /**
     * The latest known location.
     */
    private Location mNewestLocation;
    /**
     * True if location updates were requested.
     * False if no provider exist.
     */
    private boolean mLocationUpdateStarted;
    private OnCurrentLocationListener mProviderRequest;

    public LocationController(Context context) {
        this.mContext = context;
        mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Return the latest location fix from the system.
     *
     * @return The latest location.
     */
    @Override
    public Location getLastKnownLocation() {

        // The cached fix is reused once it is set; onLocationChanged replaces it with each update.
        if (mNewestLocation == null) {
            try {
                Location location = null;

                String providerName = mManager.getBestProvider(getCriteria(), true);

                if (providerName != null) {
                    try {
                        location = mManager.getLastKnownLocation(providerName);
                    } catch (SecurityException se) {
                        Log.e(TAG, "Security Exception: " + se.toString());
                    }
                } else {
                    //There is no provider
                    requestProvider();
                }

                mNewestLocation = location;

            } catch (Exception e) {
                // Any other failure returns null and leaves the cache unchanged.
                Log.e(TAG, "Latest known location exception: " + e.getMessage());
                return null;
            }
        }

        return mNewestLocation;
    }

    private Criteria getCriteria() {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setCostAllowed(true);
        c.setPowerRequirement(Criteria.POWER_LOW);
        return c;
    }

    @Override
    public void addLocationListener(OnCurrentLocationListener listener) {
        mLiseners.add(listener);
        // Updates start when a listener is added and they are not yet running. If starting fails,
        // a provider is requested from a listener, which may be the one just added.
        if(!mLocationUpdateStarted) {
            //Could not start listening for location updates. Request provider from client.
            if(!startLocationListener()) {
                requestProvider();
            }
        }
        Log.v(TAG, "Location listener registered: " + listener);
    }

    @Override
    public void removeLocationListener(OnCurrentLocationListener listener) {
        mLiseners.remove(listener);
        // This clears a pending provider request held by this listener, so a later requestProvider
        // can ask the remaining listeners.
        if (listener.equals(mProviderRequest)) {
            //If the removed listener was requesting the provider
            //then set it to null
            mProviderRequest = null;
        }
        if (mLiseners.isEmpty()) {
            stopLocationListener();
        }
        Log.v(TAG, "Location listener unregistered: " + listener);
    }

    public boolean checkLocationPermissions(Activity requestingActivity) {
        
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
	    	int accessFineLocationPermission = ActivityCompat.checkSelfPermission(
	                requestingActivity,
	                android.Manifest.permission.ACCESS_FINE_LOCATION);
	        int accessCoarseLocationPermission =
	                ActivityCompat.checkSelfPermission(requestingActivity,
	                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
	        // Both fine and coarse location must be granted. Below API 23, permissions are granted
	        // at install, so the check passes.
	        if (accessCoarseLocationPermission != PackageManager.PERMISSION_GRANTED
	                || accessFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
	            return false;
	        } else {
	            return true;
	        }
    	} else {
    		return true;
    	}
    }

    public void requestLocationPermissions(Activity requestingActivity) {

        ActivityCompat.requestPermissions(requestingActivity,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION},
                PERMISSION_REQUEST_LOCATION);
    }

    private void notifyLocationChanged(Location location) {
        if (location == null) {
            //The location cannot be obtained. Tell the clients
            for (OnCurrentLocationListener listener : mLiseners) {
                listener.onCurrentLocationFailed();
            }
        } else {
            for (OnCurrentLocationListener listener : mLiseners) {
                listener.onCurrentLocationChanged(location);
            }
        }
    }

    private void requestProvider() {
        //Do not send a request if one is currently active
        if (mProviderRequest == null) {
            //Ask all the listeners until one agrees to request the provider
            for (OnCurrentLocationListener listener : mLiseners) {
                if (listener.onRequestProvider()) {
                    mProviderRequest = listener;
                    return;
                }
            }
            //No client can request the provider
            Log.w(TAG, "No client can ask for the provider");
        }
    }

    private boolean startLocationListener() {
        Log.v(TAG, "Location updates requested");
        if (mLocationUpdateStarted) {
            Log.v(TAG, "Location updates already pending");
            return mLocationUpdateStarted;
        }

        String provider = mManager.getBestProvider(getCriteria(), true);

        // The result is true only when an enabled provider was found.
        mLocationUpdateStarted = false;
        Log.v(TAG, "Chosen online provider: " + provider);
        if (provider == null) {
            // If no provider is enabled, the best disabled provider is still registered, so that
            // onProviderEnabled fires when it turns on. The method still returns false, so the
            // caller asks for a provider.
            provider = mManager.getBestProvider(getCriteria(), false);
        } else {
            mLocationUpdateStarted = true;
        }
        Log.v(TAG, "Chosen provider: " + provider);

        if (provider != null) {
            try {
                // The arguments are a minimum of 5 ms and 10 m between updates.
                mManager.requestLocationUpdates(provider, 5, 10, this);
            } catch (SecurityException se) {
                Log.e(TAG, "Security Exception: " + se.toString());
            }
        }

        return mLocationUpdateStarted;
    }

    private void stopLocationListener() {
        Log.v(TAG, "Location updates canceled");
        mManager.removeUpdates(this);
        mLocationUpdateStarted = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        mNewestLocation = location;
        notifyLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String providerName) {
        Log.v(TAG, "Location provider has been disabled: " + providerName);
        stopLocationListener();
        // A null location makes every listener receive onCurrentLocationFailed instead of a
        // location.
        notifyLocationChanged(null);
        requestProvider();
    }

    @Override
    public void onProviderEnabled(String providerName) {
        Log.v(TAG, "Location provider has been enabled: " + providerName);
        try {
            mManager.requestLocationUpdates(providerName, 5, 10, this);
        } catch (SecurityException se) {
            Log.v(TAG, "Security Exception: " + se.toString());
        }
        // This is set even if requestLocationUpdates threw a SecurityException.
        mLocationUpdateStarted = true;
    }

    @Override
    public void onStatusChanged(String providerName, int status, Bundle extras) {
        Log.v(TAG, "Location status has changed: " + "Provider " + providerName + " Status: " + status);
    }
}
