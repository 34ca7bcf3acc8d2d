package de.ralmevia.bluespot.wifi.umc;

import android.content.Context;
import android.os.SystemClock;

import com.loopj.android.http.RequestParams;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.controllers.LocationController;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.wifi.misc.ResponseHandler;
import de.ralmevia.bluespot.wifi.spots.WifiSpotManager;
import de.ralmevia.bluespot.wifi.spots.Wifispot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Zentrale Klasse der UMC-Anwendung. Erzeugt und haelt die Manager-Module
 * (WLAN, Standort, Spots, Inhalte, Daten, Requests, Verbindung, Teilen) und
 * fragt die App-Konfiguration beim UMC-Server ab.
 * 
 */

public class WallWifi {

	// Entwicklungsmodus
	public static boolean developmentMode = false;

	public enum WallWifiMode {

		/**
		 * Es besteht eine Verbindung zum dedizierten WLAN und der Zugang ist
		 * beim UMC aktiviert.
		 */

		MODE_ACTIVATED,
		/**
		 * Es besteht bereits eine Verbindung zum dedizierten WLAN.
		 */

		MODE_DEDICATED_WIFI_CONNECTED,
		/**
		 * 
		 * Das dedizierte WLAN ist in Reichweite, aber nicht verbunden.
		 * 
		 */
		MODE_DEDICATED_WIFI_AVAILABLE_BUT_NOT_CONNECTED,

		/**
		 * Entspricht Mode: Wifi-Mannager ist eingeschaltet, jedoch ist das
		 * dedizierte WLAN nicht erreichbar.
		 * 
		 */

		MODE_DEDICATED_WIFI_NOT_AVAILABLE,

		/**
		 * Das Wifi-Modul ist deaktiviert.
		 * 
		 */

		MODE_WIFI_IS_DISABLED,

		MODE_TECHNICAL_PROBLEMS,

		/**
		 * 
		 * Remote-Login nicht moeglich.
		 */
		MODE_LOGIN_NOT_POSSIBLE,

		MODE_INVALID,

		MODE_INITIALIZING;
	}

	// Stores the current mode of the Application from activity to activity
	WallWifiMode appMode;

	private final String TAG = WallWifi.class.getSimpleName();

	private boolean useLog = true;

	private Context mContext = null;

	private static WallWifi mInstance = null;

	private boolean setupIsDone = false;

	String macAddressEncoding = "MD5";

	WallWifiManager wifiManager;

	LocationProvider mLocationProvider;

	WifiSpotManager wifiSpotManager;

	DynamicContent dynamicContent;

	PersistentData persistentData;

	UMCRequestHandler umcRequestManager;

	UMCConnectionManager umcConnectionManager;

	ShareManager shareManager;

	private UMCAppConfiguration appConfiguration;

	public String appConfigLocal = "";

	String bluespotLocationsLocal = "";

	public String locationJSONtestLocationsAroundMe = "";

	City selectedCity;

	public static class INTENT_EXTRA_ID_STRINGS {

		public static final String WIFI_SPOT = "WIFI_SPOT";

	}

	ArrayList<WallWifiSetupStatusListener> wallWifiSetupStatusListeners = new ArrayList<WallWifiSetupStatusListener>();

	ArrayList<ConfigurationStatusListener> configurationStatusListeners = new ArrayList<ConfigurationStatusListener>();

	// timing of the app configuration request
	long mRequestAppConfigStartTime;

	long mRequestAppConfigFinishTime;

	long mRequestAppConfigTime = 0;

	@Deprecated
	public Map<String, Wifispot> spots = new HashMap<String, Wifispot>(1);

	@Deprecated
	public boolean bluespotlocationsFetchedFromServer = false;

	/**
	 * Only the first instance created becomes the singleton and builds the submodules. A later
	 * construction while one exists leaves every field of the new object null, so callers must go
	 * through getInstance().
	 */
	public WallWifi(Context context) {

		if (null == mInstance) {
			mInstance = this;
			mContext = context;

			wifiManager = new WallWifiManager(context);

			mLocationProvider = new LocationController(context);

			wifiSpotManager = new WifiSpotManager(context, mLocationProvider);

			dynamicContent = new DynamicContent(context);

			persistentData = new PersistentData(context);

			umcRequestManager = new UMCRequestHandler(context);

			umcConnectionManager = new UMCConnectionManager(context);

			shareManager = new ShareManager(context);
		}
	}

