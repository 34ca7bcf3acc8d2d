/*
 * Parses the query part of a call link, such as "id=7&phone_number=%2B49", into id 7 and the
 * URL-decoded phone number "+49"; the keys must come in that order.
 */
package de.ralmevia.bluespot.utils;

import android.net.Uri;

public class BluespotCallLink extends BluespotLink {
	public int id;
	public String phoneNumber;

	protected BluespotCallLink(String location, BluespotLinkFactory.LinkType type, String link)
			throws Exception {
		super(location, type, link);
		if (!link.startsWith("id")) {
			throw new Exception("Illegal link: " + link);
		}
		// Skips "id=" and reads up to the first '&'; without an '&', indexOf gives -1 and
		// subSequence throws.
		this.id = Integer.parseInt(link.subSequence("id".length() + 1,
				link.indexOf('&')).toString());
		link = link.substring(link.indexOf('&') + 1);
		if (!link.startsWith("phone_number")) {
			throw new Exception("Illegal link: " + link);
		}
		this.phoneNumber = Uri.decode(link.subSequence("phone_number".length()
				+ 1, link.length()).toString());
	}

}
