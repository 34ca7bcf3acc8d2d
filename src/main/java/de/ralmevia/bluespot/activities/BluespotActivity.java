/*
 * Base activity for the app's screens, giving each one a BluespotContext that holds its state.
 * onCreate creates the context, runs a one-time process setup, restores state from the saved
 * bundle or else the intent extras, and starts the beacon service. onSaveInstanceState saves that
 * state and onDestroy abandons the context. The one-time setup installs an HTTP response cache, a
 * default uncaught exception handler and configuration defaults. A static field tracks the resumed
 * activity so the handler can show a no-connection dialog. Shared helpers cover analytics screens
 * and events, header and tab bar clicks, city navigation and the offline package flow: a dialog
 * starts a background install, which reports its result as a local broadcast.
 */
package de.ralmevia.bluespot.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.integralblue.httpresponsecache.HttpResponseCache;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.beacon.utils.ServiceManager;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.Configuration;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.data.NoConnectionException;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.statics.Constants;

import java.io.File;

public class BluespotActivity extends FragmentActivity {

	/**
	 * Log tag built from the class name.
	 */
	private static final String TAG = BluespotActivity.class.getName();
	private BluespotContext bluespotContext;
	/**
	 * Static, so setUp's body runs only for the first activity created in the process; it resets
	 * only when the process restarts.
	 */
	private static boolean setupDone = false;
	/**
	 * The activity in the foreground, set on resume and cleared on pause; the exception handler
	 * opens its no-connection dialog there.
	 */
	private static volatile BluespotActivity resumedActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before setUp and before state is loaded, because both later steps and the rest
		// of the class reach the context through getBluespotContext().
		bluespotContext = new BluespotContext(this);
		// Window features must be requested before a content view is set; subclasses set theirs
		// after calling super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setUp();

		// Saved state wins over the intent extras, so a recreated screen keeps changes made after
		// launch, such as a city selected later.
		if (savedInstanceState != null) {
			getBluespotContext().loadStateFrom(savedInstanceState);
		} else {
			getBluespotContext().loadStateFrom(getIntent().getExtras());
		}

