package de.ralmevia.bluespot.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.integralblue.httpresponsecache.HttpResponseCache;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.beacon.utils.ServiceManager;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.Configuration;
import de.ralmevia.bluespot.data.NoConnectionException;

import java.io.File;

/**
 * Base activity. It owns a BluespotContext, restores and saves its state, hides the progress
 * dialog on pause and sends a GA screen view on start.
 */
public class BluespotActivity extends FragmentActivity {

	private static final String TAG = BluespotActivity.class.getName();
	private BluespotContext bluespotContext;
	/**
	 * Static, so the setup in setUp() runs once per process, not once per activity.
	 */
	private static boolean setupDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bluespotContext = new BluespotContext(this);
		// Window features must be requested before any content is set. Subclasses call
		// setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setUp();

		// After recreation, saved state takes precedence over the original intent extras.
		if (savedInstanceState != null) {
			getBluespotContext().loadStateFrom(savedInstanceState);
		} else {
			getBluespotContext().loadStateFrom(getIntent().getExtras());
		}

		// SettingsActivity may be opened without a city. A missing city is only logged, never
		// rejected.
		if (getBluespotContext().getSelectedCity() == null
				&& !(this instanceof SettingsActivity)) {
			Log.e(TAG, "SelectedCity could not be read from intent extra!");
		}
		ServiceManager.getInstance().startService(this);
	}

	protected void sendGAScreen() {
		String screenName = getGAScreenName();

		// Subclasses that return null or an empty name send no screen view.
		if(screenName==null || screenName.isEmpty()) {
			return;
		}

		Log.v(TAG, "GA: Screen detected: " + screenName);

		BluespotApp.getGaTracker().set(Fields.SCREEN_NAME, screenName);
		BluespotApp.getGaTracker().send(MapBuilder.createAppView().build());
	}

	protected void sendGAEvent(String category, String action, String label) {
		Log.v(TAG, "GA: Event detected: " + category + ", " + action + ", " + label);

		BluespotApp.getGaTracker().send(MapBuilder.createEvent(category, action, label, null).build());
	}

	protected String getGAScreenName() {
		return null;
	}

	private void setUp() {
		if (!setupDone) {
			enableHttpResponseCache();
			// Installed once for all threads, using the BluespotContext of the activity that first
			// ran setUp. Exceptions are logged or shown as a dialog, not rethrown.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					if (throwable instanceof NoConnectionException) {
						Log.i(TAG, "No connection available.");
						getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
					} else {
						Log.e(TAG, "Unknown error", throwable);
					}
				}
			});

			Configuration.setupDefaults(this);
			setupDone = true;
		}
	}

	/**
	 * Enables HTTP response caching. Uses android.net.http.HttpResponseCache if available.
	 * Falls back to com.integralblue.httpresponsecache.HttpResponseCache if not available.
	 */
	private void enableHttpResponseCache() {
		// 25 * 1024 * 1024 = 26,214,400 bytes.
		long httpCacheSize = 25 * 1024 * 1024; // 25 MiB
		File httpCacheDir = new File(getCacheDir(), "http");
		try {
			// Looked up by reflection so the platform class is optional. Any failure falls through
			// to the library cache in the same directory and size.
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.d(TAG, "android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpResponseCache as a replacement", httpResponseCacheNotAvailable);
			try {
				HttpResponseCache.install(httpCacheDir, httpCacheSize);
			} catch (Exception e) {
				Log.e(TAG, "Failed to set up com.integralblue.httpresponsecache.HttpResponseCache", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		sendGAScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the progress dialog so it does not stay up over a paused activity.
		getBluespotContext().getProgressDialogHelper().hideProgressDialog(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getBluespotContext().abandon();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getBluespotContext().saveStateTo(outState);
	}

	public BluespotContext getBluespotContext() {
		return bluespotContext;
	}


}
