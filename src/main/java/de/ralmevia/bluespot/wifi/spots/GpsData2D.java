package de.ralmevia.bluespot.wifi.spots;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point given in millionths of a degree (microdegrees), the form the coordinates take once
 * Wifispot has removed their decimal dot.
 */
public class GpsData2D {

    private static final double MICRODEGREES = 1E6;

    private final int longitude;
    private final int latitude;

    /**
     * Longitude comes first, the reverse of the usual order.
     */
    public GpsData2D(int longitude, int latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Location getLocation() {
        // The provider name is only a label on the Location.
        Location location = new Location("wifispot");
        // For example 52520008 / 1E6 = 52.520008 degrees. Dividing by a double avoids int
        // division.
        location.setLatitude(latitude / MICRODEGREES);
        location.setLongitude(longitude / MICRODEGREES);
        return location;
    }

    public static LatLng locationToLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }
}
