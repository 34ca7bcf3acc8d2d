/*
 * Resolves a city's icon as an Android Drawable, first from the remote URLs in the City entity and
 * then from drawables bundled with the app. getCityIcon picks a URL for the image type with
 * getRemoteUrlForType and fetches it with downloadRemoteIcon through a new data handler, which can
 * be limited to cached images. For TABBAR it also fetches the TABBAR_SELECTED icon and combines
 * the two into a state drawable. If nothing remote arrives, getResId looks the city name up in one
 * of four static maps built once at class load. Every failure ends as a logged null, not an
 * exception to the caller.
 */
package de.ralmevia.bluespot.statics;

import static de.ralmevia.bluespot.statics.Constants.CITYNAME_BERLIN;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_DARMSTADT;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_DORTMUND;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_DUESSELDORF;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_FRANKFURT;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_FREIBURG;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_KARLSRUHE;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_LEIPZIG;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_MUENSTER;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_POTSDAM;
import static de.ralmevia.bluespot.statics.Constants.CITYNAME_STUTTGART;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandlerOnlineFull;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.statics.Constants.STATIC_IMAGE_TYPE;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and is declared abstract, so it is used through its static methods and
 * never instantiated.
 */
public abstract class CityImageResolver {

	private static final String TAG = CityImageResolver.class.getName();

	/**
	 * Each map is keyed by the exact city name string from Constants and holds a drawable resource
	 * id. A City whose name differs in spelling or case finds no entry.
	 */
	private static final Map<String, Integer> CITY_SELECT, CITY_HOME, CITY_TARGET_GROUP, TABBAR;

