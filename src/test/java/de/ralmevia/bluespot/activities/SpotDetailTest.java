/*
 * Drives SpotDetailActivity under Robolectric against the data that ContentServerRule serves. It
 * checks spot 105's texts, gallery and tags, and the distance that follows location fixes. It also
 * checks the call, web, share and public transport actions, likes, favourites and the map link,
 * and that a missing spot closes the screen. Most tests open the screen through open, which starts
 * it via AppHost and waits until spot_detail_layout is visible, so every check runs on a loaded
 * spot. SampleCity supplies city intents and location fixes, and the server's data copy can be
 * edited so later requests return changed data.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Spot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void showsTheSpotWithImagesLabelTagsInfoBlocksAndTheLiveDistance() throws Exception {
		SpotDetailActivity detail = open(105);

		List<String> texts = AppHost.texts(detail);
		// Texts are matched as a set, so their order on screen does not matter; multi-line values
		// such as the address and the tag list must appear as one text joined by a newline.
		assertTrue(texts.containsAll(Arrays.asList("Zoologischer Garten", "18", "Neu", "ADDRESS", "Hardenbergplatz 8\n10787 Berlin",
				"OPENING HOURS", "täglich 9-18 Uhr", "DESCRIPTION", "ACCESSIBILITY", "Breite Wege.", "WHEELCHAIR ACCESSIBILITY",
				"FAMILY FRIENDLY", "Streichelzoo.", "NATUR", "Park\nTiere")));
		// Spot 105 starts as no favourite, so both tag views are gone.
		assertEquals(View.GONE, detail.findViewById(R.id.spot_tag_fav).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.spot_tag_accessibility).getVisibility());
		// Two gallery items mean two images, and the indicator is shown along with them.
		assertEquals(2, ((Gallery) detail.findViewById(R.id.spot_detail_image)).getAdapter().getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.indicator).getVisibility());

		// 0.001 degrees north of the spot is about 111 m, since one degree of latitude is about
		// 111 km; 0.02 degrees gives about 2224 m, shown as 2.2 km. The texts are read again after
		// each fix, so the distance must update live.
		SampleCity.locate(52.5079 + 0.001, 13.3377);
		assertTrue(AppHost.texts(detail).contains("111 m"));
		SampleCity.locate(52.5079 + 0.02, 13.3377);
		assertTrue(AppHost.texts(detail).contains("2.2 km"));
	}

	@Test
	public void callWebShareAndPublicTransportOpenTheirScreens() throws Exception {
		// public transport planning is offered for city #8 only: Berlin's data served as city 8
		Path data = server.copyOfData().toPath();
		// replaceFirst changes only the first id 1 in the city list, and the city's folder is
		// moved with it, so its files are found under the new id.
		Files.writeString(data.resolve("cities.json"), Files.readString(data.resolve("cities.json")).replaceFirst("\"id\": 1,", "\"id\": 8,"));
		Files.move(data.resolve("cities/1"), data.resolve("cities/8"));
		// This fix is what the public transport page receives as lat, checked below by its first
		// seven characters.
		SampleCity.locate(52.5169, 13.4019);
		SpotDetailActivity detail = open(SampleCity.intent(SpotDetailActivity.class, 8).putExtra("ITEM_ID", 105L));

		detail.findViewById(R.id.button_call).performClick();
		// Started intents are taken off the application's queue in order, so each check must
		// follow its own click.
		Intent call = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals(Uri.parse("tel:+49 30 000005"), call.getData());
		detail.findViewById(R.id.button_web).performClick();
		assertEquals(Uri.parse("http://localhost/"), shadowOf(AppHost.app()).getNextStartedActivity().getData());
		detail.findViewById(R.id.button_share).performClick();
		// The share intent comes wrapped in a chooser, so the text is read from the chooser's
		// EXTRA_INTENT.
		Intent share = shadowOf(AppHost.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I found this spot: http://localhost/pois/105", share.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(detail.findViewById(R.id.button_public_transport).isEnabled());
		detail.findViewById(R.id.button_public_transport).performClick();
		Activity browser = AppHost.follow();
		assertTrue(browser instanceof BrowserActivity);
		Uri page = Uri.parse(shadowOf((android.webkit.WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("/api/cities/8/pois/105/public_transportation.html", page.getPath());
		assertEquals("52.5169", page.getQueryParameter("lat").substring(0, 7));
	}

	@Test
	public void likeAndUnlikeFollowTheStandInAndTheFavouriteIsKeptForTheCity() throws Exception {
		SpotDetailActivity detail = open(105);
		ImageButton like = (ImageButton) detail.findViewById(R.id.button_like);

		like.performClick();
		// The like count goes from 18 to 19 and back, and the button's drawable switches between
		// the active and plain icon; idleUntil waits because the count changes only after a
		// request.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(detail).contains("19")));
		assertEquals(R.drawable.bt_icon_like_active, shadowOf(like.getDrawable()).getCreatedFromResId());
		like.performClick();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(detail).contains("18")));
		assertEquals(R.drawable.bt_icon_like, shadowOf(like.getDrawable()).getCreatedFromResId());

		detail.findViewById(R.id.button_favorite).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.spot_tag_fav).getVisibility());
		// The favourite is stored for the current city: city 2's list, read with a null context,
		// stays empty.
		List<Spot> favs = PersistentStorageHandler.getFavList(detail, detail.getBluespotContext(), Spot.class);
		assertEquals(Long.valueOf(105), favs.get(0).id);
		assertTrue(PersistentStorageHandler.getFavList(detail, null, Spot.class, 2L).isEmpty());
		detail.findViewById(R.id.button_favorite).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.spot_tag_fav).getVisibility());
		assertTrue(PersistentStorageHandler.getFavList(detail, detail.getBluespotContext(), Spot.class).isEmpty());

		// The header's right button opens the map with this one spot as its only marker and the
		// route button shown.
		detail.findViewById(R.id.headerbar_top_right).performClick();
		SpotMapActivity map = (SpotMapActivity) AppHost.follow();
		assertEquals(1, SpotMapTest.markers(map).size());
		assertEquals(View.VISIBLE, map.findViewById(R.id.headerbar_btn_route).getVisibility());
	}

	@Test
	public void aLikeWhoseReloadFailsKeepsTheSpotSoItCanBeUnliked() throws Exception {
		SpotDetailActivity detail = open(105);
		// from now on the stand-in fails the spot's reload (an id it can't read), while likes go through
		Path pois = server.copyOfData().toPath().resolve("cities/1/pois.json");
		// Only the first id 105 gets the inserted field, so the edit touches this spot's entry
		// alone.
		Files.writeString(pois, Files.readString(pois).replaceFirst("\"id\": 105,", "\"id\": 105, \"pois\": [\"\"],"));

		detail.findViewById(R.id.button_like).performClick();
		// Both clicks must change the count, so a failed reload after the first like must still
		// leave the spot on screen.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(detail).contains("19")));
		detail.findViewById(R.id.button_like).performClick();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(detail).contains("18")));
	}

	@Test
	public void anotherCityKeepsThePublicTransportButtonOffAndAMissingSpotGoesBack() throws Exception {
		// Potsdam, city 2, with spot 201: the layout loads, but public transport stays disabled
		// because this is not city 8.
		Activity potsdam = AppHost.start(SampleCity.intent(SpotDetailActivity.class, 2).putExtra("ITEM_ID", 201L));
		assertTrue(AppHost.idleUntil(() -> potsdam.findViewById(R.id.spot_detail_layout).getVisibility() == View.VISIBLE));
		assertFalse(potsdam.findViewById(R.id.button_public_transport).isEnabled());

		// Id 999 is not in the data, so the screen shows a toast and finishes; open is not used
		// here because it would wait for a layout that never shows.
		Activity missing = SampleCity.start(SpotDetailActivity.class, "ITEM_ID", 999L);
		assertTrue(AppHost.idleUntil(missing::isFinishing));
		assertEquals("Spot could not be loaded.", ShadowToast.getTextOfLatestToast());
	}

	private static SpotDetailActivity open(long spotId) throws Exception {
		// Opens the spot in the city that SampleCity.intent picks when it is given no city id.
		return open(SampleCity.intent(SpotDetailActivity.class).putExtra("ITEM_ID", spotId));
	}

	private static SpotDetailActivity open(Intent intent) throws Exception {
		SpotDetailActivity detail = (SpotDetailActivity) AppHost.start(intent);
		// A visible layout is the sign the spot has loaded; the assert fails the test if it never
		// appears.
		assertTrue(AppHost.idleUntil(() -> detail.findViewById(R.id.spot_detail_layout).getVisibility() == View.VISIBLE));
		return detail;
	}
}
