/*
 * Checks the hotspot database. First use copies an asset database of eight hotspots, which counts
 * as old until the Wi-Fi screen refreshes it from the content server to ten. A database modified
 * an hour earlier is kept, and a refresh with the server stopped leaves the eight. names lists
 * every hotspot name through the provider, and waitForTasks waits for queued background work.
 */
package de.ralmevia.bluespot.wifi.models;

import android.content.Intent;
import android.os.AsyncTask;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.activities.SampleCity;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

import static de.ralmevia.bluespot.wifi.WifiTesting.app;
import static de.ralmevia.bluespot.wifi.WifiTesting.openWifi;
import static de.ralmevia.bluespot.wifi.WifiTesting.returningUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqlHotspotModelTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	private static List<String> names() {
		List<String> names = new ArrayList<>();
		for (Hotspot hotspot : app().getHotspotProvider().getHotspots(-1, null, false)) {
			names.add(hotspot.getName());
		}
		return names;
	}

	/** Waits for the background tasks started so far (AsyncTask runs them one after another). */
	private static void waitForTasks() throws InterruptedException {
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		// The result of idleUntil is not asserted, so a timeout shows only in the count checked
		// afterwards.
		AppHost.idleUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void theAssetDatabaseIsCopiedOnFirstUseAndRefreshedFromTheDirectoryWhenOld() throws Exception {
		// Eight is the number of hotspots in the asset copy, present before any screen has opened.
		assertEquals(8, names().size());
		assertTrue(names().contains("Bluespot Alexanderplatz"));
		assertTrue(app().getHotspotController().isHotspotDatabaseOld());

		returningUser();
		openWifi();
		// Opening the Wi-Fi screen refreshes the old database from the directory, which holds ten
		// hotspots.
		assertTrue(AppHost.idleUntil(() -> names().size() == 10));
		assertTrue(names().contains("Bluespot Potsdam Hauptbahnhof"));
		assertFalse(app().getHotspotController().isHotspotDatabaseOld());
	}

	@Test
	public void aDatabaseOfTodayIsKeptAndAFailedRefreshKeepsTheOldOne() throws Exception {
		returningUser();
		// The assertion fails if the database file does not exist; an hour-old file still counts
		// as today's, so no refresh runs and the count stays eight.
		assertTrue(app().getDatabasePath(HotspotDbHelper.DATABASE_NAME).setLastModified(System.currentTimeMillis() - 3600000));
		openWifi();
		waitForTasks();
		assertEquals(8, names().size());

		// Time 0 makes the file old, so the next start tries a refresh; with the server stopped it
		// fails and the eight hotspots remain.
		assertTrue(app().getDatabasePath(HotspotDbHelper.DATABASE_NAME).setLastModified(0));
		Intent intent = SampleCity.intent(WifiActivity.class);
		server.stop();
		AppHost.start(intent);
		waitForTasks();
		assertEquals(8, names().size());
	}
}
