package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A tour along several spots; the JSON key "pois" feeds spots, as in CitySplash.
 */
public class Guide extends LabeledEntity implements Serializable {

	public Long id;
	public String name;
	public String description;
	@SerializedName("share_url")
	public String shareUrl;
	public List<String> images = new ArrayList<>();

	/**
	 * The JSON key is "pois", so renaming this field is harmless but changing the annotation value
	 * is not.
	 */
	@SerializedName("pois")
	public List<Spot> spots = new ArrayList<>();

	@SerializedName("published_at")
	public Date publishedAt;
	@SerializedName("has_audio")
	public boolean hasAudio;
	public boolean liked;
	@SerializedName("likes_count")
	public int likesCount;

	/**
	 * A guide counts as accessible when it has spots and every one of them is accessible; guides
	 * listed without their spots are not.
	 */
	public boolean isAccessible() {
		if (spots == null || spots.isEmpty()) {
			return false;
		}
		for (Spot s : spots) {
			// A null entry counts as not accessible rather than being skipped.
			if (s == null || !s.isAccessible()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Guide{");
		sb.append("id=").append(id);
		sb.append(", name='").append(name).append('\'');
		sb.append(", likesCount=").append(likesCount);
		sb.append(", liked=").append(liked);
		sb.append(", hasAudio=").append(hasAudio);
		sb.append(", images=").append(images);
		// Prints every Spot in full, so the output grows with the tour.
		sb.append(", spots=").append(spots);
		sb.append('}');
		return sb.toString();
	}
}
