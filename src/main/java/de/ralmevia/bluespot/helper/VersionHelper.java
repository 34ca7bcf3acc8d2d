package de.ralmevia.bluespot.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.akquinet.android.androlog.Log;

/**
 * Simple version helper.
 */
public class VersionHelper {

    private static final String TAG = VersionHelper.class.getSimpleName();

    /**
     * This cache lives for the whole process, so the version is looked up only once.
     */
    static private String versionString = null;

    /**
     * Returns the version string defined in the AndroidManifest.xml
     * @param context Context to use to access the manifest
     * @return Version String
     */
    public static String getVersionString(final Context context) {
        if(versionString == null) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionString = pinfo.versionName;
                // Concatenating with the empty string turns a null versionName into the text
                // "null", so the cache never stays null after a successful lookup.
                versionString = "" + versionString;
            } catch (PackageManager.NameNotFoundException e) {
                // The fallback value is cached too, so a failed lookup is not retried.
                versionString = "unknown";
                Log.e(TAG, "VersionInfo could not be retrieved from manifest.");
            }
        }
        return versionString;
    }
}
