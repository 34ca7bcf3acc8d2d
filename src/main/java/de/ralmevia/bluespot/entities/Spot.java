/*
 * Point-of-interest model that Gson fills from server JSON, with SerializedName mapping the
 * snake_case keys onto the public fields; being Serializable, whole spots can be stored or handed
 * on as objects. isAccessible answers from the properties list, and compareTo orders spots by name
 * regardless of case, which is what Collections.sort uses.
 */
package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A point of interest; JSON comes as "pois", and offline rows are read by SQLiteOfflineDatabase.rowToSpot.
 */
public class Spot extends LabeledEntity implements Serializable, Comparable<Spot> {

	/**
	 * Boxed, so an absent id stays null rather than 0.
	 */
	public Long id;
	public String name;
	public String description;
	@SerializedName("opening_times")
	public String openingTimes;
	@SerializedName("property_accessibility_description")
	public String accessibilityDescription;
	@SerializedName("property_wheelchair_accessibility_description")
	public String wheelchairAccessibilityDescription;
	@SerializedName("property_family_friendly_description")
	public String familyFriendlyDescription;
	@SerializedName("address_formatted")
	public String addressFormatted;
	public String phone;
	public String url;
	@SerializedName("share_url")
	public String shareUrl;

	@SerializedName("likes_count")
	public int likesCount;
	public boolean liked;
	@SerializedName("has_audio")
	public boolean hasAudio;
	/**
	 * Primitive, so a missing price category reads 0.
	 */
	@SerializedName("price_category")
	public int priceCategory;
	@SerializedName("published_at")
	public Date publishedAt;

	/**
	 * Primitive coordinates read 0.0 when the JSON omits them, and SpotMapMarker copies them
	 * unchanged.
	 */
	public float lat;
	public float lng;

	/** Image URLs containing a "{size}" token (offline: asset ids). */
	public List<String> images = new ArrayList<>();
	@SerializedName("tag_names")
	public List<String> tagNames = new ArrayList<>();
	/** Property names such as "accessibility" and "family_friendly". */
	public List<String> properties = new ArrayList<>();
	public List<TagCategory> tags = new ArrayList<>();

	/**
	 * True only when properties holds "accessibility"; a null list, or one with just
	 * "family_friendly", gives false, and Guide.isAccessible needs this for every spot.
	 */
	public boolean isAccessible() {
		return properties != null && properties.contains("accessibility");
	}

	/**
	 * Ignoring case, "berlin" and "Berlin" compare as 0 and sort next to each other.
	 */
	@Override
	public int compareTo(Spot another) {
		// Throws NullPointerException when either name is null.
		return name.compareToIgnoreCase(another.name);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Spot{");
		sb.append("id=").append(id);
		sb.append(", name='").append(name).append('\'');
		sb.append(", lat=").append(lat);
		sb.append(", lng=").append(lng);
		sb.append(", likesCount=").append(likesCount);
		sb.append(", liked=").append(liked);
		sb.append(", hasAudio=").append(hasAudio);
		sb.append(", properties=").append(properties);
		sb.append(", tagNames=").append(tagNames);
		sb.append(", images=").append(images);
		sb.append('}');
		return sb.toString();
	}
}
