/*
 * Serves one city's content from a local SQLite file instead of the network, as an implementation
 * of DataHandler. The constructor finds that city's database file through StorageHelper and fails
 * if the file can't be read. Every query method then runs SQL on the one SQLiteOfflineDatabase,
 * maps the rows to entity objects, and closes each cursor in a finally block. Composite results,
 * such as the city home screen, guides and magazines, are built by chaining several queries.
 * Category and info-page records get their content paths from files found by StorageHelper, while
 * network-only actions throw, return fixed values or hand off to an online handler.
 */
package de.ralmevia.bluespot.data.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.data.DataHandlerOnlineFull;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Application;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.ArticlePage;
import de.ralmevia.bluespot.entities.Category;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.CitySplash;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.LikeResponse;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.entities.MagazineTile;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.entities.TagCategory;
import de.ralmevia.bluespot.helper.StorageHelper;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.statics.RemoteImageMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * DataHandler for local databases to work with the app offline.
 * This will hold 1 handler to handle exactly one city.
 * </pre>
 *
 */
public class DataHandlerOffline implements DataHandler {

	private static final String TAG = "bluespot.DataHandlerOffline";
	
	/**
	 * The single connection opened by the constructor and shared by every query; the cityId
	 * arguments of the query methods never pick a different database.
	 */
	private SQLiteOfflineDatabase database;
	private final Context context;
	private final BluespotContext bluespotContext;
	private final StorageHelper storageHelper;
	
	
	/**
	 * Throws FileNotFoundException when the city's database file can't be read, so no handler is
	 * built without a database. storageHelper is bound to cityId, so later image, info-page and
	 * category file lookups all refer to this city.
	 */
	public DataHandlerOffline(Context context, BluespotContext bluespotContext, long cityId) throws FileNotFoundException {
		this.context = context;
		this.bluespotContext = bluespotContext;
		
		storageHelper = new StorageHelper(context, cityId);
		File database = storageHelper.getOfflineDatabase();
		if(!database.canRead()) {
			Log.e(TAG, "Database does not exist.");
			throw new FileNotFoundException("Database does not exist.");
		}
		
		this.database = new SQLiteOfflineDatabase(context, database.getAbsolutePath());

	}
	
	@Override
	public CitySplash getCityHome(long cityId) {
		CitySplash home = new CitySplash();
		home.spots = getSpotsSplash();
		home.guides = getGuides(true);
		home.categories = getCategories(true);
		home.filterCategories = getCategories(false);
		
		home.tagCategories = getTagCategories();
		
		return home;
	}

	/**
	 * Ordering by category_name puts all tags of the same category next to each other in the
	 * cursor before resultToTagCategoryList maps them.
	 */
	private List<TagCategory> getTagCategories() {
		String queryString;
		Cursor cursor;
		List<TagCategory> tagCategories = new ArrayList<TagCategory>();

		queryString = "SELECT "
		+ " category_name, name "
		+ " FROM tags "
		+ "  ORDER BY category_name";
		cursor = database.rawQuery(queryString, new String[]{});
		
		try {
			tagCategories = database.resultToTagCategoryList(cursor);
		} finally {
			cursor.close();
		}
		
		return tagCategories;
	}

	@Override
	public Spot getSpot(long cityId, long spotId) {
		// The spot id is bound as a parameter rather than written into the SQL. The same pois
		// column list is repeated in getSpotsForFilter, getSpotsSplash and getSpotsForGuide, so a
		// column change has to be made in all four.
		String queryString = "SELECT "
				+ " pois.id, pois.name,"
				+ "description, opening_times, "
				+ " property_accessibility_description, property_family_friendly_description, street, house_number, zipcode, phone, url, share_url, share_image_url, email, entry, payment_methods, price_category, property_accessibility, property_family_friendly, properties, tag_names, asset_ids, has_audio, published_at, lat , lng "
				+ " FROM pois"
				+ " WHERE id=?";

		Cursor cursor = database
				.rawQuery(queryString, new String[] { Long
						.toString(spotId) });

		Spot spot;
		try {
			spot = database.rowToEntity(cursor, Spot.class);
		} finally {
			cursor.close();
		}
		
		return spot;
	}

