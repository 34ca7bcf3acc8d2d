/*
 * Builds the app-wide objects once per process, before any activity exists, and hands them to
 * screens through getters. onCreate sets up analytics first, then the location controller, image
 * cache, SQL hotspot model, a hotspot controller wired to that model and the location provider,
 * the wifi context and an empty city list. The analytics opt-out is applied at start and kept in
 * step with the stored setting through a preference listener. Activities also share a cached city
 * list with its update time and a flag for forcing a magazine refresh.
 */
package de.ralmevia.bluespot;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import de.ralmevia.bluespot.controllers.HotspotController;
import de.ralmevia.bluespot.controllers.LocationController;
import de.ralmevia.bluespot.data.ImageCache;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.interfaces.HotspotProvider;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.wifi.misc.WifiContext;
import de.ralmevia.bluespot.wifi.models.HotspotModel;
import de.ralmevia.bluespot.wifi.models.SqlHotspotModel;

import java.util.ArrayList;
import java.util.List;

public class BluespotApp extends Application {

    private ImageCache imageCache;

    private WifiContext wifiContext;

    private LocationProvider mLocationController;

    private HotspotController mHotspotController;

    private HotspotModel mHotspotModel;

    /**
     * Shared cache of cities; screens replace it through setCityList, and BrowserActivity stores a
     * freshly fetched list here.
     */
    private List<City> cityList;
    /**
     * Time of the last city list store, in milliseconds since the epoch when set from
     * System.currentTimeMillis(); onCreate starts it at 0, meaning no update yet.
     */
    private long lastCityListUpdate;
    private boolean forceMagazineUpdate = false;

    private GoogleAnalytics mGa;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this reference the listener could be collected and setting changes would stop reaching
     * analytics.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSettingListener;

    /**
     * Static so that activities reach it through getGaTracker() without a context; it is null
     * until onCreate has run initializeGa().
     */
    private static Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any activity is created, so the tracker is set before
        // BluespotActivity.onStart sends the first screen hit.
        initializeGa();

        mLocationController = new LocationController(this);
        imageCache = new ImageCache();
        mHotspotModel = new SqlHotspotModel(this);
        // The controller gets its data source at construction and its location source right after;
        // both calls must happen before screens use it.
        mHotspotController = new HotspotController(mHotspotModel);
        mHotspotController.setLocationProvider(mLocationController);
        wifiContext = new WifiContext(this);
        cityList = new ArrayList<City>();
        lastCityListUpdate = 0L;
    }

    private void initializeGa() {
        SharedPreferences preferences;

        mGa = GoogleAnalytics.getInstance(this);

        // Setup tracker with Tracker-ID from strings.xml
        mTracker = mGa.getTracker(getString(R.string.CONFIG_ANALYTICS_KEY));

        // The stored choice means "enabled". GA does not keep the opt-out, so it is set at each
        // start.
        mGa.setAppOptOut(!PersistentStorageHandler.isGoogleAnalyticsEnabled(this));

        // Listen for setting changes
        preferences = PersistentStorageHandler.getUserPreferences(this);
        mSettingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                // Only this key is handled. The stored boolean means "enabled", so false opts
                // out, and a missing value reads as enabled.
                if(key.equals("KEY_GOOGLE_ANALYTICS")) {
                    // Uses the application context, so the listener holds no activity.
                    GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(
                            !sharedPreferences.getBoolean(key, true));
                }
            }
        };
        // Registered once per process; nothing here unregisters it, so it lives as long as the
        // application.
        preferences.registerOnSharedPreferenceChangeListener(mSettingListener);
    }

    /**
     * Returns null if called before onCreate.
     */
    public static Tracker getGaTracker() {
        return mTracker;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public WifiContext getWifiContext() {
        return wifiContext;
    }

    public void setWifiContext(WifiContext wifiContext) {
        this.wifiContext = wifiContext;
    }

    public LocationProvider getLocationController() {
        return mLocationController;
    }

    public HotspotController getHotspotController() {
        return mHotspotController;
    }

    /**
     * Returns the same object that backs the hotspot controller, seen through the provider
     * interface.
     */
    public HotspotProvider getHotspotProvider() {
        return mHotspotModel;
    }

    public List<City> getCityList() {
        return cityList;
    }

    /**
     * Stores the given list reference as the shared cache.
     */
    public void setCityList(List<City> cityList) {
        this.cityList = cityList;
    }

    public long getLastCityListUpdate() {
        return lastCityListUpdate;
    }

    public void setLastCityListUpdate(long lastCityListUpdate) {
        this.lastCityListUpdate = lastCityListUpdate;
    }

    public boolean isForceMagazineUpdate() {
        return forceMagazineUpdate;
    }

    public void setForceMagazineUpdate(boolean forceMagazineUpdate) {
        this.forceMagazineUpdate = forceMagazineUpdate;
    }
}
