/*
 * Parses the query part of a map link into id, decoded name, latitude and longitude, read in that
 * fixed order; each step checks the key prefix, takes the text between "key=" and the next '&',
 * then cuts the string past that '&'.
 */
package de.ralmevia.bluespot.utils;

import android.net.Uri;

public class BluespotMapLink extends BluespotLink {

	public int id;
	public String name;
	public float lat;
	public float lng;

	protected BluespotMapLink(String location, BluespotLinkFactory.LinkType type, String link)
			throws Exception {
		super(location, type, link);
		if (!link.startsWith("id")) {
			throw new Exception("Illegal link: " + link);
		}
		this.id = Integer.parseInt(link.subSequence("id".length() + 1,
				link.indexOf('&')).toString());
		link = link.substring(link.indexOf('&') + 1);
		if (!link.startsWith("name")) {
			throw new Exception("Illegal link: " + link);
		}
		// For "name=Old%20Town&lat=..." this yields "Old%20Town", which Uri.decode turns into "Old
		// Town".
		this.name = link.subSequence("name".length() + 1, link.indexOf('&'))
				.toString();
		this.name = Uri.decode(this.name);
		link = link.substring(link.indexOf('&') + 1);
		if (!link.startsWith("lat")) {
			throw new Exception("Illegal link: " + link);
		}
		this.lat = Float.parseFloat(link
				.subSequence("lat".length() + 1, link.indexOf('&')).toString());
		link = link.substring(link.indexOf('&') + 1);
		if (!link.startsWith("lng")) {
			throw new Exception("Illegal link: " + link);
		}
		// The last key takes the rest of the string.
		this.lng = Float.parseFloat(link.subSequence("lng".length() + 1,
				link.length()).toString());
	}

}