	@Override
	public Guide getGuide(long cityId, long guideId) {
		
		Guide guide;
		
		String queryString = "SELECT "
						+ " id, name, description, asset_ids, published_at, url, has_audio, share_url , share_image_url "
						+ " FROM guides"
						+ " WHERE id=?";

		Cursor cursor = database
				.rawQuery(queryString, new String[] { Long
						.toString(guideId) });

		try {
			guide = database
						.rowToEntity(cursor, Guide.class);
		} finally {
			cursor.close();
		}
		
		// When no guide row is mapped, null is returned before the spot query runs.
		if(guide == null) {
			return null;
		}
		
		guide.spots = getSpotsForGuide(guideId);
		
		return guide;
	}

	@Override
	public List<City> getCities(boolean getFromCacheIfNetworkUpdateFails) {
		// The cities come from the persistent cache; isOnline() is always false here, so the cache
		// is asked for the offline case, and the flag argument is not used.
		return PersistentStorageHandler.getCachedCityList(context, isOnline());
	}

	@Override
	public List<Magazine> getMagazines(long cityId) {

		// Builds each magazine with nested queries: all magazines, then per magazine its layout
		// tiles, one article query per tile, and one page query per article. For example, 2
		// magazines with 3 tiles each, each tile naming one article, cost 1 + 2 × (1 + 3 + 3) = 15
		// queries.
		Cursor cursor = null;
		
		String queryString = "SELECT "
						+ " id, issue_number, highlight_color, topic, cover_image_path, content_path "
						+ " FROM magazines";

		List<Magazine> magazines = new ArrayList<Magazine>();
		// An SQLiteException on the magazine query is logged and leaves the list empty, so the
		// method returns no magazines instead of throwing.
		try {
			cursor = database
					.rawQuery(queryString, new String[] {});
			magazines = database.resultToList(cursor, Magazine.class);
		} catch (SQLiteException e) {
			Log.e(TAG, "Cannot load magazines: " + e.getMessage());
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		for(Magazine m: magazines) {
			
			
			// Now return the magazine tiles:
			queryString = "SELECT "
					+ " magazine_id, x, y, width, height, article_id, image_path "
					+ " FROM magazine_layout_tiles "
					+ " WHERE magazine_id = " +  m.id;

			// If the tile query fails, this magazine is skipped and its tiles and articles are
			// left unassigned, while the other magazines are still filled.
			try {
				cursor = database.rawQuery(queryString, new String[] {});
			} catch (SQLiteException e) {
				Log.e(TAG, "Unable to list magazines: " + e.getMessage());
				continue;
			}
			try {
				m.magazineLayoutTiles	= database.resultToList(cursor, MagazineTile.class);
			} finally {
				cursor.close();
			}
			
			
			// And all the articles
			m.articles = new ArrayList<Article>();

			for(MagazineTile tile: m.magazineLayoutTiles) {
				queryString = "SELECT "
						+ " id, title, description "
						+ " FROM articles "
						+ " WHERE id = " +  tile.associatedArticleId;
				cursor = database.rawQuery(queryString, new String[] {});
				try {
					m.articles.addAll( database.resultToList(cursor, Article.class));
				} finally {
					cursor.close();
				}
			}
			
			// And all the pages
			for(Article a: m.articles) {
				
				queryString = "SELECT "
						+ " content_path, article_id "
						+ " FROM article_pages "
						+ " WHERE article_id = " +  a.id;
				cursor = database.rawQuery(queryString, new String[] {});
				try {
					a.pages=  database.resultToList(cursor, ArticlePage.class);
				} finally {
					cursor.close();
				}	
				
			}
			
		}
		
		
		return magazines;
	}

	@Override
	public List<InfoPage> getInfoPages(long cityId) {
		
		String queryString = "SELECT "
				+ " id, title, body"
				+ " FROM info_pages "
				+ " ORDER BY position ";
		
		Cursor cursor = database.rawQuery(queryString, new String[] {});
		List<InfoPage> infoPages;
		try {
			infoPages =  database.resultToList(cursor, InfoPage.class);
		} finally {
			cursor.close();
		}
		
		// A null result from the mapper is passed on as null rather than an empty list.
		if(infoPages == null) {
			return null;
		}
		
		// Get the file paths to infoPages from this city.
		for(InfoPage ip: infoPages) {
			// When a locale-specific file exists for the page, its body text is dropped and
			// contentUrl points to the file instead; otherwise the body read from the database
			// stays.
			String asset = storageHelper.getInfoPage(ip.id, DataHandlerOnlineBase.getLocale());
			if(asset != null) {
				ip.body = null;
				ip.contentUrl = asset;
			}
		}
		
		return infoPages;
	}

	@Override
	public List<Spot> getSpotNearby(long cityId,
			boolean isFilterFamilyFriendly, boolean isFilterAccessibility,
			List<String> filterTags, Long filterDistrict, Double lng,
			Double lat) {

		// A category id of 0 makes getSpotsForFilter skip the category join, so all spots that
		// pass the other filters are listed. A null result becomes an empty list.
		List<Spot> spots =  getSpotsForFilter(cityId, 0, isFilterFamilyFriendly, isFilterAccessibility, filterTags, filterDistrict, lng,  lat);
		if(spots == null) {
			return new ArrayList<Spot>();
		}
		
		return spots;
	}

	@Override
	public List<Spot> getSpotsForCategory(long cityId, long categoryId,
			boolean isFilterFamilyFriendly, boolean isFilterAccessibility,
			List<String> filterTags, Long filterDistrict, Double lng,
			Double lat) {
		List<Spot> spots = getSpotsForFilter(cityId, categoryId, isFilterFamilyFriendly, isFilterAccessibility, filterTags, filterDistrict, lng,  lat);
		if(spots == null) {
			return new ArrayList<Spot>();
		}
		
		return spots;
	}

	/**
	 * Builds the SQL in two parts: queryString takes the SELECT and the joins, and whereString
	 * takes the conditions. The two are joined only at the end, so joins added late still come
	 * before the WHERE. params must receive values in the same order as the ? placeholders appear:
	 * category, district, each tag, then the tag count.
	 */
	private List<Spot> getSpotsForFilter(long cityId, long categoryId,
			boolean isFilterFamilyFriendly, boolean isFilterAccessibility,
			List<String> filterTags, Long filterDistrict, Double lng,
			Double lat) {

		StringBuilder queryString = new StringBuilder();
		StringBuilder whereString = new StringBuilder();
		ArrayList<String> params = new ArrayList<String>();
		
		queryString.append("SELECT ");
		queryString.append(" pois.id, pois.name,"
					+ "description, opening_times, "
					+ " property_accessibility_description, property_family_friendly_description, street, house_number, zipcode, phone, url, share_url, share_image_url, email, entry, payment_methods, price_category, property_accessibility, property_family_friendly, properties, tag_names, asset_ids, has_audio, published_at, lat , lng "); 
		
		// COUNT(*) is selected only for two or more tags, matching the GROUP BY and HAVING added
		// below under the same condition.
		if(filterTags != null && filterTags.size() > 1) {
			queryString.append(" ,COUNT(*) AS cnt ");
		}
		
		queryString.append(" FROM pois ");

		// Without a category every spot is listed once, so the conditions below follow a WHERE.
		if(categoryId > 0) {
			queryString.append(" INNER JOIN categories_pois ON categories_pois.poi_id = pois.id ");
			whereString.append(" WHERE categories_pois.category_id = ? ");
			params.add(Long.toString(categoryId));
		} else {
			whereString.append(" WHERE 1=1 ");
		}


		if (isFilterFamilyFriendly) {
			whereString.append(" AND ( pois.property_family_friendly=1 ) ");
		}

		if (isFilterAccessibility) {
			whereString.append(" AND ( pois.property_accessibility=1 ) ");
		}

		if (filterDistrict != null) {
			whereString.append(" AND (pois.district_id = ?) ");
			params.add(filterDistrict.toString());
		}

		// Left joins through taggings to tags give one row per spot and tag, and the ORed tag
		// names keep only the rows with a requested tag.
		if(filterTags != null && !filterTags.isEmpty()) {
			queryString.append( " LEFT JOIN taggings ON taggings.poi_id = pois.id ");
			queryString.append( " LEFT JOIN tags ON tags.id = taggings.tag_id ");

			whereString.append(" AND (");
			String union = "";
			for(String tag: filterTags) {
				whereString.append( union + " tags.name = ? ");
				params.add(tag);
				union = " OR ";
			}
			whereString.append(") ");
			
			// For tags ["a","b"], a spot tagged with both yields two joined rows, so cnt = 2
			// matches the size and the spot is kept; a spot with only "a" yields cnt = 1 and is
			// dropped.
			if(filterTags.size() > 1) {
				// Aggregate over filter. The spots must all have all the requested tags.
				// --> It is a logical AND on the tags instead of the normal logical OR from SQL.
				whereString.append(" GROUP BY pois.id HAVING cnt = CAST(? AS INTEGER) ");
				// rawQuery binds every argument as a string, so the count is sent as text and the
				// CAST in the HAVING clause makes the comparison numeric.
				params.add(Integer.toString(filterTags.size()));
			}
			
		}
		queryString.append(whereString.toString());
		
		List<Spot> entities  = new ArrayList<Spot>();

		Cursor cursor = database
				.rawQuery(queryString.toString(), params.toArray( new String[params.size()]) );
		
		
		try {
			entities = database
						.resultToList(cursor, Spot.class);
		} finally  {
			cursor.close();
		}
		
		return entities;
	}

	@Override
	public List<Guide> getGuides(long id) {
		return getGuides(false);
	}

	@Override
	public List<Application> getApplications() {
		// Returns null rather than an empty list.
		return null;
	}

	/**
	 * Reads the image from local storage instead of the network: the type and path are mapped to
	 * an asset file name, and the file is decoded. A null or empty path, a decode failure or an
	 * OutOfMemoryError all return null.
	 */
	@Override
	public Drawable downloadImage(Constants.REMOTE_IMAGE_TYPE type, String urlstring)
			throws IOException {

		BitmapDrawable d = null;
		if (urlstring == null || urlstring.length() == 0) {
			Log.d(TAG, "Could not get image. AssetId was empty.");
			return d;
		}
		
		// Prepare path.
		final String imageAssetFilenameWithExtension = this.getImageFinalPath(type, urlstring);
		final File file = storageHelper.getImageAsset(imageAssetFilenameWithExtension);
		final String filepath = file.getAbsolutePath();

		// Load
		Bitmap b;
		
		try {
			b = BitmapFactory.decodeFile(filepath);
		} catch(OutOfMemoryError e) {
			Log.e(TAG, "Could not load image as it is too big: " + filepath);
			b = null;
		}

		// Assign
		if (b == null) {
			Log.d(TAG, "Could not load image from disk.");
		} else {
			d = new BitmapDrawable(b);
			/*
			 * Tell system to render it according to the current screens
			 * density.
			 */
			final DisplayMetrics metrics = new DisplayMetrics();
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			// Sets the target density to the current display metrics, so the drawable is scaled
			// for the screen's density.
			d.setTargetDensity(metrics);
		}
		
		return d;

	}

	@Override
	public Drawable downloadImage(String url) throws IOException {
		// This overload and the two below ignore their extra arguments and pass a null image type
		// to the main overload.
		return  this.downloadImage(null, url);
	}

	@Override
	public Drawable downloadImage(String url, boolean useCache)
			throws IOException {
		return  this.downloadImage(null, url);
	}

	@Override
	public Drawable downloadImage(String url, int minWidth) throws IOException {
		return this.downloadImage(null, url);
	}
	@Override
	public String buildPublicTransportUrl(String cityId, String spotId, String lat,
			String lng) {
		// A new online handler is built on every call only to form the transit URL, so this works
		// without the offline database.
		DataHandler dh = new DataHandlerOnlineFull(context, bluespotContext);
		return dh.buildPublicTransportUrl(cityId, spotId, lat, lng);
	}


	@Override
	public LikeResponse postSpotUnlike(long cityID, long spotID) {
		// Liking and unliking are not supported offline; each of the six like methods throws
		// UnsupportedOperationException, so callers must not call them on this handler.
		throw new UnsupportedOperationException("NOT IMPLEMENTED!");
	}

	@Override
	public LikeResponse postSpotLike(long cityID, long spotID) {
		throw new UnsupportedOperationException("NOT IMPLEMENTED!");
	}

	@Override
	public LikeResponse postGuideUnlike(long cityID, long guideID) {
		throw new UnsupportedOperationException("NOT IMPLEMENTED!");
	}

	@Override
	public LikeResponse postGuideLike(long cityID, long guideID) {
		throw new UnsupportedOperationException("NOT IMPLEMENTED!");
	}
	
	@Override
	public LikeResponse postArticleUnlike(long cityID, long articleID) {
		throw new UnsupportedOperationException("NOT IMPLEMENTED!");
	}

	@Override
	public LikeResponse postArticleLike(long cityID, long articleID) {
		throw new UnsupportedOperationException("NOT IMPLEMENTED!");
	}
	
	/**
	 * No-op: the offline handler has no cache or web source to switch.
	 */
	@Override
	public void setOnlyCached(boolean onlyCached) {
	}

	@Override
	public void setForceUpdateFromWeb(boolean forceUpdateFromWeb) {
	}

	@Override
	public String getImageFinalPath(Constants.REMOTE_IMAGE_TYPE remoteImageType,
			String pathWithTokens) {

		return RemoteImageMapper.getAssetPath(remoteImageType, pathWithTokens);
	}

	@Override
	public boolean isOnline() {
		// Always false; getCities passes this value to the city cache.
		return false;
	}

	@Override
	public String getCoverImageUrlForArticle(long cityId, long articleId) {
		// Reloads every magazine with all its nested queries on each call and returns the cover
		// URL from the first magazine that has one for the article, or null.
		String url = null;
		List<Magazine> magazines = getMagazines(cityId);
		if(magazines != null && !magazines.isEmpty()) {
			for(Magazine m: magazines) {
				if(m.getCoverImageUrlForArticle(articleId) != null) {
					url = m.getCoverImageUrlForArticle(articleId);
					break;
				}
			}
			
		}
		return url;
	}
	
	
	// Private Methods
	private List<Spot> getSpotsSplash() {

		// The home flag is bound as the string "1". The column list ends with a space, which keeps
		// "FROM pois" separate from the last column.
		String queryString = "SELECT "
				+ " pois.id, pois.name,"
				+ "description, opening_times, "
				+ " property_accessibility_description, property_family_friendly_description, street, house_number, zipcode, phone, url, share_url, share_image_url, email, entry, payment_methods, price_category, property_accessibility, property_family_friendly, properties, tag_names, asset_ids, has_audio, published_at, lat , lng "
				+ "FROM pois"
				+ " WHERE home=?";

		List<Spot> spotsHome  = new ArrayList<Spot>();

			Cursor cursor = database
					.rawQuery(queryString, new String[] { Integer
							.toString(1) });
			
			try {
				spotsHome = database
							.resultToList(cursor, Spot.class);
			} finally {
				cursor.close();
			}
		return spotsHome;
	}

	private List<Guide> getGuides(boolean onlyHome) {

		// The trailing space after "guides" keeps the optional WHERE clause separate when it is
		// appended.
		String queryString = "SELECT "
						+ " id, name, description, asset_ids, published_at, url, has_audio, share_url , share_image_url "
						+ "FROM guides ";

		if (onlyHome) {
			queryString += " WHERE home=1";
		}

		List<Guide> guidesHome = new ArrayList<Guide>();

		Cursor cursor = database
						.rawQuery(queryString, new String[] {});

		try {
			guidesHome = database
						.resultToList(cursor, Guide.class);
		} finally {
			cursor.close();
		}
		return guidesHome;
	}
	
	private List<Category> getCategories(boolean smart) {
		// The boolean is bound as 1 or 0 to match the integer smart column.
		int smartValue = smart?1:0;
		
		String queryString = "SELECT "
						+ " id, name, smart, icon_file_name, has_custom_html, is_bvgqr "
						+ " FROM categories WHERE smart = ?"
						+ " ORDER BY position";
		Cursor cursor = database.rawQuery(queryString, new String[]{Integer.toString(smartValue)});
		List<Category> categories = new ArrayList<Category>();

		try {
			categories = database.resultToList(cursor, Category.class);
		} finally {
			cursor.close();
		}
		
		if(categories == null) {
			return null;
		}

		// Get the content URLs of the categories from this city.
		for(Category c: categories) {
			// Looks up a content file for the category in the current locale; contentURL is set
			// only when such a file is found.
			String catFilename = storageHelper.getCategoryUrl(c.id, DataHandlerOnlineBase.getLocale());

			if (catFilename != null) {
				c.contentURL = catFilename;
			}
		}
		
		return categories;
	}


	private List<Spot> getSpotsForGuide(long guideId) {

		// Joins through guides_pois and orders by its position column, so the spots come back in
		// the guide's own order.
		String queryString = "SELECT "
				+ " pois.id, pois.name,"
				+ "description, opening_times, "
				+ " property_accessibility_description, property_family_friendly_description, street, house_number, zipcode, phone, url, share_url, share_image_url, email, entry, payment_methods, price_category, property_accessibility, property_family_friendly, properties, tag_names, asset_ids, has_audio, published_at, lat , lng "
				+ " FROM pois "
				+ " INNER JOIN guides_pois ON guides_pois.poi_id = pois.id "
				+ " WHERE guides_pois.guide_id = ? "
				+ " ORDER BY guides_pois.position";
		
		List<Spot> spots = new ArrayList<Spot>();

		Cursor cursor = database
				.rawQuery(queryString, new String[] { Long
						.toString(guideId) });

		try {
			spots = database.resultToList(cursor, Spot.class);
		} finally {
			cursor.close();
		}

		return spots;

	}

	
}
