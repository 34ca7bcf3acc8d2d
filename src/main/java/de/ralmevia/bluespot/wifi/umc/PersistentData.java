/*
 * Holds the app's persistent state in the private account preferences, with files bundled in the
 * app's assets as fallbacks. setup() first reads the CSS, the local app configuration and the spot
 * list from assets, then parses the app configuration, preferring a stored JSON copy over the
 * bundled one. Getters for content, spot list and registration id read preferences and fall back
 * to the asset or in-memory value; setters write both memory and preferences with commit. Login
 * details are cached in memory and restored from preferences only when the stored keep-login flag
 * allows it.
 */
package de.ralmevia.bluespot.wifi.umc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import de.ralmevia.bluespot.wifi.ui.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class PersistentData {

	/**
	 * When true, the constructor wipes all stored preferences at start.
	 */
	public static final boolean DEBUG_CLEAR_SETTINGS = false;
	public static final boolean DEBUG_USE_LOCAL_DATA_ONLY = true;

	UMCAccount account;
	UMCAppConfiguration appConfiguration;

	/**
	 * Empty defaults stay in place for any asset that fetchAssetData fails to read.
	 */
	String styles = "";
	String fontfaces = "";
	String appConfigLocal = "";
	String bluespotLocationsLocalJSONString = "";
	String C2dmRegistrationId = "";

	public SharedPreferences settings;

	private Resources resources;

	public PersistentData(Context context) {
		settings = context.getSharedPreferences("account", Context.MODE_PRIVATE);

		resources = context.getResources();

		// make sure to work under cleared preference state when debugging
		if (DEBUG_CLEAR_SETTINGS) {
			settings.edit().clear().commit();
		}
	}

	void setup() {
		// MUST be fetched before any UMC activity (getAppConfiguration) occurs
		fetchAssetData();

		// loads UMCAppConfiguration from shared preferences
		getAppConfiguration();
	}

	// get default content from assets folder
	String fetchContentFromAssets(DynamicContent.HTMLContentType type) {

		// Empty text is returned when the asset cannot be opened or read.
		String content = "";
		try {
			// German users get html-de, others html; e.g. tac in German reads html-de/tac.html.
			String path = "html/";
			if ("de".equals(Utils.getLanguage())) {
				path = "html-de/";
			}

			String file = type.toString() + ".html";
			InputStream is = resources.getAssets().open(path + file);
			content = Utils.convertStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return content;
	}

	// Fetches these files and stores content in strings
	// * assets/css/fontfaces.css
	// * assets/css/style.css
	// * assets/umc/appconfig.json
	// * assets/umc/wifiaccesspoints.json
	void fetchAssetData() {
		// One try covers all four reads, so a failure on one file leaves it and every later one at
		// its previous value.
		try {
			// style.css
			InputStream is = resources.getAssets().open("css/style.css");
			styles = Utils.convertStreamToString(is);

			// fontfaces.css
			is = resources.getAssets().open("css/fontfaces.css");
			fontfaces = Utils.convertStreamToString(is);

			// appconfig.json
			is = resources.getAssets().open("umc/appconfig.json");
			appConfigLocal = Utils.convertStreamToString(is);

			// local bluespot locations
			is = resources.getAssets().open("umc/wifiaccesspoints.json");
			bluespotLocationsLocalJSONString = Utils.convertStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getShareInformation(ShareManager.shareInformation what) {
		String val = "";
		// The upper-cased language picks the key suffix, e.g. de gives shareURL_ANDROID_DE; these
		// values come from preferences, not from UMCAppConfiguration.shareInfos.
		String de_en = Utils.getLanguage().toUpperCase();
		String key;
		switch (what) {
		case LINK:
			key = "shareURL_ANDROID_" + de_en;
			val = settings.getString(key, "");
			break;
		case TITLE:
			key = "shareTitle_" + de_en;
			val = settings.getString(key, "");
			break;
		case SHAREICONURL:
			key = "shareIconURL";
			// Only the icon URL has a built-in default; link and title fall back to empty text.
			val = settings.getString(
					key,
					"https://lh4.ggpht.com/RM_nMZoRCCSJaTFoZTPbzCbPS4r-jAELfFOzoRkaxKN_MTJhGffyW874tXajRllYhgA=w124");
			break;
		}
		return val;
	}

	public void saveC2DMregistrationId(String registrationId) {
		C2dmRegistrationId = registrationId;
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("C2DMregistrationId", registrationId);
		edit.commit();
	}

	public String getC2dmRegistrationId() {
		// The saved preference wins; the in-memory field is used only when nothing was saved.
		return settings.getString("C2DMregistrationId", C2dmRegistrationId);
	}

	public UMCAppConfiguration getAppConfiguration() {
		// Parsed once and cached; on a parse failure null is returned and the next call tries
		// again.
		if (appConfiguration == null) {
			try {
				JSONObject conf = new JSONObject(settings.getString(
						"AppConfiguration", appConfigLocal));
				appConfiguration = new UMCAppConfiguration(conf);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return appConfiguration;
	}

	public void setAppConfiguration(UMCAppConfiguration conf) {
		appConfiguration = conf;
		// Stores the configuration's original JSON, so fields this class does not parse are kept
		// too.
		settings.edit()
				.putString("AppConfiguration", appConfiguration.getAsJsonString()).commit();
	}

	public void setWifiSpotList_JSONString(String json) {
		bluespotLocationsLocalJSONString = json;
		settings.edit()
				.putString("bluespotLocationsLocalJSONString", bluespotLocationsLocalJSONString)
				.commit();
	}

	public String getWifiSpotList_JSONString() {
		return settings.getString("bluespotLocationsLocalJSONString",
				bluespotLocationsLocalJSONString);
	}

	public void setDynamicContent(DynamicContent.HTMLContentType contenttype, String data) {
		settings.edit().putString("HTMLContent_" + contenttype.toString(), data).commit();
	}

	public String getDynamicContent(DynamicContent.HTMLContentType ct) {
		// The asset is read on every call, because the default argument is evaluated before the
		// preference lookup.
		return settings.getString("HTMLContent_" + ct.toString(), fetchContentFromAssets(ct));
	}

	public String getCssFontfaces() {
		return fontfaces;
	}

	public String getCssStyles() {
		return styles;
	}

	public void setUMCAccount(UMCAccount account) {
		this.account = account;
		SharedPreferences.Editor edit = settings.edit();
		// Email, password and keep-login flag are written together in one commit; first and last
		// name are not saved.
		edit.putString("username", this.account.email);
		edit.putString("password", this.account.password);
		edit.putBoolean("keeplogin", this.account.autoLogin);
		edit.commit();
	}

	public UMCAccount getUMCAccount() {
		if (this.account == null) {
			String savedEmail, savedPasswd;
			Boolean keeplogin;

			savedEmail = settings.getString("username", "");
			savedPasswd = settings.getString("password", "");
			keeplogin = settings.getBoolean("keeplogin", false);

			// An account is rebuilt only when keep-login is set and both email and password are
			// non-empty; otherwise null is returned until setUMCAccount is called.
			if (keeplogin && !savedEmail.equals("") && !savedPasswd.equals("")) {
				UMCAccount account = new UMCAccount();
				account.email = savedEmail;
				account.password = savedPasswd;
				account.autoLogin = keeplogin;
				this.account = account;
			}
		}

		return this.account;
	}
}
