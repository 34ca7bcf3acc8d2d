package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Another app offered in the app list; iconUrl is relative to the server root.
 */
public class Application extends BluespotEntity implements Serializable {

	/**
	 * name and description use the JSON keys as they stand. The other fields are mapped by
	 * SerializedName. toString leaves out description.
	 */
	public String name;
	public String description;
	@SerializedName("app_store_url")
	public String appStoreUrl;
	@SerializedName("icon_url")
	public String iconUrl;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Application{");
		sb.append("name='").append(name).append('\'');
		sb.append(", appStoreUrl='").append(appStoreUrl).append('\'');
		sb.append(", iconUrl='").append(iconUrl).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
