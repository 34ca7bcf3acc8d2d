/*
 * Checks the compass on the Wi-Fi screen. It must name the nearest hotspot with its distance and
 * turn its arrow by the bearing minus the device heading. It must open the hotspot list, and
 * change its text as simulated fixes move near, onto and far from hotspots. openAt prepares a
 * returning user with a last known fix, opens the screen and waits for the ten directory hotspots,
 * so each test starts from the same data.
 */
package de.ralmevia.bluespot.wifi.fragments;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.wifi.activities.HotspotActivity;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;
import de.ralmevia.bluespot.wifi.models.Hotspot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppHost;

import static de.ralmevia.bluespot.wifi.WifiTesting.app;
import static de.ralmevia.bluespot.wifi.WifiTesting.at;
import static de.ralmevia.bluespot.wifi.WifiTesting.locations;
import static de.ralmevia.bluespot.wifi.WifiTesting.openWifi;
import static de.ralmevia.bluespot.wifi.WifiTesting.orientationSensor;
import static de.ralmevia.bluespot.wifi.WifiTesting.returningUser;
import static de.ralmevia.bluespot.wifi.WifiTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppHost.texts;

@RunWith(RobolectricTestRunner.class)
public class CompassFragmentTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	private WifiActivity openAt(Location fix) throws Exception {
		returningUser();
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		WifiActivity screen = openWifi();
		waitForDirectory();
		return screen;
	}

	@Test
	public void pointsAtTheNearestHotspotAndShowHotspotsOpensTheList() throws Exception {
		// Added before the screen opens; the heading event later goes to the listeners registered
		// on this sensor.
		Sensor orientation = orientationSensor();
		Location here = at(52.5219, 13.4060);
		WifiActivity screen = openAt(here);

		// The same fix as the last known one is also delivered as a location update for the
		// compass.
		shadowOf(locations()).simulateLocation(here);
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("Bluespot Hackescher Markt")));
		assertTrue(texts(screen).contains("Next Bluespot"));
		// The compass writes the distance without a space, 267m, where the hotspot list writes 267
		// m.
		assertTrue(texts(screen).contains("267m"));

		// The first orientation value, 30, is the device heading in degrees.
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {30, 0, 0}).build());
		Hotspot nearest = app().getHotspotController().getNearestHotspot();
		Location target = LocationUtils.coordinatesToLocation(nearest.getLatitude(), nearest.getLongitude());
		// The expected arrow angle is the bearing from here to the nearest hotspot minus the
		// 30-degree heading, truncated to int, and is compared with a field read from the
		// direction view.
		assertEquals((int) (here.bearingTo(target) - 30),
				(int) ReflectionHelpers.getField(screen.findViewById(R.id.hotspotDirection), "mDirection"));
		assertNotNull(((ImageView) screen.findViewById(R.id.hotspotDirection)).getDrawable());

		screen.findViewById(R.id.compassMoreDetailsTextView).performClick();
		assertTrue(AppHost.follow() instanceof HotspotActivity);
	}

	@Test
	public void theDistanceShowsInKilometresFromOneNearbyWithinAHundredMetresAndNothingBeyondTen() throws Exception {
		WifiActivity screen = openAt(at(52.5219, 13.4060));

		// From this fix the nearest hotspot is past a kilometre, so the distance shows in
		// kilometres with two decimals.
		shadowOf(locations()).simulateLocation(at(52.5300, 13.4400));
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("2.03km")));

		// This fix is within a hundred metres of a hotspot, so the compass says you are at a
		// Bluespot and drops the link to all hotspots.
		shadowOf(locations()).simulateLocation(at(52.5220, 13.4133));
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("You are at a Bluespot")));
		assertTrue(texts(screen).contains("Bluespot Alexanderplatz"));
		assertFalse(texts(screen).contains("Show all hotspots"));

		// From this fix every hotspot is beyond the ten-kilometre limit, so no hotspot name is
		// shown.
		shadowOf(locations()).simulateLocation(at(53.5500, 9.9900));
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("No free Bluespot nearby")));
		assertFalse(texts(screen).contains("Bluespot Alexanderplatz"));
	}
}
