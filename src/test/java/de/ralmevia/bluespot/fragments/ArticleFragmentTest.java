/*
 * Tests article 12 of the sample magazine as opened from the magazine screen. The tests cover
 * sharing, liking through the server, local favourites, the top bar colours while scrolling, and
 * the handling of bluespot: links. openArticle must run first in each test because it sets the
 * shared article and page fields. Results are read from the next started intent, from the drawable
 * resource an image view was created from, and from the server's copy of the article, which is
 * reloaded through the data handler.
 */
package de.ralmevia.bluespot.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.ArticleActivity;
import de.ralmevia.bluespot.activities.BrowserActivity;
import de.ralmevia.bluespot.activities.MagazineActivity;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.layout.ArticleWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.AppHost;

import static de.ralmevia.bluespot.activities.MagazineActivityTest.nextStarted;
import static de.ralmevia.bluespot.activities.MagazineActivityTest.openMagazine;
import static de.ralmevia.bluespot.activities.MagazineActivityTest.page;
import static de.ralmevia.bluespot.activities.MagazineActivityTest.showIssue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On article 12 of the sample magazine, "Rund um den Fernsehturm": no likes yet, links to spot 103. */
@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest {

	/**
	 * The article's page on the local content server. Sharing sends this address, and the link
	 * test reads the page's HTML from it.
	 */
	private static final String PAGE = "http://localhost/magazines/1/articles/12/index.html";

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * Set by openArticle, and read by onServer, the favourite checks and the link test.
	 */
	private ArticleActivity article;
	private View page;

	private void openArticle() throws Exception {
		MagazineActivity magazine = openMagazine().get();
		// Item 1 of the first issue's list opens article 12.
		showIssue(magazine, 0).get(1).performClick();
		article = (ArticleActivity) AppHost.follow();
		page = page(article);
	}

	@Test
	public void shareOffersThePageLinkInAChooser() throws Exception {
		openArticle();
		page.findViewById(R.id.button_share).performClick();
		Intent chooser = nextStarted();

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Have a look at Rund um den Fernsehturm", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I found this article: " + PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void likeAndUnlikeGoThroughTheServerAndTheCountAndIconFollowButOfflineThereIsNoLike() throws Exception {
		openArticle();
		TextView count = page.findViewById(R.id.article_tag_like);
		ImageView like = page.findViewById(R.id.button_like);
		// With no likes yet, the count is hidden.
		assertEquals(View.GONE, count.getVisibility());

		like.performClick();
		// The like goes through the server in the background, so the test waits for the count to
		// appear before checking it.
		assertTrue(AppHost.idleUntil(() -> count.getVisibility() == View.VISIBLE));
		assertEquals("1", count.getText().toString());
		assertEquals(R.drawable.article_like_active_button_selector_white, resId(like));
		// Reading the server's copy confirms the like was stored there and not only shown.
		assertTrue(onServer().liked);

		like.performClick();
		assertTrue(AppHost.idleUntil(() -> count.getVisibility() == View.GONE));
		assertEquals(R.drawable.article_like_button_selector_white, resId(like));
		assertEquals(0, onServer().likesCount);

		// A copy of the same intent with the offline flag opens the article offline, where there
		// is no like button.
		ArticleActivity offline = (ArticleActivity) AppHost.start(new Intent(article.getIntent()).putExtra("ONLINE_OFFLINE", false));
		assertEquals(View.GONE, page(offline).findViewById(R.id.button_like).getVisibility());
	}

	@Test
	public void favouriteTurnsOnAndOffAndShowsOnTheNextVisit() throws Exception {
		openArticle();
		ImageView fav = page.findViewById(R.id.button_favorite);
		View tag = page.findViewById(R.id.article_tag_fav);
		assertEquals(View.GONE, tag.getVisibility());

		fav.performClick();
		// The favourite is stored locally. isFaved looks it up by type and id 12.
		assertTrue(PersistentStorageHandler.isFaved(article, article.getBluespotContext(), new Article(), 12L));
		assertEquals(View.VISIBLE, tag.getVisibility());
		assertEquals(R.drawable.article_fav_active_button_selector_white, resId(fav));
		// Opening the same intent again must show the favourite tag from the stored state.
		ArticleActivity again = (ArticleActivity) AppHost.start(article.getIntent());
		assertEquals(View.VISIBLE, page(again).findViewById(R.id.article_tag_fav).getVisibility());

		fav.performClick();
		assertFalse(PersistentStorageHandler.isFaved(article, article.getBluespotContext(), new Article(), 12L));
		assertEquals(View.GONE, tag.getVisibility());
		assertEquals(R.drawable.article_fav_button_selector_white, resId(fav));
	}

	@Test
	public void theTopBarTurnsDarkWhenScrolledDownAndLightAgainAtTheTop() throws Exception {
		openArticle();
		ArticleWebView web = page.findViewById(R.id.article_web_view);
		ImageView bar = page.findViewById(R.id.article_top_bar_background);
		ImageView back = page.findViewById(R.id.button_back);
		assertEquals(R.drawable.menu_bar_background_white, resId(bar));
		assertEquals(R.drawable.article_back_button_selector_white, resId(back));

		// Calling the listener directly stands in for scrolling. Each drawable is swapped for its
		// black variant.
		web.onScrolledDownListener.onScrolledDown(web);
		assertEquals(R.drawable.menu_bar_background_black, resId(bar));
		assertEquals(R.drawable.article_back_button_selector_black, resId(back));
		page.findViewById(R.id.button_favorite).performClick();
		// A button pressed while the bar is dark takes the dark variant of its new state.
		assertEquals(R.drawable.article_fav_active_button_selector_black, resId((ImageView) page.findViewById(R.id.button_favorite)));

		web.onScrolledDownListener.onScrolledUp(web);
		assertEquals(R.drawable.menu_bar_background_white, resId(bar));
		assertEquals(R.drawable.article_back_button_selector_white, resId(back));
		// Scrolling back up restores the light variant of the current state, so the favourite
		// stays active.
		assertEquals(R.drawable.article_fav_active_button_selector_white, resId((ImageView) page.findViewById(R.id.button_favorite)));
	}

	@Test
	public void bluespotLinksOpenMapWebsiteDialerAndTransportPageAndUnknownOnesTellOfANewFeature() throws Exception {
		openArticle();
		WebView web = page.findViewById(R.id.article_web_view);
		WebViewClient client = shadowOf(web).getWebViewClient();
		List<String> links = new ArrayList<>();
		// The links are taken from the served HTML in page order, so the indexes below follow the
		// page's link order.
		Matcher m = Pattern.compile("href=\"(bluespot:[^\"]+)\"").matcher(read(PAGE));
		while (m.find()) {
			links.add(m.group(1));
		}
		// Five links are expected, and the indexes 0 to 4 below depend on that.
		assertEquals(5, links.size());

		// Each handled link returns true, meaning the web view does not load it itself.
		assertTrue(client.shouldOverrideUrlLoading(web, links.get(0)));
		Intent map = nextStarted();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString().startsWith("geo:52.5208"));
		assertTrue(map.getDataString().endsWith("(Fernsehturm)&z=16"));

		assertTrue(client.shouldOverrideUrlLoading(web, links.get(1)));
		Intent website = nextStarted();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://localhost/html/info/15.html", website.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(web, links.get(2)));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+4930000003", call.getDataString());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.5079);
		here.setLongitude(13.3377);
		// The transport link needs a current position, so a last known GPS location is set before
		// tapping it. Its coordinates are then expected in the URL.
		shadowOf((LocationManager) article.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		assertTrue(client.shouldOverrideUrlLoading(web, links.get(3)));
		Intent route = nextStarted();
		assertEquals(BrowserActivity.class.getName(), route.getComponent().getClassName());
		String transport = route.getStringExtra("BROWSER_URL");
		assertTrue(transport.startsWith("http://localhost/api/cities/1/pois/103/public_transportation.html?"));
		assertTrue(transport.contains("&lat=52.5079&lng=13.3377&"));
		// The browser screen must load exactly the URL it was started with.
		Activity browser = AppHost.start(route);
		assertEquals(transport, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());

		assertTrue(client.shouldOverrideUrlLoading(web, links.get(4)));
		// A link kind the app does not handle yet opens a dialog titled "New feature".
		assertEquals("New feature", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// A link of this form leads to an error toast.
		client.shouldOverrideUrlLoading(web, "bluespot://berlin/poi/map?id=103");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
	}

	private Article onServer() {
		DataHandler handler = article.getBluespotContext().getDataHandler();
		// Forcing a web update makes the handler fetch the article from the server again, instead
		// of returning data it already holds.
		handler.setForceUpdateFromWeb(true);
		return handler.getMagazines(1).get(0).getArticleById(12);
	}

	private static int resId(ImageView view) {
		// Reads the resource id the image view's current drawable was created from, so the tests
		// can tell which drawable variant is showing.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static String read(String url) throws Exception {
		// Try-with-resources closes the stream. The body is decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
