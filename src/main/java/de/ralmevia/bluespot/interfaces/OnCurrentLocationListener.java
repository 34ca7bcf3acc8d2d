package de.ralmevia.bluespot.interfaces;

import android.location.Location;

/**
 * The listener interface for receiving onCurrentLocation events.
 * The class that is interested in processing a onCurrentLocation
 * event implements this interface, and the object created
 * with that class is registered with a component using the
 * component's addLocationListener method. When
 * the onCurrentLocation event occurs, that object's appropriate
 * method is invoked.
 */
public interface OnCurrentLocationListener {

	/**
	 * On current location changed.
	 * 
	 * @param location
	 *            the location
	 */
	public void onCurrentLocationChanged(Location location);

	/**
	 * Tells if when current location doesn't meet current needs location
	 * providers should be started.
	 * 
	 * @return true when location providers should be started
	 */
	public boolean onRequestProvider();

	/**
	 * On current location failed.
	 */
	public void onCurrentLocationFailed();
}
