/*
 * Persists app data in Android SharedPreferences through static helpers that use three kinds of
 * store. Favourites are kept as one preference file per city and entity class, named by
 * buildPrefKey. In each file an entity id maps to the entity serialized as JSON with Gson, and
 * reads deserialize those entries back into the requested class. User settings live in a single
 * file holding the analytics flag. The offline cache file holds the city and info page lists as
 * JSON next to one shared timestamp, and an expired read while online clears that whole file.
 */
package de.ralmevia.bluespot.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.BluespotEntity;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.Spot;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides functionality for easy writing and reading from Shared Preferences.
 */
public abstract class PersistentStorageHandler {

    private static final String TAG = PersistentStorageHandler.class.getName();

    /**
     * Shared preference key where we store the cities
     */
    private static final String KEY_CITY_LIST = "KEY_CITY_LIST";

    /**
     * Shared preference key where we store the info pages
     */
    private static final String KEY_INFO_PAGES_LIST = "KEY_INFO_PAGES_LIST";

    /**
     * Shared preference key for the date of the last update
     */
    private static final String KEY_LAST_UPDATE = "KEY_LAST_UPDATE";

    /**
     * How long we keep valuable offline cache data until we update it the next time (if it seems useful to do - we have internet)
     */
    private static long CITY_LIST_MAX_CACHE = 6 * 60 * 60 * 1000L;     // 6 hours; given in milli seconds

    /**
     * Prefix for shared preferences related to user saved (bookmarked) stuff.
     */
    private static final String FAV_PREFIX = "FAV_";

    /**
     * Shared preference name where we store most user settings
     */
    private static final String USER_SETTINGS = "USER_SETTINGS";
    
    /**
     * Shared preference name where we store our last cached data details.
     */
    private static final String KEY_OFFLINE_CACHE = "KEY_OFFLINE_CACHE";

    /**
     * User setting key for whether Google Analytics is enabled
     */
    public static final String KEY_GOOGLE_ANALYTICS = "KEY_GOOGLE_ANALYTICS";

