package de.ralmevia.bluespot.wifi.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.wifi.models.HotspotContract.HotspotEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link HotspotModel} that updates its data on a {@link SQLiteDatabase}
 * 
 * This class is ready to operate on fresh installations.
 * 
 */
public class SqlHotspotModel extends HotspotModel {
	private static final String TAG = "SqlHotspotModel";

	private final HotspotDbHelper mDbHelper;
	/*
	 * Keep the database instance open for the lifetime of this model.
	 */
	private final SQLiteDatabase mDb;

	/**
	 * The constructor may do disk I/O, copying the asset database, so it should not run on the UI
	 * thread.
	 */
	public SqlHotspotModel(Context context) {
		mDbHelper = new HotspotDbHelper(context);
		/*
		 * create the write capable db instance to enable our update mechanism
		 * this way
		 */
		mDb = mDbHelper.getWritableDatabase();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		/*
		 * Close the database when this model is garbage collected
		 */
		mDb.close();
	}

	/**
	 * Deletes all rows without a transaction; the following inserts are likewise each committed on
	 * their own.
	 */
	private void clean() {
		//flush table
		mDb.delete(HotspotEntry.TABLE_NAME, null, null);

	}

	@Override
	public List<Hotspot> getHotspots(int radius, Location currentPosition, boolean forceSearch) {
		List<Hotspot> result;
		// Without both a position and a radius there is nothing to filter by, so an empty list is
		// returned.
		if (currentPosition == null && radius == 0) {
			result = new ArrayList<Hotspot>();
		} else {
			String[] projection = { HotspotEntry.COLUMN_NAME_ENTRY_ID, HotspotEntry.COLUMN_NAME_NAME,
					HotspotEntry.COLUMN_NAME_COMPANY_ID, HotspotEntry.COLUMN_NAME_COUNTRY,
					HotspotEntry.COLUMN_NAME_STREET, HotspotEntry.COLUMN_NAME_NUMBER,
					HotspotEntry.COLUMN_NAME_POSTCODE, HotspotEntry.COLUMN_NAME_CITY, HotspotEntry.COLUMN_NAME_LATITUDE,
					HotspotEntry.COLUMN_NAME_LONGITUDE, HotspotEntry.COLUMN_NAME_STATUS };

			// The bounding box is a rectangle, so corners up to about 1.41 times the radius away
			// are included.
			Cursor c;
			long queryStart = SystemClock.uptimeMillis();
			// really fuzzy hotspot performance measurement
			if (currentPosition != null && radius > 0) {
				/*
				 * Find custom computed distances and their cutoffs
				 */
				c = mDb.query(HotspotEntry.TABLE_NAME, projection, "(" + HotspotEntry.COLUMN_NAME_LATITUDE + " > ?) "
						+ " AND (" + HotspotEntry.COLUMN_NAME_LATITUDE + " < ?)" + " AND ("
						+ HotspotEntry.COLUMN_NAME_LONGITUDE + " > ?) " + " AND ("
						+ HotspotEntry.COLUMN_NAME_LONGITUDE + " < ?)",
						whereValues(radius, currentPosition.getLatitude(), currentPosition.getLongitude()), null, null,
						null);
			} else {
				// no usable position or radius: return the first 100 entries
				c = mDb.query(HotspotEntry.TABLE_NAME, projection, null, null, null, null, null, "100");
			}
			long queryFinished = SystemClock.uptimeMillis();
			result = new ArrayList<Hotspot>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Hotspot hotspot = cursorToHotspot(c);
				result.add(hotspot);
				c.moveToNext();
			}
			// Make sure to close the cursor
			c.close();
			Log.d(TAG, "Hotspot Database returned " + result.size() + " results in " + (queryFinished - queryStart)
					+ " ms");
			// Searches a second time only once: the recursive call passes forceSearch=true and
			// radius -1, which takes the 100-row branch and cannot recurse again.
			if (result.isEmpty() && radius >= 0 && !forceSearch) {
				// do try the second round without radius restriction
				result = this.getHotspots(-1, currentPosition, true);
			}
		}
		return result;
	}

	/**
	 * Converts a radius in meters into degree offsets. For example, at latitude 0 with a radius of
	 * 1000, one latitude degree is about 110574 m and one longitude degree about 111319 m, giving
	 * offsets of about 0.00904 and 0.00898.
	 */
	private String[] whereValues(int radius, double latitude, double longitude) {
		double rlatitude = latitude * Math.PI / 180;
		/*
		 * compute the scaling factor that produces the length of a latitude
		 * degree at the current latitude via maclaurim series
		 */
		double latitudeDegreeLength = 111132.954 - 559.822 * Math.cos(2 * rlatitude) + 1.175 * Math.cos(4 * rlatitude);
		// Parameters for WGS 84
		double semiMajorAxis = 6378137.0; // parameter for the major semiaxis in meters
		double phisinphi = Math.sin(rlatitude);
		// squared eccentricity of the WGS 84 ellipsoid
		double esquare = 0.00669437999014;
		// length of a longitude degree at the current latitude
		double longitudeDegreeLength = (Math.PI * semiMajorAxis * Math.cos(rlatitude) / (180 * Math.sqrt(1 - esquare * phisinphi * phisinphi)));
		
		// Dividing meters by meters-per-degree yields degrees; near the poles the cosine
		// approaches 0 and the longitude cutoff grows without bound.
		double fuzzylatitudecutoff = radius / latitudeDegreeLength;
		double fuzzylongitudecutoff = radius / longitudeDegreeLength;

		// Values are bound as strings; SQLite compares them against the REAL columns numerically
		// because of column affinity.
		return new String[] { (latitude - fuzzylatitudecutoff) + "", (latitude + fuzzylatitudecutoff) + "",
				(longitude - fuzzylongitudecutoff) + "", (longitude + fuzzylongitudecutoff) + "" };
	}

	/**
	 * converts one {@link Cursor} entry to a {@link Hotspot}
	 */
	private Hotspot cursorToHotspot(Cursor cursor) {
		Hotspot hotspot = new Hotspot();
		hotspot.setID(cursor.getString(0));
		hotspot.setName(cursor.getString(1));
		hotspot.setCompanyID(cursor.getString(2));
		hotspot.setCountry(cursor.getString(3));
		hotspot.setStreet(cursor.getString(4));
		hotspot.setNumber(cursor.getString(5));
		hotspot.setPostCode(cursor.getString(6));
		hotspot.setCity(cursor.getString(7));
		// getFloat narrows the stored REAL, losing precision after about the seventh significant
		// digit.
		hotspot.setLatitude(cursor.getFloat(8));
		hotspot.setLongitude(cursor.getFloat(9));
		hotspot.setStatus(cursor.getString(10));
		return hotspot;
	}

	@Override
	public void updateDatabase(List<Hotspot> hotspots) {
		/*
		 * delete old cache. This model can only handle completely refreshed
		 * local databases
		 */
		clean();
		// insert entries into SQL database
		for (Hotspot hotspot : hotspots) {
			// Gather data
			ContentValues values = new ContentValues();
			values.put(HotspotEntry.COLUMN_NAME_ENTRY_ID, hotspot.getID());
			values.put(HotspotEntry.COLUMN_NAME_NAME, hotspot.getName());
			values.put(HotspotEntry.COLUMN_NAME_COMPANY_ID, hotspot.getCompanyID());
			values.put(HotspotEntry.COLUMN_NAME_COUNTRY, hotspot.getCountry());
			values.put(HotspotEntry.COLUMN_NAME_STREET, hotspot.getStreet());
			values.put(HotspotEntry.COLUMN_NAME_NUMBER, hotspot.getNumber());
			values.put(HotspotEntry.COLUMN_NAME_POSTCODE, hotspot.getPostCode());
			values.put(HotspotEntry.COLUMN_NAME_CITY, hotspot.getCity());
			values.put(HotspotEntry.COLUMN_NAME_LATITUDE, hotspot.getLatitude());
			values.put(HotspotEntry.COLUMN_NAME_LONGITUDE, hotspot.getLongitude());
			values.put(HotspotEntry.COLUMN_NAME_STATUS, hotspot.getStatus());
			// The literal "null" is passed as the nullColumnHack column name, not a null
			// reference; it only matters for rows with no values.
			mDb.insert(HotspotEntry.TABLE_NAME, "null", values);
		}
	}

	@Override
	public long getAge() {
		// This is the milliseconds since the database file was last modified, so it counts any
		// write to the file, not only a finished update.
		return System.currentTimeMillis() - mDbHelper.getLastUpdate().getTime();
	}

}
