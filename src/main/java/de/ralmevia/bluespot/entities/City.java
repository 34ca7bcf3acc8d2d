package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import de.akquinet.android.androlog.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Filled by Gson from JSON; serialized names map the snake_case keys onto these fields.
 */
public class City extends BluespotEntity implements Serializable {

	public Long id;
	public String name;
	@SerializedName("has_public_transportation")
	public boolean hasPublicTransportation;
	public List<District> districts = new ArrayList<>();

	@SerializedName("has_wifi_new")
	public boolean hasWifi;
	@SerializedName("has_magazines")
	public boolean hasMagazines;
	@SerializedName("has_beacons")
	public boolean hasBeacons;
	@SerializedName("has_city_guide")
	public boolean hasCityGuide;

	@SerializedName("icon_urls")
	public IconUrls iconUrls = new IconUrls();
	@SerializedName("cover_big_url")
	public String coverBigURL;
	public Offline offline = new Offline();

	@SerializedName("number_of_spots")
	public int numberOfSpots;

	@SerializedName("number_of_tours")
	public int numberOfTours;

	@SerializedName("number_of_tools")
	public int numberOfTools;

	// All labels of the city
	private List<Label> labels;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("City{");
		sb.append("id=").append(id);
		sb.append(", name='").append(name).append('\'');
		sb.append(", hasPublicTransportation=").append(hasPublicTransportation);
		sb.append(", hasWifi=").append(hasWifi);
		sb.append(", hasMagazines=").append(hasMagazines);
		sb.append(", hasBeacons=").append(hasBeacons);
		sb.append(", hasCityGuide=").append(hasCityGuide);
		sb.append(", coverBigURL='").append(coverBigURL).append('\'');
		sb.append(", districts=").append(districts);
		sb.append(", iconUrls=").append(iconUrls);
		sb.append(", offline=").append(offline);
		sb.append(", spots=").append(numberOfSpots);
		sb.append(", tours=").append(numberOfTours);
		sb.append(", tools=").append(numberOfTools);
		sb.append('}');
		return sb.toString();
	}

	public HashMap<Long, String> getDistrictMap() {

		// Stays empty when districts is null or empty, so callers get empty arrays.
		HashMap<Long, String> mMap = new HashMap<>();

		if (districts != null && !districts.isEmpty()) {
			mMap = new HashMap<>(districts.size());
			for (District d : districts) {
				mMap.put(d.id, d.name);
			}
		}

		return mMap;
	}

	public Long[] getDistrictIds() {
		HashMap<Long, String> mMap = getDistrictMap();
		Long[] districtIds = new Long[mMap.keySet().size()];
		return mMap.keySet().toArray(districtIds);
	}

	/**
	 * Names come from a HashMap, so their order need not match getDistrictIds; a duplicate
	 * district id keeps only the last name.
	 */
	public String[] getDistrictNames() {
		HashMap<Long, String> mMap = getDistrictMap();
		String[] districtNames = new String[mMap.values().size()];
		return mMap.values().toArray(districtNames);
	}

	/**
	 * Get label for today with given id.
	 * 
	 * @param id
	 *            Label id which should be fetched.
	 * @return Label object if found. Otherwise null.
	 */
	public Label getLabel(Long id) {
		return getLabel(id, null);
	}

	/**
	 * Get label by given class. As starting date we use today.
	 * 
	 * (Uses ist itself the getLabel(Long id, String className, Date compareDate). )
	 * 
	 * @param className
	 *            Class for which we search for labels.
	 * @return Label which is active for today if found. Otherwise null.
	 */
	public Label getLabel(String className) {
		return getLabel(null, className, null);
	}

	/**
	 * Get label for given date with given id.
	 * 
	 * @param id
	 *            Id of the label we should search for.
	 * @param compareDate
	 *            Date for which we should proof.
	 * @return Possibly Label if matches exactly, otherwise null.
	 */
	public Label getLabel(Long id, Date compareDate) {
		return getLabel(id, null, compareDate);
	}

	/**
	 * Get label for given date with given id.
	 * 
	 * @param id
	 *            Id of the label we should search for.
	 * @param className
	 *            Class for which we search for labels.
	 * @param compareDate
	 *            Date for which we should proof.
	 * @return Possibly Label if matches exactly, otherwise null.
	 */
	public Label getLabel(Long id, String className, Date compareDate) {

		Label mLabel = null;

		// Replaces a missing list once so later lookups skip this branch; setLabels can put null
		// back.
		if (labels == null) {
			Log.d(TAG, "Labels are null, setting empty list as fallback.");
			labels = new ArrayList<>();
		}

		for (Label l : labels) {

			// Labels without both dates are skipped even for a lookup by id, which ignores dates.
			if (l == null || l.startDate == null || l.endDate == null) {
				Log.d(TAG, "Label or label date was null. Skipping it.");
				continue;
			}

			/*
			 * 1. id is not null, and then proof if id equals and not dependent from date. 2. or check with date, and
			 * check also if applyTo is applicable.
			 */

			if (id != null) {
				// Assumes every label with dates also has an id, otherwise this throws
				// NullPointerException.
				if (l.id.equals(id)) {
					Log.d(TAG, "Found suitable label in list. " + l.toString());
					mLabel = l;
				} else {
					Log.d(TAG, "Label id=" + l.id + "!=" + id);
					continue;
				}
			} else if (className != null) {
				if (l.isApplicable(className)) {
					if (compareDate == null) {
						Calendar today = Calendar.getInstance();
						compareDate = today.getTime();
					}

					// Both bounds are exclusive: a compareDate equal to startDate or endDate
					// counts as inactive.
					if (l.startDate.before(compareDate) && l.endDate.after(compareDate)) {
						Log.d(TAG, "Found suitable label in list: " + l.toString());
						mLabel = l;
					} else {
						Log.i(TAG, "Label with given date=" + compareDate + " is not in it's active period: " + l.startDate + " - "
								+ l.endDate);
						// The first applicable label decides, even if it is not active
						return null;
					}

				} else {
					Log.v(TAG, "getLabel: '" + className + "' is not applicable for list");
					continue;
				}
			} else
				continue;

			// Reached only after a match, so the first matching label in list order wins.
			break;
		}

		if (mLabel == null) {
			Log.d(TAG, "No label found matching id=" + id + ", className=" + className + ", compareDate=" + compareDate);
		}

		return mLabel;
	}

	public void setLabels(List<Label> labels) {
		this.labels = labels;
	}

}
