/*
 * Robolectric tests of the city list, plus static helpers that other tests reuse. cityList
 * launches the app, follows to the list and waits until the info pages show. city() loads that
 * list once and picks a City by id; row, withText and body find views and items; next, target and
 * selected read started intents. The tests click city and info rows, check target classes and
 * extras, switch the network off, and edit info_pages.json in the rule's data copy before a
 * pull-to-refresh to check that pages are fetched again.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.layout.CityListItem;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city list opens a city's page, its info pages, the settings and Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class CityPageTest {

	/**
	 * copyOfData() is the data the tests edit or delete before a screen loads it.
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	/** The city list as the app shows it after its start, with the cities and info pages loaded. */
	static Activity cityList() throws Exception {
		AppHost.launch();
		Activity list = AppHost.follow();
		// Waiting for "Datenschutz", an info page title, ensures the info pages are loaded, not
		// just the cities.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("Datenschutz")));
		return list;
	}

	/** A city as the content stand-in lists it, taken from the app's own list. */
	static City city(long id) throws Exception {
		// Loads the list only if the app has no cities yet, so repeated calls in one test launch
		// once.
		if (((BluespotApp) AppHost.app()).getCityList().isEmpty()) {
			cityList();
			// Drops the intents queued by that launch, so a later next() sees only what the test
			// itself triggers.
			shadowOf(AppHost.app()).clearNextStartedActivities();
		}
		// Linear search by id; returns null if no city matches.
		for (City city : ((BluespotApp) AppHost.app()).getCityList()) {
			if (city.id == id) {
				return city;
			}
		}
		return null;
	}

	/** The row of the city list that shows this city name or info page title. */
	static View row(Activity list, String text) {
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		// Only rows currently laid out as ListView children are searched, so a row scrolled out of
		// view gives null.
		for (int i = 0; i < listView.getChildCount(); i++) {
			// A row matches if its city headline or its info label is present, shown and has
			// exactly the text; hidden views are skipped.
			for (int id : new int[] { R.id.city_list_item_headline, R.id.city_list_item_wrap_info }) {
				TextView view = (TextView) listView.getChildAt(i).findViewById(id);
				if (view != null && view.isShown() && text.contentEquals(view.getText())) {
					return listView.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** The first view of the screen that shows this text. */
	static View withText(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<>();
		// findViewsWithText matches text that contains the query, ignoring case, so the first hit
		// may be a longer text.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Throws IndexOutOfBoundsException if no view shows the text.
		return views.get(0);
	}

	/**
	 * Pops the oldest started intent, or null if none is queued.
	 */
	static Intent next() {
		return shadowOf(AppHost.app()).getNextStartedActivity();
	}

	static String target(Intent intent) {
		// Needs an explicit intent; one without a component would throw here.
		return intent.getComponent().getClassName();
	}

	static City selected(Intent intent) {
		return (City) intent.getSerializableExtra("SELECTED_CITY");
	}

	@Test
	public void aCityWithMagazinesOpensItsSplashWithTheNewestIssueAndItsButtons() throws Exception {
		// The city button inside Berlin's row opens the splash because Berlin has magazines.
		row(cityList(), "Berlin").findViewById(R.id.city_list_item_wrap_city_button).performClick();
		Activity splash = AppHost.follow();

		assertTrue(splash instanceof MagazineTeaserActivity);
		assertEquals("Berlin", selected(splash.getIntent()).name);
		assertTrue(AppHost.idleUntil(() -> splash.findViewById(R.id.city_home_wrap).isShown()));
		// Checks the issue title and three number texts on the splash.
		assertTrue(AppHost.texts(splash).containsAll(Arrays.asList("Sommer an der Spree", "5", "2", "1")));
		// The cast requires the background to be a plain ColorDrawable, and its ARGB value must
		// match exactly.
		assertEquals(0xFF0077C8, ((ColorDrawable) splash.findViewById(R.id.magazineRelativeLayout).getBackground()).getColor());
		assertNotNull(((ImageView) splash.findViewById(R.id.backgroundImageView)).getDrawable());

		((View) splash.findViewById(R.id.spotCounttextView).getParent()).performClick();
		assertEquals(CityHomeActivity.class.getName(), target(next()));
		splash.findViewById(R.id.magazineRelativeLayout).performClick();
		Intent magazine = next();
		assertEquals(MagazineActivity.class.getName(), target(magazine));
		// Per MagazineActivityTest's sample, issue id 2 (05/2015) is the newest of Berlin's three.
		assertEquals(2L, magazine.getLongExtra("magazineId", 0));
		withText(splash, splash.getString(R.string.label_wifi)).performClick();
		assertEquals(WifiActivity.class.getName(), target(next()));
	}

	@Test
	public void aSplashWhoseMagazinesCannotLoadSaysNoConnectionInsteadOfTheProgressDialog() throws Exception {
		// The city is fetched before the file is deleted, so the list itself still loads.
		City berlin = city(1);
		// Without magazines.json, the splash's magazine load fails.
		assertTrue(new File(server.copyOfData(), "cities/1/magazines.json").delete());
		Activity splash = AppHost.start(new Intent(AppHost.app(), MagazineTeaserActivity.class).putExtra("SELECTED_CITY", berlin));
		assertTrue(AppHost.idleUntil(() -> CityHomeTest.noConnectionInsteadOfProgress(splash)));
	}

	@Test
	public void aCityWithoutMagazinesOpensItsHomeTheWifiButtonTheCitysWifiAndWithoutAConnectionOnlyAToast() throws Exception {
		Activity list = cityList();
		// Potsdam has no magazines, so its button opens the city home directly instead of the
		// splash.
		row(list, "Potsdam").findViewById(R.id.city_list_item_wrap_city_button).performClick();
		Intent home = next();
		assertEquals(CityHomeActivity.class.getName(), target(home));
		assertEquals("Potsdam", selected(home).name);
		// A city without Wi-Fi hides the button in its row, while Berlin's shows an icon and opens
		// WifiActivity.
		assertEquals(View.GONE, row(list, "Potsdam").findViewById(R.id.button_wifi).getVisibility());
		ImageView wifi = (ImageView) row(list, "Berlin").findViewById(R.id.button_wifi);
		assertNotNull(wifi.getDrawable());
		wifi.performClick();
		Intent hotspots = next();
		assertEquals(WifiActivity.class.getName(), target(hotspots));
		assertEquals("Berlin", selected(hotspots).name);

		ConnectivityManager manager = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks every network the shadow ConnectivityManager reports as disconnected.
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		row(list, "Berlin").findViewById(R.id.city_list_item_wrap_city_button).performClick();
		// With no connection, the click starts nothing and only shows the no-connection toast.
		assertNull(next());
		assertEquals(list.getString(R.string.no_connection_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoPagesOpenInTheBrowserAPullDownloadsThemAgainAndCachedPagesShowTheHtmlTheAppBundles() throws Exception {
		Activity list = cityList();
		// Three info pages, three outcomes: Impressum with an inline body, Datenschutz by URL, and
		// Nutzungsbedingungen that opens nothing and only toasts its title.
		info(list, "Impressum");
		Intent imprint = next();
		assertEquals(BrowserActivity.class.getName(), target(imprint));
		assertEquals("Impressum", imprint.getStringExtra("BROWSER_TITLE"));
		assertTrue(imprint.getStringExtra("BROWSER_BODY").contains("Beispielverlag"));
		info(list, "Datenschutz");
		assertEquals("http://localhost/html/info/15.html", next().getStringExtra("BROWSER_URL"));
		info(list, "Nutzungsbedingungen");
		assertNull(next());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Nutzungsbedingungen"));

		Path pages = server.copyOfData().toPath().resolve("info_pages.json");
		// Renames the page in the served data, so the row "AGB" can only appear if the refresh
		// downloads the list again.
		Files.writeString(pages, Files.readString(pages).replace("Nutzungsbedingungen", "AGB"));
		long now = SystemClock.uptimeMillis();
		View refresh = list.findViewById(R.id.refresh_list);
		// A pull gesture: down at y=10 and up at y=300, 300 ms later at the same x, with both
		// events sharing the down time.
		refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 50, 300, 0));
		assertTrue(AppHost.idleUntil(() -> row(list, "AGB") != null));

		// A second list activity shows the pages kept from the refresh.
		Activity again = AppHost.start(new Intent(AppHost.app(), CityListActivity.class));
		// Waits until the row is backed by an InfoPage with a body.
		assertTrue(AppHost.idleUntil(() -> body(again, "Datenschutz") != null));
		info(again, "Datenschutz");
		assertTrue(next().getStringExtra("BROWSER_BODY").contains("Privacy Policy"));
		// The renamed page opens by its new title with a body containing "Terms of Use".
		info(again, "AGB");
		assertTrue(next().getStringExtra("BROWSER_BODY").contains("Terms of Use"));
	}

	static void info(Activity list, String title) {
		// Clicks the info label, which the matching row must contain.
		row(list, title).findViewById(R.id.city_list_item_wrap_info).performClick();
	}

	/** The body of the info page the list shows under this title. */
	static String body(Activity list, String title) {
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		View row = row(list, title);
		// Maps the found row back to its adapter item; null if no row shows the title.
		Object item = row == null ? null : listView.getItemAtPosition(listView.getPositionForView(row));
		// Assumes the item is a CityListItem wrapping an InfoPage, so the title must be an info
		// page's, not a city's.
		return item == null ? null : ((InfoPage) ((CityListItem) item).getDataObject()).body;
	}
}
