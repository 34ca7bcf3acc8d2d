/*
 * Looks up backend metadata for one scanned beacon on a background thread and posts a system
 * notification for each nearby premiere whose identifier has not been stored yet. showNotification
 * starts checkBeaconUrls, which asks getSpecificBeacon for the beacon's metadata and copies
 * identifier, message and URL into three parallel lists that triggerNotifications walks by index.
 * Each new identifier is stored before its notification is posted, so later scans skip it while
 * storage reports it as stored. Tapping a notification opens BrowserActivity with the premiere URL
 * and the beacon's city, and each posted notification is also sent as an analytics event.
 */
package de.ralmevia.bluespot.beacon.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.BrowserActivity;
import de.ralmevia.bluespot.beacon.backend.BackendRequests;
import de.ralmevia.bluespot.beacon.pojo.BeaconMetadataPojo;
import de.ralmevia.bluespot.beacon.pojo.BeaconPojo;
import de.ralmevia.bluespot.beacon.utils.PersistentStorageUtils;
import de.ralmevia.bluespot.entities.Category;
import de.ralmevia.bluespot.statics.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification.BigTextStyle and Notification.Builder.build() used below need API level 16.
 */
@TargetApi(16)
public class BeaconNotification {

    public static final String TAG = BeaconNotification.class.getCanonicalName();

    /**
     * Scanned beacon whose major and minor select the backend record; it is read only on the
     * worker thread started in checkBeaconUrls.
     */
    private BeaconPojo beacon;

    public BeaconNotification(BeaconPojo beacon) {
        this.beacon = beacon;
    }

    public void showNotification(Context context) {
        Log.d(TAG, "Showing notification...");
        checkBeaconUrls(context);
    }

