/*
 * Gson-mapped page content: inline content plus separate content, tablet, phone and fullscreen
 * paths, each read from the snake_case key in its SerializedName.
 */
package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PageContentData extends BluespotEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps Java-serialized instances readable after compatible changes
	 * to the class.
	 */
	static final long serialVersionUID = 443451345134577772L;

	public String content;
	@SerializedName("content_path")
	public String contentPath;

	@SerializedName("tablet_path")
	public String tabletPath;
	@SerializedName("phone_path")
	public String phonePath;

	@SerializedName("fullscreen_path")
	public String fullscreenPath;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("PageContentData");
		sb.append("{tabletPath='").append(tabletPath).append('\'');
		sb.append(", phonePath='").append(phonePath).append('\'');
		sb.append(", fullscreenPath='").append(fullscreenPath).append('\'');
		sb.append(", contentPath='").append(contentPath).append('\'');
		// The inline content is printed last and in full, so long content makes a long log line.
		sb.append(", content='").append(content).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
