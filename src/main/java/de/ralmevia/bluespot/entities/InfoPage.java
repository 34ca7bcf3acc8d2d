package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Info page shown in the browser, either from its HTML body or from contentUrl.
 */
public class InfoPage extends BluespotEntity implements Serializable {

	public Long id;
	public String title;
	/**
	 * toString leaves out body, which holds the whole HTML.
	 */
	public String body;
	@SerializedName("content_url")
	public String contentUrl;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("InfoPage{");
		sb.append("id=").append(id);
		sb.append(", title='").append(title).append('\'');
		sb.append(", contentUrl='").append(contentUrl).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
