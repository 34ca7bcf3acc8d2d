/*
 * Holds the state that screens share: whether the app is online or offline, the selected City, a
 * progress dialog helper and a background handler. Activities save and restore the mode and city
 * through a Bundle, and post work to the background handler or the UI thread. They call
 * getDataHandler to get a new online or offline data source that matches the current mode. abandon
 * cancels pending background work.
 */
package de.ralmevia.bluespot.context;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.data.DataHandlerOnlineFull;
import de.ralmevia.bluespot.data.ImageCache;
import de.ralmevia.bluespot.data.Installation;
import de.ralmevia.bluespot.data.sqlite.DataHandlerOffline;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.helper.BackgroundThread;
import de.ralmevia.bluespot.helper.ProgressDialogHelper;
import de.ralmevia.bluespot.helper.Typefaces;

import java.io.FileNotFoundException;

/**
 * Context mit allen von den Aktivitäten benötigten Informationen.
 * 
 */
public class BluespotContext {

	private static final String		TAG					= BluespotContext.class.getSimpleName();

	private final Activity			context;
	private final ProgressDialogHelper	progressDialogHelper;
	private boolean						online;
	protected City						selectedCity;
	private final Handler				backgroundHandler;

	public BluespotContext(Activity context) {
		this.context = context;
		this.progressDialogHelper = new ProgressDialogHelper(context);
		this.online = true;
		this.selectedCity = null;
		this.backgroundHandler = BackgroundThread.createHandler();

		Installation.id(context);
	}

	/**
	 * Abandons the context and prepares all stored data for discarding.
	 */
	public void abandon() {
		cancelBackgroundTasks();
	}

	public void loadStateFrom(Bundle savedInstanceState) {
		// A missing key leaves the constructor defaults in place: online, with no city selected.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("ONLINE_OFFLINE")) {
				online = savedInstanceState.getBoolean("ONLINE_OFFLINE");
			}
			if (savedInstanceState.containsKey("SELECTED_CITY")) {
				selectedCity = (City) savedInstanceState.get("SELECTED_CITY");
			}
		}
	}

	public void saveStateTo(Bundle outSavedInstanceState) {
		if (outSavedInstanceState != null) {
			outSavedInstanceState.putBoolean("ONLINE_OFFLINE", online);
			// No city is written when none is selected, so a later restore keeps selectedCity
			// null.
			if (selectedCity != null) {
				outSavedInstanceState.putSerializable("SELECTED_CITY", selectedCity);
			}

		}
	}

	public boolean isOnline() {
		return online;
	}
	
	public void setModeOnline() {
		this.online = true;
	}

	public void setModeOffline() {
		this.online = false;
	}

	public City getSelectedCity() {
		return selectedCity;
	}

	public void setSelectedCity(City selectedCity) {
		this.selectedCity = selectedCity;

	}

	public void runOnUiThread(Runnable r) {
		context.runOnUiThread(r);
	}

	public void runInBackground(Runnable r) {
		// All tasks go to the one handler made in the constructor, and that is the handler
		// cancelBackgroundTasks clears.
		BackgroundThread.runInBackground(backgroundHandler, r);
	}

	public void cancelBackgroundTasks() {
		BackgroundThread.cancelAllTasks(backgroundHandler);
	}

	public ProgressDialogHelper getProgressDialogHelper() {
		return progressDialogHelper;
	}

	public ImageCache getImageCache() {
		return ((BluespotApp) context.getApplication()).getImageCache();
	}
	
	public Typeface getDefaultTypeface() {
		return Typefaces.get(context, "fonts/Roboto-Light.ttf");
	}
	
	public DataHandler getDataHandler() {
		
		DataHandler dataHandler = null;
		// Each call builds a new handler, so a mode switch takes effect on the next call.
		if (isOnline()) {
			dataHandler = new DataHandlerOnlineFull(context, this);
		} else {
			
			try {
				// Offline mode needs a selected city. If selectedCity is null, this line throws a
				// NullPointerException, which the catch does not handle.
				dataHandler = new DataHandlerOffline(context, this, selectedCity.id);
			} catch (FileNotFoundException e) {
				
				Log.e(TAG, "Could not instanciate DataHandlerOffline");				
				// Callers get null here and must check for it. The progress dialog is hidden
				// before the error dialog is shown.
				getProgressDialogHelper().hideProgressDialog();
				// Shown on the UI thread; its OK closes the screen.
				context.runOnUiThread(new Runnable() {
					public void run() {
						context.showDialog(R.id.dialog_offline_error);
					}
				});
			}
		}		
		return dataHandler;
	}
	
	public Activity getActivity() {
		return context;
	}
}
