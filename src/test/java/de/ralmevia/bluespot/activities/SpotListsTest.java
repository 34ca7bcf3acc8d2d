/*
 * Checks the spot list screens under Robolectric against the served data. It covers the tab host
 * and its header buttons, the category grid and the tile list it opens, and a smart category's
 * one-column list with distances. It also covers the filter and sort dialogs, the nearby list that
 * waits for a first fix, and the map each list hands its spots to. names reads the spots an
 * adapter holds once it has one, and openFilter and sortBy press the header's left and right
 * buttons. choose taps an entry of the newest choice dialog by its label; all dialogs are found
 * through ShadowAlertDialog, so each helper acts on whichever dialog opened last.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.Spot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotListsTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void headerButtonsSwitchTheSpotsFavouritesAndGuidesTabs() throws Exception {
		SpotsGuidesTabActivity tabs = (SpotsGuidesTabActivity) AppHost.start(SampleCity.intent(SpotsGuidesTabActivity.class));
		// Tab contents are checked through the intents they were declared with, not through
		// running activities.
		ShadowTabHost host = shadowOf(tabs.getTabHost());

		assertEquals(SpotsCategoriesListActivity.class.getName(), content(host, "spots").getComponent().getClassName());
		assertEquals(FavListActivity.class.getName(), content(host, "favs").getComponent().getClassName());
		assertEquals(GuidesListActivity.class.getName(), content(host, "guides").getComponent().getClassName());
		// The favourites tab must receive the selected city as an extra.
		assertTrue(content(host, "favs").hasExtra("SELECTED_CITY"));
		assertEquals("spots", tabs.getTabHost().getCurrentTabTag());
		// The left header button starts out selected with the spots tab; each click moves the
		// selection and the current tab together.
		assertTrue(tabs.findViewById(R.id.headerbar_btn_left).isSelected());

		tabs.findViewById(R.id.headerbar_btn_center).performClick();
		assertEquals("favs", tabs.getTabHost().getCurrentTabTag());
		assertTrue(tabs.findViewById(R.id.headerbar_btn_center).isSelected());
		assertFalse(tabs.findViewById(R.id.headerbar_btn_left).isSelected());
		tabs.findViewById(R.id.headerbar_btn_right).performClick();
		assertEquals("guides", tabs.getTabHost().getCurrentTabTag());
		tabs.findViewById(R.id.headerbar_btn_left).performClick();
		assertEquals("spots", tabs.getTabHost().getCurrentTabTag());
		assertFalse(tabs.findViewById(R.id.headerbar_btn_right).isSelected());
	}

	@Test
	public void categoriesShowTheFilterCategoriesAndATapListsTheirSpotsAsTiles() throws Exception {
		SpotsGuidesTabActivity tabs = (SpotsGuidesTabActivity) AppHost.start(SampleCity.intent(SpotsGuidesTabActivity.class));
		// The spots tab is started on its own from its tab intent.
		Activity categories = AppHost.start(content(shadowOf(tabs.getTabHost()), "spots"));
		GridView grid = (GridView) categories.findViewById(android.R.id.list);
		// Two children means the two filter categories; Top-Tipps, the smart category opened below
		// with id 14, is not among them.
		assertTrue(AppHost.idleUntil(() -> grid.getChildCount() == 2));
		List<String> texts = AppHost.texts(categories);
		assertTrue(texts.containsAll(Arrays.asList("Sehenswürdigkeiten", "Parks")));
		assertFalse(texts.contains("Top-Tipps"));

		// Tapping the first tile opens its spots in a two-column tile grid with the category name
		// in the header.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity list = AppHost.follow();
		assertTrue(list instanceof SpotListActivity);
		assertEquals(Arrays.asList("Museumsinsel", "Fernsehturm", "East Side Gallery"), names(list));
		assertEquals(2, ((GridView) list.findViewById(android.R.id.list)).getNumColumns());
		assertTrue(AppHost.texts(list).contains("Sehenswürdigkeiten"));
	}

	@Test
	public void aSmartCategoryListsItsSpotsInOneColumnWithTheirDistance() throws Exception {
		// The fix is at Zoologischer Garten's coordinates, so that spot shows 0 m and Fernsehturm
		// 5.1 km, each value on a separate line from its unit.
		SampleCity.locate(52.5079, 13.3377);
		Intent intent = SampleCity.intent(SpotListActivity.class).putExtra("ITEM_ID", 14L)
				.putExtra("ITEM_NAME", "Top-Tipps").putExtra("IS_SMART_CATEGORY", true);
		Activity list = AppHost.start(intent);

		assertEquals(Arrays.asList("Fernsehturm", "Zoologischer Garten"), names(list));
		assertEquals(1, ((GridView) list.findViewById(android.R.id.list)).getNumColumns());
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).containsAll(Arrays.asList("5.1\nkm", "0\nm"))));
	}

	@Test
	public void filterDialogReloadsTheListWithTheChosenFiltersAndResetClearsThem() throws Exception {
		Activity categories = AppHost.start(SampleCity.intent(SpotsCategoriesListActivity.class));
		GridView grid = (GridView) categories.findViewById(android.R.id.list);
		assertTrue(AppHost.idleUntil(() -> grid.getChildCount() == 2));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity list = AppHost.follow();
		// Three spots before any filter; each accepted filter narrows this same list.
		assertEquals(3, names(list).size());

		AlertDialog filter = openFilter(list);
		// The district row opens a choice dialog; choose picks Mitte, and the filter dialog then
		// shows that choice.
		filter.findViewById(R.id.spot_filter_district).performClick();
		choose("Mitte");
		assertTrue(AppHost.texts(filter.getWindow().getDecorView()).contains("Mitte"));
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(() -> names(list).equals(Arrays.asList("Museumsinsel", "Fernsehturm"))));

		filter = openFilter(list);
		View tagRow = filter.findViewById(R.id.spot_filter_tag);
		// The tag row carries Kultur as its view tag.
		assertEquals("Kultur", tagRow.getTag());
		tagRow.performClick();
		choose("Museum");
		// The dialog keeps the earlier district, so the filters add up: Mitte and Museum leave
		// only Museumsinsel.
		assertTrue(AppHost.texts(filter.getWindow().getDecorView()).containsAll(Arrays.asList("Mitte", "Museum")));
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(() -> names(list).equals(Arrays.asList("Museumsinsel"))));

		filter = openFilter(list);
		filter.findViewById(R.id.spot_filter_family_friendly).performClick();
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Adding family friendly leaves no spot; names returns an empty list once the adapter
		// exists.
		assertTrue(AppHost.idleUntil(() -> names(list).isEmpty()));

		// The negative button clears the filters and brings back all three spots.
		openFilter(list).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(AppHost.idleUntil(() -> names(list).size() == 3));
	}

	@Test
	public void aCityWithoutDistrictsOffersAnEmptyDistrictChoice() throws Exception {
		Intent intent = SampleCity.intent(SpotListActivity.class).putExtra("ITEM_ID", 11L);
		City city = (City) intent.getSerializableExtra("SELECTED_CITY");
		city.districts = null;
		// The changed city is put back into the intent so the screen receives a city whose
		// districts are null.
		Activity list = AppHost.start(intent.putExtra("SELECTED_CITY", city));
		AlertDialog filter = openFilter(list);
		filter.findViewById(R.id.spot_filter_district).performClick();

		// Null districts give a choice dialog with zero items rather than an error.
		assertEquals(0, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void sortDialogOrdersByNameLikesAndDistanceAndTheMapGetsTheListsSpots() throws Exception {
		SampleCity.locate(52.5050, 13.4397);
		Activity list = SampleCity.start(SpotListActivity.class, "ITEM_ID", 11L);
		// Called once to wait for the first load before any sort.
		names(list);

		sortBy(list, "Name (A to Z)");
		assertEquals(Arrays.asList("East Side Gallery", "Fernsehturm", "Museumsinsel"), names(list));
		sortBy(list, "Popularity");
		assertEquals(Arrays.asList("Fernsehturm", "East Side Gallery", "Museumsinsel"), names(list));
		// The fix changes before the distance sort, and the new order shows the sort uses the
		// latest fix.
		SampleCity.locate(52.5169, 13.4019);
		sortBy(list, "Distance");
		assertEquals(Arrays.asList("Museumsinsel", "Fernsehturm", "East Side Gallery"), names(list));

		list.findViewById(R.id.headerbar_top_right).performClick();
		SpotMapActivity map = (SpotMapActivity) AppHost.follow();
		// Three spot markers plus one for the own position, since a fix is set.
		assertEquals(3 + 1, SpotMapTest.markers(map).size());
	}

	@Test
	public void nearbyWaitsForTheFirstFixThenListsTheNearestFirstWithFilterAndMap() throws Exception {
		Activity nearby = AppHost.start(SampleCity.intent(SpotsNearbyListActivity.class));
		// The half-second sleep and an idle round give the screen time to load; without a fix it
		// must still have no adapter.
		Thread.sleep(500);
		AppHost.idleUntil(() -> true);
		assertNull(((ListView) nearby.findViewById(android.R.id.list)).getAdapter());

		SampleCity.locate(52.5079, 13.3377);
		// The first fix starts the load: five spots, nearest first, the first one at 0 m.
		assertTrue(AppHost.idleUntil(() -> names(nearby).size() == 5));
		assertEquals(Arrays.asList("Zoologischer Garten", "Tiergarten"), names(nearby).subList(0, 2));
		assertTrue(AppHost.texts(nearby).contains("0\nm"));

		AlertDialog filter = openFilter(nearby);
		filter.findViewById(R.id.spot_filter_accessibility).performClick();
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The accessibility filter leaves three spots, still ordered by distance.
		assertTrue(AppHost.idleUntil(() -> names(nearby).equals(Arrays.asList("Tiergarten", "Museumsinsel", "East Side Gallery"))));

		nearby.findViewById(R.id.headerbar_top_right).performClick();
		SpotMapActivity map = (SpotMapActivity) AppHost.follow();
		assertEquals(3 + 1, SpotMapTest.markers(map).size());
	}

	private static Intent content(ShadowTabHost host, String tag) {
		return shadowOf(host.getSpecByTag(tag)).getContentAsIntent();
	}

	/** The names of the spots the list shows, once it shows any. */
	private static List<String> names(Activity screen) {
		AbsListView view = (AbsListView) screen.findViewById(android.R.id.list);
		try {
			// An interruption is rethrown as AssertionError, so names needs no throws clause and
			// can be used inside idleUntil conditions.
			AppHost.idleUntil(() -> view.getAdapter() != null);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		List<String> names = new ArrayList<>();
		// Every adapter item is cast to Spot to read its name.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			names.add(((Spot) view.getAdapter().getItem(i)).name);
		}
		return names;
	}

	private static AlertDialog openFilter(Activity list) {
		list.findViewById(R.id.headerbar_btn_left).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void sortBy(Activity list, String label) throws InterruptedException {
		list.findViewById(R.id.headerbar_btn_right).performClick();
		choose(label);
		AppHost.idleUntil(() -> true);
	}

	/** Taps the item of the latest choice dialog with the given label. */
	private static void choose(String label) {
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		// indexOf needs the exact label text among the dialog's items.
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(label));
	}
}
