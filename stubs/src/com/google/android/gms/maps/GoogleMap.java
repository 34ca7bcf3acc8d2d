// Stand-in for the Google Maps GoogleMap (not served by any registry here): draws nothing; keeps
// the markers and the camera in memory and moves the camera at once (animations included).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnCameraChangeListener mOnCameraChangeListener;
    private int mWidth;
    private int mHeight;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Projection getProjection() {
        return new Projection(mCamera, mWidth, mHeight);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * Unlike the real GoogleMap, moving the camera does not call the OnCameraChangeListener; only
     * notifyCameraChange does.
     */
    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mWidth, mHeight);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Does nothing here, where the real GoogleMap turns on its my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    void notifyCameraChange() {
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }
}
