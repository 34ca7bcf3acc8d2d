package de.ralmevia.bluespot.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font asset once per process; Typeface.createFromAsset is slow and leaks on old
 * platforms when called repeatedly.
 */
public class Typefaces {

    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface get(Context context, String assetPath) {
        // The lock keeps two threads from both creating the same typeface. Entries stay for the
        // life of the process.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
            }
            return cache.get(assetPath);
        }
    }
}
