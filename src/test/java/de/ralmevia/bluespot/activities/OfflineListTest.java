/*
 * Drives the offline package of Potsdam (city 2) from its city list row: the confirm dialog,
 * download progress, install, update and delete. The row helpers are shared with other offline
 * tests, and installed() can put a package in place with any saved version before the list starts.
 * The tests vary the server's copy of the zip, remove it, or stop the server, and then check what
 * the row shows and what StorageHelper reports. Progress is injected by calling
 * sendInstallProgress on a DataHandlerOnlineBase bound to the list.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.CityListAdapter;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.helper.StorageHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubs.AppHost;
import stubs.Device;

import static de.ralmevia.bluespot.activities.CityPageTest.cityList;
import static de.ralmevia.bluespot.activities.CityPageTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download, open and delete a city's offline package from the city list. */
@RunWith(RobolectricTestRunner.class)
public class OfflineListTest {

	/**
	 * The server rule supplies the city list and the zip the installer downloads.
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	/** Potsdam's package as the content stand-in serves it. */
	private static final File PACKAGE = new File("stubs/server/data/offline/1002.zip");

	/**
	 * Storage of city 2, created after the storage state is set, and queried for version, database
	 * and install state.
	 */
	private StorageHelper potsdam;

	/**
	 * Mounting external storage comes before any install, since offline data lives there.
	 */
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		potsdam = new StorageHelper(AppHost.app(), 2L);
	}

	/**
	 * Looks up a view by id inside the list row whose text is "Potsdam", so it only works once
	 * that row is on screen.
	 */
	static View button(Activity list, int id) {
		return row(list, "Potsdam").findViewById(id);
	}

	/**
	 * The most recent AlertDialog, or null if none has been shown.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Installs Potsdam's package before the app starts. */
	static void installed(float version) {
		// A throwaway activity hosts the install; SampleCity.install throws an AssertionError if
		// the package did not install.
		SampleCity.install(Robolectric.buildActivity(Activity.class).setup().get(), 2L);
		// Saving afterwards overrides the version the install recorded, so a test can fake an
		// outdated package such as 0.5.
		new StorageHelper(AppHost.app(), 2L).saveOfflineVersion(version);
	}

	@Test
	public void theOfflineButtonAsksThenInstallsThePackageAndTheRowShowsTheProgress() throws Exception {
		Activity list = cityList();
		button(list, R.id.city_list_item_offline).performClick();
		AlertDialog ask = dialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("Potsdam"));
		// Locale.US keeps the decimal point fixed whatever the default locale is; a 12345-byte
		// zip, for example, reads "12.3 KB".
		String size = String.format(java.util.Locale.US, "%.1f KB", PACKAGE.length() / 1000.0);
		assertTrue(shadowOf(ask).getMessage().toString().contains(size));

		// the unzip's progress as DataHandlerOnlineBase sends it: entry 15 of 10 entries counted twice
		new DataHandlerOnlineBase(list, ((BluespotActivity) list).getBluespotContext()).sendInstallProgress(2L, 15, 20);
		// The progress is sent while the confirm dialog is still open, and the row has to switch
		// to its downloading view.
		assertTrue(AppHost.idleUntil(() -> button(list, R.id.city_list_item_downloading).isShown()));
		// Progress is a percentage of the two values sent: 15 * 100 / 20 = 75.
		assertEquals(75, ((ProgressBar) button(list, R.id.progressbar)).getProgress());
		// Only the positive button starts the real download and install.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The delete button appearing means the row now sees the package as installed.
		assertTrue(AppHost.idleUntil(() -> button(list, R.id.button_delete_offline).isShown()));
		assertFalse(button(list, R.id.city_list_item_downloading).isShown());
		// A delta of 0 requires exactly 1.0.
		assertEquals(1.0f, potsdam.getOfflineVersion(), 0);
		assertTrue(potsdam.getOfflineDatabase().isFile());
	}

	@Test
	public void progressArrivingBeforeTheListIsBuiltLeavesItToShowTheCities() throws Exception {
		// AsyncTasks are queued here instead of run, which holds back the list's own loading of
		// the cities.
		List<Runnable> download = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(download::add);
		// the list's own download of the cities (the cache is old) has not finished yet
		Device.nameNetworks(AppHost.app());
		Activity list = AppHost.start(new Intent(AppHost.app(), CityListActivity.class));
		new DataHandlerOnlineBase(list, ((BluespotActivity) list).getBluespotContext()).sendInstallProgress(2L, 5, 20);
		// Idling handles the progress message while the list still has no rows.
		shadowOf(Looper.getMainLooper()).idle();

		// Running the held tasks lets the city loading finish after the progress has already been
		// handled.
		download.forEach(Runnable::run);
		// The list must still show Potsdam, so early progress must not stop the list from being
		// built.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("Potsdam")));
	}

	@Test
	public void aPackageTheServerLacksIsReportedAndLeavesNoInstall() throws Exception {
		// The zip is removed from the server's data directory, so the download for city 2 fails.
		assertTrue(new File(server.copyOfData(), "offline/1002.zip").delete());
		Activity list = cityList();
		button(list, R.id.city_list_item_offline).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String failed = list.getString(R.string.offline_install_failed);
		// The failure is reported only as a toast, so the test waits for the latest toast to hold
		// the install-failed text.
		assertTrue(AppHost.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(potsdam.isOfflineInstalled());
		// No install is left behind: the storage reports none and the row shows no delete button.
		assertFalse(button(list, R.id.button_delete_offline).isShown());
	}

	@Test
	public void aPackageWithoutFolderEntriesIsInstalled() throws Exception {
		// The rebuilt zip replaces the one the server delivers for city 2.
		File zip = new File(server.copyOfData(), "offline/1002.zip");
		// Both streams are closed by try-with-resources before the install, so the written zip is
		// complete.
		try (ZipFile in = new ZipFile(PACKAGE); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				// Only file entries are copied, so the zip lists no folder entries and the
				// installer has to create parent folders from the file paths.
				if (!entry.isDirectory()) {
					// A fresh ZipEntry carries only the name, so the copy uses the stream's
					// default compression, not the original entry's settings.
					out.putNextEntry(new ZipEntry(entry.getName()));
					in.getInputStream(entry).transferTo(out);
				}
			}
		}
		// The install downloads the rebuilt zip from the server.
		installed(1.0f);

		// A file three folders deep exists only if the installer created those folders itself.
		assertTrue(new File(potsdam.getOfflineDir(), "info_pages/202/de/index.html").isFile());
	}

	@Test
	public void aDownloadedZipOfTheListedSizeIsInstalledWithoutTheServer() throws Exception {
		Activity list = cityList();
		// The zip goes to the app's external downloads folder under the same name, 1002.zip, and
		// has the byte length of PACKAGE.
		File downloads = list.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		Files.copy(PACKAGE.toPath(), new File(downloads, "1002.zip").toPath());
		// With the server stopped, the install can only succeed from the local copy.
		server.stop();

		button(list, R.id.city_list_item_offline).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(AppHost.idleUntil(() -> button(list, R.id.button_delete_offline).isShown()));
		assertTrue(potsdam.getOfflineDatabase().isFile());
	}

	@Test
	public void anOutdatedPackageOffersTheUpdateLaterOpensTheInstalledOneAndACurrentOneOpensOffline() throws Exception {
		// A saved version of 0.5 is older than the available 1.0, so the row offers an update.
		installed(0.5f);
		Activity list = cityList();

		button(list, R.id.city_list_item_offline).performClick();
		// The update offer's message begins with the city name followed by "offline".
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Potsdam offline"));
		// The negative button declines the update and opens the installed package offline.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Activity home = AppHost.follow();
		assertTrue(home instanceof CityHomeActivity);
		assertFalse(((BluespotActivity) home).getBluespotContext().isOnline());
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(home).contains("Offline Dom")));

		// The second click again shows the update offer, and this time it is accepted.
		button(list, R.id.city_list_item_offline).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The version is saved before the success broadcast reaches the list, so both are awaited.
		ListView cities = (ListView) list.findViewById(android.R.id.list);
		// The list wraps its adapter in a HeaderViewListAdapter, so it is unwrapped to reach the
		// CityListAdapter and its city item.
		CityListAdapter adapter = (CityListAdapter) ((HeaderViewListAdapter) cities.getAdapter()).getWrappedAdapter();
		assertTrue(AppHost.idleUntil(() -> Float.valueOf(1.0f).equals(potsdam.getOfflineVersion())
				&& !adapter.getCityItem(2L).isUpdateable()));

		// With the package current, the button opens the city offline at once, with no dialog.
		button(list, R.id.city_list_item_offline).performClick();
		Activity current = AppHost.follow();
		assertTrue(current instanceof CityHomeActivity);
		assertFalse(((BluespotActivity) current).getBluespotContext().isOnline());
	}

	@Test
	public void deleteAsksThenRemovesThePackageAndTheListFollows() throws Exception {
		installed(1.0f);
		Activity list = cityList();

		button(list, R.id.button_delete_offline).performClick();
		// The negative button cancels; the dialog must close and the package must stay installed.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppHost.idleUntil(() -> !dialog().isShowing()));
		assertTrue(potsdam.isOfflineInstalled());
		button(list, R.id.button_delete_offline).performClick();
		// The second confirmation, this time with the positive button, deletes the package.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The row drops its delete button once the deletion has reached the list.
		assertTrue(AppHost.idleUntil(() -> !button(list, R.id.button_delete_offline).isShown()));
		assertFalse(potsdam.isOfflineInstalled());
	}
}