	static {
		Map<String, Integer> citySelectMap = new HashMap<String, Integer>();
		citySelectMap.put(CITYNAME_BERLIN, R.drawable.city_select_berlin);
		citySelectMap.put(CITYNAME_DARMSTADT, R.drawable.city_select_darmstadt);
		citySelectMap.put(CITYNAME_DORTMUND, R.drawable.city_select_dortmund);
		citySelectMap.put(CITYNAME_DUESSELDORF, R.drawable.city_select_duesseldorf);
		citySelectMap.put(CITYNAME_FREIBURG, R.drawable.city_select_freiburg);
		citySelectMap.put(CITYNAME_KARLSRUHE, R.drawable.city_select_karlsruhe);
		citySelectMap.put(CITYNAME_MUENSTER, R.drawable.city_select_muenster);
		citySelectMap.put(CITYNAME_POTSDAM, R.drawable.city_select_potsdam);
		citySelectMap.put(CITYNAME_FRANKFURT, R.drawable.city_select_frankfurt);
		citySelectMap.put(CITYNAME_LEIPZIG, R.drawable.city_select_leipzig);
		citySelectMap.put(CITYNAME_STUTTGART, R.drawable.city_select_stuttgart);
		// The builder maps stay local to this block, so after wrapping nothing can change the
		// contents, and a put on CITY_SELECT would throw UnsupportedOperationException.
		CITY_SELECT = Collections.unmodifiableMap(citySelectMap);

		Map<String, Integer> cityHomeMap = new HashMap<String, Integer>();
		cityHomeMap.put(CITYNAME_BERLIN, R.drawable.city_home_berlin);
		cityHomeMap.put(CITYNAME_DARMSTADT, R.drawable.city_home_darmstadt);
		cityHomeMap.put(CITYNAME_DORTMUND, R.drawable.city_home_dortmund);
		cityHomeMap.put(CITYNAME_DUESSELDORF, R.drawable.city_home_duesseldorf);
		cityHomeMap.put(CITYNAME_FREIBURG, R.drawable.city_home_freiburg);
		cityHomeMap.put(CITYNAME_KARLSRUHE, R.drawable.city_home_karlsruhe);
		cityHomeMap.put(CITYNAME_MUENSTER, R.drawable.city_home_muenster);
		cityHomeMap.put(CITYNAME_POTSDAM, R.drawable.city_home_potsdam);
		cityHomeMap.put(CITYNAME_FRANKFURT, R.drawable.city_home_frankfurt);
		cityHomeMap.put(CITYNAME_LEIPZIG, R.drawable.city_home_leipzig);
		cityHomeMap.put(CITYNAME_STUTTGART, R.drawable.city_home_stuttgart);
		CITY_HOME = Collections.unmodifiableMap(cityHomeMap);

		Map<String, Integer> targetGroupMap = new HashMap<String, Integer>();
		targetGroupMap.put(CITYNAME_BERLIN, R.drawable.city_targetgroup_berlin);
		targetGroupMap.put(CITYNAME_DARMSTADT, R.drawable.city_targetgroup_darmstadt);
		targetGroupMap.put(CITYNAME_DORTMUND, R.drawable.city_targetgroup_dortmund);
		targetGroupMap.put(CITYNAME_DUESSELDORF, R.drawable.city_targetgroup_duesseldorf);
		targetGroupMap.put(CITYNAME_FREIBURG, R.drawable.city_targetgroup_freiburg);
		targetGroupMap.put(CITYNAME_KARLSRUHE, R.drawable.city_targetgroup_karlsruhe);
		targetGroupMap.put(CITYNAME_MUENSTER, R.drawable.city_targetgroup_muenster);
		targetGroupMap.put(CITYNAME_POTSDAM, R.drawable.city_targetgroup_potsdam);
		targetGroupMap.put(CITYNAME_FRANKFURT, R.drawable.city_targetgroup_frankfurt);
		targetGroupMap.put(CITYNAME_LEIPZIG, R.drawable.city_targetgroup_leipzig);
		targetGroupMap.put(CITYNAME_STUTTGART, R.drawable.city_targetgroup_stuttgart);
		CITY_TARGET_GROUP = Collections.unmodifiableMap(targetGroupMap);

		Map<String, Integer> tabbarMap = new HashMap<String, Integer>();
		tabbarMap.put(CITYNAME_BERLIN, R.drawable.tabbar_icon_berlin_states);
		tabbarMap.put(CITYNAME_DARMSTADT, R.drawable.tabbar_icon_darmstadt_states);
		tabbarMap.put(CITYNAME_DORTMUND, R.drawable.tabbar_icon_dortmund_states);
		tabbarMap.put(CITYNAME_DUESSELDORF, R.drawable.tabbar_icon_duesseldorf_states);
		tabbarMap.put(CITYNAME_FREIBURG, R.drawable.tabbar_icon_freiburg_states);
		tabbarMap.put(CITYNAME_KARLSRUHE, R.drawable.tabbar_icon_karlsruhe_states);
		tabbarMap.put(CITYNAME_MUENSTER, R.drawable.tabbar_icon_muenster_states);
		tabbarMap.put(CITYNAME_POTSDAM, R.drawable.tabbar_icon_potsdam_states);
		tabbarMap.put(CITYNAME_FRANKFURT, R.drawable.tabbar_icon_frankfurt_states);
		tabbarMap.put(CITYNAME_LEIPZIG, R.drawable.tabbar_icon_leipzig_states);
		tabbarMap.put(CITYNAME_STUTTGART, R.drawable.tabbar_icon_stuttgart_states);
		TABBAR = Collections.unmodifiableMap(tabbarMap);
	}

