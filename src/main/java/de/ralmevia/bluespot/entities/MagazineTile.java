/*
 * Gson-mapped magazine layout tile that places an image in a cell grid at column x and row y,
 * spanning spanX columns and spanY rows, and links it to an article by id.
 */
package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MagazineTile extends BluespotEntity implements Serializable {

	static final long serialVersionUID = 67876847844562L;

	@SerializedName("image_path")
	public String imagePath;
	public int x;
	public int y;
	@SerializedName("width")
	public int spanX;
	@SerializedName("height")
	public int spanY;
	@SerializedName("article_id")
	public long associatedArticleId;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("MagazineTile");
		sb.append("{imagePath='").append(imagePath).append('\'');
		sb.append(", x=").append(x);
		sb.append(", y=").append(y);
		sb.append(", spanX=").append(spanX);
		sb.append(", spanY=").append(spanY);
		sb.append(", associatedArticle=").append(associatedArticleId);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Requires a non-negative origin and positive spans; Magazine.getMaxWidth and getMaxHeight
	 * skip tiles that fail this, and a tile with x=2 and spanX=3 counts as reaching column 5.
	 */
	public boolean isWellFormed() {
		return (x >= 0 && y >= 0 && spanX > 0 && spanY > 0);
	}
}
