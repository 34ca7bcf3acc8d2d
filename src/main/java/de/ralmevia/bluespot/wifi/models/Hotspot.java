/*
 * Holds one hotspot as eleven mutable fields, each with a getter and a setter. equals and hashCode
 * both work on the same fields() array, so two hotspots with equal values in every field are equal
 * and hash alike. toString prints a one-line address form.
 */
package de.ralmevia.bluespot.wifi.models;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A hotspot of the directory. Field names match the JSON of the directory, which Gson fills
 * them from.
 */
public class Hotspot implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize, with
	 * an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String ID;
	private String Name;
	private String CompanyID;
	private String Country;
	private String Street;
	private String Number;
	private String PostCode;
	private String City;
	private float Latitude;
	private float Longitude;
	private String Status;

	public String getID() {
		return ID;
	}

	public void setID(String id) {
		this.ID = id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getCompanyID() {
		return CompanyID;
	}

	public void setCompanyID(String companyID) {
		this.CompanyID = companyID;
	}

	public String getCountry() {
		return Country;
	}

	public void setCountry(String country) {
		this.Country = country;
	}

	public String getStreet() {
		return Street;
	}

	public void setStreet(String street) {
		this.Street = street;
	}

	public String getNumber() {
		return Number;
	}

	public void setNumber(String number) {
		this.Number = number;
	}

	public String getPostCode() {
		return PostCode;
	}

	public void setPostCode(String postCode) {
		this.PostCode = postCode;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		this.City = city;
	}

	public float getLatitude() {
		return Latitude;
	}

	public void setLatitude(float latitude) {
		this.Latitude = latitude;
	}

	public float getLongitude() {
		return Longitude;
	}

	public void setLongitude(float longitude) {
		this.Longitude = longitude;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		this.Status = status;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// Hotspot.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return Arrays.equals(fields(), ((Hotspot) o).fields());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(fields());
	}

	/**
	 * Latitude and Longitude are boxed to Float here, so they compare with Float.equals: two NaN
	 * values count as equal, while 0.0f and -0.0f do not.
	 */
	private Object[] fields() {
		return new Object[] { ID, Name, CompanyID, Country, Street, Number, PostCode, City, Latitude, Longitude, Status };
	}

	@Override
	public String toString() {
		// CompanyID is left out of this text.
		return "Hotspot [ID=" + ID + ", Name=" + Name + ", " + Street + " " + Number + ", " + PostCode + " " + City
				+ ", " + Country + ", Latitude=" + Latitude + ", Longitude=" + Longitude + ", Status=" + Status + "]";
	}
}