	/**
	 * Dispatches on the image type to one map getter. An unknown city name throws a bare
	 * IllegalArgumentException inside the getter, before the zero check runs. For example, (HOME,
	 * "Berlin") returns R.drawable.city_home_berlin, while (HOME, "Hamburg") throws.
	 */
	private static int getResId(STATIC_IMAGE_TYPE imageType, String cityName) {
		int resId = 0;

		switch (imageType) {
		case SELECT:
			resId = getSelect(cityName);
			break;
		case HOME:
			resId = getHome(cityName);
			break;
		// DATASOURCE_SELECT is served from the target-group map, not from a map of its own.
		case DATASOURCE_SELECT:
			resId = getTargetGroup(cityName);
			break;
		case TABBAR:
			resId = getTabbar(cityName);
			break;
		}

		// TABBAR_SELECTED has no case in the switch, so resId stays 0 and this branch throws.
		// Android never assigns 0 as a resource id, so 0 works as "not found".
		if (resId == 0) {
			Log.e(TAG, "Could not find resource id for CITY=" + cityName + " & STATIC_IMAGE_TYPE=" + imageType);
			throw new IllegalArgumentException("STATIC_IMAGE_TYPE=" + imageType + " not handled yet.");
		} else {
			Log.d(TAG, "Found resource id for CITY=" + cityName + " & STATIC_IMAGE_TYPE=" + imageType);
			return resId;
		}
	}

	private static int getHome(String cityName) throws IllegalArgumentException {
		Log.d(TAG, "Loading home image for City=" + cityName);

		// Checking for null first matters: returning a missing entry directly would unbox a null
		// Integer and throw NullPointerException instead of IllegalArgumentException.
		if (CITY_HOME.get(cityName) == null) {
			throw new IllegalArgumentException();
		} else {
			return CITY_HOME.get(cityName);
		}
	}

	private static int getSelect(String cityName) throws IllegalArgumentException {
		Log.d(TAG, "Loading city select image for City=" + cityName);

		if (CITY_SELECT.get(cityName) == null) {
			throw new IllegalArgumentException();
		} else {
			return CITY_SELECT.get(cityName);
		}
	}

	private static int getTargetGroup(String cityName) throws IllegalArgumentException {
		Log.d(TAG, "Loading target group image for City=" + cityName);

		if (CITY_TARGET_GROUP.get(cityName) == null) {
			throw new IllegalArgumentException();
		} else {
			return CITY_TARGET_GROUP.get(cityName);
		}
	}

	private static int getTabbar(String cityName) throws IllegalArgumentException {
		Log.d(TAG, "Loading tabbar image for City=" + cityName);

		if (TABBAR.get(cityName) == null) {
			throw new IllegalArgumentException();
		} else {
			return TABBAR.get(cityName);
		}
	}

	/**
	 * Picks the remote icon URL for the type. It returns null when the URL is missing or cannot be
	 * parsed, and callers then use the built-in image.
	 */
	private static URL getRemoteUrlForType(final City city, final STATIC_IMAGE_TYPE type) {
		String urlString = "";
		switch (type) {
		case SELECT:
			urlString = city.iconUrls.city_logo;
			break;
		case HOME:
			urlString = city.iconUrls.city_logo_home;
			break;
		case DATASOURCE_SELECT:
			urlString = city.iconUrls.city_logo_with_name;
			break;
		case TABBAR:
			urlString = city.iconUrls.city_logo_tab_inactive;
			break;
		case TABBAR_SELECTED:
			urlString = city.iconUrls.city_logo_tab_active;
			break;
		}

		if (urlString != null) {
			// The placeholder segment is swapped for the full-size variant. For example,
			// ".../img/{size}/a.png" becomes ".../img/original/a.png", and a URL without
			// "/{size}/" is left unchanged. The null check avoids a NullPointerException when the
			// city has no URL for this type.
			urlString = urlString.replace("/{size}/", "/original/");
		}

		URL url;
		try {
			// An empty or null string, including the initial value, fails here and yields null
			// rather than an exception.
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Could not load URL for city=" + city.name + " with url=" + urlString);
			url = null;
		}

		return url;
	}

