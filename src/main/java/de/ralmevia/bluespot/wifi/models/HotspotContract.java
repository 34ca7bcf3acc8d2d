/*
 * Names for the hotspot table and its columns, used by the SQL built in this package.
 */
package de.ralmevia.bluespot.wifi.models;

import android.provider.BaseColumns;

/**
 * 
 * A contract class for the hotspot database. Lists the different tables and
 * their column names.
 * 
 */
public final class HotspotContract {

	/**
	 * Public, so the class can be instantiated even though every member is static.
	 */
	public HotspotContract() {

	}

	/**
	 * Inherits _ID from BaseColumns, which HotspotDbHelper makes the integer primary key; entryid
	 * is a separate text column.
	 */
	public static abstract class HotspotEntry implements BaseColumns {
		public static final String TABLE_NAME = "hotspot";
		public static final String COLUMN_NAME_ENTRY_ID = "entryid";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_COMPANY_ID = "companyid";
		public static final String COLUMN_NAME_COUNTRY = "country";
		public static final String COLUMN_NAME_STREET = "street";
		public static final String COLUMN_NAME_NUMBER = "number";
		public static final String COLUMN_NAME_POSTCODE = "postcode";
		public static final String COLUMN_NAME_CITY = "city";
		public static final String COLUMN_NAME_LATITUDE = "latitude";
		public static final String COLUMN_NAME_LONGITUDE = "longitude";
		public static final String COLUMN_NAME_STATUS = "status";
	}

}
