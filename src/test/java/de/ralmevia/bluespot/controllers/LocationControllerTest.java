/*
 * Checks the app's location controller through the shadow location manager. A listener records
 * each callback as a string in the order it arrives. Simulated GPS fixes must update the last
 * known location and reach the listener. Turning GPS off must report a failure and then ask for a
 * provider. Removing the last listener must leave no location updates registered with the system.
 */
package de.ralmevia.bluespot.controllers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationControllerTest {

	private final ShadowLocationManager device =
			shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE));
	/**
	 * The callbacks are recorded as strings so that the whole sequence, in order, can be compared
	 * against a single expected list.
	 */
	private final List<String> heard = new ArrayList<>();
	private final OnCurrentLocationListener screen = new OnCurrentLocationListener() {
		public void onCurrentLocationChanged(Location location) {
			heard.add(location.getLatitude() + "");
		}

		public boolean onRequestProvider() {
			heard.add("provider?");
			// Returning true answers the provider request, so the test does not expect any
			// follow-up after it.
			return true;
		}

		public void onCurrentLocationFailed() {
			heard.add("failed");
		}
	};

	@Test
	public void theLastKnownLocationFollowsEachUpdateAndALostProviderIsReported() {
		LocationProvider controller = ((BluespotApp) AppHost.app()).getLocationController();
		// Adding the listener is what makes the controller register for updates, which is why the
		// removal check at the end passes only if that registration is undone.
		controller.addLocationListener(screen);

		fix(52.1);
		assertEquals(52.1, controller.getLastKnownLocation().getLatitude(), 0);
		fix(52.2);
		assertEquals(52.2, controller.getLastKnownLocation().getLatitude(), 0);
		assertEquals(List.of("52.1", "52.2"), heard);

		// Turning the provider off must give "failed" first and then the provider request, in that
		// order.
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("52.1", "52.2", "failed", "provider?"), heard);

		controller.removeLocationListener(screen);
		assertTrue(device.getLocationUpdateListeners().isEmpty());
	}

	private void fix(double lat) {
		// Moving the clock forward by a second before each fix gives each location a later
		// elapsed-realtime stamp than the one before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		device.simulateLocation(location);
		// Delivery to the listener is posted to the main looper, so the looper is idled before the
		// caller reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
