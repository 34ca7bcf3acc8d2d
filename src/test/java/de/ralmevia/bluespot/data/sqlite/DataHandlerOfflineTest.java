/*
 * Reads city 2 from a sample offline package installed into external storage. It checks what the
 * home screen, spots, guides, magazines and info pages get from it, and how nearby and category
 * lists apply their filters. Setup marks storage as mounted before installing, sets the installed
 * city as selected and then switches to offline mode, so the context hands out the offline
 * handler.
 */
package de.ralmevia.bluespot.data.sqlite;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.activities.SampleCity;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.entities.CitySplash;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.helper.StorageHelper;
import de.ralmevia.bluespot.statics.Constants.REMOTE_IMAGE_TYPE;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What DataHandlerOffline reads from an installed package. */
@RunWith(RobolectricTestRunner.class)
public class DataHandlerOfflineTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	private DataHandlerOffline handler;

	@Before
	public void setUp() {
		// Installing the package needs external storage to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BluespotContext context = new BluespotContext(activity);
		context.setSelectedCity(SampleCity.install(activity, 2L));
		// The selected city must be set before offline mode, because the offline handler reads
		// that city's package.
		context.setModeOffline();
		handler = (DataHandlerOffline) context.getDataHandler();
	}

	private static List<String> names(List<Spot> spots) {
		List<String> names = new ArrayList<>();
		spots.forEach(s -> names.add(s.name));
		return names;
	}

	private List<String> nearby(boolean family, boolean access, Long district, String... tags) {
		// Every nearby query uses city 2, longitude 13.0 and latitude 52.4. The tags come in as
		// varargs, so no tags gives an empty list rather than null.
		return names(handler.getSpotNearby(2, family, access, Arrays.asList(tags), district, 13.0, 52.4));
	}

	@Test
	public void theCityHomeSpotsAndGuidesComeFromThePackage() {
		CitySplash home = handler.getCityHome(2);
		assertEquals(Arrays.asList("Offline Dom"), names(home.spots));
		assertEquals("Offline Tour", home.guides.get(0).name);
		assertEquals(1, home.guides.size());
		assertEquals(2, home.categories.size());
		assertEquals("Essen", home.filterCategories.get(0).name);
		assertEquals("Preis", home.tagCategories.get(0).category);
		assertEquals(Arrays.asList("Kunst"), home.tagCategories.get(1).tags);

		Spot dom = handler.getSpot(2, 1);
		// These tags are what let Dom alone pass the Kunst and Frei filter below.
		assertEquals(Arrays.asList("Kunst", "Frei"), dom.tagNames);
		assertEquals(Arrays.asList("501"), dom.images);
		assertTrue(dom.properties.contains("family_friendly"));
		Guide tour = handler.getGuide(2, 1);
		// The guide lists its spots in tour order, Park before Dom, and not in the order the home
		// screen uses.
		assertEquals(Arrays.asList("Offline Park", "Offline Dom"), names(tour.spots));
	}

	@Test
	public void nearbyAndCategoryListsListEachSpotOnceAndApplyEveryFilter() {
		// With no filters, all three spots come back, each listed only once.
		assertEquals(Arrays.asList("Offline Dom", "Offline Park", "Offline Bad"), nearby(false, false, null));
		// The first flag keeps only Dom and Bad, which also matches Dom's family_friendly property
		// above.
		assertEquals(Arrays.asList("Offline Dom", "Offline Bad"), nearby(true, false, null));
		// The second flag together with district 21 leaves only Park.
		assertEquals(Arrays.asList("Offline Park"), nearby(false, true, 21L));
		assertEquals(Arrays.asList("Offline Dom", "Offline Park"), nearby(false, false, null, "Kunst"));
		// Several tags must all match: Kunst alone gives Dom and Park, while Kunst and Frei gives
		// Dom only.
		assertEquals(Arrays.asList("Offline Dom"), nearby(false, false, null, "Kunst", "Frei"));
		// Filters combine. The second flag and the Kunst tag together leave Park alone.
		assertEquals(Arrays.asList("Offline Park"), nearby(false, true, null, "Kunst"));

		assertEquals(Arrays.asList("Offline Dom", "Offline Bad"),
				names(handler.getSpotsForCategory(2, 12, false, false, null, null, 13.0, 52.4)));
		assertEquals(Arrays.asList("Offline Dom"),
				names(handler.getSpotsForCategory(2, 11, false, false, Arrays.asList("Kunst", "Frei"), null, 13.0, 52.4)));
	}

	@Test
	public void magazinesInfoPagesAndImagesComeFromThePackage() throws Exception {
		Magazine magazine = handler.getMagazines(2).get(0);
		assertEquals("Sommer", magazine.topic);
		assertEquals(11L, magazine.magazineLayoutTiles.get(0).associatedArticleId);
		assertEquals("Offline Artikel", magazine.articles.get(0).title);
		assertEquals("magazines/1/articles/11/index.html", magazine.articles.get(0).pages.get(0).contentPath);

		List<InfoPage> pages = handler.getInfoPages(2);
		assertEquals("<p>Impressum offline</p>", pages.get(0).body);
		// The first info page has its body inline, so it has no content URL. The second has no
		// body and points to a file in the package.
		assertNull(pages.get(0).contentUrl);
		assertNull(pages.get(1).body);
		// The expected path is the offline directory, then info_pages/202, then the current
		// locale, then index.html.
		assertEquals("file://" + new StorageHelper(AppHost.app(), 2L).getOfflineDir() + "/info_pages/202/"
				+ DataHandlerOnlineBase.getLocale() + "/index.html", pages.get(1).contentUrl);

		// the package's 8x8 picture at assets/501/320x320.jpg
		assertEquals(8, ((BitmapDrawable) handler.downloadImage(REMOTE_IMAGE_TYPE.SPOT_LIST, "501")).getBitmap().getWidth());
	}
}
