/*
 * Map of the hotspots from the hotspot provider, with the camera fitted to them and to the device.
 * Each onResume with a map available clears it, adds one marker per hotspot, and animates the
 * camera to bounds covering every marker plus the last known location.
 */
package de.ralmevia.bluespot.wifi.fragments;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.interfaces.HotspotProvider;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.wifi.models.Hotspot;

import java.util.List;

public class HotspotMapFragment extends SupportMapFragment {

    private HotspotProvider mHotspotProvider;
    private LatLngBounds mHotspotBounds;

    public static HotspotMapFragment newInstance(GoogleMapOptions options) {
        HotspotMapFragment map = new HotspotMapFragment();
        Bundle b = new Bundle();
        // The options travel in the fragment arguments under the key "MapOptions".
        b.putParcelable("MapOptions", options);
        map.setArguments(b);
        return map;
    }

    public static HotspotMapFragment newInstance() {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        // The default instance only turns on the compass.
        mapOptions.compassEnabled(true);
        return newInstance(mapOptions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHotspotProvider = ((BluespotApp) getActivity().getApplication()).getHotspotProvider();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getMap returns null while the map is unavailable; then the resume does nothing further.
        GoogleMap map = getMap();
        if (map != null) {
            map.setMyLocationEnabled(true);
            LocationProvider locationProvider = ((BluespotApp) getActivity().getApplication()).getLocationController();

            mHotspotBounds = null;

            Location location =  locationProvider.getLastKnownLocation();
            List<Hotspot> hotspots = mHotspotProvider.getHotspots(-1, location, false);
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // The markers of an earlier resume are cleared before they are added again.
            map.clear();
            for (Hotspot hotspot : hotspots) {
                MarkerOptions markerOptions = new MarkerOptions();
                LatLng latLng =  new LatLng(hotspot.getLatitude(), hotspot.getLongitude());
                markerOptions.position(latLng);
                markerOptions.title(hotspot.getName());
                // Street and house number joined by a space become the marker's info snippet.
                markerOptions.snippet(hotspot.getStreet() + " " + hotspot.getNumber());
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_focus));
                map.addMarker(markerOptions);
                boundsBuilder.include(latLng);
            }
            // The device position is included when known, so the camera frames the user as well as
            // the hotspots.
            if (location != null) {
                boundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // Built only when at least one hotspot was added, since LatLngBounds.Builder.build
            // throws when nothing was included; with no hotspots the camera is not moved even if a
            // location is known.
            if (!hotspots.isEmpty()) {
                mHotspotBounds = boundsBuilder.build();
            } else {
                mHotspotBounds = null;
            }
            if (mHotspotBounds != null) {
                // Posted to the view so the camera moves after layout; newLatLngBounds with
                // padding throws if the map has no size yet.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // 50 is the padding in pixels kept between the bounds and the map edges.
                        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(mHotspotBounds, 50));
                    }
                });
            }
        }
    }
}
