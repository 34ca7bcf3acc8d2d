package de.ralmevia.bluespot.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.activities.SampleCity;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;
import de.ralmevia.bluespot.wifi.misc.WifiPreferences;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.AppHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone of the Wi-Fi tests (Robolectric's Wi-Fi, location and sensor shadows) and the Wi-Fi screen
 * opened as the city list opens it, with Berlin as SELECTED_CITY.
 */
public final class WifiTesting {

	public static BluespotApp app() {
		return (BluespotApp) AppHost.app();
	}

	/** The tutorial was seen and location was allowed on an earlier start. */
	public static void returningUser() {
		WifiPreferences.putTutorialFinished(app(), true);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** The account an earlier log-in stored. */
	public static void storedAccount(String email, String password) {
		app().getWifiContext().getCredentials().setEmail(email);
		app().getWifiContext().getCredentials().setPassword(password);
	}

	public static WifiActivity openWifi() throws Exception {
		// Opens the Wi-Fi screen with the city list's intent. Without returningUser() beforehand,
		// the next followed activity is the tutorial.
		return (WifiActivity) AppHost.start(SampleCity.intent(WifiActivity.class));
	}

	/** Waits until the Wi-Fi screen has replaced the asset hotspots by the directory's ten. */
	public static void waitForDirectory() throws InterruptedException {
		// The result of idleUntil is not checked here. When the count never reaches 10, the caller
		// goes on and fails on its own assertions.
		AppHost.idleUntil(() -> app().getHotspotProvider().getHotspots(-1, null, false).size() == 10);
	}

	public static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	public static void onBluespotNetwork() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// An SSID of "bluespot" with a completed supplicant state is what the screens show as
		// being connected to Bluespot.
		shadowOf(info).setSSID("bluespot");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi()).setConnectionInfo(info);
	}

	public static LocationManager locations() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Static and never reset, so the count carries over between tests in one run. Only the
	 * one-second gap between fixes matters.
	 */
	private static long fixes;

	/** A GPS fix, a second after the one before (closer ones are dropped as too frequent). */
	public static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		// The n-th fix gets n seconds of elapsed time. For example, the third is at 3000000000 ns,
		// one second after the second.
		location.setElapsedRealtimeNanos(++fixes * 1000000000L);
		return location;
	}

	public static Sensor orientationSensor() {
		Sensor sensor = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// Registered with the sensor manager so the app can find it. The compass test adds it
		// before the screen opens.
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view and returns the text of the toast that follows (null when none comes). */
	public static String toastOnClick(View view) throws InterruptedException {
		// Cleared first, so a toast left from an earlier click is not returned as this one's.
		ShadowToast.reset();
		view.performClick();
		AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	public static int image(Activity activity, int id) {
		// The resource id the drawable was created from, for comparing with R.drawable values.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
