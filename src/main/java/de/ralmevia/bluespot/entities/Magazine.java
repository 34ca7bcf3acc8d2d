package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Magazine extends BluespotEntity implements Serializable, Comparable<Magazine> {

	static final long serialVersionUID = 234645645624562L;

	public Long id;
	@SerializedName("issue_number")
	public String issueNumber;
	@SerializedName("highlight_color")
	public String highlightColor;
	public String topic;
	@SerializedName("assets_base_url")
	public String assetsBaseUrl;
	@SerializedName("cover_image_path")
	public String coverImagePath;
	@SerializedName("content_path")
	public String contentPath;

	public List<Article> articles;
	@SerializedName("magazine_layout_tiles")
	public List<MagazineTile> magazineLayoutTiles;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Magazine");
		sb.append("{id=").append(id);
		sb.append(", issueNumber=").append(issueNumber).append('\'');
		sb.append(", highlightColor=").append(highlightColor).append('\'');
		sb.append(", topic=").append(topic).append('\'');
		sb.append(", assetsBaseUrl=").append(assetsBaseUrl).append('\'');
		sb.append(", coverImagePath=").append(coverImagePath).append('\'');
		sb.append(", contentPath=").append(contentPath).append('\'');
		sb.append(", articles=").append(articles);
		sb.append(", layoutTiles=").append(magazineLayoutTiles);
		sb.append('}');
		return sb.toString();
	}

	public Article getArticleById(long id) {
		if (articles != null) {
			for (Article a : articles) {
				// Article ids are compared as primitives, so a null entry in articles throws
				// NullPointerException.
				if (a.id == id)
					return a;
			}
		}

		return null;
	}

	public String getCoverImageUrlForArticle(long articleId) {
		// Throws NullPointerException when magazineLayoutTiles is null, as do getMaxWidth and
		// getMaxHeight.
		for (MagazineTile mt : magazineLayoutTiles) {
			if (mt.associatedArticleId == articleId)
				return mt.imagePath;
		}
		return null;
	}

	/**
	 * Returns largest x value for a tile occupying this place in a virtual coordinate system where every column counts 1
	 * and every row counts 1.
	 * 
	 * @return Maximum width value in above described system.
	 */
	public int getMaxWidth() {

		// Determine how many cells are used in largest x dimension
		int maxX = 0;

		for (MagazineTile mt : magazineLayoutTiles) {
			// Tiles failing isWellFormed are ignored; a tile at x=2 with spanX=3 yields width 5.
			if (mt.isWellFormed() && mt.x + mt.spanX > maxX)
				maxX = mt.x + mt.spanX;
		}

		return maxX;

	}

	/**
	 * Returns largest y value for a tile occupying this place in a virtual coordinate system where every column counts 1
	 * and every row counts 1.
	 * 
	 * @return Maximum height value in above described system.
	 */
	public int getMaxHeight() {

		// Determine how many cells are used in largest y dimension
		int maxY = 0;

		for (MagazineTile mt : magazineLayoutTiles) {
			if (mt.isWellFormed() && mt.y + mt.spanY > maxY)
				maxY = mt.y + mt.spanY;
		}

		return maxY;

	}

	public Date issueDate() {

		// Issue numbers such as "03/2015" parse; anything else leaves d null. A new formatter per
		// call keeps this thread-confined.
		SimpleDateFormat df = new SimpleDateFormat("MM/yyyy");

		Date d = null;

		try {
			d = df.parse(issueNumber);
		} catch (ParseException pe) {}

		return d;
	}

	@Override
	public int compareTo(Magazine o) {

		int comparisonResult = 0;

		if (issueNumber != null && o.issueNumber != null) {

			if (!issueNumber.equalsIgnoreCase(o.issueNumber)) {

				if (issueDate() != null) {

					if (o.issueDate() != null) {

						if (issueDate().after(o.issueDate())) {
							comparisonResult = 1;
						} else if (issueDate().before(o.issueDate())) {
							comparisonResult = -1;
						} else {
							// Distinct strings parsing to the same month, such as "3/2015" and
							// "03/2015", order by the raw strings.
							comparisonResult = issueNumber.compareToIgnoreCase(o.issueNumber);
						}

					} else {
						// Magazines with a parseable issue date sort after those without one.
						comparisonResult = 1;
					}

				} else {

					if (o.issueDate() != null) {
						comparisonResult = -1;
					} else {

						// Neither parses, so the raw strings order case-insensitively.
						comparisonResult = issueNumber.compareToIgnoreCase(o.issueNumber);

					}
				}
			}
		}
		return comparisonResult;
	}
}
