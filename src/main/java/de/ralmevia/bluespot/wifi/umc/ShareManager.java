/*
 * Forwards share link, title and icon URL lookups to PersistentData, which reads them from
 * preferences by language.
 */
package de.ralmevia.bluespot.wifi.umc;

import android.content.Context;

public class ShareManager {

	public static enum shareInformation {
		LINK, TITLE, SHAREICONURL
	}
	
	public ShareManager(Context context) {
		 
	}

	public String getShareInformation(shareInformation what) {
		return WallWifi.getInstance().getPersistentData().getShareInformation(what);
	}
}
