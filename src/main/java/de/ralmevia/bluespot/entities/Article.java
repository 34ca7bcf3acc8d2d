/*
 * Magazine article model that Gson fills from the server's JSON. It is Serializable, and its pages
 * list the content of the article in order.
 */
package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Magazine article; imageUrl and the two base URLs are set by the client, not by the server.
 */
public class Article extends BluespotEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized articles readable after compatible class changes;
	 * changing it makes older serialized copies fail to load.
	 */
	static final long serialVersionUID = 5763465234562341L;

	public long id;
	public String title;
	public String description;

	public String imageUrl;
	public String onlineBaseUrl;
	public String offlineBaseUrl;

	/**
	 * Starts empty, so an article whose JSON omits pages still has a list to iterate.
	 */
	public List<ArticlePage> pages = new ArrayList<>();

	@SerializedName("likes_count")
	public int likesCount;
	public boolean liked;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Article");
		sb.append("{id=").append(id);
		sb.append(", title='").append(title).append('\'');
		sb.append(", imageUrl='").append(imageUrl).append('\'');
		sb.append(", onlineBaseUrl='").append(onlineBaseUrl).append('\'');
		sb.append(", pages=").append(pages);
		sb.append(", likesCount=").append(likesCount);
		sb.append(", liked=").append(liked);
		sb.append('}');
		return sb.toString();
	}
}
