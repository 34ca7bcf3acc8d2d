/*
 * Drives the beacon service against a simulated Bluetooth LE scan and the notification manager.
 * Each test starts the service from the intent the app queued, as the system would. It feeds
 * iBeacon advertisements into the single LE scan callback and advances the main looper so timed
 * work runs. It then checks which premieres are posted as notifications and what tapping a
 * notification opens. Other tests cover which broadcasts start the service and the null result of
 * a failed beacon list request.
 */
package de.ralmevia.bluespot.beacon.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.BrowserActivity;
import de.ralmevia.bluespot.beacon.backend.BackendRequests;
import de.ralmevia.bluespot.beacon.utils.PersistentStorageUtils;
import de.ralmevia.bluespot.beacon.utils.ServiceManager;
import de.ralmevia.bluespot.statics.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Arrays;

import stubs.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * One adapter is shared by setup, the scan callback and seen, so all of them drive the same
	 * shadow.
	 */
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	private ShadowNotificationManager notifications;

	@Before
	public void deviceWithBluetoothOnAndTheFeatureOn() {
		shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(bluetooth).setEnabled(true);
		PersistentStorageUtils.setBeaconEnabledPreference(AppHost.app(), true);
		notifications = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void aScanNotifiesTheClosestBeaconsPremieresAndTheTapOpensItsCityPage() throws Exception {
		AppHost.launch();
		ServiceController<BeaconService> service = startedService();
		// The weaker beacon (1,2) is seen first, yet its premiere is expected as the second
		// notification, after the stronger (1,1).
		seen(-85, 1, 2);
		seen(-50, 1, 1);
		// A device with an all-zero record is not an iBeacon advertisement. It must add no
		// notification even at the strongest signal.
		shadowOf(bluetooth).getSingleLeScanCallback().onLeScan(bluetooth.getRemoteDevice("00:11:22:33:44:99"), -30, new byte[62]);
		// Six seconds of looper time let the scan window close and the notifications be posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

		assertTrue(AppHost.idleUntil(() -> notifications.size() == 2));
		Notification first = notifications.getNotification(0);
		assertEquals(AppHost.app().getString(R.string.beacon_notification_title), first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Museumsnacht heute ab 18 Uhr, gleich um die Ecke.", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Konzert im Tiergarten am Sonntag um 15 Uhr.", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND, first.defaults & Notification.DEFAULT_SOUND);
		// The vibration pattern is no delay, then 500 ms.
		assertArrayEquals(new long[] { 0L, 500L }, first.vibrate);

		BrowserActivity browser = tap(first);
		assertEquals("http://localhost/html/beacon/index.html?p=museumsnacht", loadedUrl(browser));
		// The tapped page must also select the beacon's city for the browser screen.
		assertEquals("Berlin", browser.getBluespotContext().getSelectedCity().name);
		service.destroy();
	}

	@Test
	public void aSecondStartKeepsTheRunningScanNoPremiereIsNotifiedTwiceAndALaterOneOpensItsOwnPage() throws Exception {
		ServiceManager.getInstance().startService(AppHost.app());
		ServiceController<BeaconService> service = startedService();
		seen(-50, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The second start must keep the running scan, so the start is handed to the same
		// controller as start id 2 rather than to a new service.
		ServiceManager.getInstance().startService(AppHost.app());
		service.withIntent(shadowOf(AppHost.app()).getNextStartedService()).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Two notifications are expected at this point even though the repeated start came in
		// between.
		assertTrue(AppHost.idleUntil(() -> notifications.size() == 2));

		// both stay untapped: the next beacon's new premiere takes the second one's place
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		// After 180 seconds untapped, beacon (1,2) is seen again and its later premiere must
		// replace the text in slot 1.
		seen(-60, 1, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(AppHost.idleUntil(() -> "Flohmarkt am Mauerpark, Sonntag ab 10 Uhr.".equals(
				notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))));
		// The replacement reuses slot 1 instead of adding a third notification, and slot 0 keeps
		// its text.
		assertEquals(2, notifications.size());
		assertEquals("Museumsnacht heute ab 18 Uhr, gleich um die Ecke.", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("http://localhost/html/beacon/index.html?p=flohmarkt", loadedUrl(tap(notifications.getNotification(1))));
		service.destroy();
	}

	@Test
	public void bootAndBluetoothOnStartTheServiceOtherBluetoothStatesDoNot() throws Exception {
		// Starts left over from setup are cleared so that only these broadcasts are counted.
		shadowOf(AppHost.app()).clearStartedServices();
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();

		// Two starts are expected: one for boot and one for Bluetooth turning on. The off state
		// adds none.
		assertEquals(2, shadowOf(AppHost.app()).getAllStartedServices().size());
	}

	@Test
	public void theBeaconListIsNullWhenTheBackendAnswersWithAnError() {
		// The backend is expected to answer this request with an error, and the method must return
		// null rather than an empty list.
		assertNull(BackendRequests.getListOfBeacons(Constants.BEACON_AUTHORIZATION_HEADER));
	}

	/** Taps the notification and waits for the page of the screen it opens. */
	private static BrowserActivity tap(Notification notification) throws Exception {
		// The pending intent's saved intent is started directly, because the activity must exist
		// before its web view can be read.
		BrowserActivity browser = (BrowserActivity) AppHost.start(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(AppHost.idleUntil(() -> loadedUrl(browser) != null));
		return browser;
	}

	private static String loadedUrl(BrowserActivity browser) {
		return shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** Creates and starts the service from the start the app asked for, as the system does. */
	private ServiceController<BeaconService> startedService() {
		Intent start = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals(BeaconService.class.getName(), start.getComponent().getClassName());
		// The flags are 0 and the start id is 1. A later start in a test uses id 2.
		return Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1);
	}

	/** The scan sees an iBeacon advertisement with this major and minor at this signal strength. */
	private void seen(int rssi, int major, int minor) {
		// The 62-byte record holds a flags element, then 26 bytes of manufacturer data with the
		// iBeacon prefix. Bytes 9 to 24 are the 16-byte UUID, all 0xf7. Major sits at bytes 25 and
		// 26 and minor at bytes 27 and 28, both big-endian, and byte 29 is the calibrated power.
		byte[] record = new byte[62];
		byte[] head = { 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 };
		System.arraycopy(head, 0, record, 0, head.length);
		Arrays.fill(record, 9, 25, (byte) 0xf7);
		record[25] = (byte) (major >> 8);
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		record[29] = (byte) 0xc5;
		// Each major and minor pair gets its own address. For example, (1,2) gives
		// 00:11:22:33:01:02, so distinct beacons are distinct devices to the scan.
		String address = String.format("00:11:22:33:%02X:%02X", major, minor);
		shadowOf(bluetooth).getSingleLeScanCallback().onLeScan(bluetooth.getRemoteDevice(address), rssi, record);
	}
}
