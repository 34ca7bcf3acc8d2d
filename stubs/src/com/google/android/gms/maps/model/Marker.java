// Stand-in for the Google Maps Marker (not served by any registry here): a position kept in memory.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    /**
     * Ignored here; the library hides or shows the marker.
     */
    public void setVisible(boolean visible) {
    }
}
