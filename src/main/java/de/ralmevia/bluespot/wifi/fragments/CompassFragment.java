/*
 * Shows the direction and distance from the device to the nearest hotspot, or a message that none
 * is near. onCreate reads the last known location and nearest hotspot, registers an orientation
 * sensor listener and subscribes to hotspot and location updates, which onDestroy undoes. Sensor
 * events turn the azimuth into an arrow angle, while location and hotspot changes go through
 * updateLocationData, which picks one of three display states by distance. The hosting activity
 * must implement CompassObserver and is told when the user asks for the hotspot list and when a
 * hotspot is in reach.
 */
package de.ralmevia.bluespot.wifi.fragments;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.interfaces.OnHotspotListener;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.widgets.HotspotDirection;
import de.ralmevia.bluespot.wifi.models.Hotspot;

public class CompassFragment extends Fragment implements OnHotspotListener, OnCurrentLocationListener {

    /**
     * Callbacks the hosting activity has to provide; onAttach throws IllegalArgumentException for
     * any activity that does not implement them.
     */
    public interface CompassObserver {

        /**
         * Sent when the user taps the text linking to the hotspot list.
         */
        void onShowHotspots();

        /**
         * Sent on every update that finds the hotspot within HOTSPOT_IN_REACH_THRESHOLD metres, so
         * it can arrive many times in a row.
         */
        void onHotspotNearby();

    }

    private static final String TAG = CompassFragment.class.getSimpleName();

    private HotspotDirection mHotspotDirection;
    /**
     * Device position; null until a location update arrives or the location controller has a last
     * known location.
     */
    private Location mCurrentLocation;
    /**
     * Nearest hotspot position; while null, neither the arrow nor the distance display is updated.
     */
    private Location mHotspotLocation;
    /**
     * Orientation sensor, or null if the device has none, in which case no listener is registered
     * and the arrow never turns.
     */
    private Sensor mSensor;
    private SensorManager mSensorService;
    private TextView mDistanceView;
    private TextView mTitleTextView;
    private TextView mNameView;
    private ImageView mNearbyImageView;
    private TextView mMoreDetailsTextView;
    /**
     * Hosting activity, set in onAttach and cleared in onDetach.
     */
    private CompassObserver mObserver;
    private View mErrorView;
    private View mCompassView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BluespotApp application = (BluespotApp) getActivity().getApplication();