		// Only logs; the screen still opens without a city. SettingsActivity is exempt from the
		// check.
		if (getBluespotContext().getSelectedCity() == null
				&& !(this instanceof SettingsActivity)) {
			Log.e(TAG, "SelectedCity could not be read from intent extra!");
		}
		// Runs on every activity creation, not only the first.
		ServiceManager.getInstance().startService(this);
	}

	/**
	 * With the default getGAScreenName() returning null, no hit is sent; subclasses that return a
	 * name get one app view per onStart.
	 */
	protected void sendGAScreen() {
		String screenName = getGAScreenName();

		if(screenName==null || screenName.isEmpty()) {
			return;
		}

		Log.v(TAG, "GA: Screen detected: " + screenName);

		BluespotApp.getGaTracker().set(Fields.SCREEN_NAME, screenName);
		BluespotApp.getGaTracker().send(MapBuilder.createAppView().build());
	}

	protected void sendGAEvent(String category, String action, String label) {
		Log.v(TAG, "GA: Event detected: " + category + ", " + action + ", " + label);

		// The event is sent with a null value.
		BluespotApp.getGaTracker().send(MapBuilder.createEvent(category, action, label, null).build());
	}

	/**
	 * Subclasses override this to name their screen; null or empty disables screen tracking.
	 */
	protected String getGAScreenName() {
		return null;
	}

	private void setUp() {
		if (!setupDone) {
			enableHttpResponseCache();
			// Installed once for all threads; it keeps no activity. A missing connection is shown as
			// a dialog on the resumed activity; any other exception is logged and handed on to the
			// handler installed before (the platform's, which ends the app).
			final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
				BluespotActivity resumed = resumedActivity;
				if (throwable instanceof NoConnectionException) {
					Log.i(TAG, "No connection available.");
					if (resumed != null) {
						resumed.getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
					}
				} else {
					Log.e(TAG, "Unknown error", throwable);
					if (previousHandler != null) {
						previousHandler.uncaughtException(thread, throwable);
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
		// 25 * 1024 * 1024 = 26,214,400 bytes; it is computed as an int, which fits, and then
		// widened to long.
		long httpCacheSize = 25 * 1024 * 1024; // 25 MiB
		File httpCacheDir = new File(getCacheDir(), "http");
		try {
			// Reflection lets this run where the platform class is absent: any failure while
			// finding or invoking install falls through to the library cache below.
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.d(TAG, "android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpResponseCache as a replacement", httpResponseCacheNotAvailable);
			try {
				// If this also fails, the app runs without a response cache and only logs the
				// error.
				HttpResponseCache.install(httpCacheDir, httpCacheSize);
			} catch (Exception e) {
				Log.e(TAG, "Failed to set up com.integralblue.httpresponsecache.HttpResponseCache", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read by the uncaught exception handler on whatever thread throws, so the field is
		// volatile.
		resumedActivity = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		sendGAScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears only its own entry, so an activity that has already registered itself is not
		// erased.
		if (resumedActivity == this) {
			resumedActivity = null;
		}
		getBluespotContext().getProgressDialogHelper().hideProgressDialog(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called after super so the context is abandoned only when the activity is finishing its
		// teardown.
		getBluespotContext().abandon();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with loadStateFrom in onCreate, which reads this bundle back on recreation.
		getBluespotContext().saveStateTo(outState);
	}

	public BluespotContext getBluespotContext() {
		return bluespotContext;
	}

	public BluespotApp getBluespotApplication() {
		// The cast requires the application object to be a BluespotApp.
		return (BluespotApp) getApplication();
	}

	/**
	 * Ends the GA session, so the next hit starts a new one.
	 */
	protected void stopGASession() {
		BluespotApp.getGaTracker().send(MapBuilder.createAppView().set(Fields.SESSION_CONTROL, "end").build());
	}

	/**
	 * May be called from any thread: hides the progress dialog, shows the message and closes the
	 * screen.
	 */
	public void showMessageAndGoBackToCaller(final String message) {
		// runOnUiThread runs the block at once on the UI thread, or posts it when called from
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getBluespotContext().getProgressDialogHelper().hideProgressDialog();
				Toast.makeText(BluespotActivity.this, message, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Default header bar handling: back, back wrap and title close the screen.
	 */
	public void onHeaderbarBtnClick(View v) {
		// Any other view id is ignored, so subclasses handle their own buttons by overriding.
		switch (v.getId()) {
			case R.id.headerbar_btn_back:
			case R.id.headerbar_btn_back_wrap:
			case R.id.headerbar_title:
				finish();
				break;
			default:
				break;
		}
	}

	public void onTabbarClick(View v) {
		// A null class means the click leads nowhere and nothing happens.
		Class<?> targetClass = TabBarHelper.getTabbarClickClass(this, getBluespotContext(), v);
		if (targetClass != null) {
			IntentHelper.gotoIntent(this, getBluespotContext(), targetClass);
		}
	}

	/**
	 * Selects the city and opens its page: the city splash when it has magazines, else the city
	 * home.
	 */
	public void showCityPage(City city) {
		getBluespotContext().setSelectedCity(city);
		// For example, a city with hasMagazines true opens MagazineTeaserActivity, and one with
		// false opens CityHomeActivity.
		IntentHelper.gotoIntent(this, getBluespotContext(),
				city.hasMagazines ? MagazineTeaserActivity.class : CityHomeActivity.class);
	}

	/**
	 * Runs on a worker thread: downloads and installs the city's offline package, then broadcasts
	 * SUCCESS or FAILURE for the city.
	 */
	public void handleInstallOfflinePackage(City city) {
		// Blocking download and install; it runs off the UI thread through runInBackground in the
		// download dialog below.
		boolean installed = new DataHandlerOnlineBase(this, getBluespotContext()).installOfflinePackage(city);
		Intent intent = new Intent(Constants.BROADCAST_INSTALL);
		intent.putExtra(Constants.BROADCAST_KEY_TYPE, installed ? Constants.BROADCAST_INSTALL_TYPE_SUCCESS
				: Constants.BROADCAST_INSTALL_TYPE_FAILURE);
		// The city id lets receivers tell which city's install finished.
		intent.putExtra(Constants.BROADCAST_KEY_ID, city.id);
		// A local broadcast reaches only receivers registered with LocalBroadcastManager in this
		// process.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		switch (id) {
			case R.id.dialog_download_offline:
				// The bundle passed to showDialog must carry the City under "SELECTED_CITY".
				final City city = (City) bundle.get("SELECTED_CITY");
				return new AlertDialog.Builder(this)
						.setTitle(R.string.offline_download_title)
						.setMessage(getString(R.string.offline_download_message, city.name,
								city.offline.filesSizes.get(DataHandlerOnlineBase.getFilesizeKey())))
						.setPositiveButton(R.string.simple_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								getBluespotContext().runInBackground(new Runnable() {
									@Override
									public void run() {
										handleInstallOfflinePackage(city);
									}
								});
								// removeDialog, rather than dismiss, drops the cached dialog, so
								// the next showDialog rebuilds it for whichever city is passed
								// then.
								removeDialog(R.id.dialog_download_offline);
							}
						})
						.setNegativeButton(R.string.simple_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(R.id.dialog_download_offline);
							}
						})
						.setCancelable(false)
						.create();
			// Not cancelable, so the only way out is OK, which closes the screen.
			case R.id.dialog_offline_error:
				return new AlertDialog.Builder(this)
						.setMessage(R.string.offline_error_message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setCancelable(false)
						.create();
			default:
				// Unknown ids go to the platform's default handling.
				return super.onCreateDialog(id, bundle);
		}
	}


}
