// Stand-in for the Google Maps Projection (not served by any registry here): a linear mapping
// between coordinates and view pixels around the camera target, 256 * 2^zoom pixels per 360 degrees.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {

    private final LatLng mTarget;
    private final double mScale;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mTarget = camera.target;
        mScale = pixelsPerDegree(camera.zoom);
        mWidth = width;
        mHeight = height;
    }

    static double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(mWidth / 2.0 + (location.longitude - mTarget.longitude) * mScale),
                (int) Math.round(mHeight / 2.0 - (location.latitude - mTarget.latitude) * mScale));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mTarget.latitude - (point.y - mHeight / 2.0) / mScale,
                mTarget.longitude + (point.x - mWidth / 2.0) / mScale);
    }
}
