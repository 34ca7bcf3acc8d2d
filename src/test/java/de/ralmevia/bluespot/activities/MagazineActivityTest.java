/*
 * Robolectric tests for MagazineActivity, reached by openMagazine as a user would: app start, city
 * list, Berlin's splash, magazine button. Issues are pages of a ViewPager. page() finds the
 * current page's view through its fragment tag, tiles() collects the MagazineTileViews under a
 * view depth-first, and showIssue moves to a page and waits for its tiles. The tests check paging,
 * tile and button intents, the tab bar start, the analytics screen name after the data is edited,
 * the reload after a like, an adapter whose pages are reordered, and a TextBlockView redrawn after
 * its title changes.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.Tracker;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.MagazinePagerAdapter;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.widgets.MagazineTileView;
import de.ralmevia.bluespot.widgets.TextBlockView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sample city Berlin has three issues, served unsorted: 03/2015 (id 1), 05/2015 (id 2), 04/2015 (id 3). */
@RunWith(RobolectricTestRunner.class)
public class MagazineActivityTest {

	/**
	 * Tests edit cities/1/magazines.json through copyOfData().
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void fromTheCitySplashTheIssuesArePagedWithTheirTilesWhichOpenArticlesAndTheIssueList() throws Exception {
		MagazineActivity magazine = openMagazine().get();
		ViewPager pager = magazine.findViewById(R.id.pager);

		assertEquals(3, pager.getAdapter().getCount());
		// Served order is id 1, id 2, id 3; index 1 is id 2 (05/2015), the newest and the splash's
		// issue.
		assertEquals(1, pager.getCurrentItem());
		// Index 0 is issue id 1, whose page shows two tiles.
		List<MagazineTileView> tiles = showIssue(magazine, 0);
		assertEquals(2, tiles.size());
		assertTrue(AppHost.idleUntil(() -> image(tiles.get(0)) && image(tiles.get(1))));

		tiles.get(1).performClick();
		Intent article = nextStarted();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(12, article.getLongExtra("articleId", 0));
		// The article intent carries the article id 12 and the whole Magazine, here issue 1.
		assertEquals(Long.valueOf(1), ((Magazine) article.getSerializableExtra("magazine")).id);

		issueButton(page(magazine)).performClick();
		assertEquals(MagazineListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void fromTheTabBarTheNewestIssueOpens() throws Exception {
		openMagazine().get().findViewById(R.id.tabbar_wrap_magazine).performClick();
		MagazineActivity fromTab = (MagazineActivity) AppHost.follow();
		ViewPager pager = fromTab.findViewById(R.id.pager);

		assertTrue(AppHost.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3));
		// From the tab bar, the pager must also settle on index 1, the newest issue.
		assertTrue(AppHost.idleUntil(() -> pager.getCurrentItem() == 1));
	}

	@Test
	public void fromTheTabBarANewestIssueListedFirstIsTheOneReported() throws Exception {
		MagazineActivity magazine = openMagazine().get();
		Path issues = server.copyOfData().toPath().resolve("cities/1/magazines.json");
		// Issue 1, served first, becomes 06/2015 and so the newest, before the tab bar reloads the
		// list.
		Files.writeString(issues, Files.readString(issues).replace("03/2015", "06/2015"));
		magazine.findViewById(R.id.tabbar_wrap_magazine).performClick();
		AppHost.follow();

		Tracker tracker = BluespotApp.getGaTracker();
		// Reads the tracker's private mHits by reflection; the stream below runs while holding the
		// tracker's monitor.
		List<Map<String, String>> hits = ReflectionHelpers.getField(tracker, "mHits");
		assertTrue(AppHost.idleUntil(() -> {
			synchronized (tracker) {
				// Passes once any hit carries the expected screen name for Berlin's magazine table
				// of contents.
				return hits.stream().anyMatch(hit -> "city/mag/Berlin/Frühling in Berlin/toc".equals(hit.get(Fields.SCREEN_NAME)));
			}
		}));
	}

	@Test
	public void afterALikeTheMagazineReloadsSoTheArticleOpensWithTheNewCount() throws Exception {
		ActivityController<MagazineActivity> controller = openMagazine();
		MagazineActivity magazine = controller.get();
		showIssue(magazine, 0).get(0).performClick();
		ArticleActivity article = (ArticleActivity) AppHost.start(nextStarted());
		// Pausing the magazine lets the later resume act as a return from the article.
		controller.pause();
		page(article).findViewById(R.id.button_like).performClick();
		BluespotApp app = (BluespotApp) magazine.getApplication();
		// A like on the article sets the app's force-update flag.
		assertTrue(AppHost.idleUntil(app::isForceMagazineUpdate));
		article.finish();

		ViewPager pager = magazine.findViewById(R.id.pager);
		PagerAdapter before = pager.getAdapter();
		controller.resume();
		// Resume clears the flag at once, and the pager later gets a new adapter, checked by
		// identity against the old one.
		assertFalse(app.isForceMagazineUpdate());
		assertTrue(AppHost.idleUntil(() -> pager.getAdapter() != before));
		showIssue(magazine, 0).get(0).performClick();
		Magazine sent = (Magazine) nextStarted().getSerializableExtra("magazine");
		// The reloaded issue sends article 11 with 4 likes and the liked flag set.
		assertEquals(4, sent.getArticleById(11).likesCount);
		assertTrue(sent.getArticleById(11).liked);
	}

	@Test
	public void anIssueInsertedBeforeTheShownOnesOnAReloadShowsItsOwnTiles() throws Exception {
		MagazineActivity magazine = openMagazine().get();
		ViewPager pager = magazine.findViewById(R.id.pager);
		MagazinePagerAdapter shown = (MagazinePagerAdapter) pager.getAdapter();
		// New adapter with the old pages in order 2, 0, 1. Index 0 now holds old page 2, issue id
		// 3 (04/2015), so its first tile must send magazine 3, not the issue that was at index 0.
		MagazinePagerAdapter reloaded = new MagazinePagerAdapter(magazine.getSupportFragmentManager());
		reloaded.addPage(shown.getPage(2));
		reloaded.addPage(shown.getPage(0));
		reloaded.addPage(shown.getPage(1));
		pager.setAdapter(reloaded);

		showIssue(magazine, 0).get(0).performClick();
		assertEquals(Long.valueOf(3), ((Magazine) nextStarted().getSerializableExtra("magazine")).id);
	}

	@Test
	public void aTileTextChangedAfterLayoutDrawsTheNewText() {
		// A small tile text block 320 pixels wide, laid out once with "Spree".
		TextBlockView text = new TextBlockView(RuntimeEnvironment.getApplication(), MagazineTileView.TileType.Small, 320);
		text.setTitle("Spree");
		text.layout(0, 0, 320, 320);
		text.setTitle("Havel");
		List<String> drawn = new ArrayList<>();
		// An anonymous Canvas records each drawText line instead of drawing it.
		text.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String line, float x, float y, Paint paint) {
				drawn.add(line);
			}
		});
		// Only the new title is drawn: one line, "Havel".
		assertEquals(List.of("Havel"), drawn);
	}

	/** From the app's start: the city list, Berlin's splash, its magazine (at the splash's issue, the newest). */
	public static ActivityController<MagazineActivity> openMagazine() throws Exception {
		AppHost.launch();
		Activity list = AppHost.follow();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("Berlin")));
		// The "Berlin" text itself is not assumed clickable, so clickText climbs to a clickable
		// parent.
		clickText(list.getWindow().getDecorView(), "Berlin");
		Activity splash = AppHost.follow();
		assertTrue(AppHost.idleUntil(() -> splash.findViewById(R.id.city_home_wrap).getVisibility() == View.VISIBLE));
		splash.findViewById(R.id.magazineRelativeLayout).performClick();
		// Built from the intent the splash started, so callers get a controller for lifecycle
		// steps.
		ActivityController<MagazineActivity> controller = Robolectric.buildActivity(MagazineActivity.class, nextStarted()).setup();
		// Returns only once the current page exists and holds tiles.
		assertTrue(AppHost.idleUntil(() -> page(controller.get()) != null && !tiles(page(controller.get())).isEmpty()));
		return controller;
	}

	/** Swipes to the issue's page and gives its tiles. */
	public static List<MagazineTileView> showIssue(MagazineActivity magazine, int index) throws InterruptedException {
		((ViewPager) magazine.findViewById(R.id.pager)).setCurrentItem(index);
		// Waits for the new current page's fragment view and its tiles.
		assertTrue(AppHost.idleUntil(() -> page(magazine) != null && !tiles(page(magazine)).isEmpty()));
		return tiles(page(magazine));
	}

	public static Intent nextStarted() throws InterruptedException {
		// A one-element array lets the lambda store the intent it polled; a lambda cannot assign a
		// local variable.
		Intent[] next = new Intent[1];
		assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null));
		return next[0];
	}

	/** The view of the pager's current page (the support FragmentPagerAdapter tags each page's fragment with its item id). */
	public static View page(FragmentActivity activity) {
		ViewPager pager = activity.findViewById(R.id.pager);
		PagerAdapter adapter = pager.getAdapter();
		// Null when there is no adapter or it is empty; otherwise the adapter must be a
		// FragmentPagerAdapter, whose item id for the current position gives the tag.
		Fragment f = adapter == null || adapter.getCount() == 0 ? null : activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + ((FragmentPagerAdapter) adapter).getItemId(pager.getCurrentItem()));
		return f == null ? null : f.getView();
	}

	public static List<MagazineTileView> tiles(View view) {
		List<MagazineTileView> tiles = new ArrayList<>();
		// A tile is returned as is, without searching its children.
		if (view instanceof MagazineTileView) {
			tiles.add((MagazineTileView) view);
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tiles.addAll(tiles(((ViewGroup) view).getChildAt(i)));
			}
		}
		return tiles;
	}

	static View issueButton(View page) {
		// The first ImageButton among the page's touchable views, or null if the page has none.
		for (View v : page.getTouchables()) {
			if (v instanceof ImageButton) {
				return v;
			}
		}
		return null;
	}

	private static boolean image(MagazineTileView tile) {
		// A tile's first child is taken as its ImageView; a drawable there means its image has
		// loaded.
		return ((ImageView) tile.getChildAt(0)).getDrawable() != null;
	}

	/** Clicks the nearest clickable view around the text, as a tap on it does. */
	static void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		// Climbs from the first view showing the text to the nearest clickable ancestor.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}
}