        mSensorService =
                (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);
        // For this sensor type, values[0] of each event is the azimuth in degrees, which the
        // listener below uses.
        mSensor = mSensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Seeded here so a distance can be worked out before the first location update.
        mCurrentLocation = application.getLocationController().getLastKnownLocation();
        Hotspot hotspot = application.getHotspotController().getNearestHotspot();
        if (hotspot != null) {
            mHotspotLocation = LocationUtils.coordinatesToLocation(hotspot.getLatitude(), hotspot.getLongitude());
        }
        // The sensor registration and both controller subscriptions made here are removed again in
        // onDestroy.
        registerSensorListener();
        application.getHotspotController().addHotspotLocationListener(this);
        application.getLocationController().addLocationListener(this);
    }

    private void registerSensorListener() {
        if (mSensor != null) {
            mSensorService.registerListener(mSensorEventListener, mSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            Log.d(TAG, "Registerered for ORIENTATION Sensor");
        }
        else {
            Log.e(TAG, "Not registerered for ORIENTATION Sensor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts in the not-nearby state; the same settings appear in the first branch of
        // updateLocationData.
        View rootView = inflater.inflate(R.layout.compass_fragment, container, false);
        mHotspotDirection = (HotspotDirection) rootView.findViewById(R.id.hotspotDirection);
        mDistanceView = (TextView) rootView.findViewById(R.id.compasDistanceTextView);
        mNameView = (TextView) rootView.findViewById(R.id.compassDetailsTextView);
        mNearbyImageView = (ImageView) rootView.findViewById(R.id.compassNearbyImageView);
        mNearbyImageView.setVisibility(View.GONE);
        mTitleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        mErrorView = rootView.findViewById(R.id.errorView);
        mCompassView = rootView.findViewById(R.id.compassView);
        mMoreDetailsTextView = (TextView) rootView.findViewById(R.id.compassMoreDetailsTextView);
        // The string resource is parsed as HTML so its markup is rendered in the text view.
        mMoreDetailsTextView.setText(Html.fromHtml(getString(R.string.wifi_show_hotspots)));
        mMoreDetailsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mObserver.onShowHotspots();
            }
        });
        mTitleTextView.setText(getString(R.string.wifi_no_free_bluespot_nearby));
        mNearbyImageView.setVisibility(View.GONE);
        mDistanceView.setVisibility(View.GONE);
        mMoreDetailsTextView.setVisibility(View.VISIBLE);
        mHotspotDirection.setVisibility(View.GONE);
        mCompassView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mNameView.setVisibility(View.INVISIBLE);
        // default state above is replaced if a nearest hotspot is already known
        onNearestHotspotChanged(((BluespotApp) getActivity().getApplication()).getHotspotController()
                .getNearestHotspot());
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Undoes every registration from onCreate so neither the controllers nor the sensor
        // service keep calling a destroyed fragment.
        super.onDestroy();
        BluespotApp application = (BluespotApp) getActivity().getApplication();
        application.getHotspotController().removeHotspotLocationListener(this);
        application.getLocationController().removeLocationListener(this);
        mSensorService.unregisterListener(mSensorEventListener);
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            int direction;
            int azimuth;
            // Events are dropped until both positions are known.
            if (mCurrentLocation != null && mHotspotLocation != null) {
                azimuth = (int) event.values[0];
                // Bearing to the hotspot minus the device azimuth gives the arrow angle relative
                // to where the device points: bearing 90 and azimuth 30 give 60, bearing -90 and
                // azimuth 30 give -120, since bearingTo ranges from -180 to 180 and the difference
                // is passed on without wrapping into 0 to 360; the int casts drop fractions.
                direction = (int) (mCurrentLocation.bearingTo(mHotspotLocation) - azimuth);
                mHotspotDirection.setDirection(direction);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onCurrentLocationChanged(Location location) {
        // A null location is stored too; updateLocationData then falls back to the controller's
        // last known location.
        mCurrentLocation = location;
        updateLocationData();
    }

    @Override
    public void onCurrentLocationFailed() {
    }

    @Override
    public boolean onRequestProvider() {
        LocationUtils.showLocationSettingsSetup(getActivity());
        return true;
    }

    @Override
    public void onNearestHotspotChanged(Hotspot hotspot) {
        // A null hotspot is ignored, keeping the previous hotspot and display.
        if (hotspot != null) {
            mHotspotLocation = LocationUtils.coordinatesToLocation(hotspot.getLatitude(), hotspot.getLongitude());
            mNameView.setVisibility(View.VISIBLE);
            mNameView.setText(hotspot.getName());
            updateLocationData();
        }
    }

    private void updateLocationData() {
        // Falls back to the last known location when no update has arrived yet.
        if (mCurrentLocation == null) {
            BluespotApp application = (BluespotApp) getActivity().getApplication();
            mCurrentLocation = application.getLocationController().getLastKnownLocation();
        }
        // Without both positions the display stays as it is.
        if (mCurrentLocation != null && mHotspotLocation != null) {
            // Straight-line distance in metres, truncated to whole metres by the cast.
            int distance = (int) mCurrentLocation.distanceTo(mHotspotLocation);
            // Checked in order: above HOTSPOT_NEARBY_THRESHOLD metres shows the not-nearby state,
            // else above HOTSPOT_IN_REACH_THRESHOLD shows title, distance and arrow, else the
            // in-reach state with the nearby icon.
            if (distance > Constants.HOTSPOT_NEARBY_THRESHOLD) {
                mTitleTextView.setText(getString(R.string.wifi_no_free_bluespot_nearby));
                mNearbyImageView.setVisibility(View.GONE);
                mDistanceView.setVisibility(View.GONE);
                mMoreDetailsTextView.setVisibility(View.VISIBLE);
                mHotspotDirection.setVisibility(View.GONE);
                mCompassView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mNameView.setVisibility(View.INVISIBLE);
            } else if (distance > Constants.HOTSPOT_IN_REACH_THRESHOLD) {
                mTitleTextView.setText(getString(R.string.wifi_bluespot_close));
                // From 1000 m up the distance is shown in kilometres with two decimals, e.g. 1534
                // gives "1.53km" with the default locale's decimal separator; below that in whole
                // metres, e.g. 850 gives "850m".
                if (distance >= 1000) {
                    mDistanceView.setText(String.format("%.2f", ((double) distance) / 1000) + "km");
                } else {
                    mDistanceView.setText((distance) + "m");
                }
                mDistanceView.setVisibility(View.VISIBLE);
                mNearbyImageView.setVisibility(View.GONE);
                mMoreDetailsTextView.setVisibility(View.VISIBLE);
                mHotspotDirection.setVisibility(View.VISIBLE);
                mNameView.setVisibility(View.VISIBLE);
                mCompassView.setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.GONE);
            } else {
                mTitleTextView.setText(getString(R.string.wifi_bluespot_nearby));
                mNearbyImageView.setVisibility(View.VISIBLE);
                mNameView.setVisibility(View.VISIBLE);
                mMoreDetailsTextView.setVisibility(View.GONE);
                mDistanceView.setVisibility(View.GONE);
                mMoreDetailsTextView.setVisibility(View.GONE);
                mHotspotDirection.setVisibility(View.VISIBLE);
                mCompassView.setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.GONE);
                // Fires on each update inside this band, not only on entering it.
                mObserver.onHotspotNearby();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so mObserver is set for as long as the fragment is attached.
        if (!(activity instanceof CompassObserver)) {
            throw new IllegalArgumentException("CompassFragment requires a observer");
        }
        mObserver = (CompassObserver) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment holds no reference to the activity after detaching.
        mObserver = null;
        super.onDetach();
    }
}
