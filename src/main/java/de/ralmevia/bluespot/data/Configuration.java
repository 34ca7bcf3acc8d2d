package de.ralmevia.bluespot.data;

import android.app.Activity;
import android.util.Log;

import de.ralmevia.bluespot.R;

import java.util.HashMap;

/***
 * This class hold the configuration for the application. It maps strings to strings and provides default implementations in {@link #setupDefaults(android.app.Activity)}.
 */
@SuppressWarnings("nls")
public abstract class Configuration {

    /**
     * Key to look up the server which is used for fetching the content.
     */
    public static final String KEY_DATAURI = "DATAURI";

    public static HashMap<String, String> CONFIGDATA = new HashMap<>();

    public static void setupDefaults(Activity activity) {
        // Replaces the whole map, so any value put in before this call is lost; call it before the
        // first get.
        CONFIGDATA = new HashMap<>();
        Log.d("Config", "release");
        CONFIGDATA.put(KEY_DATAURI, activity.getString(R.string.CONFIG_BASE_SERVER_RELEASE));
    }

    /**
     * Throws IllegalArgumentException for an unknown key instead of returning null, so callers
     * need not null-check.
     */
    public static String get(String key) {
        if (CONFIGDATA.containsKey(key)) {
            return CONFIGDATA.get(key);
        } else {
            throw new IllegalArgumentException();
        }
    }

}
