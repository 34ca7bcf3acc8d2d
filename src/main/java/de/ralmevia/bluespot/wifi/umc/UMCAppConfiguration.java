/*
 * Parses the app configuration JSON into fields with defaults and keeps the original object for
 * saving. Core values and share strings are read first; content version numbers are then read for
 * every key that DynamicContent lists, so DynamicContent must exist before this is built.
 * getContentVersionOnServer turns a content type into its key and looks up that number.
 */
package de.ralmevia.bluespot.wifi.umc;

import de.akquinet.android.androlog.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UMCAppConfiguration {

	public int ttl = 1140;
	public String macAddressEncoding = "MD5";

	public int version_bluespotloc = 0;
	public String ssid = "%&/()?=this is a very unlikely ssid";

	public Map<String, String> shareInfos = new HashMap<String, String>();
	public HashMap<String, Integer> dynamicContentVersionNumbersOnServer = new HashMap<String, Integer>();

	private JSONObject conf;

	public UMCAppConfiguration(JSONObject conf) {
		this.conf = conf;

		try {
			// These four reads share one try with the share strings, so a missing TTL leaves SSID,
			// menc, version_bluespotloc and all share strings at their defaults.
			ttl = conf.getInt("TTL");
			ssid = conf.getString("SSID");
			macAddressEncoding = conf.getString("menc");
			version_bluespotloc = conf.getInt("version_bluespotloc");

			// ---- strings for sharing ----
			String[] keys = { "shareTitle_DE", "shareTitle_EN",
					"shareURL_ANDROID_DE", "shareURL_ANDROID_EN" };

			for (String key : keys) {
				// Each share string is read on its own, so one missing key does not skip the
				// others.
				try {
					String value = conf.getString(key);
					shareInfos.put(key, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ---- version infos of dynamic contents ----
		for (String key : WallWifi.getInstance().getDynamicContent().getVersionInfoKeys()) {
			try {
				Integer valueServer = conf.getInt(key);
				dynamicContentVersionNumbersOnServer.put(key, valueServer);
				Log.i("ContentVersionInfo", key+valueServer);
			} catch (Exception e) {
				e.printStackTrace();
				// a missing version counts as none (-1), as in DynamicContent
				dynamicContentVersionNumbersOnServer.put(key, -1);
			}
		}
	}

	public String getAsJsonString() {
		return this.conf.toString();
	}

	public int getWifiSpotLocationListVersionOnServer() {
		return version_bluespotloc;
	}

	/**
	 * The constructor gives every listed key an entry, so the unboxing here has a value for each
	 * of the seven types.
	 */
	public int getContentVersionOnServer(DynamicContent.HTMLContentType contenttype) {
		return dynamicContentVersionNumbersOnServer.get(WallWifi.getInstance().getDynamicContent()
				.getVersionInfoKeyOfHTMLContentType(contenttype));
	}
}