	/**
	 * Returns null before the first construction and again after destroy().
	 */
	public static WallWifi getInstance() {
		return mInstance;
	}

	/**
	 * Setup calls of the submodules.
	 */
	public void setup() {

		// Runs once; a later call neither repeats the submodule setups nor sends another
		// configuration request.
		if (setupIsDone == false) {

			setupIsDone = true;

			onWallWifiSetupStarted();

			persistentData.setup();

			wifiSpotManager.setup();

			dynamicContent.setup();

			// The locally stored configuration is loaded first so that appConfiguration is usable
			// while the server request is still pending.
			appConfiguration = persistentData.getAppConfiguration();

			/**
			 * Setup async processes
			 */

			onWallWifiSetupProceedingInformation("requesting configuration...");

			requestAppConfigurationFromUMCServer();
		}
	}

	/**
	 * Clears the singleton so the next constructor call builds fresh submodules. Until then
	 * getInstance() yields null.
	 */
	public void destroy() {

		umcConnectionManager.destroy();

		mInstance = null;

	}

	/**
	 * Indicates if the server has technical problems. Currently always
	 * returns false.
	 * 
	 */
	public boolean hasTechnicalProblems() {

		return false;
	}

	/**
	 * @return the wifiSpotManager
	 */
	public WifiSpotManager getWifiSpotManager() {
		return wifiSpotManager;
	}

	public WallWifiManager getWifiManager() {
		return wifiManager;
	}

	public LocationProvider getLocationManager() {
		return mLocationProvider;
	}

	public DynamicContent getDynamicContent() {
		return dynamicContent;
	}

	public UMCRequestHandler getUmcRequestManager() {
		return umcRequestManager;
	}

	public UMCConnectionManager getUmcConnectionManager() {
		return umcConnectionManager;
	}

	public PersistentData getPersistentData() {
		return persistentData;
	}

	public ShareManager getShareManager() {
		return shareManager;
	}

	/**
	 * @return Returns true if the dedicated WifiSpot is among availalbe
	 *         Wifispots. To check that it compares the SSID of the dedicated
	 *         WifiSpot with the SSIDs of WifiSpots in range.
	 * 
	 */
	public boolean isDedicatedWifiAvailable() {
		return wifiManager
				.isCertainWifiAvailable(wifiManager.getSSIDofdedicatedWifi());
	}

	/**
	 * @return Returns true if the device is currently connected to the wifi
	 *         with the dedicated SSID (e.g. '!WALL-WIFI-BERLIN').
	 */
	public boolean isConnectedToDedicatedWifi() {

		String ssid = wifiManager.getSsidOfCurrentConnectedWifi();

		if (ssid == null) {
			return false;
		} else {
			return ssid.equals(wifiManager.getSSIDofdedicatedWifi());
		}
	}

	/**
	 * Returns true, if the device is connected to any wifi.
	 * 
	 */
	public boolean isConnectedToAnyWifi() {

		String bsid = wifiManager.getBsidOfCurrentConnectedWifi();

		if ((!(null == bsid)) && (!(null == wifiManager.getCurrentIpAddress()))) {
			return true;
		} else {
			return false;
		}
	}

	public void addWallWifiSetupStatusListener(
			WallWifiSetupStatusListener wallWifiSetupStatusListener) {
		wallWifiSetupStatusListeners.add(wallWifiSetupStatusListener);
	}

	void onWallWifiSetupStarted() {

		WallWifiSetupStatusListener l;

		for (Iterator<WallWifiSetupStatusListener> iter = wallWifiSetupStatusListeners
				.iterator(); iter.hasNext();) {

			l = iter.next();

			l.onWallWifiSetupStarted();
		}
	}

	void onWallWifiSetupFinished() {

		WallWifiSetupStatusListener l;

		for (Iterator<WallWifiSetupStatusListener> iter = wallWifiSetupStatusListeners
				.iterator(); iter.hasNext();) {

			l = iter.next();

			l.onWallWifiSetupFinished();
		}
	}

	void onWallWifiSetupExceptionOccured(Exception e) {

		WallWifiSetupStatusListener l;

		for (Iterator<WallWifiSetupStatusListener> iter = wallWifiSetupStatusListeners
				.iterator(); iter.hasNext();) {

			l = iter.next();

			l.onWallWifiSetupExceptionOccured(e);
		}
	}

