package de.ralmevia.bluespot.controllers;

import android.location.Location;
import android.util.Log;

import de.ralmevia.bluespot.interfaces.HotspotLocationProvider;
import de.ralmevia.bluespot.interfaces.HotspotProvider;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.interfaces.OnHotspotListener;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.wifi.models.Hotspot;
import de.ralmevia.bluespot.wifi.models.HotspotModel;

import java.util.ArrayList;
import java.util.List;

public class HotspotController implements OnCurrentLocationListener, HotspotLocationProvider {

    private static final String TAG = HotspotController.class.getSimpleName();
    private final List<OnHotspotListener> mLocationObservers = new ArrayList<>();
    /**
     * The nearest hotspot will be null until there is a network near by
     */
    private Hotspot mNearestHotspot;
    /**
     * Class responsible for storing a list of hotspots
     */
    private HotspotModel mModel;
    /**
     * The current location provider is used to send location changes.
     */
    private LocationProvider mLocationProvider;

    /**
     * Creates a controller with a model that supplies the hotspots.
     *
     * @param model the hotspot model
     */
    public HotspotController(HotspotModel model) {
        mModel = model;
    }

    /**
     * The provider must be set before the first listener is added, because
     * addHotspotLocationListener uses it without a null check.
     */
    public void setLocationProvider(LocationProvider provider) {
        // If a new provider is set then the nearest hotspot must be re-computed.
        mLocationProvider = provider;
        getNearestHotspot(provider.getLastKnownLocation());
    }

    /**
     * A null location is ignored and the current nearest hotspot is kept.
     */
    private void getNearestHotspot(Location location) {
    	Log.v(TAG, "New location update: " + location);
        if (location != null) {
            if(location.getAccuracy() > 100) {
                Log.w(TAG, "This location contains inaccurate data: " + location.getAccuracy());
            }
            Hotspot nearestHotspot = findNearestHotspot(location);
            setNearestHotspot(nearestHotspot);
        }
    }

	/**
	 * Unlike getNearestHotspot(Location), this path does not check for null; the location is
	 * passed straight to the search.
	 */
	@Override
	public void onCurrentLocationChanged(Location location) {
        Log.v(TAG, "New location update");
        // Inaccurate fixes, worse than 100 m, are only logged and still used for the search.
        if(location.getAccuracy() > 100) {
            Log.w(TAG, "This location contains inaccurate data: " + location.getAccuracy());
        }
        Hotspot nearestHotspot = findNearestHotspot(location);
        setNearestHotspot(nearestHotspot);
    }

    @Override
    public void onCurrentLocationFailed() {
        //Nothing to do.
        Log.w(TAG, "Failed to obtain the current location");
	}

    /**
     * Controller cannot act as a client for location requests
     * @return false
     */
    @Override
    public boolean onRequestProvider() {
        //The hotspot controller is always listening (after it is subscribed) and does not need extra
        //locations
        return false;
    }

    /**
     * Every observer gets the current nearest hotspot, which may be null.
     */
    private void notifyNearestHotspotChanged() {
        for(OnHotspotListener listener : mLocationObservers) {
            listener.onNearestHotspotChanged(getNearestHotspot());
        };
    }

    /**
     * The closest hotspot in the system.
     * @param currentLocation The location of the device
     * @return An instance of the found Hotspot.
     * 			This function will return null if there is no hotspot DB loaded.
     */
    private Hotspot findNearestHotspot(Location currentLocation) {

        Hotspot nearestHotspot = null;

        float distance;
        float distanceMin = Float.MAX_VALUE;
        
        if( getModel() == null ) {
        	Log.e(TAG, "No Hotspot Model");
        } else {
	        
	        // Only hotspots the model returns for the 20000 radius around the location are looked
	        // at; if none come back, the result is null.
	        List<Hotspot> hotspots = getModel().getHotspots(20000, currentLocation, false);
	
	        for (int i = 0; i < hotspots.size(); i++) {
	
	            Hotspot h = hotspots.get(i);
	
	            Location hotspotLocation = LocationUtils.coordinatesToLocation(h.getLatitude(), h.getLongitude());
	            distance = currentLocation.distanceTo(hotspotLocation);
	            // The strict less-than keeps the first of several hotspots at equal distance.
	            if (distance < distanceMin) {
	                distanceMin = distance;
	                nearestHotspot = h;
	            }
	        }

	        if( nearestHotspot != null ) {
                Log.d(TAG, "Closest Hotspot: " + distanceMin + "m " +  nearestHotspot.toString() );
	        }
        }
        return nearestHotspot;
    }

    public HotspotProvider getModel() {
        return mModel;
    }

    public void setModel(HotspotModel model) {
        this.mModel = model;
    }

    /**
     * Return the nearest hotspot
     */
    public Hotspot getNearestHotspot() {
        return mNearestHotspot;
    }

    /**
     * Sets the nearest hotspot. Notifies the listener if the Hotspot has changed.
     *
     * @param nearestHotspot a Hotspot instance
     */
    private void setNearestHotspot(Hotspot nearestHotspot) {
    	// A null result is still stored and broadcast, so listeners are told when no hotspot is
    	// near. A non-null result equal to the stored one changes nothing and notifies no one.
    	if (nearestHotspot == null) {
    		Log.w(TAG, "There is no nearest Hotspot");
    	} else if( nearestHotspot != null && nearestHotspot.equals(mNearestHotspot) ) {
            // No change
            return;
        }
        mNearestHotspot = nearestHotspot;
        Log.d(TAG, "Nearest Hotspot has changed: " + nearestHotspot);
        notifyNearestHotspotChanged();
    }

    /**
     * Add a listener to the location changed event.
     * @param listener
     */
    @Override
    public void addHotspotLocationListener(OnHotspotListener listener) {
        // The controller subscribes to the location provider only when the first observer arrives,
        // and it does so before adding that observer.
        if(mLocationObservers.isEmpty()) {
            //Ask the location provider to tell the current location. This will notify the listener when it arrives
            mLocationProvider.addLocationListener(this);
            //The controller is active now and it can start listening to location changes
        }
        mLocationObservers.add(listener);
    }

    /**
     * Remove the supplied location listener from the observers.
     * @param listener A location listener
     */
    @Override
    public void removeHotspotLocationListener(OnHotspotListener listener) {
        mLocationObservers.remove(listener);
        // The controller unsubscribes when the last observer leaves. Removing an observer that was
        // never added can still trigger this if the list is empty.
        if(mLocationObservers.isEmpty()) {
            //Unsubscribe from the location provider because nobody wants the locations
            mLocationProvider.removeLocationListener(this);
        }
    }

    /**
     * Convenience function for wrapping the {@link HotspotModel#updateDatabase(java.util.List)}
     * function.
     *
     * @param hotspots The new hotspots for the model to store
     */
    public void updateDatabase(List<Hotspot> hotspots) {
        mModel.updateDatabase(hotspots);
    }

    /**
     * @return <code>true</code> if the database is older than 24h (86,400,000 milliseconds in a day)
     */
    public boolean isHotspotDatabaseOld() {
        Log.d(TAG, "Hotspot database age: " + mModel.getAge());
        return mModel.getAge() > 86400000;
    }
}
