package de.ralmevia.bluespot.interfaces;

import android.location.Location;

/**
 * The Interface LocationProvider.
 */
public interface LocationProvider {
	
	/**
	 * Adds the location listener.
	 *
	 * @param listener the listener
	 */
	public void addLocationListener(OnCurrentLocationListener listener);
	
	/**
	 * Removes the location listener.
	 *
	 * @param listener the listener
	 */
	public void removeLocationListener(OnCurrentLocationListener listener);
	
	/**
	 * Gets the last known location.
	 *
	 * @return the last known location
	 */
	public Location getLastKnownLocation();
}
