// Stand-in for the Google Maps CameraUpdate (not served by any registry here): a camera position,
// or bounds to fit into the map's size minus padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    CameraPosition apply(int width, int height) {
        if (mPosition != null) {
            return mPosition;
        }
        LatLng ne = mBounds.northeast;
        LatLng sw = mBounds.southwest;
        double scale = Math.min((width - 2 * mPadding) / (ne.longitude - sw.longitude),
                (height - 2 * mPadding) / (ne.latitude - sw.latitude));
        float zoom = (float) (Math.log(scale / Projection.pixelsPerDegree(0)) / Math.log(2));
        // On a map not yet laid out (size 0) the zoom comes out NaN or negative infinity and falls
        // to MIN_ZOOM here, where the real Google Maps throws IllegalStateException instead.
        if (!(zoom >= MIN_ZOOM)) {
            zoom = MIN_ZOOM;
        }
        return new CameraPosition.Builder()
                .target(new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2))
                .zoom(Math.min(zoom, MAX_ZOOM)).build();
    }
}
