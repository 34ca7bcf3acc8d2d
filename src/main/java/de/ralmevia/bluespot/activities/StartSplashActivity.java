/*
 * Startup screen that shows the app version and loads the city list through GetCityListAsyncTask,
 * started from onCreate. The task forces the data handler to update from the web, fetches the
 * cities into the inherited cityList and then clears the flag again. In onPostExecute, a non-empty
 * list is stored in the application with the current time, and CityListActivity is opened as the
 * root screen. Otherwise a no-connection dialog is shown, and when it is dismissed
 * OnDialogDissmised finishes the splash.
 */
package de.ralmevia.bluespot.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.ProgressDialogHelper;
import de.ralmevia.bluespot.helper.VersionHelper;

public class StartSplashActivity extends CityListHandlerActivity implements
		ProgressDialogHelper.DialogDissmisedListener {

	private static final String TAG = StartSplashActivity.class.getName();
	protected static final long MIN_SPLASH_TIME = 1000000000l;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "Application startup: StartSplashActivity.onCreate()");

		Log.i(TAG, "Application started with version " + VersionHelper.getVersionString(this));
		
		// remember the start time of the splash screen
		startTime = System.nanoTime();
		
		setContentView(R.layout.activity_start_splash);

		new GetCityListAsyncTask().execute();
		
		((TextView)findViewById(R.id.version)).setText("v" + VersionHelper.getVersionString(this));
	}


	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	public void OnDialogDissmised() {
		// Runs when the no-connection dialog is dismissed, so the app does not stay on the splash
		// screen.
		finish();
	}

	public class GetCityListAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean success;
			try {
				// load city data in background
				dataHandler.setForceUpdateFromWeb(true);

				cityList = dataHandler.getCities(true);				
				
				dataHandler.setForceUpdateFromWeb(false);
				success = true;
			} catch (Exception e) {
				// String.valueOf logs the text "null" when the exception has no message.
				Log.d(TAG, String.valueOf(e.getMessage()));
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The branch depends on cityList, not on the success value: a null or empty list shows
			// the no-connection dialog.
			if ( cityList != null && !cityList.isEmpty() ) {
	
				((BluespotApp)getApplication()).setCityList(cityList);
				((BluespotApp)getApplication()).setLastCityListUpdate(System.currentTimeMillis());
			
				IntentHelper.gotoRootIntent(StartSplashActivity.this, StartSplashActivity.this.getBluespotContext(), CityListActivity.class);
			} else {
				StartSplashActivity.this.getBluespotContext().getProgressDialogHelper().showNoConnectionDialog(StartSplashActivity.this);
			}
		}
	}
}