    /**
     * This method takes a BeaconPojo and then calls the backend for a matching BeaconMetadataPojo
     * to display.
     *
     * @param context
     */
    private void checkBeaconUrls(final Context context) {
        // getSpecificBeacon blocks on the network, so it runs on a new thread and showNotification
        // returns at once; the thread is neither kept nor joined.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Passing true appends the metadata suffix to the request path; the result is null
                // when the request fails or the status is not 200, and then nothing is shown.
                BeaconPojo metadataBeacon = BackendRequests.getSpecificBeacon(
                        beacon.getMajor(), beacon.getMinor(), true, Constants.BEACON_AUTHORIZATION_HEADER
                );
                // The three lists are filled together in one loop, so index i refers to the same
                // premiere in each of them.
                List<String> beaconIdentifiers = new ArrayList<>();
                List<String> notificationMessages = new ArrayList<>();
                List<String> beaconUrls = new ArrayList<>();

                // A beacon record without a city produces no notification at all.
                if (metadataBeacon != null && metadataBeacon.getCity() != null) {
                    String city = metadataBeacon.getCity();
                    if (city.equalsIgnoreCase("")) {
                    }
                    // A null at any level of the metadata chain, or a null entry in the nearby
                    // list, ends the thread before any notification; entries already collected are
                    // dropped.
                    try {
                        List<BeaconMetadataPojo.PremierePojo> premierePojoList = metadataBeacon.getMetadata().getPremieren().getNearby();
                        for (BeaconMetadataPojo.PremierePojo p : premierePojoList) {
                            beaconIdentifiers.add(p.getIdentifier());
                            notificationMessages.add(p.getNotification());
                            beaconUrls.add(p.getUrl());
                        }
                    } catch (NullPointerException e) {
                        Log.e(TAG,"Server error, some metadata missing in Beacon",e);
                        return;
                    }
                    // The city travels through to the BEACON_CITY extra of the browser intent.
                    triggerNotifications(context, beaconIdentifiers, notificationMessages, beaconUrls, metadataBeacon.getCity());
                }
            }
        });
        thread.start();
    }

    /**
     * This method triggers a notification if the beaconIdentifier passed in is not stored in
     * local storage yet.
     *
     * @param context             current context
     * @param beaconIdentifiers   list of string identifiers from the retrieved beacon
     * @param notificationMessage notification messages from the backend
     * @param beaconUrls          urls to be shown in the browser
     */
    private static void triggerNotifications(Context context, List<String> beaconIdentifiers, List<String> notificationMessage, List<String> beaconUrls, String cityName) {
        // The size comes from the identifier list alone, which is safe only because the other two
        // lists are built to the same length.
        int n = beaconIdentifiers.size();
        for (int i = 0; i < n; i++) {
            String currentIdentifier = beaconIdentifiers.get(i);
            String currentUrl = beaconUrls.get(i);
            String message = notificationMessage.get(i);
            // Entries with a null or empty identifier or URL are skipped, while a null message is
            // still passed on.
            if (currentIdentifier != null && currentUrl != null) {
                if (!currentIdentifier.equals("") && !currentUrl.equals("")) {
                    // The identifier is stored before posting, so a second beacon reporting the
                    // same premiere does not notify it again.
                    if (!PersistentStorageUtils.isIdentifierStored(context, currentIdentifier)) {
                        PersistentStorageUtils.storeIdentifier(context, currentIdentifier);
                        // The index doubles as notification id and request code, and ids restart
                        // at 0 for every beacon, so premiere 0 of a later beacon replaces a
                        // still-visible notification with id 0.
                        singleNotification(context, currentUrl, message, i, cityName);
                    }
                }
            }
        }
    }

    /**
     * Posts one notification under notificationId and records a show event whose label is the
     * premiere URL.
     */
    private static void singleNotification(Context context, String premiereUrl, String message, int notificationId, String cityName) {
        Log.d(TAG, "ContinueWithNotification");

        Intent intent = createBrowserIntent(context, premiereUrl, cityName);

        // FLAG_ONE_SHOT lets the pending intent be sent only once; FLAG_UPDATE_CURRENT puts this
        // premiere's URL and city into a pending intent that the same request code already holds.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The vibration pattern {0, 500} starts at once and vibrates for 500 ms, and auto-cancel
        // removes the notification when it is tapped.
        Notification.Builder mBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(message)
                .setContentTitle(context.getString(R.string.beacon_notification_title))
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVibrate(new long[]{0L, 500L});

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification instead of adding one.
        mNotificationManager.notify(notificationId, mBuilder.build());

        MapBuilder eventBuilder = MapBuilder
                .createEvent(
                        // Event category (required)
                        "push_notification",

                        // Event action (required)
                        "show",

                        // Event label - using only the URL
                        premiereUrl,

                        // Value (long)
                        null);
        BluespotApp.getGaTracker().send(eventBuilder.build());
    }

    /**
     * Fills a pseudo Category and copies its name and contentURL into the extras as browser title
     * and URL, along with the city and flags that mark the browser as a smart category launched
     * from the service.
     */
    private static Intent createBrowserIntent(Context context, String browserUrl, String cityName) {
        Log.d(TAG, "Creating notification intent");
        Category beaconCategory;
        // Pseudo category instance for our Smart-Map browser
        beaconCategory = new Category();
        beaconCategory.contentURL = browserUrl;
        beaconCategory.name = context.getString(R.string.beacon_web_view_title);
        beaconCategory.hasCustomHtml = true;
        beaconCategory.id = 1L;
        beaconCategory.isBVG = false;
        beaconCategory.isSmart = true;

        Bundle extras = new Bundle();
        extras.putBoolean("IS_SMART_CATEGORY", true);
        if ("".equals(beaconCategory.contentURL)) {
            Log.e(TAG, "CustomHTML is set but contentURL is empty.");
        }
        extras.putString("BROWSER_TITLE", beaconCategory.name);
        extras.putString("BEACON_CITY", cityName);
        extras.putString("BROWSER_URL", beaconCategory.contentURL);
        if (Constants.SMART_FEATURE_OPEN_LINK_EXTERNALLY.contains(beaconCategory.name)) {
            extras.putBoolean("BROWSER_OPEN_EXTERNAL", true);
        } else {
            extras.putBoolean("BROWSER_OPEN_EXTERNAL", true);
        }
        extras.putBoolean("TRIGGERED_FROM_SERVICE", true);

        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtras(extras);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

}
