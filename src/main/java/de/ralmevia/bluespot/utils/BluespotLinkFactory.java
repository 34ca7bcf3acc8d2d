package de.ralmevia.bluespot.utils;

public class BluespotLinkFactory {

	/** Link-Type: CALL. */
	private static final String TYPE_CALL = "call";

	/** Link-Type: MAP. */
	private static final String TYPE_MAP = "map";

	/** Link-Type: ROUTE. */
	private static final String TYPE_ROUTE = "route";

	/** Link-Type: WEBSITE. */
	private static final String TYPE_WEBSITE = "website";

    /**
     * Get a {@link BluespotLink} by checking the url's type.
     *
     * @param link URL-String
     * @return {@link BluespotLink} subclass.
     * @throws Exception Either the link is not a bluespot-link or the content
     *                   is not supported or the url is malformed.
     */
	public static BluespotLink getBluespotLink(String link) throws Exception {
		if (!BluespotLink.isBluespotLink(link)) {
			throw new Exception("Not a Bluespot link: " + link);
		}
		link = link.substring("bluespot://".length());
		String location = link.subSequence(0, link.indexOf('/')).toString();
		link = link.substring(link.indexOf('/') + 1);
		// This middle segment is read and then overwritten below; only the segment before '?'
		// selects the subclass.
		String type = link.subSequence(0, link.indexOf('/')).toString();
        // the type segment is not parsed; every link is a Poi link
        LinkType linkType;
        linkType = LinkType.Poi;
		link = link.substring(link.indexOf('/') + 1);
		// Matching on the type is case-insensitive. An unknown type throws
		// UnsupportedOperationException, which is not a checked Exception.
		type = link.subSequence(0, link.indexOf('?')).toString();
		// Subclasses receive only the query string after '?'.
		link = link.substring(link.indexOf('?') + 1);
		BluespotLink bluespotLink;
		if (type.equalsIgnoreCase(BluespotLinkFactory.TYPE_WEBSITE)) {
			bluespotLink = new BluespotWebsiteLink(location, linkType, link);
		} else if (type.equalsIgnoreCase(BluespotLinkFactory.TYPE_ROUTE)) {
			bluespotLink = new BluespotRouteLink(location, linkType, link);
		} else if (type.equalsIgnoreCase(BluespotLinkFactory.TYPE_MAP)) {
			bluespotLink = new BluespotMapLink(location, linkType, link);
		} else if (type.equalsIgnoreCase(BluespotLinkFactory.TYPE_CALL)) {
			bluespotLink = new BluespotCallLink(location, linkType, link);
		} else {
			throw new UnsupportedOperationException("Unknown type:" + type);
		}
		return bluespotLink;
	}

    enum LinkType {Poi}
}
