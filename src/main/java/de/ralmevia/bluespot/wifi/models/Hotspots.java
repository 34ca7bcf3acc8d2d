package de.ralmevia.bluespot.wifi.models;

import de.ralmevia.bluespot.wifi.entities.ResponseInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 
 * A wrapper class containing a List of {@link Hotspot}s that can be handled as
 * a {@link ResponseInterface}.
 * 
 */
public class Hotspots implements Serializable, ResponseInterface {

	private static final long serialVersionUID = -899274406161950610L;

	public List<Hotspot> hotspots;

	// fulfill the interface with empty values
	@Override
	public String getCode() {
		return "";
	}

	@Override
	public String getBody() {
		return "";
	}

	@Override
	public boolean isFault() {
		return false;
	}

	@Override
	public de.ralmevia.bluespot.wifi.entities.Error getError() {
		return null;
	}

	/**
	 * A null content throws NullPointerException.
	 */
	public Hotspots(Collection<Hotspot> content) {
		// copy the fresh content into a designated list, not affected by
		// outside changes
		hotspots = new ArrayList<Hotspot>(content);

	}

}
