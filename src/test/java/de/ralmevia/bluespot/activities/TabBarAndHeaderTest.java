/*
 * Checks the bottom tab bar and the header bar on the city screens. The first test taps each tab
 * on city 1's home screen in turn, reads the screen each tab asked to start and the city that went
 * with it, and then checks the tabs city 2 hides. The second test presses the header's back button
 * and its title on screens that finish. Navigation is checked through the next started intent,
 * using the helpers from CityPageTest.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;

import static de.ralmevia.bluespot.activities.CityPageTest.city;
import static de.ralmevia.bluespot.activities.CityPageTest.next;
import static de.ralmevia.bluespot.activities.CityPageTest.selected;
import static de.ralmevia.bluespot.activities.CityPageTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tab bar and the header bar's back and title. */
@RunWith(RobolectricTestRunner.class)
public class TabBarAndHeaderTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void theTabBarOpensEachTabsScreenForTheCityAndHidesTheTabsTheCityLacks() throws Exception {
		// City 1 is the one the assertions below expect to be named Berlin.
		Activity home = CityHomeTest.cityHome(city(1));
		// The tab ids and the expected screen classes are paired by index, so the two arrays must
		// keep the same order and length.
		int[] tabs = { R.id.tabbar_wrap_home, R.id.tabbar_wrap_nearby, R.id.tabbar_wrap_spots,
				R.id.tabbar_wrap_magazine, R.id.tabbar_wrap_wifi };
		Class<?>[] screens = { CityHomeActivity.class, SpotsNearbyListActivity.class, SpotsGuidesTabActivity.class,
				MagazineActivity.class, WifiActivity.class };
		Intent spots = null;
		for (int i = 0; i < tabs.length; i++) {
			// Each tab must be visible before it is clicked, because a hidden tab's click would
			// not count as the user's path.
			assertTrue(home.findViewById(tabs[i]).isShown());
			home.findViewById(tabs[i]).performClick();
			Intent intent = next();
			assertEquals(screens[i].getName(), target(intent));
			assertEquals("Berlin", selected(intent).name);
			// Index 2 is the spots tab. Its intent is kept so that its extras, including the
			// selected city, can seed the categories screen below.
			spots = i == 2 ? intent : spots;
		}

		// Starting the categories list from the spots tab's extras shows that the city label and
		// the tabs still work one screen deeper.
		Activity categories = AppHost.start(new Intent(AppHost.app(), SpotsCategoriesListActivity.class).putExtras(spots));
		assertEquals("Berlin", ((TextView) categories.findViewById(R.id.tabbar_label_spots)).getText().toString());
		categories.findViewById(R.id.tabbar_wrap_home).performClick();
		assertEquals(CityHomeActivity.class.getName(), target(next()));

		// City 2 lacks the magazine and Wi-Fi sections. Nearby is still checked so that the test
		// shows only those two tabs are hidden.
		Activity potsdam = CityHomeTest.cityHome(city(2));
		assertFalse(potsdam.findViewById(R.id.tabbar_wrap_magazine).isShown());
		assertFalse(potsdam.findViewById(R.id.tabbar_wrap_wifi).isShown());
		assertTrue(potsdam.findViewById(R.id.tabbar_wrap_nearby).isShown());
	}

	@Test
	public void backAndTitleCloseTheScreenAlsoWhereTheScreenHandlesMoreHeaderButtons() throws Exception {
		City berlin = city(1);
		// Both the back wrapper and the title are expected to close the screen, so each press gets
		// a fresh browser screen.
		for (int id : new int[] { R.id.headerbar_btn_back_wrap, R.id.headerbar_title }) {
			Activity browser = AppHost.start(new Intent(AppHost.app(), BrowserActivity.class)
					.putExtra("SELECTED_CITY", berlin).putExtra("BROWSER_BODY", "<p>Hallo</p>"));
			browser.findViewById(id).performClick();
			assertTrue(browser.isFinishing());
		}
		// The nearby list handles more header buttons of its own, and its back button must still
		// finish the screen.
		Activity nearby = AppHost.start(new Intent(AppHost.app(), SpotsNearbyListActivity.class)
				.putExtra("SELECTED_CITY", berlin));
		nearby.findViewById(R.id.headerbar_btn_back_wrap).performClick();
		assertTrue(nearby.isFinishing());
	}
}
