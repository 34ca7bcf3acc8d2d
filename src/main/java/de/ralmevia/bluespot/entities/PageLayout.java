/*
 * Gson-mapped placement of one content item on a page: its type, the id of the content it shows,
 * edge offsets, size, colors and style.
 */
package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PageLayout extends BluespotEntity implements Serializable {

	static final long serialVersionUID = 85638567345226566L;

	/**
	 * Known values for the type field; type itself is a plain string, so other values can arrive
	 * from JSON.
	 */
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_BACKGROUND = "background_image";

	public String type;
	@SerializedName("content_id")
	public long contentId;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int width;
	public int height;
	public String color;
	@SerializedName("background_color")
	public String backgroundColor;

	public String style;

	/**
	 * Prints only type and contentId, leaving geometry and colors out of logs.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("PageLayout");
		sb.append("{type=").append(type);
		sb.append(", contentId=").append(contentId);
		sb.append('}');
		return sb.toString();
	}

}