	/**
	 * Fetches one icon through the data handler and returns null on any I/O failure, so callers
	 * can fall back. With onlyCached set, a cache miss surfaces as FileNotFoundException and is
	 * logged as such, not as a download failure. A null url gives null.
	 */
	private static Drawable downloadRemoteIcon(Context context, BluespotContext bsContext, City city, STATIC_IMAGE_TYPE type, URL url, boolean onlyCached) {
		Drawable icon = null;
		try {
			// A fresh handler is built on each call, and the cache-only flag is set before
			// downloadImage so that the fetch honours it.
			DataHandlerOnlineFull dh = new DataHandlerOnlineFull(context, bsContext);
			dh.setOnlyCached(onlyCached);
			icon = url == null ? null : dh.downloadImage(url.toString());
			Log.d(TAG, "Download successful for city=" + city.name + " and type=" + type.name());
		} catch (FileNotFoundException e) {
			if (onlyCached) {
				Log.e(TAG, "Icon for city=" + city.name + " and type=" + type.name() + " could not be found in cache");
			} else {
				Log.e(TAG, "Download failed for city=" + city.name + " and type=" + type.name(), e);
			}
		} catch (IOException e) {
			Log.e(TAG, "Download failed for city=" + city.name + " and type=" + type.name(), e);
		}
		return icon;
	}

	/**
	 * Returns the remote icon when one can be fetched, otherwise the built-in drawable, otherwise
	 * null. With onlyCached true, only cached remote images are considered before falling back.
	 * For TABBAR the result may be a StateListDrawable that combines the inactive and active
	 * remote icons.
	 */
	public static Drawable getCityIcon(Context context, BluespotContext bsContext, City city, STATIC_IMAGE_TYPE type, boolean onlyCached) {
		Drawable icon = null;
		URL url = getRemoteUrlForType(city, type);
		if (url != null) {
			Log.d(TAG, "Found remote url for city=" + city.name + " and type=" + type.name() + " | url=" + url.toString());
			icon = downloadRemoteIcon(context, bsContext, city, type, url, onlyCached);

			/* Fetch selected icon for tabbar icon for state drawable */
			if (icon != null && type.equals(STATIC_IMAGE_TYPE.TABBAR)) {
				// getRemoteUrlForType may return null here; downloadRemoteIcon then gives null.
				Drawable iconSelected = downloadRemoteIcon(context, bsContext, city, STATIC_IMAGE_TYPE.TABBAR_SELECTED,
						getRemoteUrlForType(city, STATIC_IMAGE_TYPE.TABBAR_SELECTED), onlyCached);

				// If the active icon is missing, the plain inactive icon is kept, so the tab shows
				// the same image in every state.
				if (iconSelected != null) {
					Log.d(TAG, "Constructing state drawable for city=" + city.name + " and type=" + type.name());
					StateListDrawable stateIcon = new StateListDrawable();
					stateIcon.addState(new int[] { android.R.attr.state_pressed }, iconSelected);
					stateIcon.addState(new int[] { android.R.attr.state_selected }, iconSelected);
					stateIcon.addState(new int[] { android.R.attr.state_focused }, iconSelected);
					// StateListDrawable uses the first state that matches in the order added.
					// WILD_CARD matches everything, so it must come last or it would hide the
					// pressed, selected and focused entries.
					stateIcon.addState(StateSet.WILD_CARD, icon);
					icon = stateIcon;
				} else {
					Log.e(TAG, "Could not construct state drawable for city=" + city.name + " and type=" + type.name());
				}
			}
		}

		/* If no icon could be downloaded -> look for built-in */
		if (icon == null) {
			Log.d(TAG, "CityIcon could not be fetched as remote image from city list. Trying build-in.");
			try {
				// For TABBAR the fallback is the bundled tabbar_*_states drawable. For
				// TABBAR_SELECTED, getResId throws, so the method returns null.
				int resId = getResId(type, city.name);

				if (resId == 0) {
					throw new IllegalArgumentException();
				} else {
					icon = context.getResources().getDrawable(resId);
				}
			} catch (IllegalArgumentException e) {
				// Both an unknown city and an image type with no built-in map end here, so the
				// caller receives null rather than an exception.
				Log.e(TAG, "No predefined image found for city=" + city.name + " and type=" + type);
			}
		}
		return icon;
	}

}
