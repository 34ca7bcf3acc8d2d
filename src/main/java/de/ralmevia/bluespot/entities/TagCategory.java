/*
 * Serializable group of tag strings filed under one category name.
 */
package de.ralmevia.bluespot.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category name with the tags filed under it.
 */
public class TagCategory extends BluespotEntity implements Serializable {

	public String category;
	public List<String> tags = new ArrayList<>();

	/**
	 * A presized array lets toArray fill it directly; an empty list gives a zero-length array.
	 */
	public String[] getTagsAsArray() {
		return tags.toArray(new String[tags.size()]);
	}

	@Override
	public String toString() {
		return "TagCategory{category='" + category + "', tags=" + tags + "}";
	}
}
