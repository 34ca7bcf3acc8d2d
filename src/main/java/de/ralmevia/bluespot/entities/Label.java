/*
 * Gson-mapped label with an id, a name, an active period from startDate to endDate, icons and the
 * list of entity class names it applies to. City.getLabel relies on isApplicable and the period,
 * and getIconUrl turns the first icon's URL template into a URL.
 */
package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import de.akquinet.android.androlog.Log;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Label extends BluespotEntity implements Serializable {

	public Long id;
	public String name;
	@SerializedName("start_date")
	public Date startDate;
	@SerializedName("end_date")
	public Date endDate;
	private List<Icon> icons = new ArrayList<>();
	public Long duration;
	@SerializedName("apply_to")
	private List<String> applyTo = new ArrayList<>();

	/**
	 * Checks if the given class name is applicable to this label instance.
	 * 
	 * @param className
	 *            Class as string for which we want to check applicability.
	 * @return True if the given Class is applicable. False otherwise.
	 */
	public boolean isApplicable(String className) {
		// Matches by exact, case-sensitive equality against the applyTo entries; a null applyTo,
		// e.g. from an explicit JSON null, makes every class inapplicable.
		return applyTo != null && applyTo.contains(className);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Label{");
		sb.append("id=").append(id);
		sb.append(", name='").append(name).append('\'');
		sb.append(", startDate=").append(startDate);
		sb.append(", endDate=").append(endDate);
		sb.append(", icons=").append(icons);
		sb.append(", duration=").append(duration);
		sb.append(", applyTo=").append(applyTo);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Only the first icon counts, with its "{size}" placeholder replaced by "original". Returns
	 * null after logging when there are no icons, when the first icon or its URL is null or empty,
	 * or when the result is not a valid URL.
	 */
	public URL getIconUrl() {
		URL iconURL = null;

		if (icons.isEmpty()) {
			Log.e(TAG, "IconURL could not be created. Icons not defined.");
			return iconURL;
		}

		if (icons.get(0) == null || icons.get(0).url == null || "".equals(icons.get(0).url)) {
			Log.e(TAG, "IconURL could not be created. 1st icon contains invalid data.");
			return iconURL;
		}

		try {
			iconURL = new URL(icons.get(0).url.replace("{size}", "original"));
		} catch (MalformedURLException e) {
			Log.e(TAG, "IconURL could not be created. Message= " + e.getMessage());
		} catch (NullPointerException npe) {
			Log.e(TAG, "IconURL could not be created due to NullPointerException.");
		}

		return iconURL;

	}
}
