/*
 * Tests the Wi-Fi screen's first start, its status line as connectivity changes, joining the open
 * bluespot network, and the help menu. The tests change the shadow Wi-Fi, connectivity and
 * location services, then send a scan-results broadcast or click. They poll the screen's texts and
 * image resource ids until it has reacted. chooseHelp, message and started open one help menu
 * entry and return its dialog, its message or the tutorial intent it started.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.Collections;

import stubs.AppHost;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static de.ralmevia.bluespot.wifi.WifiTesting.app;
import static de.ralmevia.bluespot.wifi.WifiTesting.at;
import static de.ralmevia.bluespot.wifi.WifiTesting.image;
import static de.ralmevia.bluespot.wifi.WifiTesting.locations;
import static de.ralmevia.bluespot.wifi.WifiTesting.onBluespotNetwork;
import static de.ralmevia.bluespot.wifi.WifiTesting.openWifi;
import static de.ralmevia.bluespot.wifi.WifiTesting.returningUser;
import static de.ralmevia.bluespot.wifi.WifiTesting.storedAccount;
import static de.ralmevia.bluespot.wifi.WifiTesting.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppHost.texts;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void fromTheCityListTheFirstStartShowsTheTutorialThenAsksForLocation() throws Exception {
		// Starts the app from its launcher entry, so the Wi-Fi screen is reached from the city
		// list.
		AppHost.launch();
		Activity list = AppHost.follow();
		// Waits until the list shows Berlin before its Wi-Fi button is clicked.
		assertTrue(AppHost.idleUntil(() -> texts(list).contains("Berlin")));
		list.findViewById(R.id.button_wifi).performClick();
		assertTrue(AppHost.follow() instanceof WifiActivity);
		// Without returningUser the tutorial is not finished, so the Wi-Fi screen starts it at
		// once.
		Activity tutorial = AppHost.follow();
		assertEquals(TutorialActivity.Type.Tutorial, tutorial.getIntent().getSerializableExtra("type"));

		tutorial.findViewById(R.id.readyTutorialButton).performClick();
		// Finishing the tutorial returns to the Wi-Fi screen, which then asks for location
		// permission.
		WifiActivity screen = (WifiActivity) AppHost.follow();
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));

		// Granted while there is no fix yet.
		shadowOf(app()).grantPermissions(asked);
		// The test grants the permissions in the shadow app first and then calls
		// onRequestPermissionsResult itself with two grants.
		screen.onRequestPermissionsResult(0, asked, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
		// No last known fix was set, so the screen reports no location and shows the no-bluespot
		// icon.
		assertTrue(texts(screen).contains("No location available"));
		assertEquals(R.drawable.icon_no_bluespot, image(screen, R.id.wifi_status_error_image));
	}

	@Test
	public void theStatusTellsNoWifiFromABluespotInReachOnMobileData() throws Exception {
		returningUser();
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.5219, 13.4060));
		WifiActivity screen = openWifi();
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network from the start is kept so mobile data can be restored later.
		NetworkInfo mobile = connectivity.getActiveNetworkInfo();

		// No active network and an empty scan make the status read Wi-Fi switched off; the
		// broadcast makes the screen take up the new scan.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(wifi()).setScanResults(Collections.emptyList());
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("Wi-Fi is switched off")));
		assertEquals(R.drawable.icon_no_wifi, image(screen, R.id.wifi_status_error_image));

		// Back on mobile data with one open bluespot access point in the scan (empty capabilities,
		// -50 dBm at 2412 MHz), the screen offers to connect.
		shadowOf(connectivity).setActiveNetworkInfo(mobile);
		shadowOf(wifi()).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("bluespot", "00:11:22:33:44:55", "", -50, 2412)));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("bluespot")));
		assertTrue(texts(screen).contains("Connect to Bluespot"));
		assertEquals(R.drawable.wifi_icon_connect, image(screen, R.id.wifi_status_indicator_image));
	}

	@Test
	public void connectJoinsTheOpenBluespotNetworkLogsInAndTheStatusButtonLogsOut() throws Exception {
		returningUser();
		storedAccount("anna@example.com", "secret1");
		// The scan is set before the screen opens, so its first status already finds the network.
		shadowOf(wifi()).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("bluespot", "00:11:22:33:44:55", "", -50, 2412)));
		WifiActivity screen = openWifi();
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("Connect to Bluespot")));

		// The click makes the screen add and enable a network; the id of the last enabled network
		// leads back to its configuration.
		screen.findViewById(R.id.wifi_status_no_compass_layout).performClick();
		WifiConfiguration joined = shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first);
		// The SSID is stored in quotes and with key management NONE, as for an open network.
		assertEquals("\"bluespot\"", joined.SSID);
		assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		// The shadow connection changes only when the test sets it, so onBluespotNetwork stands
		// for the join having succeeded.
		onBluespotNetwork();
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("Connected to Bluespot")));
		assertEquals(R.drawable.wifi_icon_connected, image(screen, R.id.wifi_status_indicator_image));
		// The connection also logs in with the stored account, so the settings button shows the
		// logged-in picture.
		assertEquals(R.drawable.account_logged_in, image(screen, R.id.settings_button));

		// A second click on the same status disconnects and logs out: the status offers to connect
		// again and the settings button returns to its plain picture.
		screen.findViewById(R.id.wifi_status_no_compass_layout).performClick();
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("Connect to Bluespot")));
		assertEquals(R.drawable.wifi_button_settings, image(screen, R.id.settings_button));
	}

	@Test
	public void theHelpMenuOpensTutorialTipsHelpTermsPrivacyAndImprint() throws Exception {
		returningUser();
		WifiActivity screen = openWifi();
		// The terms and privacy entries show loaded texts, so the test waits for both first; the
		// result of idleUntil is not asserted.
		AppHost.idleUntil(() -> app().getWifiContext().getTerms() != null && app().getWifiContext().getPrivacyPolicy() != null);

		// Menu positions 0 to 5 are tutorial, help, tips, terms, privacy and imprint; positions 0
		// and 2 start the tutorial screen with a type, and the others show a dialog.
		assertEquals(TutorialActivity.Type.Tutorial, started(screen, 0).getSerializableExtra("type"));
		assertTrue(message(screen, 1).startsWith("How do I get online?"));
		assertEquals(TutorialActivity.Type.TipsAndTricks, started(screen, 2).getSerializableExtra("type"));
		assertTrue(message(screen, 3).startsWith("Terms and Conditions"));
		assertTrue(message(screen, 4).startsWith("Privacy Policy"));
		assertTrue(message(screen, 5).startsWith("Publisher"));
	}

	/**
	 * Clicks the help button, clicks the item at the given position in the menu dialog's list, and
	 * returns the latest dialog: the one the item opened, or the menu itself if the item opened
	 * none.
	 */
	private static AlertDialog chooseHelp(WifiActivity screen, int item) {
		screen.findViewById(R.id.help_button).performClick();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.menuListView);
		shadowOf(items).performItemClick(item);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(WifiActivity screen, int item) {
		return shadowOf(chooseHelp(screen, item)).getMessage().toString();
	}

	private static Intent started(WifiActivity screen, int item) throws InterruptedException {
		chooseHelp(screen, item);
		// The intent is polled in the lambda and kept in the array because a lambda cannot assign
		// a local variable.
		Intent[] next = new Intent[1];
		AppHost.idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		// Both tutorial entries start the same screen, so only the type extra tells the tutorial
		// from the tips.
		assertEquals(TutorialActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}
}
