/*
 * Tests SpotMapActivity under Robolectric: a marker for each given spot plus one for the own
 * position, and the header button moving the camera between the own position and an overview. It
 * also checks that a single spot is centred and has a route link, and that a missing fix leads to
 * a location settings prompt. open reads the spots from city 1 through a BluespotContext, wraps
 * each in a SpotMapMarker and passes the list as the SPOT_POSITION_LIST extra. markers and camera
 * read the map object's mMarkers and mCamera fields by reflection; markers is package-visible
 * because the detail and list tests count markers with it.
 */
package de.ralmevia.bluespot.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.layout.SpotMapMarker;
import de.ralmevia.bluespot.statics.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotMapTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void aMarkerPerSpotTheOwnPositionFollowsAndPinpointAndOverviewMoveTheCamera() throws Exception {
		SpotMapActivity map = open(101, 103);
		assertEquals(2, markers(map).size());

		SampleCity.locate(52.5100, 13.4000);
		// A fix adds a third marker for the own position; a later fix moves that same marker
		// instead of adding one.
		assertEquals(3, markers(map).size());
		Marker own = markers(map).get(2);
		SampleCity.locate(52.5150, 13.4050);
		// Idling the main looper for a second lets the position update reach the marker.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, markers(map).size());
		assertEquals(52.5150, own.getPosition().latitude, 0.0001);

		View button = map.findViewById(R.id.headerbar_top_right);
		// The first click sets the tag to OVERVIEW with the camera on the own position. The second
		// sets PINPOINT and centres between the own fix and latitude 52.5208, so the expected
		// latitude is 52.5179.
		button.performClick();
		assertEquals(Constants.MAP_BUTTON_STATE.OVERVIEW, button.getTag());
		assertEquals(own.getPosition(), camera(map).target);
		button.performClick();
		assertEquals(Constants.MAP_BUTTON_STATE.PINPOINT, button.getTag());
		assertEquals((52.5150 + 52.5208) / 2, camera(map).target.latitude, 0.0001);
	}

	@Test
	public void oneSpotIsCentredAndItsRouteButtonOpensTheMapsUrl() throws Exception {
		SpotMapActivity map = open(105);

		LatLng target = camera(map).target;
		assertEquals(52.5079, target.latitude, 0.0001);
		assertEquals(13.3377, target.longitude, 0.0001);
		// A single spot is centred at zoom 15, and its name is shown as a toast.
		assertEquals(15, camera(map).zoom, 0);
		assertEquals("Zoologischer Garten", ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.headerbar_btn_route).performClick();
		Intent route = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The route link passes the spot's coordinates as daddr.
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=52.5079,13.3377"), route.getData());
	}

	@Test
	public void withoutAFixTheMapOffersTheLocationSettings() throws Exception {
		// With location off, opening the map shows a dialog at once; it is dismissed so that the
		// header button's own dialog becomes the latest.
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		SpotMapActivity map = open(101, 103);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		map.findViewById(R.id.headerbar_top_right).performClick();
		// Without a fix the button shows a toast that the location is unknown and asks to open
		// settings; the positive button starts the settings screen for a result.
		assertEquals(map.getString(R.string.location_could_not_be_determined), ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.gps_deactivated_message), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivityForResult().intent.getAction());
	}

	/** The map as the detail screens open it: with a marker list of their spots. */
	private static SpotMapActivity open(long... spotIds) throws Exception {
		Intent intent = SampleCity.intent(SpotMapActivity.class);
		// A bare activity backs the context, which serves only to read spots through its data
		// handler.
		BluespotContext berlin = new BluespotContext(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		ArrayList<SpotMapMarker> markers = new ArrayList<>();
		for (long id : spotIds) {
			Spot spot = berlin.getDataHandler().getSpot(1, id);
			markers.add(new SpotMapMarker(spot));
		}
		SpotMapActivity map = (SpotMapActivity) AppHost.start(intent.putParcelableArrayListExtra("SPOT_POSITION_LIST", markers));
		// The condition is always true; the call only gives the map one round of AppHost idling
		// before the tests look at it.
		AppHost.idleUntil(() -> true);
		return map;
	}

	/** The markers and the camera that the map stand-in keeps. */
	static List<Marker> markers(SpotMapActivity map) {
		return ReflectionHelpers.getField(map.getMap(), "mMarkers");
	}

	private static CameraPosition camera(SpotMapActivity map) {
		return ReflectionHelpers.getField(map.getMap(), "mCamera");
	}
}
