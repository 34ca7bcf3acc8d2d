/*
 * Gson-mapped splash payload of a city: labels, icon URLs, spots read from the JSON key "pois",
 * guides, categories, tag categories and filter categories. Every list starts empty, so a key
 * missing from the JSON leaves an empty list instead of null.
 */
package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CitySplash extends BluespotEntity implements Serializable {

	public List<Label> labels = new ArrayList<>();

	@SerializedName("icon_urls")
	public IconUrls iconUrls = new IconUrls();

	@SerializedName("pois")
	public List<Spot> spots = new ArrayList<>();

	public List<Guide> guides = new ArrayList<>();

	public List<Category> categories = new ArrayList<>();

	@SerializedName("tags")
	public List<TagCategory> tagCategories = new ArrayList<>();

	@SerializedName("filter_categories")
	public List<Category> filterCategories = new ArrayList<>();

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CitySplash{");
		sb.append("labels=").append(labels);
		sb.append(", iconUrls=").append(iconUrls);
		sb.append(", spots=").append(spots);
		sb.append(", guides=").append(guides);
		sb.append(", categories=").append(categories);
		sb.append(", tagCategories=").append(tagCategories);
		sb.append(", filterCategories=").append(filterCategories);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Flattens the tag categories into a map from tag to category name; when a tag appears in
	 * several categories the last one read wins, e.g. tag "beer" listed under "bars" and then
	 * "food" maps to "food".
	 */
	public HashMap<String, String> getTagToCategoryMap() {

		HashMap<String, String> mTagMap = new HashMap<>();

		for (TagCategory t : tagCategories) {
			for (String tag : t.tags) {
				mTagMap.put(tag, t.category);
			}
		}

		return mTagMap;
	}

	/**
	 * Linear search that returns the first non-null label with an equal id, or null when none
	 * matches.
	 */
	public Label getLabel(Long id) {
		Label mLabel = null;
		for (Label l : labels) {

			if (l != null && l.id.equals(id)) {
				mLabel = l;
				break;
			}
		}

		return mLabel;
	}
}
