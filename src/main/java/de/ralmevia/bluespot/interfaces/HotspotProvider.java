package de.ralmevia.bluespot.interfaces;

import android.location.Location;

import de.ralmevia.bluespot.wifi.models.Hotspot;

import java.util.List;

/**
 * The Interface HotspotProvider.
 */
public interface HotspotProvider {

	/**
	 * Gets a list of hotspots around a specified coordinate.
	 * 
	 * @param count
	 *            how many hotspots are needed
	 * @param around
	 *            a coordinate
	 * @param loadPois
	 *            do poi from newly founded hotspots need to be loaded before
	 *            sending broadcasts
	 * @return list of hotspots
	 */
	List<Hotspot> getHotspots(int count, Location around, boolean loadPois);
}
