package de.ralmevia.bluespot.interfaces;

/**
 * The Interface HotspotLocationProvider.
 */
public interface HotspotLocationProvider {

	/**
	 * Adds the hotspot location listener.
	 *
	 * @param listener the listener
	 */
	public void addHotspotLocationListener(OnHotspotListener listener);

	/**
	 * Removes the hotspot location listener.
	 *
	 * @param listener the listener
	 */
	public void removeHotspotLocationListener(OnHotspotListener listener);

}
