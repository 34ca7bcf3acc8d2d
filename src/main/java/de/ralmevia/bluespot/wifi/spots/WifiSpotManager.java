/*
 * Holds the current Wi-Fi spots keyed by SOM-ID, loads them from a persisted JSON list in setup(),
 * and replaces them from the UMC server when the configured server list version is newer than the
 * loaded one. As a location listener it pushes each new location into every spot in the map. The
 * spots then use that location to order themselves by distance in getSortedWifiSpots(). Calling
 * setup() first records the stored list's version, so a later request is sent only when the
 * configured version has grown past it.
 */
package de.ralmevia.bluespot.wifi.spots;

import android.content.Context;
import android.location.Location;

import com.loopj.android.http.RequestParams;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.wifi.misc.ResponseHandler;
import de.ralmevia.bluespot.wifi.umc.UMCAppConfiguration;
import de.ralmevia.bluespot.wifi.umc.UMCRequestHandler;
import de.ralmevia.bluespot.wifi.umc.WallWifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WifiSpotManager implements OnCurrentLocationListener {
    /**
     * Keys are the spot IDs as decimal strings, matching Wifispot.getID(). Each load replaces the
     * whole map rather than merging into it.
     */
    public Map<String, Wifispot> spots = new HashMap<>();
    private LocationProvider mLocationProvider;
    /**
     * -1 means no list has been loaded yet, so the first request goes out for any configured
     * server version of 0 or more.
     */
    private int wifiSpotListVersion = -1;

    public WifiSpotManager (Context context, LocationProvider locationProvider) {
        mLocationProvider = locationProvider;
        mLocationProvider.addLocationListener(this);
    }

    @Override
    protected void finalize() throws Throwable {
        mLocationProvider.removeLocationListener(this);
        super.finalize();
    }



    /**
     * Hier wird die Liste der WifiSpots vom Umc-server geladen,
     * sofern die Version auf dem Server neuer ist als die lokale.
     */
    public void requestWifiSpotLocationsFromUMCserver() {
        UMCAppConfiguration config = WallWifi.getInstance().getPersistentData().getAppConfiguration();
        RequestParams params = new RequestParams();
        // The comparison uses the version stored in the persisted app configuration, not one
        // fetched now. The request carries no parameters.
        if (config.getWifiSpotLocationListVersionOnServer() > getWifiSpotListVersion() ) {
            WifiSpotLocationListRequestResponseHandler responseHandler = new WifiSpotLocationListRequestResponseHandler();
            UMCRequestHandler.umcApiPost("bluespotloc", params, responseHandler);
        }
    }

    private int getWifiSpotListVersion() {
        return wifiSpotListVersion;
    }

    private class WifiSpotLocationListRequestResponseHandler extends ResponseHandler {



        @Override
        public void onFailure(Throwable throwable, String content) {
            super.onFailure(throwable, content);
            Log.w(WifiSpotLocationListRequestResponseHandler.class.getSimpleName(), "onFailure: " + content);
            Log.w(WifiSpotLocationListRequestResponseHandler.class.getSimpleName(), "onFailure: "+ throwable.getMessage());

        }

        @Override
        public void onFinish() {
            super.onFinish();
            Log.i(WifiSpotLocationListRequestResponseHandler.class.getSimpleName(), "onFinish");
            // With a null result, the current spots and version stay as they were.
            if (result != null) {
                try {

                    // Newly parsed spots measure from their own position until the next location
                    // update, because only spots already in the map receive locations.
                    spots = Wifispot.parseWifiSpotJSONArray(result);
                    // The recorded version is the configured server version read at finish time.
                    // The raw JSON is persisted so that setup() can restore this list later.
                    wifiSpotListVersion = WallWifi.getInstance().getPersistentData().getAppConfiguration().getWifiSpotLocationListVersionOnServer();
                    WallWifi.getInstance().getPersistentData().setWifiSpotList_JSONString(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }               }
        }

        @Override
        public void onStart() {
            super.onStart();
            Log.i(WifiSpotLocationListRequestResponseHandler.class.getSimpleName(), "onStart");

        }
    }

    public void setup() {
        // The stored list is taken to have the version currently held in the app configuration.
        String locationJSON = WallWifi.getInstance().getPersistentData().getWifiSpotList_JSONString();
        try {
            spots = Wifispot.parseWifiSpotJSONArray(locationJSON);
            wifiSpotListVersion = WallWifi.getInstance().getPersistentData().getAppConfiguration().getWifiSpotLocationListVersionOnServer();
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to the single shared empty map from Wifispot.
            spots = Wifispot.getEmptyWifiSpotMap();
        }
    }

    /**
     * returns an ArrayList of the Wifispots, sorted by distance to their reference location
     */
    public ArrayList<Wifispot> getSortedWifiSpots() {
        ArrayList<Wifispot> sortierteSpots = new ArrayList<Wifispot>(this.spots.values());
        try {
            // The order comes from Wifispot.compareTo, that is, each spot's distance to its own
            // reference location. If sorting throws, the error is logged and the list is returned
            // in whatever order it then holds.
            Collections.sort(sortierteSpots);
        }
        catch (Exception ex) {
            Log.e("Exception occured while sorting WifiSpotlist", ex.getMessage(),  ex);
        }
        return sortierteSpots;
    }

    /**
     * retrieves the given WifiSpot for its id
     * @param somID
     * @return Wifispot or null
     */
    public Wifispot getWifiSpot(String somID) {
        return spots.get(somID);
    }

    @Override
    public void onCurrentLocationChanged(Location currentLocation) {
        // Each spot keeps the new location as its reference. A null location is ignored by
        // setReferenceLocation.
        for (Wifispot spot: spots.values()) {
            spot.setReferenceLocation(currentLocation);
        }
    }

    @Override
    public void onCurrentLocationFailed() {
        // nop
    }

    @Override
    public boolean onRequestProvider() {
        return false;
    }
}
