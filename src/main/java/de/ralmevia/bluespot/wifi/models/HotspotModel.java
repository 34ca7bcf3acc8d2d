package de.ralmevia.bluespot.wifi.models;

import de.ralmevia.bluespot.interfaces.HotspotProvider;

import java.util.List;

/**
 * 
 * A Hotspot manager class that is able to update and serve hotspots from local
 * or remote data sources.
 * 
 */
public abstract class HotspotModel implements HotspotProvider {

	/**
	 * 
	 * Update the database with a new List of Hotspots from an external source
	 * 
	 * @param hotspots
	 */
	public abstract void updateDatabase(List<Hotspot> hotspots);

	/**
	 * @return the age of the served hotspot data in milliseconds
	 */
	public abstract long getAge();

}
