/*
 * Shows magazine articles in a swipeable pager. onCreate reads a magazine, an article id and an
 * article from the intent extras. If a magazine is passed, every one of its articles becomes a
 * page and the pager opens on the requested one. If only an id is passed, loadMagazines fetches
 * the selected city's magazines in the background, finds the one that holds the article and shows
 * that article alone. Each page gets a base URL from getAssetBaseUrl, which is handed to
 * ArticleFragment through ArticlePage.
 */
package de.ralmevia.bluespot.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.MagazinePagerAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.fragments.ArticleFragment;
import de.ralmevia.bluespot.helper.StorageHelper;

import java.util.List;

public class ArticleActivity extends BluespotActivity {
	private static final String TAG = "bluespot.ArticleActivity";
	
	private ViewPager pager; 
	private List<Magazine> magazines;
	private Long magazineId;
	private long articleId;
	private Magazine magazine;
	private Article article;
	private StorageHelper storageHelper;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		pager = (ViewPager) this.findViewById(R.id.pager);
		// getAssetBaseUrl uses the helper when the device is offline, so it must exist before
		// either page-building path runs.
		storageHelper = new StorageHelper(this, getBluespotContext().getSelectedCity().id);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.magazine = (Magazine)bundle.getSerializable("magazine");
			// Bundle.getLong yields 0 for a missing key, so 0 is treated below as "no article
			// requested".
			this.articleId = bundle.getLong("articleId");
			this.article = (Article)bundle.getSerializable("article");
		}
		// Three cases stop here and leave the pager empty: no extras, article id 0, or a passed
		// magazine that lacks the article. Because && binds tighter than ||, the lookup runs only
		// when a magazine was passed.
		if (bundle == null || articleId == 0 || magazine != null && magazine.getArticleById(articleId) == null) {
			return;
		}
		else if (magazine == null && articleId != 0) {
			// Only an id is known, so the magazine must be found first; the pager is filled later
			// on the UI thread.
			loadMagazines(getBluespotContext().getSelectedCity().id);
		}
		else {
			MagazinePagerAdapter adapter = new MagazinePagerAdapter(getSupportFragmentManager());
			// Any article from the extras is replaced by the magazine's own instance, whose id the
			// loop below matches.
			article = magazine.getArticleById(articleId);
			String assetsBaseUrl = getAssetBaseUrl(magazine);
			article.imageUrl = magazine.getCoverImageUrlForArticle(article.id); 
			article.onlineBaseUrl = assetsBaseUrl;
			article.offlineBaseUrl = assetsBaseUrl;
			int i = 0;
			int thisArticlePos = 0;
			
			// Pages are added in list order, and all of them share one base URL. thisArticlePos
			// records the requested article's index, so if it is third the pager opens at 2.
			for (Article article : magazine.articles) {
				if (this.article.id == article.id)
					thisArticlePos = i;
				article.imageUrl = magazine.getCoverImageUrlForArticle(article.id);
				article.onlineBaseUrl = assetsBaseUrl;
				article.offlineBaseUrl = assetsBaseUrl;
				
				Log.d(TAG, "Adding article " + article.id + ", " + article.imageUrl);
				adapter.addPage(new ArticlePage(article, assetsBaseUrl));
				
				i++;
			}
			pager.setAdapter(adapter);
			pager.setCurrentItem(thisArticlePos);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadMagazines(final Long id) {
		getBluespotContext().runInBackground(new Runnable() {
			public void run() {
				DataHandler dataHandler = getBluespotContext().getDataHandler();
				magazines = dataHandler.getMagazines(getBluespotContext().getSelectedCity().id);
				
				if (magazines != null && !magazines.isEmpty()) {
					// There is no break, so when several magazines contain the article the last
					// one in the list wins. A null or empty list leaves magazine null, and the UI
					// step then shows nothing.
					for (Magazine m : magazines) {
						if (m.getArticleById(articleId) != null) {
							magazine = m;
						}
					}
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (magazine != null) {
							MagazinePagerAdapter adapter = new MagazinePagerAdapter(getSupportFragmentManager());
							article = magazine.getArticleById(articleId);
							// The screen is sent only now because getGAScreenName returns null
							// until both magazine and article are set.
							sendGAScreen();
							String assetsBaseUrl = getAssetBaseUrl(magazine);
							article.imageUrl = magazine.getCoverImageUrlForArticle(article.id);
							article.onlineBaseUrl = assetsBaseUrl;
							article.offlineBaseUrl = assetsBaseUrl;
							// This path shows a single page, the requested article only, so the
							// pager starts at 0.
							adapter.addPage(new ArticlePage(article, assetsBaseUrl));
							Log.d(TAG, "Adding article " + assetsBaseUrl + ", " + article.imageUrl);
							pager.setAdapter(adapter);
							pager.setCurrentItem(0);
						}
					}
				});
			}
		});
	}

	private String getAssetBaseUrl(Magazine magazine) {
		String base = null;
		if (getBluespotContext().isOnline()) {
			base = magazine.assetsBaseUrl;
		} else {
			base = storageHelper.getMagazineBaseUrl(getBluespotContext().getSelectedCity().id);
		}
		
		if (!magazine.contentPath.startsWith("/")) {
			base += "/";
		}
		
		base += magazine.contentPath;
		return base;
	}
	
	@Override
	protected String getGAScreenName() {
		// The null covers the window before a background load has found the magazine.
		if (magazine == null || article == null)
			return null;
		// For example, city "Berlin", topic "food", title "Cafes" gives
		// "city/mag/Berlin/food/Cafes".
		return String.format("city/mag/%1$s/%2$s/%3$s", getBluespotContext().getSelectedCity().name, magazine.topic, article.title);
	}

	/**
	 * Binds one article to its base URL for MagazinePagerAdapter. The fragment is built in
	 * createFragmentInstance and not up front.
	 */
	public static class ArticlePage implements MagazinePagerAdapter.Page {
		private final Article article;
		private final String baseUrl;

		ArticlePage(Article article, String baseUrl) {
			this.article = article;
			this.baseUrl = baseUrl;
		}
		
		@Override
		public long getId() {
			return article.id;
		}

		@Override
		public String getTitle() {
			// Article pages carry no title text.
			return "";
		}

		@Override
		public Fragment createFragmentInstance() {
			return ArticleFragment.newInstance(article, baseUrl);
		}
	}
}