	void onWallWifiSetupProceedingInformation(String information) {

		WallWifiSetupStatusListener l;

		for (Iterator<WallWifiSetupStatusListener> iter = wallWifiSetupStatusListeners
				.iterator(); iter.hasNext();) {

			l = iter.next();

			l.onWallWifiSetupProceedingInformation(information);
		}
	}

	public interface WallWifiSetupStatusListener {

		/**
		 * Will be called when the WallWifi setup has started and proceeding.
		 * 
		 */
		public void onWallWifiSetupStarted();

		/**
		 * Will be called when the WallWifi setup has finished.
		 * 
		 */
		public void onWallWifiSetupFinished();

		/**
		 * Will be called when an exception occurred during the fetching process
		 * of the data.
		 * 
		 */
		public void onWallWifiSetupExceptionOccured(Exception exception);

		/**
		 * Will be called to inform about the current status of the setup
		 * process.
		 * 
		 */
		public void onWallWifiSetupProceedingInformation(String information);
	}

	public void addConfigurationStatusListener(
			ConfigurationStatusListener configurationStatusListener) {
		configurationStatusListeners.add(configurationStatusListener);
	}

	void onConfigurationDataRequestStarted() {

		ConfigurationStatusListener l;

		for (Iterator<ConfigurationStatusListener> iter = configurationStatusListeners
				.iterator(); iter.hasNext();) {

			l = iter.next();

			l.onConfigurationDataRequestStarted();
		}

	}

	/**
	 * Setup is reported as finished even when no configuration arrived. onFinish calls this after
	 * both success and parse errors.
	 */
	void onConfigurationDataRequestFinished() {

		ConfigurationStatusListener l;

		for (Iterator<ConfigurationStatusListener> iter = configurationStatusListeners
				.iterator(); iter.hasNext();) {

			l = iter.next();

			l.onConfigurationDataRequestFinished();
		}

		onWallWifiSetupProceedingInformation("starting dynamic content request...");

		onWallWifiSetupProceedingInformation("starting wifispots location request...");

		onWallWifiSetupFinished();

	}

	void onConfigurationDataExceptionOccured(Exception e) {

		ConfigurationStatusListener l;

		for (Iterator<ConfigurationStatusListener> iter = configurationStatusListeners
				.iterator(); iter.hasNext();) {

			l = iter.next();

			l.onConfigurationDataExceptionOccured(e);
		}
	}

	/**
	 * Order matters. The configuration is stored, the poll period is set and the dedicated SSID is
	 * updated before listeners are told, so listeners see the new values. A ttl of 60 gives a
	 * period of 60000 ms.
	 */
	void onConfigurationDataReceived(UMCAppConfiguration configurationData) {

		appConfiguration = configurationData;

		/**
		 * Store the configuration on local device.
		 */
		persistentData.setAppConfiguration(appConfiguration);

		/**
		 * Set the ActivationCallPeriodMilliseconds
		 */
		umcConnectionManager.setActivationCallPeriodMilliseconds(appConfiguration.ttl * 1000);

		wifiManager.setSSIDofDedicatedWifi(appConfiguration.ssid);

		ConfigurationStatusListener l;

		for (Iterator<ConfigurationStatusListener> iter = configurationStatusListeners
				.iterator(); iter.hasNext();) {

			l = iter.next();

			l.onConfigurationDataReceived(configurationData);
		}
	}

	public interface ConfigurationStatusListener {

		/**
		 * Will be called when the request was started and when the process of
		 * fetching has started.
		 * 
		 */
		public void onConfigurationDataRequestStarted();

		/**
		 * Will be called when the request was finished and when the process of
		 * fetching has finished.
		 * 
		 */
		public void onConfigurationDataRequestFinished();

		/**
		 * Will be called when an Exception occurs while processing the data
		 * 
		 */
		public void onConfigurationDataExceptionOccured(Exception e);

		/**
		 * Will be called when the data was received successfully
		 * 
		 */
		public void onConfigurationDataReceived(
				UMCAppConfiguration configurationData);
	}

