/*
 * Robolectric tests of the article screen, run against the local content server that
 * ContentServerRule starts fresh for each test. The first test opens an article from an issue tile
 * through the magazine screen and checks its paging, the loaded page and closing by the back
 * button. The second opens one article by id, as from favourites, and checks the favourite it
 * stores. loadedUrl reads the URL that the page's web view last loaded.
 */
package de.ralmevia.bluespot.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.helper.IntentHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.AppHost;

import static de.ralmevia.bluespot.activities.MagazineActivityTest.openMagazine;
import static de.ralmevia.bluespot.activities.MagazineActivityTest.page;
import static de.ralmevia.bluespot.activities.MagazineActivityTest.showIssue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

	private static final String PAGE = "http://localhost/magazines/1/articles/12/index.html";

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void aTileOpensEveryArticleOfItsIssueAtTheTappedOneWithThePageFromTheServerAndBackCloses() throws Exception {
		MagazineActivity magazine = openMagazine().get();
		// The tile at index 1 of the first shown issue, which leads to a pager of two articles
		// resting on item 1.
		showIssue(magazine, 0).get(1).performClick();
		ArticleActivity article = (ArticleActivity) AppHost.follow();
		ViewPager pager = article.findViewById(R.id.pager);

		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(PAGE, loadedUrl(article));

		page(article).findViewById(R.id.button_back).performClick();
		assertTrue(article.isFinishing());
	}

	@Test
	public void fromFavouritesASingleArticleOpensByIdAndItsFavouriteKeepsTheImage() throws Exception {
		MagazineActivity magazine = openMagazine().get();
		Bundle args = new Bundle();
		// Only an article id is passed, not an issue, and the pager then holds just that one
		// article.
		args.putLong("articleId", 12);
		IntentHelper.gotoIntent(magazine, magazine.getBluespotContext(), ArticleActivity.class, args);
		ArticleActivity article = (ArticleActivity) AppHost.follow();
		ViewPager pager = article.findViewById(R.id.pager);

		// Unlike the tile path, the adapter and page are not checked at once; the test idles until
		// both exist and requires that the wait succeeded.
		assertTrue(AppHost.idleUntil(() -> pager.getAdapter() != null && page(article) != null));
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(PAGE, loadedUrl(article));

		page(article).findViewById(R.id.button_favorite).performClick();
		List<Article> favs = PersistentStorageHandler.getFavList(article, article.getBluespotContext(), Article.class);
		assertEquals(1, favs.size());
		// The favourite keeps the tile image as a path relative to the server, and keeps the
		// issue's base URL separately.
		assertEquals("/tiles/12.png", favs.get(0).imageUrl);
		assertEquals("http://localhost/magazines/1/", favs.get(0).onlineBaseUrl);
	}

	static String loadedUrl(ArticleActivity article) {
		return shadowOf((WebView) page(article).findViewById(R.id.article_web_view)).getLastLoadedUrl();
	}
}
