/*
 * Robolectric tests for FavListActivity. fav() runs before each test: it stores three favourites
 * of Berlin with PersistentStorageHandler.saveFav, using a BluespotContext on a bare activity and
 * entities fetched through its DataHandler. The tests then open the list with the same intent. One
 * checks the order of the rows and the screens they open; the other unfaves the spot on its detail
 * screen while the list is stopped and checks the list after restart.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.Spot;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavListTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * Built in fav() and reused by both tests, so the stored favourites and the opened list share
	 * the same city.
	 */
	private Intent intent;

	/** Favourites of Berlin as the detail screens store them: a spot, a guide and an article. */
	@Before
	public void fav() {
		intent = SampleCity.intent(FavListActivity.class);
		// A bare set-up activity serves only as the context for BluespotContext and saveFav.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BluespotContext berlin = new BluespotContext(host);
		berlin.setSelectedCity((City) intent.getSerializableExtra("SELECTED_CITY"));
		DataHandler data = berlin.getDataHandler();
		// Spot 105 of city 1; its id is also passed on its own as the second argument.
		PersistentStorageHandler.saveFav(host, berlin, data.getSpot(1, 105), 105L, true);
		PersistentStorageHandler.saveFav(host, berlin, data.getGuide(1, 1), 1L, true);
		// The first article of city 1's first magazine; the first test expects its id, 11, in the
		// opened intent.
		Article article = data.getMagazines(1).get(0).articles.get(0);
		PersistentStorageHandler.saveFav(host, berlin, article, article.id, true);
	}

	@Test
	public void spotsGuidesAndArticlesShowInOneListAndOpenTheirScreens() throws Exception {
		ListView list = (ListView) AppHost.start(intent).findViewById(R.id.list_fav);

		// The list is expected as spot, guide, article, with each item cast to its entity type.
		assertEquals(Arrays.asList("Zoologischer Garten", "Kultur in Mitte", "Die Museumsinsel"), Arrays.asList(
				((Spot) list.getItemAtPosition(0)).name, ((Guide) list.getItemAtPosition(1)).name, ((Article) list.getItemAtPosition(2)).title));
		assertEquals(SpotDetailActivity.class.getName(), tap(list, 0).getComponent().getClassName());
		Intent guide = tap(list, 1);
		assertEquals(GuideDetailActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(1, guide.getLongExtra("ITEM_ID", 0));
		// Articles open with their id in the "articleId" extra.
		assertEquals(11, tap(list, 2).getLongExtra("articleId", 0));
	}

	@Test
	public void aSpotUnfavedOnItsScreenIsGoneOnReturn() throws Exception {
		// Built with a controller so the test can drive pause, stop, restart and resume itself.
		ActivityController<FavListActivity> favs = Robolectric.buildActivity(FavListActivity.class, intent).setup();
		ListView list = (ListView) favs.get().findViewById(R.id.list_fav);
		list.performItemClick(list.getChildAt(0), 0, 0);
		SpotDetailActivity spot = (SpotDetailActivity) AppHost.follow();
		assertTrue(AppHost.idleUntil(() -> spot.findViewById(R.id.spot_detail_layout).getVisibility() == View.VISIBLE));
		// Stops the list as leaving the screen does, before the spot is unfaved.
		favs.pause().stop();

		spot.findViewById(R.id.button_favorite).performClick();
		// After restart the list must drop the spot: three entries become two, with the guide
		// first.
		favs.restart().resume();
		AppHost.idleUntil(() -> true);
		assertEquals(2, list.getCount());
		assertTrue(list.getItemAtPosition(0) instanceof Guide);
	}

	private static Intent tap(ListView list, int position) throws InterruptedException {
		// Taps only after three rows are laid out; the wait's result is not asserted.
		AppHost.idleUntil(() -> list.getChildCount() == 3);
		list.performItemClick(list.getChildAt(position), position, 0);
		AppHost.idleUntil(() -> true);
		// Null if the tap started nothing.
		return shadowOf(AppHost.app()).getNextStartedActivity();
	}
}