	public void requestAppConfigurationFromUMCServer() {
		RequestParams params = new RequestParams();
		mRequestAppConfigStartTime = SystemClock.elapsedRealtime();
		AppConfigResponseHandler responseHandler = new AppConfigResponseHandler();

		// The timeout is set on the handler object while the post goes through a static method. It
		// only takes effect if the two share the underlying client.
		umcRequestManager.setTimeout(3500);
		try {
			// Failures thrown while the request is being sent are only printed. Listeners then get
			// no started, finished or exception callback.
			UMCRequestHandler.umcApiPost("appconfig", params, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answer from the server when asking for the
	 * application configurations
	 * 
	 */
	private class AppConfigResponseHandler extends ResponseHandler {

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("AppConfigResponse", "onFinish");

			// result stays null when the request failed. In that case the previously loaded
			// configuration is kept, and only the timing and finished callback run.
			if (result != null) {
				try {
					JSONObject conf = new JSONObject(result);
					appConfiguration = new UMCAppConfiguration(conf);

					onConfigurationDataReceived(appConfiguration);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			// Speichere Requesting Time
			mRequestAppConfigFinishTime = SystemClock.elapsedRealtime();
			// Uses elapsedRealtime, so the duration is not affected by changes to the wall clock.
			// For example, a start at 1000 and a finish at 1800 give 800 ms.
			mRequestAppConfigTime = mRequestAppConfigFinishTime
					- mRequestAppConfigStartTime;

			onConfigurationDataRequestFinished();

		}

		@Override
		public void onStart() {
			super.onStart();
			Log.i("AppConfigResponse", "onStart");

			onConfigurationDataRequestStarted();

		}

		@Override
		public void onFailure(Throwable throwable, String response) {
			super.onFailure(throwable, response);
			// When there is no cause, the literal text "null" is appended to the log message.
			Log.w("AppConfigResponse",
					"onFailure: " + response + throwable.getMessage()
							+ (throwable.getCause() == null ? null
									: throwable.getCause().getMessage()));

			onConfigurationDataExceptionOccured(new Exception(throwable));

		}

	}

	/*
	 * -----------------------------------------------------------------------
	 * -------- Spots Menager
	 * -----------------------------------------------------------------
	 * ---------
	 */

	// old

	@Deprecated
	public Map<String, Wifispot> getSpots() {
		return spots;
	}

	public void SetAppMode(WallWifiMode activityMode) {
		appMode = activityMode;
	}

	public WallWifiMode GetAppMode() {
		return appMode;
	}

	/**
	 * Returns the current status of the device, according to its wifi status.
	 * 
	 * 
	 */
	public WallWifiMode checkWallWifiStatus() {
		// The checks run in priority order. A disabled radio wins over everything, and a
		// connection is checked before scanning for availability. MODE_INVALID is always
		// overwritten.
		WallWifiMode mode = WallWifiMode.MODE_INVALID;

		if (!getWifiManager().isWifiEnabled()) { // Wifi-Modul ganz deaktiviert?
			mode = WallWifiMode.MODE_WIFI_IS_DISABLED;
		} else if (this.hasTechnicalProblems()) {
			mode = WallWifiMode.MODE_TECHNICAL_PROBLEMS;
		} else if (this.isConnectedToDedicatedWifi()) { // Any Wall-Wifi
														// connected?
			// Bereits beim UMC aktiviert?
			if (getUmcConnectionManager().isActivated()) {
				mode = WallWifiMode.MODE_ACTIVATED;
			} else {
				mode = WallWifiMode.MODE_DEDICATED_WIFI_CONNECTED;
			}

		} else
		// Ein Dedicated-Wifi ist in Reichweite, ist jedoch nicht connected.
		if (isDedicatedWifiAvailable()) {
			mode = WallWifiMode.MODE_DEDICATED_WIFI_AVAILABLE_BUT_NOT_CONNECTED;
		}
		// Wifi-Manager ist aktiviert, kann jedoch das gewünschte AP nicht
		// finden.
		else {
			mode = WallWifiMode.MODE_DEDICATED_WIFI_NOT_AVAILABLE;
		}
		return mode;
	}

	public void setSelectedCity(City city) {
		selectedCity = city;
	}

	public City getSelectedCity() {
		return selectedCity;
	}

	public String replaceSSIDInText(String text) {

		String ssid = "bluespot";

		// Falls back to "bluespot" only while no configuration is loaded. A configuration with a
		// null ssid would make replace throw.
		if (appConfiguration != null) ssid = appConfiguration.ssid;
		
		// Every occurrence of the literal token "($SSID)" is replaced. The parentheses and the
		// dollar sign are matched as plain text, not as a pattern.
		return text.replace("($SSID)", ssid);
	}

}
