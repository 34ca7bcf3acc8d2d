package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.Configuration;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.entities.City;

import org.robolectric.Robolectric;

import java.time.Duration;

import stubs.AppHost;
import stubs.Device;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a screen as its callers do once a city is chosen (Berlin, city 1 of the sample data, unless
 * named): with the city the city list loaded from the content stand-in as SELECTED_CITY. Installs a
 * city's offline package. Places the device.
 */
public final class SampleCity {

	public static Intent intent(Class<? extends Activity> screen) {
		return intent(screen, 1);
	}

	static Intent intent(Class<? extends Activity> screen, long cityId) {
		Intent intent = new Intent(AppHost.app(), screen);
		City city = city(cityId);
		// An unknown id leaves SELECTED_CITY out, so the screen starts without a city.
		if (city != null) {
			intent.putExtra("SELECTED_CITY", city);
		}
		return intent;
	}

	/** The city as the content stand-in lists it, or null. */
	private static City city(long cityId) {
		// Each lookup loads the cities on a new activity with networks named and defaults set.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Device.nameNetworks(host);
		Configuration.setupDefaults(host);
		for (City city : new BluespotContext(host).getDataHandler().getCities(true)) {
			if (city.id == cityId) {
				return city;
			}
		}
		return null;
	}

	/** Loads the city from the content stand-in and installs its offline package as the app does. */
	public static City install(Activity activity, long cityId) {
		City city = city(cityId);
		// Fails the test at once when the city is unknown or the install reports false, so callers
		// never get a city without its package.
		if (city == null || !new DataHandlerOnlineBase(activity, new BluespotContext(activity)).installOfflinePackage(city)) {
			throw new AssertionError("package of city " + cityId + " not installed");
		}
		return city;
	}

	static Activity start(Class<? extends Activity> screen, String key, long value) throws Exception {
		// The value goes in as a long extra; getIntExtra under the same key returns its default.
		return AppHost.start(intent(screen).putExtra(key, value));
	}

	/**
	 * A fix from GPS (the best enabled provider of the location shadow), a second after the last one,
	 * as the device hands it to the app.
	 */
	static void locate(double lat, double lng) {
		// The clock moves on a second first, so this location's time and elapsed realtime come
		// after the last one's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs the listeners' callbacks, which arrive on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
