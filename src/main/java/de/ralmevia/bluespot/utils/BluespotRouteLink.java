/*
 * Parses a route link query such as "id=12" into id 12.
 */
package de.ralmevia.bluespot.utils;

public class BluespotRouteLink extends BluespotLink {
	public int id;

	protected BluespotRouteLink(String location, BluespotLinkFactory.LinkType type, String link)
			throws Exception {
		super(location, type, link);
		if (!link.startsWith("id")) {
			throw new Exception("Illegal link: " + link);
		}
		// Everything after "id=" must be an integer, or parseInt throws NumberFormatException.
		this.id = Integer.parseInt(link.subSequence("id".length() + 1,
				link.length()).toString());
	}

}
