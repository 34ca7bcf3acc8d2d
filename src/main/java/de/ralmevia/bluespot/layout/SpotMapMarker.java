/*
 * Copies title, address and coordinates out of a Spot and flattens them into a Parcel; CREATOR
 * rebuilds the marker through the private constructor, and getLocation and getMapsLocationParam
 * expose the coordinates.
 */
package de.ralmevia.bluespot.layout;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.utils.LocationUtils;

/**
 * The part of a Spot the map needs, passed to SpotMapActivity in a parcelable list.
 */
public class SpotMapMarker implements Parcelable {

	public String title;
	public String address;
	private float lat;
	private float lng;

	/**
	 * Values are copied at construction, so later changes to the Spot do not reach the marker.
	 */
	public SpotMapMarker(Spot spot) {
		this.title = spot.name;
		this.address = spot.addressFormatted;
		this.lat = spot.lat;
		this.lng = spot.lng;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, two strings then lat and lng; reordering
	 * either side swaps fields.
	 */
	private SpotMapMarker(Parcel in) {
		title = in.readString();
		address = in.readString();
		lat = in.readFloat();
		lng = in.readFloat();
	}

	public Location getLocation() {
		return LocationUtils.coordinatesToLocation(lat, lng);
	}

	/**
	 * @return "lat,lng", as used in a maps URL
	 */
	public String getMapsLocationParam() {
		// Float concatenation, e.g. lat 52.52 and lng 13.405 give "52.52,13.405".
		return lat + "," + lng;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(address);
		dest.writeFloat(lat);
		dest.writeFloat(lng);
	}

	public static final Parcelable.Creator<SpotMapMarker> CREATOR = new Parcelable.Creator<SpotMapMarker>() {
		@Override
		public SpotMapMarker createFromParcel(Parcel in) {
			return new SpotMapMarker(in);
		}

		@Override
		public SpotMapMarker[] newArray(int size) {
			return new SpotMapMarker[size];
		}
	};

	@Override
	public String toString() {
		return "SpotMapMarker{title='" + title + "', address='" + address + "', lat=" + lat + ", lng=" + lng + "}";
	}
}
