// Stand-in for the Google Maps SupportMapFragment (not served by any registry here): shows a plain
// empty View and reports the view's size to its in-memory GoogleMap; once the view is laid out
// (and whenever its size changes) the map's OnCameraChangeListener is called, posted after layout.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    /**
     * Never null here; the library returns null until the fragment's view is ready.
     */
    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    getMap().setSize(right - left, bottom - top);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            getMap().notifyCameraChange();
                        }
                    });
                }
            }
        });
        return view;
    }
}
