package de.ralmevia.bluespot.data.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.ArticlePage;
import de.ralmevia.bluespot.entities.BluespotEntity;
import de.ralmevia.bluespot.entities.Category;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.entities.MagazineTile;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.entities.TagCategory;
import de.ralmevia.bluespot.helper.ISO8601DateParser;
import de.ralmevia.bluespot.helper.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * SQLiteOfflineDatabase provides access to the local sqlite database
 */
public class SQLiteOfflineDatabase extends SQLiteOpenHelper {

  private static final String TAG = "bluespot.SQLiteOfflineDatabase";

  /**
   * The column order here is the read order in rowToSpot, which reads by position and not by name.
   * Adding, removing or moving a column here shifts every later field there.
   */
  static final String FIELDS_SPOT = " pois.id, pois.name,description, opening_times, "
      + " property_accessibility_description, property_family_friendly_description, street, "
      + "house_number, zipcode, phone, url, share_url, share_image_url, email, entry, "
      + "payment_methods, price_category, property_accessibility, property_family_friendly, "
      + "properties, tag_names, asset_ids, has_audio, published_at, lat , lng ";

  static final String FIELDS_MAGAZINE_LAYOUT_TILES = " magazine_id, x, y, width, height, article_id, image_path ";

  static final String FIELDS_INFO_PAGE = " id, title, body ";

  static final String FIELDS_ARTICLES = " id, title, description ";

  static final String FIELDS_ARTICLE_PAGES = " content_path, article_id ";

  static final String FIELDS_MAGAZINES = " id, issue_number, highlight_color, topic, cover_image_path, content_path ";

  static final String FIELDS_NEWS_ITEM = " id, publish_date, headline, content, asset_ids, published_at ";

  static final String FIELDS_CATEGORY = " id, name, smart, icon_file_name, has_custom_html, is_bvgqr ";

  static final String FIELDS_GUIDE = " id, name, description, asset_ids, published_at, url, has_audio, share_url " +
    ", share_image_url ";

  static final String FIELDS_EVENT = " id, start_date, end_date, title, description, occurances, asset_ids, published_at ";

  static final String FIELDS_TAG_CATEGORIES = " category_name, name ";

  private SQLiteDatabase database;

  /**
   * Create a new DatabaseHelper.
   *
   * @param context    The current context.
   * @param dbFileName The file name of the database to be used.
   */
  public SQLiteOfflineDatabase(final Context context, final String dbFileName) {
    // Version 1 with onCreate and onUpgrade doing nothing means the database file must already
    // exist with its full schema. This helper never creates or migrates tables.
    super(context, dbFileName, null, 1);
    setup();
  }

  @Override public void onCreate(final SQLiteDatabase db) {
    Log.i(TAG, "onCreate called but is not supported");
  }

