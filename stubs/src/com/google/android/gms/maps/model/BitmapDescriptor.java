// Stand-in for the Google Maps BitmapDescriptor (not served by any registry here): a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor(int resourceId) {
    }
}
