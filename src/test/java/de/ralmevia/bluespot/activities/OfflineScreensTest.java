/*
 * Starts the offline management and data source selection screens directly, each with an intent
 * carrying Potsdam as SELECTED_CITY. Before each test the package of city 2 is installed on
 * mounted storage, and the City returned by the install provides the expected version and size
 * texts. The tests cover updating an outdated package, deleting with confirmation, opening the
 * city online or offline, offering a download when no package exists, and how both screens turn
 * injected progress into a percentage.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.helper.StorageHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

import stubs.AppHost;

import static de.ralmevia.bluespot.activities.OfflineListTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The offline screens started by intent with a selected city. */
@RunWith(RobolectricTestRunner.class)
public class OfflineScreensTest {

	/**
	 * The server rule provides the city data and the zip used for install and update.
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * The City exactly as loaded for the install, used both for the intents and for the expected
	 * size text.
	 */
	private City potsdam;
	private StorageHelper storage;

	/**
	 * Storage is mounted first, as the install writes the package to it.
	 */
	@Before
	public void install() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		potsdam = SampleCity.install(Robolectric.buildActivity(Activity.class).setup().get(), 2L);
		storage = new StorageHelper(AppHost.app(), 2L);
	}

	/**
	 * Every screen is started with the same SELECTED_CITY extra, the installed Potsdam.
	 */
	private Activity start(Class<? extends Activity> screen) throws Exception {
		return AppHost.start(new Intent(AppHost.app(), screen).putExtra("SELECTED_CITY", potsdam));
	}

	@Test
	public void offlineManageShowsTheVersionsAndSizeUpdatesAnOutdatedPackageAndDeletes() throws Exception {
		// Overriding the saved version with 0.5 makes the package outdated against the available
		// 1.0.
		storage.saveOfflineVersion(0.5f);
		Activity manage = start(OfflineManageActivity.class);
		// The screen shows the name, the installed and the available version, and the size string
		// the city lists under the current size key.
		assertTrue(AppHost.texts(manage).containsAll(Arrays.asList("Potsdam", "0.5", "1.0",
				potsdam.offline.filesSizes.get(DataHandlerOnlineBase.getFilesizeKey()))));

		manage.findViewById(R.id.offline_update).performClick();
		// Hiding the update section marks the end of the update, after which the saved version is
		// 1.0 and "0.5" is gone.
		assertTrue(AppHost.idleUntil(() -> !manage.findViewById(R.id.offline_update_wrap).isShown()));
		assertEquals(1.0f, storage.getOfflineVersion(), 0);
		assertFalse(AppHost.texts(manage).contains("0.5"));

		manage.findViewById(R.id.offline_delete).performClick();
		// Deleting needs the dialog's confirmation; after it, the screen finishes and the package
		// is gone.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(manage::isFinishing));
		assertFalse(storage.isOfflineInstalled());
	}

	@Test
	public void datasourceSelectOpensTheCityOnlineOrFromItsPackage() throws Exception {
		// The online choice starts CityHomeActivity with a context that is online.
		start(DatasourceSelectActivity.class).findViewById(R.id.datasource_select_online).performClick();
		Activity online = AppHost.follow();
		assertTrue(online instanceof CityHomeActivity);
		assertTrue(((BluespotActivity) online).getBluespotContext().isOnline());

		// A second selection screen is started for the offline choice.
		Activity select = start(DatasourceSelectActivity.class);
		select.findViewById(R.id.datasource_select_offline).performClick();
		Activity offline = AppHost.follow();
		assertTrue(offline instanceof CityHomeActivity);
		assertFalse(((BluespotActivity) offline).getBluespotContext().isOnline());
		// After the offline choice, the selection screen finishes.
		assertTrue(select.isFinishing());
	}

	@Test
	public void withoutAPackageDatasourceSelectOffersTheDownload() throws Exception {
		// With the package gone, the offline choice cannot open a package and offers a download
		// instead.
		storage.deleteOfflinePackage(2L);
		Activity select = start(DatasourceSelectActivity.class);
		select.findViewById(R.id.datasource_select_offline).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The install runs asynchronously after the confirmation, so the test idles until storage
		// reports it.
		assertTrue(AppHost.idleUntil(storage::isOfflineInstalled));
	}

	@Test
	public void bothScreensShowDownloadAndUnzipInPercent() throws Exception {
		// Both screens have to show the same progress bar behaviour.
		for (Class<? extends Activity> screen : Arrays.asList(OfflineManageActivity.class, DatasourceSelectActivity.class)) {
			Activity activity = start(screen);
			DataHandlerOnlineBase installer = new DataHandlerOnlineBase(activity, ((BluespotActivity) activity).getBluespotContext());
			ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressbar);
			// as installOfflinePackage sends them: all 2000 bytes of the download, then entry 15 of 10 entries counted twice
			installer.sendInstallProgress(2L, 2000, 4000);
			// The download stage shows 2000 of 4000 as 50 percent.
			assertTrue(AppHost.idleUntil(() -> bar.getProgress() == 50));
			// During the download stage, the screen shows its download view.
			assertTrue(activity.findViewById(R.id.download).isShown());
			// The unzip stage of 15 of 20 shows as 75 percent on the same bar.
			installer.sendInstallProgress(2L, 15, 20);
			// The screen's class name is the assertion message, so a failure names the screen that
			// broke.
			assertTrue(screen.getSimpleName(), AppHost.idleUntil(() -> bar.getProgress() == 75));
		}
	}
}
