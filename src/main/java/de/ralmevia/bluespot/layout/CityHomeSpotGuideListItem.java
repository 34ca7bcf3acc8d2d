/*
 * Flattens either a spot or a guide into one serializable row model holding the values a list row
 * shows, whether the row is a spot, and the source entity itself. Each constructor copies these
 * values once and looks up the favourite state in persistent storage, so later changes to the
 * entity or to storage show up only if a setter is called.
 */
package de.ralmevia.bluespot.layout;

import android.content.Context;

import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.Spot;

import java.io.Serializable;

public class CityHomeSpotGuideListItem implements Serializable {

	private long id;
	private String name;
	private String imageUrl;
	private int likesCount;
	private boolean accessible;
	private boolean favorited;
	private boolean audio;
	/**
	 * Defaults to true so the spot constructor need not set it; only the guide constructor clears
	 * it.
	 */
	private boolean typeSpot = true;

	/**
	 * Holds the Spot or Guide the row was built from, so isTypeSpot tells which of the two types
	 * it can be cast to.
	 */
	private Object dataObject;

	public CityHomeSpotGuideListItem(Context context,
			BluespotContext bluespotContext, Spot spot) {
		super();
		this.id = spot.id;
		this.name = spot.name;
		this.likesCount = spot.likesCount;
		this.audio = spot.hasAudio;
		this.accessible = spot.isAccessible();
		// The favourite state is read from storage once, at construction, using the spot and its
		// id.
		this.favorited = PersistentStorageHandler.isFaved(context,
				bluespotContext, spot, spot.id);
		// The first image becomes the row image; an empty image list throws
		// IndexOutOfBoundsException, which is swallowed so imageUrl stays null.
		try {
			this.imageUrl = spot.images.get(0);
		} catch (IndexOutOfBoundsException e) {
		}

		this.dataObject = spot;
	}

	public CityHomeSpotGuideListItem(Context context,
			BluespotContext bluespotContext, Guide guide) {
		super();
		this.typeSpot = false;
		this.id = guide.id;
		this.name = guide.name;
		this.likesCount = guide.likesCount;
		this.audio = guide.hasAudio;
		// Guides are never marked accessible; only spots carry that flag.
		this.accessible = false;
		this.favorited = PersistentStorageHandler.isFaved(context,
				bluespotContext, guide, guide.id);
		try {
			this.imageUrl = guide.images.get(0);
		} catch (IndexOutOfBoundsException e) {
		}
		this.dataObject = guide;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String image) {
		this.imageUrl = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isTypeSpot() {
		return typeSpot;
	}

	public void setTypeSpot(boolean typeSpot) {
		this.typeSpot = typeSpot;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Object getDataObject() {
		return dataObject;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public boolean isAudio() {
		return audio;
	}

	public void setAudio(boolean audio) {
		this.audio = audio;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CityHomeSpotGuideListItem{");
		sb.append("id=").append(id);
		sb.append(", name='").append(name).append('\'');
		sb.append(", imageUrl='").append(imageUrl).append('\'');
		sb.append(", likesCount=").append(likesCount);
		sb.append(", accessible=").append(accessible);
		sb.append(", favorited=").append(favorited);
		sb.append(", audio=").append(audio);
		sb.append(", typeSpot=").append(typeSpot);
		// Both constructors dereference their entity before storing it, so dataObject is never
		// null here.
		sb.append(", dataObject=").append(dataObject.toString());
		sb.append('}');
		return sb.toString();
	}
}
