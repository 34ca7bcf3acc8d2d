/*
 * Gson-mapped set of city logo URLs; the field names match the JSON keys directly, since none
 * carries a SerializedName.
 */
package de.ralmevia.bluespot.entities;

import java.io.Serializable;

public class IconUrls extends BluespotEntity implements Serializable {

	/**
	 * Each URL starts as an empty string, so a key absent from the JSON leaves an empty value
	 * rather than null.
	 */
	public String city_logo = new String();
	public String city_logo_with_name = new String();
	public String city_logo_home = new String();
	public String city_logo_tab_active = new String();
	public String city_logo_tab_inactive = new String();

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("IconUrls{");
		sb.append("city_logo='").append(city_logo).append('\'');
		sb.append(", city_logo_with_name='").append(city_logo_with_name).append('\'');
		sb.append(", city_logo_home='").append(city_logo_home).append('\'');
		sb.append(", city_logo_tab_active='").append(city_logo_tab_active).append('\'');
		sb.append(", city_logo_tab_inactive='").append(city_logo_tab_inactive).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
