/*
 * Static helpers that read and write app settings in two private SharedPreferences files:
 * "wifi-preferences" holds the location-permission and tutorial flags plus the accepted terms and
 * privacy version numbers, and "login-data" holds the username and password. Each call looks up
 * its file by name, so no state is kept in this class. Writes go through an Editor that is
 * applied, and reads fall back to false or null when a key was never written.
 */
package de.ralmevia.bluespot.wifi.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 
 * Contains wifi related preferences.
 * 
 */
public class WifiPreferences {

	private static final String PREF_WIFI = "wifi-preferences";
	/**
	 * Credentials live in this second file under the literal keys "username" and "password", apart
	 * from the flags in PREF_WIFI.
	 */
	private static final String PREF_LOGIN_DATA = "login-data";
	private static final String PREF_LOCATION_PERMISSIONS_ASKED = "location-permissions-already-asked";
	private static final String PREF_TUTORIAL_FINISHED = "tutorial-finished";
	private static final String PREF_LAST_TERMS = "last-terms-version-accepted";
	private static final String PREF_LAST_PRIVACY = "last-privacy-policy-version-accepted";

	public static void putLocationPermissionsAsked(Context context, boolean locationPermissionsRequested) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_WIFI, Context.MODE_PRIVATE);
		Editor edit = sharedPref.edit();
		edit.putBoolean(PREF_LOCATION_PERMISSIONS_ASKED, locationPermissionsRequested);
		// apply() updates the in-memory copy at once and writes to disk in the background, so a
		// following get already sees the new value.
		edit.apply();
	}

	public static boolean getLocationPermissionsAsked(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_WIFI, Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install reads as not yet asked.
		return sharedPref.getBoolean(PREF_LOCATION_PERMISSIONS_ASKED, false);
	}

	public static void putTutorialFinished(Context context, boolean tutorialFinished) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_WIFI, Context.MODE_PRIVATE);
		Editor edit = sharedPref.edit();
		edit.putBoolean(PREF_TUTORIAL_FINISHED, tutorialFinished);
		edit.apply();
	}

	public static boolean getTutorialFinished(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_WIFI, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(PREF_TUTORIAL_FINISHED, false);
	}

	/**
	 * Stores the version as an int; a later call overwrites the earlier value.
	 */
	public static void putLastTerms(Context context, int lastTerms) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_WIFI, Context.MODE_PRIVATE);
		Editor edit = sharedPref.edit();
		edit.putInt(PREF_LAST_TERMS, lastTerms);
		edit.apply();
	}

	public static void putLastPrivacy(Context context, int lastPrivacy) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_WIFI, Context.MODE_PRIVATE);
		Editor edit = sharedPref.edit();
		edit.putInt(PREF_LAST_PRIVACY, lastPrivacy);
		edit.apply();
	}

	/**
	 * Package-private, and takes the value before the Context, unlike the public setters above.
	 */
	static void putUsername(String currentUsername, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_LOGIN_DATA, Context.MODE_PRIVATE);
		Editor edit = sharedPref.edit();
		edit.putString("username", currentUsername);
		edit.apply();
		
	}

	static void putPassword(String currentPassword, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_LOGIN_DATA, Context.MODE_PRIVATE);
		Editor edit = sharedPref.edit();
		edit.putString("password", currentPassword);
		edit.apply();
		
	}

	public static String getUsername(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_LOGIN_DATA, Context.MODE_PRIVATE);
		// Returns null when no username has been stored yet.
		return sharedPref.getString("username", null);
	}

	static String getPassword(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_LOGIN_DATA, Context.MODE_PRIVATE);
		return sharedPref.getString("password", null);
	}

}