    /**
     * Reports whether the entity id has an entry in the preference file for the entity's runtime
     * class and the selected city. Only the key's presence is checked, not the stored JSON. With
     * no selected city, the city part of the file name becomes the text null, so this reads a
     * different file from any numbered city.
     */
    public static boolean isFaved(Context context, BluespotContext bluespotContext, BluespotEntity object, Long entityId) {
        boolean isFav = false;
        String prefKey = buildPrefKey(object.getClass(), getCityIdFromContext(bluespotContext));
        if (!FAV_PREFIX.equals(prefKey)) {
            Log.d(TAG, "Loading settings for key '" + prefKey + "'");
            SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);

            try {
                // getString throws ClassCastException when the stored value is not a String; that
                // case is caught below and reported as not faved.
                isFav = (settings.getString(entityId.toString(), null) != null);
            } catch (ClassCastException e) {
                // keyValue is not a String
            }
        } else {
            Log.d(TAG, "Weird. PrefKey must have been empty.");
        }
        return isFav;
    }

    /**
     * Adds or removes one favourite in the same per-city, per-class file that isFaved reads.
     * Adding stores the whole entity as JSON under its id and replaces any earlier entry for that
     * id. Removing an absent id still commits. Returns the result of commit, which writes
     * synchronously, so false means the change was not saved.
     */
    public static boolean saveFav(Context context, BluespotContext bluespotContext, BluespotEntity object, Long entityId, boolean addFav) {
        boolean valuesUpdated = false;
        String prefKey = buildPrefKey(object.getClass(), getCityIdFromContext(bluespotContext));
        if (!FAV_PREFIX.equals(prefKey)) {
            SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if (addFav) {
                Gson g = new Gson();
                editor.putString(entityId.toString(), g.toJson(object));
            } else {
                editor.remove(entityId.toString());
            }
            valuesUpdated = editor.commit();
        }
        return valuesUpdated;
    }

    /**
     * Lists favourites for the currently selected city by delegating with a null city id.
     */
    public static <T extends BluespotEntity> List<T> getFavList(Context context, BluespotContext bluespotContext, Class<T> clazz) {
        return getFavList(context, bluespotContext, clazz, null);
    }

    public static <T extends BluespotEntity> List<T> getFavList(Context context, BluespotContext bluespotContext, Class<T> clazz, Long cityId) {
        // An explicit city id wins and null falls back to the selected city; for example, cityId 3
        // with Spot reads the file FAV_CITY3_ followed by the Spot class name.
        String prefKey = buildPrefKey(clazz, cityId == null ? getCityIdFromContext(bluespotContext) : cityId);
        List<T> entityList = new ArrayList<T>();
        SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);

        // Every entry in the file is read as a JSON string of the kind saveFav writes.
        Map<String, String> entityMap = (Map<String, String>) settings.getAll();
        Set<String> indexList = entityMap.keySet();
        Iterator<String> it = indexList.iterator();
        Gson g = new Gson();
        while (it.hasNext()) {
            String itemKey = it.next();

            try {
                // parse as JSON and create the entity out of it
                T val = g.fromJson(entityMap.get(itemKey), clazz);
                // Gson yields null for a null or empty JSON value, and such entries are skipped
                // rather than added.
                if (val == null) {
                    continue;
                }

                entityList.add(val);
            } catch (com.google.gson.JsonSyntaxException e) {
                // A malformed entry is logged and skipped so the remaining favourites still load.
                // The result follows the map's key set order and is not sorted.
                Log.e(TAG, "Error while unpacking JSON from prefs", e);
            }
        }
        return entityList;
    }

    /**
     * Counts favourites for the selected city by delegating with a null city id.
     */
    public static <T extends BluespotEntity> int getFavCount(Context context, BluespotContext bluespotContext, Class<T> clazz) {
        return getFavCount(context, bluespotContext, clazz, null);
    }

    public static <T extends BluespotEntity> int getFavCount(Context context, BluespotContext bluespotContext, Class<T> clazz, Long cityId) {
        // Counting deserializes every entry, so malformed or null entries are not counted.
        return getFavList(context, bluespotContext, clazz, cityId).size();
    }

    /**
     * Count all favs (spots & guides) of the first 20 city ids
     */
    public static int getFavCountAll(Context context, BluespotContext bluespotContext) {
        int amount = 0;
        // City ids 0 through 19 are checked, forty preference files in all for spots and guides.
        // Favourites stored under any other id, or under the null city id, are not counted.
        for (long i = 0; i < 20; i++) {
            amount += getFavCount(context, bluespotContext, Spot.class, i);
            amount += getFavCount(context, bluespotContext, Guide.class, i);
        }
        Log.d(TAG, "Counted " + amount + " number of favs overall");
        return amount;
    }

    /**
     * Clears the spot and guide favourite files for city ids 0 through 19, the same range
     * getFavCountAll counts, and commits each file synchronously.
     */
    public static void deleteAllFavs(Context context) {
        for (long i = 0; i < 20; i++) {
            String prefKey = buildPrefKey(Spot.class, i);
            SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
            if (settings != null) {
                settings.edit().clear().commit();
            }
        }
        for (long i = 0; i < 20; i++) {
            String prefKey = buildPrefKey(Guide.class, i);
            SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
            if (settings != null) {
                settings.edit().clear().commit();
            }
        }
    }

    /**
     * Returns the user settings file so callers can read or edit settings directly, including
     * KEY_GOOGLE_ANALYTICS.
     */
    public static SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
    }

    public static boolean isGoogleAnalyticsEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        // Analytics counts as enabled until a value has been stored.
        return settings.getBoolean(KEY_GOOGLE_ANALYTICS, true);
    }

    public static void changeGoogleAnalyticsEnabled(Context context, boolean newValue) {
        SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_GOOGLE_ANALYTICS, newValue);
        // The commit result is ignored, so the caller is not told whether the write succeeded.
        editor.commit();

    }

    /**
     * Builds the favourite file name from the prefix, the city id and the class's full name; for
     * example, city 5 with Guide gives FAV_CITY5_ followed by the Guide class name. A null city id
     * gives FAV_CITYnull_ through string concatenation, and a null class returns null.
     */
    private static String buildPrefKey(Class<?> clazz, Long cityId) {
        String prefKey = FAV_PREFIX + "CITY" + cityId + "_";
        if (clazz != null) {
            prefKey += clazz.getName();
        } else {
            Log.e(TAG, "Could not built prefKey for fav.");
            prefKey = null;
        }
        return prefKey;
    }

    private static Long getCityIdFromContext(BluespotContext bluespotContext) {
        // Null when there is no context or no selected city.
        return bluespotContext != null && bluespotContext.getSelectedCity() != null ? bluespotContext.getSelectedCity().id : null;
    }

    /**
     * Returns the cached city list or null. A fresh cache, or a stale one while offline, is parsed
     * and returned. A stale cache while online is cleared and null is returned, so the caller
     * fetches again. Null is also returned for a missing, unparsable or empty list.
     */
    public static List<City> getCachedCityList(Context context, boolean hasInternetConnection) {
        List<City> cityList = null;
        SharedPreferences settings = context.getSharedPreferences(KEY_OFFLINE_CACHE, Context.MODE_PRIVATE);

        // Cache age is measured against the wall clock, so the stored timestamp stays comparable
        // across device reboots.
        long expireDate = System.currentTimeMillis() - CITY_LIST_MAX_CACHE;
        // A missing timestamp defaults to Long.MAX_VALUE, which is never below the expiry point,
        // so a cache without a timestamp counts as fresh.
        long lastUpdateDate = settings.getLong(KEY_LAST_UPDATE, Long.MAX_VALUE);
        // With the six hour limit, data saved at 09:00 and read at 16:00 is past the limit,
        // because the stored time is below now minus 21,600,000 ms.
        boolean pastUpdateDate = lastUpdateDate < expireDate;

        if (hasInternetConnection && pastUpdateDate) {
            Log.d(TAG, "Cached city list is too old. Not using this result and clearing cache.");
            // Clearing removes the entire offline cache file, including the info page list and the
            // shared timestamp.
            settings.edit().clear().commit(); // no need to keep that much data anyway
        } else {
            if (pastUpdateDate) {
                Log.d(TAG, "Cached city list is too old but will be used anyway since we don't have Internet right now.");
            } else {
                Log.d(TAG, "Cached city list is fresh enough to be loaded.");
            }
            Gson g = new Gson();
            try {
                Type listType = new TypeToken<List<City>>() {
                }.getType();
                // When no list is stored, getString returns null and Gson parses that to null,
                // which the check below returns as null.
                cityList = g.fromJson(
                        settings.getString(KEY_CITY_LIST, null),
                        listType);
            } catch (com.google.gson.JsonSyntaxException e) {
                Log.e(TAG, "Error while unpacking JSON from prefs", e);
            } catch (Exception e) {
                Log.e(TAG, "Unknown error while unpacking JSON from prefs", e);
            }

            // Only if result was set and not empty, we claim the result to be valid
            if (cityList != null && !cityList.isEmpty()) {
                Log.d(TAG, "Loaded " + cityList.size() + " cities from cache");
            } else {
                Log.w(TAG, "CityList in cache was empty.");
                // An empty list is returned as null, so callers treat it the same as no cache.
                cityList = null;
            }
        }

        return cityList;
    }

    /**
     * Stores the list as JSON and stamps the shared update time, which is also the age that
     * getCachedInfoPageList checks.
     */
    public static boolean saveCachedCityList(Context context, List<City> cityList) {
        SharedPreferences settings = context.getSharedPreferences(KEY_OFFLINE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson g = new Gson();
        editor.putString(KEY_CITY_LIST, g.toJson(cityList));
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());

        return editor.commit();
    }

    /**
     * Works like getCachedCityList but for info pages, using the same timestamp and six hour
     * limit. Its expiry clear also removes the cached city list.
     */
    public static List<InfoPage> getCachedInfoPageList(Context context, boolean hasInternetConnection) {
        List<InfoPage> infoPageList = null;
        SharedPreferences settings = context.getSharedPreferences(KEY_OFFLINE_CACHE, Context.MODE_PRIVATE);

        long expireDate = System.currentTimeMillis() - CITY_LIST_MAX_CACHE;
        long lastUpdateDate = settings.getLong(KEY_LAST_UPDATE, Long.MAX_VALUE);
        boolean pastUpdateDate = lastUpdateDate < expireDate;

        if (hasInternetConnection && pastUpdateDate) {
            Log.d(TAG, "Cached info pages list is too old. Not using this result and clearing cache.");
            settings.edit().clear().commit(); // no need to keep that much data anyway
        } else {
            if (pastUpdateDate) {
                Log.d(TAG, "Cached info pages list is too old but will be used anyway since we don't have Internet right now.");
            } else {
                Log.d(TAG, "Cached info pages list is fresh enough to be loaded.");
            }
            Gson g = new Gson();
            try {
                Type listType = new TypeToken<List<InfoPage>>() {
                }.getType();
                infoPageList = g.fromJson(
                        settings.getString(KEY_INFO_PAGES_LIST, null),
                        listType);
            } catch (com.google.gson.JsonSyntaxException e) {
                Log.e(TAG, "Error while unpacking JSON from prefs", e);
            } catch (Exception e) {
                Log.e(TAG, "Unknown error while unpacking JSON from prefs", e);
            }

            // Only if result was set and not empty, we claim the result to be valid
            if (infoPageList != null && !infoPageList.isEmpty()) {
                Log.d(TAG, "Loaded " + infoPageList.size() + " info from cache");
            } else {
                Log.w(TAG, "InfoPageList in cache was empty.");
                // Missing or empty lists become null, as they do for cities.
                infoPageList = null;
            }
        }

        return infoPageList;
    }

    /**
     * Like saveCachedCityList, this resets the shared timestamp, so saving info pages also makes
     * an older city list count as fresh.
     */
    public static boolean saveCachedInfoPageList(Context context, List<InfoPage> infoPageList) {
        SharedPreferences settings = context.getSharedPreferences(KEY_OFFLINE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson g = new Gson();
        editor.putString(KEY_INFO_PAGES_LIST, g.toJson(infoPageList));
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());

        return editor.commit();
    }

}
