/*
 * A Wi-Fi spot built from one JSON object; its coordinates arrive as dotted strings and are turned
 * into integers for a GpsData2D position. Each spot keeps a reference location, initially its own
 * position, and orders itself against other spots by the distance in metres to that reference.
 * parseWifiSpotJSONArray builds a map of spots keyed by ID, skipping entries that fail to build,
 * and can set one common reference location for all of them.
 */
package de.ralmevia.bluespot.wifi.spots;

import android.location.Location;

import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wifispot implements Comparable<Wifispot>, OnCurrentLocationListener {

    /**
     * The same map instance is returned on every call and is shared by all callers.
     */
    private static Map<String, Wifispot> emptyWifiSpotMap = new HashMap<>();
    public static Map<String, Wifispot> getEmptyWifiSpotMap () {
        return emptyWifiSpotMap;
    }
    private int somID;
    private boolean active;
    private String city;
    private String type;
    private String apiVersion;
    private String description;
    private GpsData2D location;

    public boolean isActive() {
        return active;
    }

    private Location referenceLocation;

    public Wifispot(){};
    public Wifispot(JSONObject json) {

        try {
            somID = json.getInt("SOM-ID");
            // Only the exact string "yes" makes the spot active.
            active = json.getString("active").equals("yes") ? true : false;
            city = json.getString("city");
            type = json.getString("type");
            apiVersion = json.getString("api version");
            description = json.getString("description");
            // Dots are stripped before parsing, so "13.404954" becomes the integer 13404954. A
            // value that is still not an integer throws NumberFormatException, which the per-item
            // catch in parseWifiSpotJSONArray also skips.
            String string_long = removeChar(json.getString("long_int"), '.');
            String string_lat = removeChar(json.getString("lat_int"), '.');
            int longitude = Integer.valueOf(string_long);
            int latitude = Integer.valueOf(string_lat);
            location = new GpsData2D(longitude, latitude);
            referenceLocation = location.getLocation();
        } catch (JSONException e) {
            // A missing key fails the whole spot, so the caller's catch skips it too.
            throw new IllegalArgumentException(e);
        }

    }

    static String removeChar(String text, char target) {

        StringBuffer r = new StringBuffer(text.length());
        r.setLength(text.length());
        int current = 0;

        for(int i = 0; i < text.length(); i++) {
            char cur = text.charAt(i);
                if (cur != target){
                    r.setCharAt(current++, cur);
                }
        }

        return r.toString().trim();

    }

    public String getID() {
        return String.valueOf(somID);
    }

     public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Distance getDistanceToLocation(Location loc){
        // Location.distanceTo returns metres, hence the "m" unit.
        float meter = location.getLocation().distanceTo(loc);
        return new Distance(meter, "m");
    }

    public Distance getDistanceToReferenceLocation(){
        float meter = location.getLocation().distanceTo(referenceLocation);
        return new Distance(meter, "m");
    }

    /**
     * A null refLoc leaves each spot measuring from its own position.
     */
    public static Map<String, Wifispot> parseWifiSpotJSONArray(String json, Location refLoc) {
        Map<String, Wifispot> spots = parseWifiSpotJSONArray(json);
        for (Wifispot spot: spots.values()) {
            spot.setReferenceLocation(refLoc);
        }
        return spots;
    }

    public static Map<String, Wifispot> parseWifiSpotJSONArray(String json) {
        // This map is what gets returned, still empty, when the string cannot be parsed as a JSON
        // array.
        Map<String, Wifispot> spots = new HashMap<>(64);
        try {
            // Take the given String and make it to a new JSONArray
            JSONArray jsonArray = new JSONArray(json);
            int numSpots = jsonArray.length();
            spots = new HashMap<>(numSpots);
            // Go through every Item in the String
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Get the current JSONObject of then current JSONArray
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Create a new Wifispot with the attributes of the current JSONObject
                    Wifispot spot = new Wifispot(jsonObject);
                    // Add the new Wifispot into the map
                    spots.put(String.valueOf(spot.somID), spot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spots;
    }

    public Location getLocation() {
        return location.getLocation();
    }

    public void setReferenceLocation(Location refloc) {
        // Null is ignored, so the previous reference stays in place.
        if (refloc != null) {
            this.referenceLocation = refloc;
        }
    }

    @Override
    public int compareTo(Wifispot another) {
        // Both distances are in metres, so Distance.compareTo compares the values directly; for
        // example, 80 m against 120 m gives -1. Each side measures from its own reference, so the
        // order reflects one common point only when all spots were given the same location.
        Distance distance = this.getDistanceToReferenceLocation();
        return distance.compareTo(another.getDistanceToReferenceLocation());
    }

    @Override
    public void onCurrentLocationChanged(Location currentLocation) {
        setReferenceLocation(currentLocation);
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