  @Override public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    Log.i(TAG, "onUpgrade called but is not supported");
  }

  private void setup() {
    try {
      // If opening fails, only the error is logged and database stays null. getDB then returns
      // null, and rawQuery fails on its first use.
      database = getReadableDatabase();
      Log.d(TAG, "Databased opened successfully");
    } catch (SQLiteException e) {
      Log.e(TAG, "Database could not be opened.", e);
    }
  }

  /**
   * @return the {@link SQLiteDatabase} to access this database
   */
  public SQLiteDatabase getDB() {
    return database;
  }

  /**
   * @param sql    the sql statement with parameter placeholders '?'
   * @param params the parameters in correct order matching the '?' placeholders
   * @return a cursor on the requested data
   */
  public Cursor rawQuery(final String sql, final String[] params) {
    // null stands for "no parameters", as SQLiteDatabase.rawQuery takes it.
    Log.d(TAG, "Executing query: " + sql + " [params= " + (params == null ? "" : StringUtils.join(Arrays.asList(params), ",")) + "]");
    return database.rawQuery(sql, params);
  }

  /**
   * Converts a cursor on {@link de.ralmevia.bluespot.entities.TagCategory}'s
   * to a list of {@link de.ralmevia.bluespot.entities.TagCategory}
   *
   * @param cursor a cursor on category names and tags, ordered by category
   * @return see above
   */
  List<TagCategory> resultToTagCategoryList(final Cursor cursor) {
    List<TagCategory> tagCategories = new ArrayList<TagCategory>();

    // Rows must arrive sorted by category. Each change of the category value closes the current
    // group and starts a new one. A category split across two runs yields two separate TagCategory
    // entries.
    String previousCategory = "";//triggers to create a new category
    TagCategory tagCategory = null;

    if (cursor.moveToFirst()) {
      do {
        int indx = 0;
        final String categoryName = cursor.getString(indx++);
        final String tag = cursor.getString(indx++);

        if (!previousCategory.equals(categoryName)) {
          previousCategory = categoryName;

          // This is null only before the first group is opened, so nothing is added on the first
          // row.
          if (tagCategory != null) {
            tagCategories.add(tagCategory);
          }

          tagCategory = new TagCategory();
          tagCategory.category = categoryName;
        }

        tagCategory.tags.add(tag);

      } while (cursor.moveToNext());
    }

    // The last group is never closed inside the loop, so it is added here. On an empty cursor no
    // group exists and the list stays empty.
    if (tagCategory != null) {
      tagCategories.add(tagCategory);
    }

    return tagCategories;
  }

  /**
   * Converts a cursor on all fields of {@link BluespotEntity}'s
   * to a list of the given type
   *
   * @param cursor a cursor on the result rows
   * @param clazz  the list items' type
   * @return see above
   */
  <T extends BluespotEntity> List<T> resultToList(final Cursor cursor, final Class<T> clazz) {
    List<T> list = new ArrayList<T>();

    if (cursor.moveToFirst()) {
      do {
        T t = rowToEntity(cursor, clazz);

        // Null results are skipped rather than added to the list.
        if (t != null) {
          list.add(t);
        }
      } while (cursor.moveToNext());
    }

    Log.d(TAG, "Retrieved list of type " + clazz.getSimpleName() + " with " + list.size() + " entries");
    return list;
  }

  /**
   * Converts a row on all fields
   * to an instance of the given type using the cursor on the row
   *
   * @param cursor positioned on a row from a sql result
   * @param clazz  the list items' type
   * @return see above
   */
  <T extends BluespotEntity> T rowToEntity(final Cursor cursor, final Class<T> clazz) {

    // A fresh cursor is moved onto its first row, so a single-row result can be passed straight in
    // without positioning it first. A cursor already on a row is left where it is.
    if (cursor.isBeforeFirst()) {
      cursor.moveToFirst();
    }

    T t;

    if (Spot.class.equals(clazz)) {
      t = clazz.cast(rowToSpot(cursor));

    } else if (Category.class.equals(clazz)) {
      t = clazz.cast(rowToCategory(cursor));

    } else if (Guide.class.equals(clazz)) {
      t = clazz.cast(rowToGuide(cursor));

    } else if (InfoPage.class.equals(clazz)) {
      t = clazz.cast(rowToInfoPage(cursor));

    } else if (Magazine.class.equals(clazz)) {
      t = clazz.cast(rowToMagazine(cursor));

    } else if (ArticlePage.class.equals(clazz)) {
      t = clazz.cast(rowToArticlePage(cursor));

    } else if (Article.class.equals(clazz)) {
      t = clazz.cast(rowToArticle(cursor));

    } else if (MagazineTile.class.equals(clazz)) {
      t = clazz.cast(rowToMagazineTile(cursor));

    } else {
      // Only the types listed above can be mapped. Any other BluespotEntity subclass fails at
      // runtime, not at compile time.
      throw new IllegalArgumentException("Class " + clazz + " not supported yet.");
    }

    return t;
  }

  ArticlePage rowToArticlePage(final Cursor cursor) {

    ArticlePage p = new ArticlePage();

    int indx = 0;
    // Only content_path is read. The article_id column of FIELDS_ARTICLE_PAGES is ignored.
    p.contentPath = cursor.getString(indx++);

    return p;
  }

  Article rowToArticle(final Cursor cursor) {

    Article a = new Article();

    int indx = 0;
    a.id = cursor.getLong(indx++);
    a.title = cursor.getString(indx++);
    a.description = cursor.getString(indx++);

    return a;
  }

  Magazine rowToMagazine(final Cursor cursor) {

    Magazine m = new Magazine();

    int indx = 0;
    m.id = cursor.getLong(indx++);
    m.issueNumber = cursor.getString(indx++);
    m.highlightColor = cursor.getString(indx++);
    m.topic = cursor.getString(indx++);
    m.coverImagePath = cursor.getString(indx++);
    m.contentPath = cursor.getString(indx++);

    return m;
  }

  MagazineTile rowToMagazineTile(final Cursor cursor) {

    MagazineTile t = new MagazineTile();

    // Column 0 is magazine_id in FIELDS_MAGAZINE_LAYOUT_TILES, so reading starts at 1. The width
    // and height columns become spanX and spanY.
    int indx = 1;//0 -> magazine id, not needed here
    t.x = cursor.getInt(indx++);
    t.y = cursor.getInt(indx++);
    t.spanX = cursor.getInt(indx++);
    t.spanY = cursor.getInt(indx++);
    t.associatedArticleId = cursor.getLong(indx++);
    t.imagePath = cursor.getString(indx++);

    return t;
  }

  private InfoPage rowToInfoPage(final Cursor cursor) {

    InfoPage page = new InfoPage();

    int indx = 0;
    page.id = cursor.getLong(indx++);
    page.title = cursor.getString(indx++);
    page.body = cursor.getString(indx++);
    // Pages read from the database never carry a content URL.
    page.contentUrl = null;

    return page;
  }

  /**
   * Converts the current row of the cursor (assumes: all fields defined for the query)
   * into a new {@link de.ralmevia.bluespot.entities.Spot} instance.
   *
   * @param cursor on a db row
   * @return a new {@link de.ralmevia.bluespot.entities.Spot}
   */
  Spot rowToSpot(final Cursor cursor) {

    Spot spot = new Spot();

    int indx = 0;
    spot.id = cursor.getLong(indx++);
    spot.name = cursor.getString(indx++);
    spot.description = cursor.getString(indx++);
    spot.openingTimes = cursor.getString(indx++);
    spot.accessibilityDescription = cursor.getString(indx++);
    spot.familyFriendlyDescription = cursor.getString(indx++);

    // This builds "street house_number\nzipcode ". For example, "Main St", "5", "10115" gives
    // "Main St 5\n10115 ". A null column is concatenated as the text "null".
    spot.addressFormatted = cursor.getString(indx++) + " ";
    spot.addressFormatted += cursor.getString(indx++) + "\n";
    spot.addressFormatted += cursor.getString(indx++) + " ";

    spot.phone = cursor.getString(indx++);

    // Unused columns are still read in place, so that indx keeps advancing in step with
    // FIELDS_SPOT.
    cursor.getString(indx++);//url, not used
    spot.shareUrl = cursor.getString(indx++);

    // share_image_url, email, entry and payment_methods are not used
    cursor.getBlob(indx++);
    cursor.getString(indx++);
    cursor.getString(indx++);
    cursor.getString(indx++);

    // Columns read from here on must stay in the same order as FIELDS_SPOT.
    spot.priceCategory = cursor.getInt(indx++);

    // Only the value 1 sets a flag. Any other value, including 0, leaves it unset.
    if (cursor.getInt(indx++) == 1) {
      spot.properties.add("accessibility");
    }
    if (cursor.getInt(indx++) == 1) {
      spot.properties.add("family_friendly");
    }

    // Each comma-separated value becomes one entry. An empty column yields a single empty-string
    // entry, because this call has no length check like the one for asset_ids below.
    String[] values = cursor.getString(indx++).split(",");
    spot.properties.addAll(Arrays.asList(values));

    values = cursor.getString(indx++).split(",");
    spot.tagNames.addAll(Arrays.asList(values));

    String imageIds = cursor.getString(indx++);
    // An empty asset_ids column leaves images empty instead of holding one empty id.
    if (imageIds.length() > 0) {
      values = imageIds.split(",");
      spot.images.addAll(Arrays.asList(values));
    }

    spot.hasAudio = cursor.getInt(indx++) == 1;
    // publishedAt is null when the column is empty or cannot be parsed.
    spot.publishedAt = getDateFromIsoString(cursor.getString(indx++));
    spot.lat = cursor.getFloat(indx++);
    spot.lng = cursor.getFloat(indx++);

    return spot;
  }

  /**
   * Converts the current row of the cursor (assumes: all fields defined for the query)
   * into a new {@link de.ralmevia.bluespot.entities.Guide} instance.
   *
   * @param cursor on a db row
   * @return a new {@link de.ralmevia.bluespot.entities.Guide}
   */
  Guide rowToGuide(final Cursor cursor) {

    Guide guide = new Guide();

    int indx = 0;
    guide.id = cursor.getLong(indx++);
    guide.name = cursor.getString(indx++);
    guide.description = cursor.getString(indx++);

    // This follows the same empty check as for spots, so an empty column means no images. The
    // order of reads below must match FIELDS_GUIDE.
    String imageIds = cursor.getString(indx++);
    if (imageIds.length() > 0) {
      String[] values = imageIds.split(",");
      guide.images.addAll(Arrays.asList(values));
    }

    guide.publishedAt = getDateFromIsoString(cursor.getString(indx++));

    cursor.getString(indx++);//url, not used

    guide.hasAudio = cursor.getInt(indx++) == 1;
    guide.shareUrl = cursor.getString(indx++);

    // This is the last column of FIELDS_GUIDE and is read only to keep the order complete.
    cursor.getBlob(indx++);//share_image_url, not used

    return guide;
  }

  /**
   * Converts the current row of the cursor (assumes: all fields defined for the query)
   * into a new {@link de.ralmevia.bluespot.entities.Category} instance.
   *
   * @param cursor on a db row
   * @return a new {@link de.ralmevia.bluespot.entities.Category}
   */
  Category rowToCategory(final Cursor cursor) {

    Category category = new Category();

    int indx = 0;
    category.id = cursor.getLong(indx++);
    category.name = cursor.getString(indx++);
    // smart, has_custom_html and is_bvgqr count as true only when they equal 1.
    category.isSmart = cursor.getInt(indx++) == 1;
    category.iconURL = cursor.getString(indx++);
    category.hasCustomHtml = cursor.getInt(indx++) == 1;
    category.isBVG = cursor.getInt(indx++) == 1;

    return category;
  }

  /**
   * Parses the given date string as date of the format ISO8601 like '2013-07-08T08:34:33+00:00' and
   * returns the corresponding <code>Date</code>.
   *
   * @param isoDate a date string in ISO8601 format like '2013-07-08T08:34:33+00:00'
   * @return the corresponding <code>Date</code> or <code>null</code>
   * if the input does not meet the required format or it is invalid
   */
  private Date getDateFromIsoString(final String isoDate) {

    Date date = null;

    // Null or empty input is treated as "no date" and gives null without a parse attempt.
    if (isoDate == null || isoDate.length() == 0) {
      Log.d(TAG, "Empty date string will be ignored");

    } else {
      try {
        date = ISO8601DateParser.parse(isoDate);

      } catch (ParseException e) {
        // A parse failure is logged and yields null, so callers must handle a missing date.
        Log.e(TAG, "Date could not be parsed", e);
      }
    }

    return date;
  }
}
