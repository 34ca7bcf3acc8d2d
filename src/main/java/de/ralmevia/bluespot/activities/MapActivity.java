/*
 * Base map screen that gets the GoogleMap from the map fragment on first use and offers camera and
 * marker helpers to subclasses. Each helper that touches the map checks getMap() for null first,
 * so a call made before the map exists does nothing. The bounds helpers share buildBounds, which
 * returns null for an empty point list, and centerTo on a list moves to the midpoint of those
 * bounds. animateMarker slides a marker in frames posted on a Handler.
 */
package de.ralmevia.bluespot.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.ralmevia.bluespot.R;

import java.util.List;

public class MapActivity extends FragmentActivity {

    /**
     * Padding in pixels passed to newLatLngBounds around the fitted points.
     */
    private static final int DEFAULT_PADDING = 50;
    private static final float DEFAULT_ZOOM = 15;
    private GoogleMap mMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);


    }

    /**
     * Only a non-null map is cached; if the fragment returns null, the next call asks again.
     */
    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
        return mMap;
    }


    /**
     * Moves the marker from its current position to toPosition over 500 ms, then sets its
     * visibility from hideMarker.
     */
    protected void animateMarker(final Marker marker, final LatLng toPosition,
                                 final boolean hideMarker) {

        if (getMap() != null) {
            // A Handler created this way uses the calling thread's Looper, so this must be called
            // from a thread that has one, such as the UI thread.
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            Projection proj = getMap().getProjection();
            // The start position goes to a screen point and back through the current projection,
            // and interpolation starts from that result.
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final long duration = 500;

            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // Linear progress from 0 to 1 over 500 ms; at 250 ms t is 0.5, halfway
                    // between start and target. Later frames are held at 1, on the target.
                    float t = Math.min(1f, interpolator.getInterpolation((float) elapsed
                            / duration));
                    // Example: going from longitude 10 to 12, t = 0.5 gives 11; latitude is mixed
                    // the same way.
                    double lng = t * toPosition.longitude + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t)
                            * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    // Frames are about 16 ms apart, roughly 60 per second.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        // Visibility is set only on the final frame, when t has reached 1.
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }
                    }
                }
            });
        }
    }


    /**
     * The camera move waits for the next camera change event, and the listener then removes
     * itself, so it runs once. One point animates to it at DEFAULT_ZOOM, several points fit the
     * camera to their bounds, and an empty list leaves the camera unchanged.
     */
    protected void setInitialBounds(final List<LatLng> points) {
        if (getMap() != null) {
            getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (points.size() == 1) {
                        CameraPosition pos = new CameraPosition.Builder().target(points.get(0))
                                .zoom(DEFAULT_ZOOM).build();
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                    } else {
                        LatLngBounds bounds = buildBounds(points);
                        if (bounds != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                    DEFAULT_PADDING));
                        }
                    }
                    mMap.setOnCameraChangeListener(null);
                }
            });
        }
    }

    /**
     * Does nothing for an empty list or while the map is null.
     */
    protected void zoomToBounds(final List<LatLng> points) {
        LatLngBounds bounds = buildBounds(points);
        if (bounds != null) {
            if (getMap() != null) {
                getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(buildBounds(points),
                        DEFAULT_PADDING));
            }
        }
    }

    /**
     * Example: points at latitudes 52.0 and 53.0 and longitudes 13.0 and 14.0 give a center of
     * (52.5, 13.5), shown at DEFAULT_ZOOM.
     */
    protected void centerTo(final List<LatLng> points) {

        LatLngBounds mapBounds = buildBounds(points);
        if (mapBounds != null) {
            double maxLat = Math.max(mapBounds.northeast.latitude, mapBounds.southwest.latitude);
            double minLat = Math.min(mapBounds.northeast.latitude, mapBounds.southwest.latitude);
            double maxLon = Math.max(mapBounds.northeast.longitude, mapBounds.southwest.longitude);
            double minLon = Math.min(mapBounds.northeast.longitude, mapBounds.southwest.longitude);

            LatLng mapCenter = new LatLng(maxLat - (maxLat - minLat) / 2, maxLon
                    - (maxLon - minLon) / 2);
            centerTo(mapCenter);
        }
    }

    protected void centerTo(final LatLng point) {
        centerTo(point, DEFAULT_ZOOM);
    }

    /**
     * Animates the camera to the point at the given zoom instead of jumping there.
     */
    protected void centerTo(final LatLng point, final float zoom) {
        if (getMap() != null) {
            CameraPosition pos = new CameraPosition.Builder().target(point)
                    .zoom(zoom).build();
            getMap().animateCamera(CameraUpdateFactory.newCameraPosition(pos));
        }
    }

    private LatLngBounds buildBounds(List<LatLng> points) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            boundsBuilder.include(point);
        }
        // LatLngBounds.Builder.build throws when no point was included, so an empty list returns
        // null instead, and callers check for it.
        return points.isEmpty() ? null : boundsBuilder.build();
    }

}
