/*
 * Holds app-wide constants: the city name strings used as lookup keys, keys for intent extras and
 * broadcasts, distance thresholds, offline info pages, shared date formats and analytics screen
 * and event names. It also declares small enums that other classes switch on. CityImageResolver
 * uses STATIC_IMAGE_TYPE and the CITYNAME_* values. All members are static, and the collections
 * and date formats are filled when the class initializes.
 */
package de.ralmevia.bluespot.statics;

import de.ralmevia.bluespot.R;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class Constants {

	public static final long CITY_ID_BERLIN = 8;

	public static final String DEVICE_STRING = "iphone2x";

	/**
	 * These strings are matched exactly against City.name when looking up built-in images, so they
	 * must match the names the city data delivers.
	 */
	public static final String CITYNAME_BERLIN = "Berlin";
	public static final String CITYNAME_DARMSTADT = "Darmstadt";
	public static final String CITYNAME_DORTMUND = "Dortmund";
	public static final String CITYNAME_DUESSELDORF = "D\u00fcsseldorf";
	public static final String CITYNAME_FREIBURG = "Freiburg";
	public static final String CITYNAME_KARLSRUHE = "Karlsruhe";
	public static final String CITYNAME_MUENSTER = "M\u00fcnster";
	public static final String CITYNAME_POTSDAM = "Potsdam";
	public static final String CITYNAME_FRANKFURT = "Frankfurt";
	public static final String CITYNAME_LEIPZIG = "Leipzig";
	public static final String CITYNAME_STUTTGART = "Stuttgart";

	/**
	 * Keys for Intent extras; sender and receiver must use the same constant for a value to be
	 * found.
	 */
	public static final String INTENT_KEY_BEACON_CITY = "BEACON_CITY";
	public static final String INTENT_KEY_ICON = "ICON";
	public static final String INTENT_KEY_CITY_LIST = "CITY_LIST";
	public static final String INTENT_KEY_CITY = "SELECTED_CITY";
	public static final String INTENT_KEY_SPOT_POSITION_LIST = "SPOT_POSITION_LIST";
	public static final String INTENT_KEY_INFOPAGES_LIST = "INFOPAGES_LIST";
	public static final String INTENT_KEY_BROWSER_BODY = "BROWSER_BODY";
	public static final String INTENT_KEY_BROWSER_URL = "BROWSER_URL";
	public static final String INTENT_KEY_BROWSER_TITLE = "BROWSER_TITLE";
	public static final String INTENT_KEY_BROWSER_OPEN_LINKS_IN_WEBVIEW = "BROWSER_OPEN_EXTERNAL";
	public static final String INTENT_KEY_IS_SMART_CATEGORY = "IS_SMART_CATEGORY";
	public static final String INTENT_KEY_ITEM_ID = "ITEM_ID";
	public static final String INTENT_KEY_ITEM_NAME = "ITEM_NAME";
	public static final String INTENT_KEY_TRIGGERED_FROM_NOTIFICATION = "TRIGGERED_FROM_SERVICE";
	public static final String INTENT_KEY_ONLINE_OFFLINE = "ONLINE_OFFLINE";

	public static final String BEACON_AUTHORIZATION_HEADER = "Bearer YOUR_BEACON_API_TOKEN";

	/**
	 * The broadcast action, its extra keys, and the three values that BROADCAST_KEY_TYPE can
	 * carry.
	 */
	public static final String BROADCAST_INSTALL = "de.ralmevia.bluespot.INSTALL_UPDATES";
	public static final String BROADCAST_KEY_ID = "BROADCAST_KEY_ID";
	public static final String BROADCAST_KEY_TYPE = "BROADCAST_KEY_TYPE";
	public static final String BROADCAST_KEY_ARG1 = "BROADCAST_KEY_ARG1";
	public static final String BROADCAST_KEY_ARG2 = "BROADCAST_KEY_ARG2";
	public static final String BROADCAST_INSTALL_TYPE_FAILURE = "FAILURE";
	public static final String BROADCAST_INSTALL_TYPE_PROGRESS = "PROGRESS";
	public static final String BROADCAST_INSTALL_TYPE_SUCCESS = "SUCCESS";

	public static final int HOTSPOT_NEARBY_THRESHOLD = 10000;

	public static final int HOTSPOT_IN_REACH_THRESHOLD = 100;
	// SUPPRESS CHECKSTYLE lines
	// @formatter:off
	public static final HashMap<Long, Integer> INFO_PAGES_OFFLINE = new HashMap<Long, Integer>();
	static {
		/*                                   {object_id, id_of_page}    */
		Constants.INFO_PAGES_OFFLINE.put(1L,  R.raw.imprint);
		Constants.INFO_PAGES_OFFLINE.put(17L, R.raw.tos);
		Constants.INFO_PAGES_OFFLINE.put(15L, R.raw.privacy);
	}
	/**
	 * Membership is tested by exact string, so the check is case-sensitive and "hotels" would not
	 * match.
	 */
	public static final Set<String> SMART_FEATURE_OPEN_LINK_EXTERNALLY = new HashSet<String>();
	static {
		Constants.SMART_FEATURE_OPEN_LINK_EXTERNALLY.add("Hotels");
	}
	
	// @formatter:on
	// SUPPRESS CHECKSTYLE line
	public static DateFormat DATEFORMAT_SHORT = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	/**
	 * Locale.getDefault() is read only once, when the class initializes, so a later change of the
	 * device locale does not affect these three formats.
	 */
	public static DateFormat DATEFORMAT_MEDIUM = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	public static DateFormat DATEFORMAT_LONG = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

	/*
	 * Google Analytics Keys
	 * */
	public static final String GA_AROUND_ME_SCREEN = "city/around_me/%1$s";
	/**
	 * Screen names are String.format patterns: %1$s, %2$s and %3$s take the first, second and
	 * third argument. For example, String.format(GA_SPOT_LIST_SCREEN, "x", "y") gives
	 * "city/spot/x/list/y".
	 */
	public static final String GA_CITIES_SCREEN = "cities";
	public static final String GA_CITY_GUIDE_SCREEN = "city/info/%1$s";
	public static final String GA_FAVOURITES_SCREEN = "city/favourites/%1$s";
	public static final String GA_GUIDES_SCREEN = "city/tour/%1$s/list";
	public static final String GA_MAGAZINE_LIST_SCREEN = "city/mag/%1$s/list";
	public static final String GA_SETTINGS_SCREEN = "settings";
	public static final String GA_SPOT_LIST_SCREEN = "city/spot/%1$s/list/%2$s";
	public static final String GA_INFOS_SCREEN = "infos/%1$s";
	public static final String GA_ARTICLE_SCREEN = "city/mag/%1$s/%2$s/%3$s";
	public static final String GA_CITY_SPLASH_SCREEN = "city/splash/%1$s";
	public static final String GA_GUIDE_DETAILS_SCREEN = "city/tour/%1$s/%2$s";
	public static final String GA_MAGAZINE_TOC_SCREEN = "city/mag/%1$s/%2$s/toc";
	public static final String GA_SPOT_DETAILS_SCREEN = "city/spot/%1$s/%2$s";

	/**
	 * Event categories, actions and labels are plain strings passed to analytics unchanged.
	 */
	public static final String GA_DETAILS_INTERACTION_CATEGORY = "details_interaction";
	public static final String GA_EXTERNAL_ACTION = "external_request";
	public static final String GA_FAVOURITE_ACTION = "favourite";
	public static final String GA_SMART_CATEGORY_CATEGORY = "smart_category";
	public static final String GA_LIKE_ACTION = "like";
	public static final String GA_SETTINGS_CATEGORY = "settings_interaction";
	public static final String GA_GA_ACTION = "google_analytics";
	
	public static final String GA_GA_ENABLED_LABEL = "enabled";
	public static final String GA_GA_DISABLED_LABEL = "disabled";
	
	public static final String GA_EMAIL_ACTION = "email";
	public static final String GA_FACEBOOK_ACTION = "facebook";
	public static final String GA_PHONE_ACTION = "phone";
	public static final String GA_MAP_ACTION = "map";
	public static final String GA_TRANSPORT_ACTION = "transport";
	public static final String GA_URL_ACTION = "url";
	
	public static final String GA_SHOW_NOTIFICATION = "show";
	public static final String GA_PUSH_NOTIFICATION = "push_notification";
	/* GA END */

	public enum HTTP_METHOD {
		GET, POST, DELETE
	}

	/**
	 * TABBAR_SELECTED is resolved only through a remote URL; CityImageResolver has no built-in
	 * drawable for it, so its fallback yields null.
	 */
	public enum STATIC_IMAGE_TYPE {
		SELECT, HOME, DATASOURCE_SELECT, TABBAR, TABBAR_SELECTED
	}

	public enum REMOTE_IMAGE_TYPE {
		SPOT_LIST, SPOT_DETAIL, HOME_SPOT_GUIDE_ITEMS, GUIDE_DETAIL_SPOT, SPOT_THUMB,
		GUIDE_LIST, LIST, COVER_HOME, COVER_FULLSCREEN
	}

	public enum TABBAR_ICON_TYPE {
		HOME, NEARBY, SPOTS, WIFI, MAGAZINE
	}

	public enum MAP_BUTTON_STATE {
		OVERVIEW, PINPOINT
	}

}
