/*
 * Checks the hotspot list and map reached through the Wi-Fi screen's map button. The test sets up
 * a returning user with a fixed last known GPS fix, opens the Wi-Fi screen, and waits until the
 * directory's ten hotspots have replaced the asset ones. It then follows the started
 * HotspotActivity and compares its first six texts and the number of markers on its map.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.location.LocationManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import stubs.AppHost;

import static de.ralmevia.bluespot.wifi.WifiTesting.at;
import static de.ralmevia.bluespot.wifi.WifiTesting.locations;
import static de.ralmevia.bluespot.wifi.WifiTesting.openWifi;
import static de.ralmevia.bluespot.wifi.WifiTesting.returningUser;
import static de.ralmevia.bluespot.wifi.WifiTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotspotActivityTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void theMapButtonListsTheNearestHotspotsWithTheirDistanceAndMarksAllOnTheMap() throws Exception {
		returningUser();
		// The fix has to be the last known location before the screen opens; the expected
		// distances below, 267 m and 489 m, are measured from these coordinates.
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.5219, 13.4060));
		WifiActivity screen = openWifi();
		waitForDirectory();

		screen.findViewById(R.id.map_button).performClick();
		HotspotActivity hotspots = (HotspotActivity) AppHost.follow();
		// The list pairs each name with its address and distance, nearest first, so the first six
		// texts cover the two closest hotspots.
		assertEquals(Arrays.asList("Bluespot Hackescher Markt", "Hackescher Markt 2, 10178 Berlin", "267 m",
				"Bluespot Alexanderplatz", "Alexanderplatz 1, 10178 Berlin", "489 m"), AppHost.texts(hotspots).subList(0, 6));
		SupportMapFragment map = (SupportMapFragment) hotspots.getSupportFragmentManager().findFragmentById(R.id.hotspot_map_container);
		// The markers are read by reflection from a field of the map object; ten equals every
		// hotspot the directory delivered, not only the six texts checked above.
		List<Marker> markers = ReflectionHelpers.<List<Marker>>getField(map.getMap(), "mMarkers");
		assertEquals(10, markers.size());
	}
}
