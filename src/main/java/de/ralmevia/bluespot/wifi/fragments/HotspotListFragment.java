/*
 * Lists hotspots in a ListView backed by a HotspotListAdapter and keeps the adapter told of the
 * device position. onCreate subscribes to location updates, then builds the adapter once from the
 * hotspot provider with the last known location, and onCreateView only attaches it. Location
 * changes reach the adapter through setLocation alone, a failure passes null, and onDestroy
 * removes the subscription.
 */
package de.ralmevia.bluespot.wifi.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMapOptions;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.interfaces.HotspotProvider;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.wifi.adapters.HotspotListAdapter;

public class HotspotListFragment extends Fragment implements OnCurrentLocationListener {

    private static final String TAG = "HotspotListFragment";

    private HotspotProvider mHotspotProvider;
    private HotspotListAdapter mAdapter;

    public static HotspotListFragment newInstance(GoogleMapOptions options) {
        HotspotListFragment list = new HotspotListFragment();
        Bundle b = new Bundle();
        list.setArguments(b);
        return list;
    }

    public static HotspotListFragment newInstance() {
        return newInstance(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationProvider locationProvider = ((BluespotApp) getActivity().getApplication()).getLocationController();
        locationProvider.addLocationListener(this);
        // May be null when no position is known yet; the adapter receives it as is.
        Location location =  locationProvider.getLastKnownLocation();
        mHotspotProvider = ((BluespotApp) getActivity().getApplication()).getHotspotProvider();
        // The hotspot list is fetched only here, so this fragment does not query it again when the
        // position changes.
        mAdapter = new HotspotListAdapter(getActivity(), mHotspotProvider.getHotspots(-1, location, false));
        mAdapter.setLocation(location);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi_hotspot_list_fragment, container, false);
        ListView hotspotListView = (ListView) view.findViewById(R.id.hotspotListView);
        // The ListView shows the empty view in place of the list while the adapter has no items.
        hotspotListView.setEmptyView(view.findViewById(R.id.empty_list_view));
        hotspotListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onDestroy() {
        // The location subscription from onCreate is removed next so the controller no longer
        // calls this fragment.
        super.onDestroy();
        ((BluespotApp) getActivity().getApplication()).getLocationController().removeLocationListener(this);
    }

    @Override
    public void onCurrentLocationChanged(Location location) {
        Log.i(TAG, "onCurrentLocationChanged: "+  location);
        mAdapter.setLocation(location);
    }

    @Override
    public boolean onRequestProvider() {
        // Opens the location settings screen and reports true to the caller.
        LocationUtils.showLocationSettingsSetup(getActivity());
        return true;
    }

    @Override
    public void onCurrentLocationFailed() {
        Log.i(TAG, "onCurrentLocationFailed");
        // The adapter gets null instead of keeping the last position.
        mAdapter.setLocation(null);
    }
}
