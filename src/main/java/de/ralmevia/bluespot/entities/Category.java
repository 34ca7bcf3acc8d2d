/*
 * Gson model of a spot category whose SerializedName annotations map the server's snake_case keys
 * onto the Java fields.
 */
package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Spot category; smart categories are shown as features on the city home screen.
 */
public class Category extends BluespotEntity implements Serializable {

	/**
	 * Boxed, so a missing id stays null rather than 0.
	 */
	public Long id;
	public String name;
	@SerializedName("icon_url")
	public String iconURL;
	@SerializedName("content_url")
	public String contentURL;
	/**
	 * These flags read false when the JSON lacks their keys; isBVG is read from "is_bvgqr".
	 */
	@SerializedName("smart")
	public boolean isSmart;
	@SerializedName("has_custom_html")
	public boolean hasCustomHtml;
	@SerializedName("is_bvgqr")
	public boolean isBVG;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Category{");
		sb.append("id=").append(id);
		sb.append(", name='").append(name).append('\'');
		sb.append(", iconURL='").append(iconURL).append('\'');
		sb.append(", contentURL='").append(contentURL).append('\'');
		sb.append(", isSmart=").append(isSmart);
		sb.append(", hasCustomHtml=").append(hasCustomHtml);
		sb.append(", isBVG=").append(isBVG);
		sb.append('}');
		return sb.toString();
	}
}
