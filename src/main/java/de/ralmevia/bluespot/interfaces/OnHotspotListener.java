package de.ralmevia.bluespot.interfaces;

import de.ralmevia.bluespot.wifi.models.Hotspot;

/**
 * The listener interface for receiving onNearestHotspot events.
 * The class that is interested in processing a onNearestHotspot
 * event implements this interface, and the object created
 * with that class is registered with a component using the
 * component's addHotspotLocationListener method. When
 * the onNearestHotspot event occurs, that object's appropriate
 * method is invoked.
 */
public interface OnHotspotListener {

	/**
	 * On nearest hotspot changed.
	 *
	 * @param hotspot the new nearest hotspot
	 */
	public void onNearestHotspotChanged(Hotspot hotspot);
}
