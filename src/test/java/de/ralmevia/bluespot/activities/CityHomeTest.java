/*
 * Robolectric tests for CityHomeActivity. Each test starts the screen with a City from the app's
 * own list (CityPageTest.city) in the SELECTED_CITY extra. It then clicks galleries, category
 * rows, info entries and the other-applications entry, and reads each started intent with
 * CityPageTest's next and target to check the target class and extras. The ContentServerRule
 * serves the data. One test deletes the city's splash.json from the rule's data copy and expects
 * noConnectionInsteadOfProgress to hold; CityPageTest reuses that check for the magazine splash.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.entities.City;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.AppHost;

import static de.ralmevia.bluespot.activities.CityPageTest.next;
import static de.ralmevia.bluespot.activities.CityPageTest.target;
import static de.ralmevia.bluespot.activities.CityPageTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city home and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class CityHomeTest {

	/**
	 * Tests change the served data through copyOfData() before a screen loads it, as the
	 * no-connection test does by deleting a file.
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	/** The city home as the city splash's city info button opens it. */
	static Activity cityHome(City city) throws Exception {
		Intent intent = new Intent(AppHost.app(), CityHomeActivity.class);
		// City goes in as a Serializable extra; CityPageTest.selected reads it back under the same
		// key.
		intent.putExtra("SELECTED_CITY", city);
		Activity home = AppHost.start(intent);
		// cityHome only returns once this wait succeeds, so callers get a home whose content wrap
		// is already shown.
		assertTrue(AppHost.idleUntil(() -> home.findViewById(R.id.city_home_wrap).isShown()));
		return home;
	}

	@Test
	public void theHomeShowsTheCityAndOpensItsSpotsGuidesSmartFeaturesAndInfoPages() throws Exception {
		// City 1 is Berlin, as the "Über Berlin" entry below shows.
		Activity home = cityHome(CityPageTest.city(1));

		assertNotNull(((ImageView) home.findViewById(R.id.city_home_header)).getDrawable());
		Gallery spots = (Gallery) home.findViewById(R.id.city_home_spot_list);
		// Clicks the first gallery child at position 0. The started intent carries the spot's own
		// id (103), not the position.
		spots.performItemClick(spots.getChildAt(0), 0, 0);
		// next() pops one started intent, so each click is followed by its own next() and each
		// assertion reads that click's intent only.
		Intent spot = next();
		assertEquals(SpotDetailActivity.class.getName(), target(spot));
		assertEquals(103L, spot.getLongExtra("ITEM_ID", 0));
		Gallery guides = (Gallery) home.findViewById(R.id.city_home_guide_list);
		guides.performItemClick(guides.getChildAt(0), 0, 0);
		Intent guide = next();
		assertEquals(GuideDetailActivity.class.getName(), target(guide));
		assertEquals(1L, guide.getLongExtra("ITEM_ID", 0));

		((View) withText(home, "Veranstaltungen").getParent()).performClick();
		Intent html = next();
		assertEquals(BrowserActivity.class.getName(), target(html));
		// Smart categories open the browser on a page built from their category id, here 13 under
		// html/categories, with flags for external opening and the smart category, plus an icon.
		assertEquals("http://localhost/html/categories/13/index.html", html.getStringExtra("BROWSER_URL"));
		assertTrue(html.getBooleanExtra("BROWSER_OPEN_EXTERNAL", false));
		assertTrue(html.getBooleanExtra("IS_SMART_CATEGORY", false));
		assertNotNull(html.getParcelableExtra("ICON"));
		((View) withText(home, "Fahrinfo").getParent()).performClick();
		Intent qr = next();
		assertEquals(QRStartActivity.class.getName(), target(qr));
		assertEquals("Fahrinfo", qr.getStringExtra("ITEM_NAME"));
		((View) withText(home, "Top-Tipps").getParent()).performClick();
		Intent list = next();
		assertEquals(SpotListActivity.class.getName(), target(list));
		assertEquals(14L, list.getLongExtra("ITEM_ID", 0));

		// Info entries reach the browser in two ways: this one with its text in BROWSER_BODY, and
		// "Anreise" below with a URL.
		withText(home, "Über Berlin").performClick();
		assertTrue(next().getStringExtra("BROWSER_BODY").contains("Hauptstadt"));
		withText(home, "Anreise").performClick();
		assertEquals("http://localhost/html/info/102.html", next().getStringExtra("BROWSER_URL"));
		withText(home, home.getString(R.string.other_applications)).performClick();
		assertEquals(ApplicationListActivity.class.getName(), target(next()));
	}

	@Test
	public void aHomeThatCannotLoadSaysNoConnectionInsteadOfTheProgressDialog() throws Exception {
		City berlin = CityPageTest.city(1);
		// delete() returns true only if the file existed, so the assert also checks the path.
		assertTrue(new File(server.copyOfData(), "cities/1/splash.json").delete());
		// Started directly rather than through cityHome, which asserts that the content wrap
		// shows.
		Activity home = AppHost.start(new Intent(AppHost.app(), CityHomeActivity.class).putExtra("SELECTED_CITY", berlin));
		assertTrue(AppHost.idleUntil(() -> noConnectionInsteadOfProgress(home)));
	}

	/** The no-connection dialog is up and no progress dialog is. */
	static boolean noConnectionInsteadOfProgress(Activity screen) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// True only if the latest alert dialog is showing, its title equals no_connection_title,
		// and no shown dialog is a ProgressDialog that still shows. String.valueOf turns a null
		// title into "null" instead of throwing.
		return latest != null && latest.isShowing() && screen.getString(R.string.no_connection_title).equals(String.valueOf(shadowOf(latest).getTitle()))
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void missingIconUrlsGiveTheBuiltInHeaderAndTheInactiveTabIcon() throws Exception {
		City city = CityPageTest.city(1);
		// With both icon URLs cleared, the header must still get a drawable and the spots tab icon
		// must still be set.
		city.iconUrls.city_logo_home = null;
		city.iconUrls.city_logo_tab_active = null;
		Activity home = cityHome(city);

		assertNotNull(((ImageView) home.findViewById(R.id.city_home_header)).getDrawable());
		// The tab icon is waited for, while the header is checked at once.
		assertTrue(AppHost.idleUntil(() -> ((ImageView) home.findViewById(R.id.tabbar_icon_spots)).getDrawable() != null));
	}

	@Test
	public void otherApplicationsListsTheServersAppsButThisOneAndOpensTheStore() throws Exception {
		Activity home = cityHome(CityPageTest.city(2));
		withText(home, home.getString(R.string.other_applications)).performClick();
		// follow() moves to the activity the click started.
		Activity apps = AppHost.follow();
		ListView list = (ListView) apps.findViewById(R.id.applicationListView);
		// Rows appear only once the app list has loaded, so the test waits for at least one child.
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 0));

		assertTrue(AppHost.texts(apps).contains("Stadtplan"));
		// The served list includes an entry shown as "Diese App."; it must be left out while
		// "Stadtplan" is listed.
		assertFalse(AppHost.texts(apps).contains("Diese App."));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent store = next();
		// Tapping the first row fires a VIEW intent on the store's details page for that app's
		// package, not an activity of this app.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=de.example.stadtplan", store.getDataString());
	}
}
