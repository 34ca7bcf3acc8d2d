package de.ralmevia.bluespot.utils;

public abstract class BluespotLink {

	/** The link data. */
	protected String mLinkData;

	protected String mLocation;

	protected BluespotLinkFactory.LinkType mType;

	/**
	 * Constructor.
	 */
	protected BluespotLink(final String location, final BluespotLinkFactory.LinkType type, final String link) {
		this.mLocation = location;
		this.mType = type;
		this.mLinkData = link;
	}

	/**
	 * Tells whether the given url is a Bluespot-link.
	 * 
	 * @param url
	 *            The url-string to be tested.
	 * @return {@code true} if the link starts with {@code bluespot:}.
	 *         {@code false} otherwise.
	 */
	public static boolean isBluespotLink(final String url) {
		// Throws a NullPointerException on a null url. Only the scheme prefix is checked.
		return url.startsWith("bluespot:");
	}

	@Override
	public String toString() {
		return "BluespotLink [LinkData=" + this.mLinkData + "]";
	}
}
