/*
 * Tests the settings screen and the beacon offer of the city splash, with the analytics tracker's
 * recorded hits read by reflection. The seen index marks how many hits existed before the current
 * step, and newHits turns each newer hit into a short string and then moves the index forward, so
 * each check covers only its own step. deviceWithBluetoothLe switches the Bluetooth LE feature and
 * the adapter state, and this decides whether the beacon row shows and whether the beacon service
 * starts. The helpers cityList, openSettings and click walk the app from launch to settings and
 * are public or package-visible for other tests.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.beacon.service.BeaconService;
import de.ralmevia.bluespot.beacon.utils.PersistentStorageUtils;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Spot;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs in Robolectric with a fresh server rule, but the analytics tracker carries over
 * between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The server rule provides the cities the list waits for.
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	/** The tracker lives in a static singleton that outlasts a test: only hits from here on count. */
	private int seen;

	/**
	 * Setting the baseline before each test keeps hits left by earlier tests out of its checks.
	 */
	@Before
	public void countHitsFromHere() {
		seen = hits().size();
	}

	@Test
	public void settingsDeleteFavouritesSwitchAnalyticsAndTheBeaconFeature() throws Exception {
		// Bluetooth LE is present and on, so the beacon row can show and the service can start.
		deviceWithBluetoothLe(true);
		CityListActivity list = cityList();
		// A city is selected before the favourite is saved with it.
		list.getBluespotContext().setSelectedCity(list.cityList.get(0));
		PersistentStorageHandler.saveFav(list, list.getBluespotContext(), new Spot(), 5L, true);
		// The stored identifier lets the test check later that switching beacons off removes it.
		PersistentStorageUtils.storeIdentifier(list, "museumsnacht");
		Activity settings = openSettings(list);
		// Opening the list and then the settings yields exactly these three screen hits, in this
		// order.
		assertEquals(List.of("appview cities", "appview cities", "appview settings"), newHits());

		View fav = settings.findViewById(R.id.settings_fav_button);
		assertTrue(fav.isEnabled());
		// Deleting favourites disables its own button and leaves no favourite in any city, since
		// null is passed.
		fav.performClick();
		assertFalse(fav.isEnabled());
		assertEquals(0, PersistentStorageHandler.getFavCountAll(settings, null));

		TextView analytics = settings.findViewById(R.id.settings_analytics_button);
		assertEquals(settings.getString(R.string.settings_analytics_button_disable), analytics.getText().toString());
		analytics.performClick();
		assertFalse(PersistentStorageHandler.isGoogleAnalyticsEnabled(settings));
		assertEquals(settings.getString(R.string.settings_analytics_button_enable), analytics.getText().toString());
		// Switching analytics off still records its own disable event.
		assertEquals(List.of("event settings_interaction google_analytics disabled"), newHits());
		settings.finish();
		// The screen is reopened so the button reads its label from the stored setting.
		settings = openSettings(list);
		analytics = settings.findViewById(R.id.settings_analytics_button);
		analytics.performClick();
		assertTrue(PersistentStorageHandler.isGoogleAnalyticsEnabled(settings));
		// After switching back on, exactly the enable event is recorded.
		assertEquals(List.of("event settings_interaction google_analytics enabled"), newHits());

		TextView beacon = settings.findViewById(R.id.settings_beacon_button);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_beacon_label).getVisibility());
		assertEquals(settings.getString(R.string.settings_beacon_button_enable), beacon.getText().toString());
		// Started services are cleared so the next one seen comes from this click.
		shadowOf(AppHost.app()).clearStartedServices();
		beacon.performClick();
		assertTrue(PersistentStorageUtils.isBeaconFeatureEnabled(settings));
		// Switching beacons on starts BeaconService when Bluetooth is on.
		assertEquals(BeaconService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
		assertEquals(settings.getString(R.string.settings_beacon_button_disable), beacon.getText().toString());
		beacon.performClick();
		assertFalse(PersistentStorageUtils.isBeaconFeatureEnabled(settings));
		// Switching off also removes the identifier stored above and stops the service.
		assertFalse(PersistentStorageUtils.isIdentifierStored(settings, "museumsnacht"));
		assertEquals(BeaconService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void analyticsSwitchedOffStaysOffAtTheNextStart() throws Exception {
		// The opt-out is stored as the app stores it.
		PersistentStorageHandler.changeGoogleAnalyticsEnabled(AppHost.app(), false);
		// A new process: GA has forgotten the opt-out, the app starts again.
		ReflectionHelpers.setStaticField(GoogleAnalytics.class, "sInstance", null);
		((BluespotApp) AppHost.app()).onCreate();
		// The baseline is taken after the new start, so only hits from then on count.
		seen = hits().size();

		openSettings(cityList());
		// No screen hit may arrive, so the stored opt-out is applied at start.
		assertEquals(List.of(), newHits());
	}

	@Test
	public void withBluetoothOffSwitchingBeaconsOnLeadsToTheBluetoothSettings() throws Exception {
		// Bluetooth LE exists but the adapter is off.
		deviceWithBluetoothLe(false);
		Activity settings = openSettings(cityList());
		shadowOf(AppHost.app()).clearStartedServices();

		settings.findViewById(R.id.settings_beacon_button).performClick();
		// The feature is stored as on, but no service starts while Bluetooth is off.
		assertTrue(PersistentStorageUtils.isBeaconFeatureEnabled(settings));
		assertNull(shadowOf(AppHost.app()).getNextStartedService());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled so the activity start from the dialog is processed before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void theBeaconRowNeedsBluetoothLeAndACityWithBeaconsAndDeletingIsOffWithoutFavourites() throws Exception {
		// No Bluetooth LE feature was set, so the beacon button is GONE; with no favourites the
		// delete button is disabled.
		Activity settings = openSettings(cityList());
		assertFalse(settings.findViewById(R.id.settings_fav_button).isEnabled());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_beacon_button).getVisibility());

		deviceWithBluetoothLe(true);
		// This intent carries no selected city, so the beacon row stays hidden even with Bluetooth
		// LE.
		Intent withoutBeaconCity = new Intent(AppHost.app(), SettingsActivity.class).putExtra("ONLINE_OFFLINE", true);
		settings = AppHost.start(withoutBeaconCity);
		assertEquals(View.GONE, settings.findViewById(R.id.settings_beacon_button).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_beacon_label).getVisibility());
	}

	@Test
	public void theCitySplashOffersBeaconsOnceAndStartsTheServiceOnYes() throws Exception {
		deviceWithBluetoothLe(true);
		// Berlin's city button opens the city splash, a MagazineTeaserActivity.
		click(cityList(), "Berlin", R.id.city_list_item_wrap_city_button);
		Activity splash = AppHost.follow();
		assertTrue(splash instanceof MagazineTeaserActivity);
		shadowOf(AppHost.app()).clearStartedServices();

		// Accepting the offer switches beacons on and starts the service.
		firstTimeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PersistentStorageUtils.isBeaconFeatureEnabled(splash));
		assertEquals(BeaconService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
		// Shown dialogs are reset so the check after the restart sees only new ones.
		ShadowDialog.reset();
		// The splash is started again with a copy of its intent, and the offer must not come back.
		AppHost.start(new Intent(splash.getIntent()));
		assertNull(firstTimeDialog());
	}

	/** The shown dialog of the city splash that offers beacons, or null. */
	private static AlertDialog firstTimeDialog() {
		// The offer is told apart from other dialogs by its message text.
		String offer = AppHost.app().getString(R.string.beacon_first_time_message);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null message into "null" instead of throwing, so such a
			// dialog just does not match.
			if (dialog instanceof AlertDialog && offer.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** The hits that the analytics stand-in holds. */
	private static List<Map<String, String>> hits() {
		// The hit list is taken from the tracker's mHits field by reflection.
		return ReflectionHelpers.getField(BluespotApp.getGaTracker(), "mHits");
	}

	/** The hits sent since the last call, as "type screen" or "type category action label". */
	private List<String> newHits() {
		List<Map<String, String>> all = hits();
		List<String> hits = new ArrayList<>();
		// Only hits after the seen index are turned into strings, oldest first.
		for (Map<String, String> hit : all.subList(seen, all.size())) {
			// An event with category settings_interaction, action google_analytics and label
			// disabled becomes "event settings_interaction google_analytics disabled".
			hits.add(hit.get("&t").equals("event") ? "event " + hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&el")
					: "appview " + hit.get(Fields.SCREEN_NAME));
		}
		// Moving the index forward makes the next call return only newer hits.
		seen = all.size();
		return hits;
	}

	/** A device with Bluetooth LE, Bluetooth on or off. */
	static void deviceWithBluetoothLe(boolean bluetoothOn) {
		// The package manager must report Bluetooth LE, or the beacon row stays hidden.
		shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The default adapter's enabled state decides whether the service starts or the Bluetooth
		// settings are offered.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
	}

	/** The city list, from the app's start, once it shows the cities. */
	public static CityListActivity cityList() throws Exception {
		// The app is launched and the started activity followed, which is expected to be the city
		// list.
		AppHost.launch();
		CityListActivity list = (CityListActivity) AppHost.follow();
		// The cities load asynchronously, so the test waits until Berlin is shown.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("Berlin")));
		return list;
	}

	/** The settings, from the city list's footer. */
	public static Activity openSettings(Activity list) throws Exception {
		// The footer is found by the settings label text and clicked through the view with the
		// footer's id.
		click(list, AppHost.app().getString(R.string.settings), R.id.city_list_settings);
		Activity settings = AppHost.follow();
		assertTrue(settings instanceof SettingsActivity);
		return settings;
	}

	/** Clicks the view with the given id that holds the text. */
	static void click(Activity activity, String text, int id) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches views whose text contains the given text, ignoring case; only
		// the first match is used.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// From the first match, the loop walks up through the parents until it reaches a view with
		// the id; with no match at all, get(0) throws first.
		for (View v = found.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getId() == id) {
				v.performClick();
				return;
			}
		}
		// Reaching the root without a view of that id fails with the id and the text.
		throw new AssertionError("no view " + id + " with " + text);
	}
}
