/*
 * Robolectric tests for GuideDetailActivity, opened through open() on guide 1 of SampleCity's
 * city, which waits until the guide's two spot rows are laid out. They check the texts and
 * distances, the description that expands and collapses, spot rows opening their detail, sharing
 * through a chooser, like and favourite states read from drawable resource ids, and the map with
 * one marker per spot. One test edits guides.json so reloads fail while likes still toggle.
 * Another changes a spot on its detail screen and checks that the guide's row shows the change
 * after a restart.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Guide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideDetailTest {

	/**
	 * Tests edit cities/1/guides.json through copyOfData().
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void showsTheGuideWithItsSpotsAndDistancesAndADescriptionThatOpensAndCloses() throws Exception {
		GuideDetailActivity guide = open().get();

		assertTrue(AppHost.texts(guide).containsAll(Arrays.asList("Kultur in Mitte", "Museumsinsel", "Fernsehturm")));
		// Distance of the first spot row, as the text of that row.
		assertEquals("0.7", ((TextView) row(guide, 0).findViewById(R.id.spot_distance_down)).getText().toString());
		TextView description = (TextView) guide.findViewById(R.id.guide_detail_description);
		assertEquals("Ein Spaziergang von der Museumsinsel zum Fernsehturm.", description.getText().toString());
		// Collapsed, the description shows at most 2 lines. A click on its parent sets
		// Integer.MAX_VALUE, and a second click sets 2 again.
		assertEquals(2, description.getMaxLines());
		((View) description.getParent()).performClick();
		assertEquals(Integer.MAX_VALUE, description.getMaxLines());
		((View) description.getParent()).performClick();
		assertEquals(2, description.getMaxLines());

		// The second row opens spot 103, the second id of the guide's spot list [101, 103].
		row(guide, 1).performClick();
		Activity spot = AppHost.follow();
		assertTrue(spot instanceof SpotDetailActivity);
		assertEquals(103, spot.getIntent().getLongExtra("ITEM_ID", 0));
	}

	@Test
	public void shareLikeFavouriteAndTheMapWithAllItsSpots() throws Exception {
		GuideDetailActivity guide = open().get();
		ImageButton like = (ImageButton) guide.findViewById(R.id.button_like);

		guide.findViewById(R.id.button_share).performClick();
		// Sharing starts a chooser; the share intent itself is in its EXTRA_INTENT.
		Intent share = shadowOf(AppHost.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I found this guide: http://localhost/guides/1", share.getStringExtra(Intent.EXTRA_TEXT));
		like.performClick();
		// The like state is read from the drawable's resource id; two clicks go from active back
		// to the plain icon.
		assertTrue(AppHost.idleUntil(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.bt_icon_like_active));
		like.performClick();
		assertTrue(AppHost.idleUntil(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.bt_icon_like));

		guide.findViewById(R.id.button_favorite).performClick();
		AppHost.idleUntil(() -> true);
		assertEquals(R.drawable.bt_icon_fav_active, shadowOf(((ImageButton) guide.findViewById(R.id.button_favorite)).getDrawable()).getCreatedFromResId());
		// The favourite is stored: the first stored Guide has this guide's name.
		assertEquals("Kultur in Mitte", PersistentStorageHandler.getFavList(guide, guide.getBluespotContext(), Guide.class).get(0).name);

		guide.findViewById(R.id.headerbar_top_right).performClick();
		SpotMapActivity map = (SpotMapActivity) AppHost.follow();
		// The guide has two spots, so the map must show two markers.
		assertEquals(2, SpotMapTest.markers(map).size());
	}

	@Test
	public void aLikeWhoseReloadFailsKeepsTheGuideSoItCanBeUnliked() throws Exception {
		GuideDetailActivity guide = open().get();
		ImageButton like = (ImageButton) guide.findViewById(R.id.button_like);
		// from now on the stand-in fails the guide's reload (a spot id it can't read), while likes go through
		Path guides = server.copyOfData().toPath().resolve("cities/1/guides.json");
		// replaceFirst takes a regex, so the brackets are escaped; only the first occurrence, the
		// guide's spot ids, is replaced with a list holding an empty string.
		Files.writeString(guides, Files.readString(guides).replaceFirst("\\[101, 103\\]", "[\"\"]"));

		// Both the like and the following unlike must show, although the reload after each fails.
		like.performClick();
		assertTrue(AppHost.idleUntil(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.bt_icon_like_active));
		like.performClick();
		assertTrue(AppHost.idleUntil(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.bt_icon_like));
	}

	@Test
	public void onReturnTheSpotRowsShowTheLikesAndFavouriteChangedMeanwhile() throws Exception {
		ActivityController<GuideDetailActivity> controller = open();
		GuideDetailActivity guide = controller.get();
		// One stop and restart cycle runs before the spot is opened.
		controller.pause().stop();
		controller.restart().resume();
		AppHost.idleUntil(() -> true);

		row(guide, 0).performClick();
		SpotDetailActivity spot = (SpotDetailActivity) AppHost.follow();
		assertTrue(AppHost.idleUntil(() -> spot.findViewById(R.id.spot_detail_layout).getVisibility() == View.VISIBLE));
		spot.findViewById(R.id.button_favorite).performClick();
		// Favourite and like are set on the spot's own screen; the wait on "13" confirms the like
		// count is shown there.
		spot.findViewById(R.id.button_like).performClick();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(spot).contains("13")));
		controller.pause().stop();
		// Restarting the guide must refresh its rows from the changed spot.
		controller.restart().resume();

		// The first row's like tag must read 13 and its favourite tag must be visible.
		assertTrue(AppHost.idleUntil(() -> "13".equals(((TextView) row(guide, 0).findViewById(R.id.spot_tag_like)).getText().toString())));
		assertEquals(View.VISIBLE, row(guide, 0).findViewById(R.id.spot_tag_fav).getVisibility());
	}

	private static ActivityController<GuideDetailActivity> open() throws Exception {
		ActivityController<GuideDetailActivity> controller =
				Robolectric.buildActivity(GuideDetailActivity.class, SampleCity.intent(GuideDetailActivity.class).putExtra("ITEM_ID", 1L)).setup();
		GuideDetailActivity guide = controller.get();
		// Two laid-out rows mean the guide and its spots are loaded.
		assertTrue(AppHost.idleUntil(() -> ((ListView) guide.findViewById(R.id.guide_detail_spots)).getChildCount() == 2));
		return controller;
	}

	private static View row(Activity guide, int position) {
		// Index of a laid-out child, not an adapter position; null if that child does not exist.
		return ((ListView) guide.findViewById(R.id.guide_detail_spots)).getChildAt(position);
	}
}
