package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One page of an article; contentPath is relative to the magazine's base URL.
 */
public class ArticlePage extends BluespotEntity implements Serializable {

	/**
	 * Changing this makes pages serialized earlier fail to deserialize.
	 */
	static final long serialVersionUID = 4563456723452345L;

	@SerializedName("content_path")
	public String contentPath;

	@Override
	public String toString() {
		return "ArticlePage{contentPath='" + contentPath + "'}";
	}
}
