package de.ralmevia.bluespot.wifi.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.ralmevia.bluespot.wifi.models.HotspotContract.HotspotEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * 
 * A utility class to manage database versions.
 * 
 * The actual Database is stored in the assets folder of the application under
 * the /databases/ directory and copied on first use.
 * 
 * Whenever the database is copied or dropped, the modification time of its
 * file is reset so that it appears outdated.
 * 
 */
public class HotspotDbHelper extends SQLiteOpenHelper {
	private static final String COMMA_SEP = ",";
	private static final String INTEGER = " INTEGER";
	private static final String REAL_TYPE = " REAL";
	private static final String TEXT_TYPE = " TEXT";
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE "
			+ HotspotEntry.TABLE_NAME + " (" + HotspotEntry._ID + INTEGER
			+ " PRIMARY KEY" + COMMA_SEP + HotspotEntry.COLUMN_NAME_ENTRY_ID
			+ TEXT_TYPE + COMMA_SEP + HotspotEntry.COLUMN_NAME_NAME + TEXT_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_COMPANY_ID + TEXT_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_COUNTRY + TEXT_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_STREET + TEXT_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_NUMBER + TEXT_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_POSTCODE + TEXT_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_CITY + TEXT_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_LATITUDE + REAL_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_LONGITUDE + REAL_TYPE
			+ COMMA_SEP + HotspotEntry.COLUMN_NAME_STATUS + TEXT_TYPE + " )";

	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "
			+ HotspotEntry.TABLE_NAME;
	/**
	 * Changing this triggers onUpgrade or onDowngrade on existing installs, which drop and
	 * recreate the table and so discard all cached hotspots.
	 */
	public static final int DATABASE_VERSION = 11;
	/**
	 * The same name is used for the asset path and the on-disk file; both must agree.
	 */
	public static final String DATABASE_NAME = "Hostpots.db";
	private static final String TAG = "HotspotDbHelper";

	private final Context mContext;
	private String mDatabasePath;
	private boolean mWasDropped = false;

	/**
	 * Copies the bundled database from the assets before the base class ever opens it, so the
	 * first getWritableDatabase sees the prebuilt data.
	 */
	public HotspotDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		// build the database path
		mDatabasePath = mContext.getFilesDir().getParentFile().getAbsolutePath()
				+ "/databases/";

		// A failed copy is only logged; the helper then proceeds with whatever database exists.
		try {
			createDataBase();
		} catch (IOException e) {
			Log.e(TAG, "Unable to replace Hotspot database");
		}
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */

	public void createDataBase() throws IOException {
		// Existence is tested by opening the file; any SQLiteException, including a corrupt file,
		// counts as absent and leads to an overwrite.
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			// by calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			// this is done automatically and "getReadableDatabase()" exists for
			// that usecase.
			this.getReadableDatabase();
			// The original exception's cause is not kept in the rethrown one.
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new IOException("Error copying database");
			}
		}
	}

	/**
	 * Check if the database already exists to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(mDatabasePath + DATABASE_NAME,
					null, SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {

			// database does't exist yet.

		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB == null ? false : true;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open("databases/"
				+ DATABASE_NAME);

		// Path to the just created empty db
		String outFileName = mDatabasePath + DATABASE_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the input file to the output file
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream; a 0 would also end the loop, which the asset stream
		// does not produce for a non-empty buffer.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		// If read or write throws, neither stream is closed.
		myOutput.close();
		myInput.close();

		// mark the copied database as outdated
		doOutdate();
	}

	/**
	 * Make the local database appear as if it was dated 1970
	 */
	private void doOutdate() {
		// set the last modification time of the database file to the epoch
		File databaseFile = new File(mDatabasePath + DATABASE_NAME);
		if (databaseFile.exists()) {
			// A modification time of 0 makes getAge huge, so the data is treated as stale and
			// refreshed online.
			databaseFile.setLastModified(0);
		} else {
			Log.w(TAG, "Cannot outdate the nonexistant database");

		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This database is only a cache for online data, so its upgrade policy
		// is
		// to simply to discard the data and start over
		db.execSQL(SQL_DELETE_ENTRIES);
		onCreate(db);
		// The flag defers outdating to onOpen, after the upgrade transaction has finished and the
		// file reflects the new table.
		mWasDropped = true;

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Downgrades use the same drop-and-recreate policy as upgrades.
		onUpgrade(db, oldVersion, newVersion);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db){
		super.onOpen(db);
		if (mWasDropped) {
			// this database was dropped, do outdate to sync to lastupdate
			doOutdate();
			mWasDropped = false;
		}
	}

	/**
	 * 
	 * @return a {@link Date} when this database content was last updated.
	 */
	public Date getLastUpdate() {
		File databaseFile = new File(mDatabasePath + DATABASE_NAME);
		// If the file is missing, the current time is returned, so the age is about 0 and no
		// refresh is suggested.
		Date result = new Date();
		if (databaseFile.exists()) {
			result = new Date(databaseFile.lastModified());

		}
		return result;
	}

}
