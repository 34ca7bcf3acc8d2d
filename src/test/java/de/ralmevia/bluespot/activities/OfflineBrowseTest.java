/*
 * Browses Potsdam (city 2) from its offline package, which each test installs at version 1.0
 * before the app starts. offlineHome clicks the row's offline button and follows to the screen it
 * opens. The first test checks that the home shows only the package's items and that its info
 * pages, categories and spot list open from files under the offline directory. The second test
 * removes the package database first and expects the offline error dialog, whose OK button closes
 * the screen.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.helper.StorageHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;

import stubs.AppHost;

import static de.ralmevia.bluespot.activities.CityPageTest.cityList;
import static de.ralmevia.bluespot.activities.CityPageTest.next;
import static de.ralmevia.bluespot.activities.CityPageTest.withText;
import static de.ralmevia.bluespot.activities.OfflineListTest.button;
import static de.ralmevia.bluespot.activities.OfflineListTest.dialog;
import static de.ralmevia.bluespot.activities.OfflineListTest.installed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city browsed from its offline package. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBrowseTest {

	/**
	 * The rule provides the content server that the city list and the installer download from.
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * External storage must read as mounted before installing, since the package is written there
	 * and read back by StorageHelper.
	 */
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Version 1.0 counts as current, so the offline button opens the package directly instead
		// of offering an update.
		installed(1.0f);
	}

	/**
	 * Shared with other tests; it expects the offline button to start an activity with no dialog
	 * in between.
	 */
	static Activity offlineHome() throws Exception {
		button(cityList(), R.id.city_list_item_offline).performClick();
		return AppHost.follow();
	}

	@Test
	public void theCityHomeShowsThePackageAndOpensItsPagesAndCategories() throws Exception {
		Activity home = offlineHome();
		// The home content appears asynchronously, so the test idles until its wrapper view is
		// shown.
		assertTrue(AppHost.idleUntil(() -> home.findViewById(R.id.city_home_wrap).isShown()));
		List<String> texts = AppHost.texts(home);
		assertTrue(texts.containsAll(Arrays.asList("Offline Dom", "Offline Tour", "Sehenswertes", "Tickets",
				"Offline Impressum", "Offline Hilfe")));
		// These two names must be absent from the home screen; "Offline Park" still appears later
		// in the spot list.
		assertFalse(texts.contains("Offline Park"));
		assertFalse(texts.contains("Essen"));

		// Local pages are addressed as file URLs under the package's offline directory, with a
		// trailing slash, so paths can be appended.
		String root = "file://" + new StorageHelper(home, 2L).getOfflineDir() + "/";
		// The expected URLs depend on the runtime locale, as the language folder comes from
		// getLocale.
		String lang = DataHandlerOnlineBase.getLocale();
		withText(home, "Offline Impressum").performClick();
		// The imprint is handed to the browser as inline HTML in BROWSER_BODY, while the help page
		// below is handed over as a file URL in BROWSER_URL.
		assertEquals("<p>Impressum offline</p>", next().getStringExtra("BROWSER_BODY"));
		withText(home, "Offline Hilfe").performClick();
		assertEquals(root + "info_pages/202/" + lang + "/index.html", next().getStringExtra("BROWSER_URL"));
		((View) withText(home, "Tickets").getParent()).performClick();
		// The category is opened through its label's parent view, and its page resolves to
		// categories/html/13 in the package.
		assertEquals(root + "categories/html/13/" + lang + "/index.html", next().getStringExtra("BROWSER_URL"));

		((View) withText(home, "Sehenswertes").getParent()).performClick();
		// Clicking the parent of the "Sehenswertes" label starts the spot list activity, which is
		// followed here.
		Activity spots = AppHost.follow();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(spots).containsAll(Arrays.asList("Offline Dom", "Offline Park"))));
		// "Offline Bad" is in neither list, so the spot list shows only the spots of this
		// category.
		assertFalse(AppHost.texts(spots).contains("Offline Bad"));
	}

	@Test
	public void withoutItsDatabaseThePackageOpensTheOfflineErrorWhoseOkClosesTheScreen() throws Exception {
		// Deleting the database file has to succeed, or the test would check nothing; the package
		// version stays saved.
		assertTrue(new StorageHelper(AppHost.app(), 2L).getOfflineDatabase().delete());
		Activity home = offlineHome();

		String error = home.getString(R.string.offline_error_message);
		// dialog() is null until a dialog has been shown, so the null check comes before reading
		// the message.
		assertTrue(AppHost.idleUntil(() -> dialog() != null && error.equals(shadowOf(dialog()).getMessage().toString())));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing is asynchronous after the click, so the test idles until isFinishing turns
		// true.
		assertTrue(AppHost.idleUntil(home::isFinishing));
	}
}
