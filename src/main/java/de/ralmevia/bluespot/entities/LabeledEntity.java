package de.ralmevia.bluespot.entities;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Base class for all labeled subclasses. */
public class LabeledEntity extends BluespotEntity {

	/** LabelLink List. Only the first Link is used. */
	private List<LabelLink> labels = new ArrayList<>();

	/**
	 * Fetch one label for this element of today. Uses the getLabelClass method instead of class.getName. Uses today as
	 * date.
	 *
	 * @param selectedCity
	 *            City where we should search for the label.
	 * @return The label found in the city, or null.
	 */
	public Label getLabel(City selectedCity) {

		Long id = null;

		// With no usable link the id stays null and the lookup falls back to matching by class and
		// date.
		if (labels.isEmpty() || labels.get(0) == null || labels.get(0).id == null) {
			Log.i(TAG, getLabelClass() + " has no label attached.");
		} else
			id = labels.get(0).id;

		// Throws NullPointerException when selectedCity is null.
		return selectedCity.getLabel(id, getLabelClass(), getCompareDate());
	}

	/**
	 * Subclasses may override to match a different apply_to entry in the city's labels.
	 */
	protected String getLabelClass() {
		return getClass().getSimpleName();
	}

	protected Date getCompareDate() {
		Calendar today = Calendar.getInstance();
		return today.getTime();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("LabeledEntity{");
		sb.append("labels=").append(labels);
		sb.append('}');
		return sb.toString();
	}
}
