package de.ralmevia.bluespot.beacon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Beacon settings and the identifiers of premieres already notified, kept in SharedPreferences.
 */
public class PersistentStorageUtils {

    /**
     * Renaming the file or any key loses the values stored under the old names.
     */
    private static final String PREFS_NAME = "BEACON_SETTINGS";
    private static final String KEY_BEACON_ENABLED = "KEY_BEACON_ENABLED";
    private static final String KEY_FIRST_TIME = "KEY_FIRST_TIME";
    private static final String KEY_IDENTIFIERS = "KEY_IDENTIFIERS";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The feature is off until the user opts in.
     */
    public static boolean isBeaconFeatureEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_BEACON_ENABLED, false);
    }

    public static void setBeaconEnabledPreference(Context context, boolean enabled) {
        // commit writes synchronously, so the value is on disk when this returns.
        getPreferences(context).edit().putBoolean(KEY_BEACON_ENABLED, enabled).commit();
    }

    /**
     * True until the user has answered the beacon opt-in dialog.
     */
    public static boolean isFirstTime(Context context) {
        // Defaults to true, so a new install or cleared app data shows the opt-in dialog again.
        return getPreferences(context).getBoolean(KEY_FIRST_TIME, true);
    }

    public static void setFirstTime(Context context, boolean firstTime) {
        getPreferences(context).edit().putBoolean(KEY_FIRST_TIME, firstTime).commit();
    }

    /**
     * All identifier methods lock the class, so this read never interleaves with the
     * read-copy-write in storeIdentifier.
     */
    public static synchronized boolean isIdentifierStored(Context context, String identifier) {
        return getPreferences(context).getStringSet(KEY_IDENTIFIERS, new HashSet<String>()).contains(identifier);
    }

    public static synchronized void storeIdentifier(Context context, String identifier) {
        // The set returned by getStringSet must not be modified, so a copy is stored.
        Set<String> identifiers = new HashSet<>(getPreferences(context).getStringSet(KEY_IDENTIFIERS, new HashSet<String>()));
        identifiers.add(identifier);
        // putStringSet replaces the whole set. Two unsynchronized writers could each drop the
        // other's addition.
        getPreferences(context).edit().putStringSet(KEY_IDENTIFIERS, identifiers).commit();
    }

    /**
     * Forgets all notified identifiers, so their notifications can show again.
     */
    public static synchronized void clearHistory(Context context) {
        // Without the key, getStringSet returns the empty default, so every identifier reads as
        // not stored.
        getPreferences(context).edit().remove(KEY_IDENTIFIERS).commit();
    }
}
