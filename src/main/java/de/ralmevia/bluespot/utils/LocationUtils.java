package de.ralmevia.bluespot.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import de.ralmevia.bluespot.R;

/**
 * Utility-Class for Location.
 *
 *
 */
public class LocationUtils {

    private static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * Builds an Android Location out of the given parameters.
     *
     * @param latitude The latitude.
     * @param longitude The longitude.
     * @return The location with the given coordinates.
     */
    public static Location coordinatesToLocation(float latitude, float longitude) {
        // The provider string only labels the Location; no location provider is queried.
        Location location = new Location("Manual provider");
        location.setLongitude(longitude);
        location.setLatitude(latitude);

        return location;
    }

    /**
     * Calculates the distance between the given locations.
     *
     * @param locationA First location
     * @param locationB Second location
     * @return The calculated distance in meters, or Integer.MAX_VALUE if a location is null.
     */
    public static int getDistanceBetweenLocations(Location locationA, Location locationB) {
        // A null location yields Integer.MAX_VALUE, which sorts last in ascending distance orders.
        int distanceInMeters = Integer.MAX_VALUE;


        if(locationA != null && locationB != null) {
            // distanceTo returns meters as a float; the cast truncates toward zero, so 12.9 m
            // becomes 12.
            distanceInMeters = (int) locationA.distanceTo(locationB);
            Log.d(TAG, "Calculated distance in meters: " + distanceInMeters);
        }

        return distanceInMeters;
    }

    /**
     * Formats a distance as "N m" below a kilometre, else as "X.Y km".
     *
     * @param meters The distance in meters.
     * @param separator Goes between number and unit; null means a space.
     * @return The distance as text.
     */
    public static String getHumanReadableString(int meters, String separator) {
        if (separator == null) {
            separator = " ";
        }
        if (meters < 1000) {
            return meters + separator + "m";
        }
        return String.format(Locale.getDefault(), "%.1f", meters / 1000f) + separator + "km";
    }

    /**
     * Shows a dialog to proceed to the location-settings.
     *
     * @param context The context for showing intents and/or messages.
     */
    public static void showLocationSettingsSetup(final Context context){
        // only below Android M
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // build alert dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(R.string.allow_localization_title);
            alertDialogBuilder.setMessage(R.string.allow_localization_message);
            alertDialogBuilder.setCancelable(true)
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        // Left empty: a negative button dismisses the dialog by itself.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // NEW_TASK lets the location settings start from a non-Activity context; the general
            // settings intent lacks this flag.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final Intent settings = new Intent(Settings.ACTION_SETTINGS);

            alertDialogBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Tries location settings first, then general settings, and falls back to a
                    // toast telling the user to change it by hand when neither resolves.
                    if(context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        context.startActivity(i);
                    } else if(context.getPackageManager().resolveActivity(settings, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        context.startActivity(settings);
                    } else {
                        Toast.makeText(context, context.getString(R.string.allow_localization_message_manual),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    /**
     * Shows the Application-Settings in the Android System.
     *
     * @param context The context to send the Intent.
     */
    public static void goToApplicationSettings(final Context context) {
        // From M on, apps get runtime permissions, which the app's details page grants.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens this app's own details page, identified by the package name.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } else {
            final Intent settings = new Intent(Settings.ACTION_SETTINGS);

            final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Unlike showLocationSettingsSetup, this does nothing when neither intent resolves.
            if(context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(i);
            } else if(context.getPackageManager().resolveActivity(settings, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(settings);
            }
        }
    }
}
