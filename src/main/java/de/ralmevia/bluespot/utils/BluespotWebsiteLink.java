/*
 * Parses a website link query "id=4&url=..." into the id and the target url.
 */
package de.ralmevia.bluespot.utils;

public class BluespotWebsiteLink extends BluespotLink {

	public int id;
	public String url;

	/**
	 * Constructor.
	 */
	protected BluespotWebsiteLink(final String location, final BluespotLinkFactory.LinkType type, final String link)
			throws Exception {
		super(location, type, link);
		if (!link.startsWith("id")) {
			throw new Exception("Illegal link: " + link);
		}
		id = Integer.parseInt(link.subSequence("id".length() + 1, link.indexOf('&')).toString());
		// Uses a new local because the link parameter is final.
		String deeper = link.substring(link.indexOf('&') + 1);
		if (!deeper.startsWith("url")) {
			throw new Exception("Illegal link: " + deeper);
		}
		// The url keeps everything after "url=", later '&' included, and is not URL-decoded.
		this.url = deeper.subSequence("url".length() + 1, deeper.length()).toString();
	}

}
