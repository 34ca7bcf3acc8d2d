package de.ralmevia.bluespot.helper;

import android.content.Context;
import android.graphics.Typeface;

import de.akquinet.android.androlog.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font asset once per process; Typeface.createFromAsset is slow and leaks on old
 * platforms when called repeatedly.
 */
public class Typefaces {

    private static final String TAG = Typefaces.class.getSimpleName();

    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * @return the typeface, or null when the asset cannot be loaded
     */
    public static Typeface get(Context context, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath + "': " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
