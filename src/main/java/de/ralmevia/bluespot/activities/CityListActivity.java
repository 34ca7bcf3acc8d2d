/*
 * Shows a pull-to-refresh list of cities and info pages and sends each row's buttons to online
 * browsing, offline package install, update or delete, wifi setup, or an info page. On creation
 * the city list comes from the application-wide cache if it is fresh; otherwise
 * GetCityListAsyncTask downloads it. GetInfoPageListAsyncTask runs alongside it. Each task, once
 * finished, rebuilds the whole adapter through updateCityListView. Install progress arrives as
 * local broadcasts, which the receiver is subscribed to only between onResume and onPause, and
 * which it applies to the adapter rows. Confirmations run through managed dialogs that get the
 * chosen city in a Bundle.
 */
package de.ralmevia.bluespot.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.CityListAdapter;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.StorageHelper;
import de.ralmevia.bluespot.layout.CityListItem;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;

import java.util.List;

/**
 * Activity showing the list of cities and info pages, with actions for online, offline and wifi use.
 */
public class CityListActivity extends CityListHandlerActivity  {
	private static final String TAG = CityListActivity.class.getName();

	/**
	 * Maximum age of the cached city list before onCreate downloads it again: 120000 ms, which is
	 * two minutes.
	 */
	private final static long UPDATE_INTERVAL = 120000; //in Millis

	/**
	 * Stays null until updateCityListView first runs, so every click handler and the broadcast
	 * receiver must check it before touching rows.
	 */
	private CityListAdapter cityListAdapter;

	private long lastUpdated; 


	/**
	 * Default constructor.
	 */
	public CityListActivity() {
		Log.d(TAG, "Application startup: CityListActivity constructor");
	}


	/**
	 * Handle creation of the view. Will load the data and show the content when ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d(TAG, "Application startup: CityListActivity.onCreate()");
		setContentView(R.layout.activity_city_list);

		// Load the list of cities from the web server except we have a cached list that is younger
		// than the update interval
		long now = System.currentTimeMillis();
		// The cached list is reused only if it is younger than UPDATE_INTERVAL and not empty. For
		// example, a list stored 90000 ms ago is shown at once, while one stored 150000 ms ago, or
		// an empty or null one, starts a download.
		cityList = ((BluespotApp) getApplication()).getCityList();
		if ( (now - ((BluespotApp) getApplication()).getLastCityListUpdate() < UPDATE_INTERVAL) 
				&& cityList != null && !cityList.isEmpty() ) {
			updateCityListView();
		} else {
			new GetCityListAsyncTask().execute();
		}

		// Download info pages concurrently to the cities
		new GetInfoPageListAsyncTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding views from the existing adapter picks up offline-state changes made while
		// another activity was in front.
		if ( cityListAdapter != null) {
			cityListAdapter.notifyDataSetChanged();
		}
		// Registration is paired with the unregister call in onPause, so install broadcasts sent
		// while the activity is paused are not delivered here.
		LocalBroadcastManager.getInstance(this).registerReceiver(mInstallUpdatesReceiver, new IntentFilter("de.ralmevia.bluespot.INSTALL_UPDATES"));
		getBluespotContext().getProgressDialogHelper().hideProgressDialog();
		stopGASession();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mInstallUpdatesReceiver);
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * On-click action on the offline initialisation button.
	 * @param view - containing the button
	 */
	public void onOfflineClicked(View view) {
		if (cityListAdapter != null) {
			// Each row button's tag holds its adapter position as an Integer, which maps the click
			// back to a CityListItem.
			Integer position = (Integer) view.getTag();
			CityListItem cityListItem = cityListAdapter.getItem(position);
			if (cityListItem == null) {
				Log.e(TAG, "Could not get CityListItem from click");
			}
			else {
				City city = (City) cityListItem.getDataObject();

				// Remember the selected city
				getBluespotContext().setSelectedCity(city);

				Bundle extras = new Bundle();
				extras.putSerializable("SELECTED_CITY", city);

				// There are three outcomes. An installed package with an update available asks
				// first. An installed, current package opens the city offline. A missing package
				// offers a download only when a network is up.
				if (cityListItem.isOffline()) {
					if (cityListItem.isUpdateable()) {
						Log.d(TAG, "Offline version is updateable.");
						showDialog(R.id.dialog_update_offline, extras);
					}
					else {
						getBluespotContext().setModeOffline();
						showCityPage(city);
					}
					
				} else {
					if (haveNetworkConnection()) {
						Log.d(TAG, "User wants to install offline package for cityId=" + city.id );
						showDialog(R.id.dialog_download_offline, extras);
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.no_connection_message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * On-click action on the city list item.
	 * @param view - containing the button
	 */
	public void onCitySelected(View view) {
		if (cityListAdapter != null) {
			Integer position = (Integer) view.getTag();
			CityListItem cityListItem = cityListAdapter.getItem(position);
			String message = "Selected city: " + cityListItem.getName() + " (id=" + cityListItem.getId() + ")";
			Log.d(TAG, message);

			// Get city and start city page in online-mode
			City selectedCity = (City) cityListItem.getDataObject();
			Log.d(TAG, "Selected " + getBluespotContext().getSelectedCity());		
			
			// Online mode needs a wifi or mobile connection; without one the city page is not
			// opened and only a toast is shown.
			if (haveNetworkConnection()) {
				getBluespotContext().setModeOnline();
				showCityPage(selectedCity);
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.no_connection_message, Toast.LENGTH_LONG).show();
			}
			
			
		}
	}

	/**
	 * OnClick Listener for the wifi-button
	 * @param view - containing the wifi-button
	 */
	public void onCityWifiSelected(View view) {
		Log.d(TAG, "Wifi selected");
		if ( cityListAdapter != null) {
			Integer position = (Integer) view.getTag();
			CityListItem cityListItem = cityListAdapter.getItem(position);
			String message = "Selected city: " + cityListItem.getName() + " (id=" + cityListItem.getId() + ")";
			Log.d(TAG, message);

			// Select city and start the wifi activity
			getBluespotContext().setSelectedCity((City) cityListItem.getDataObject());		
			Log.d(TAG, "Selected " + getBluespotContext().getSelectedCity());

			IntentHelper.gotoIntent(this, getBluespotContext(), WifiActivity.class);
		}

	}

	public void onDeleteOfflineClicked(View view) {
		Log.d(TAG, "User selected: Delete offline version");

		Integer position = (Integer) view.getTag();
		CityListItem cityListItem = cityListAdapter.getItem(position);
		String message = "Selected city: " + cityListItem.getName() + " (id=" + cityListItem.getId() + ")";

		getBluespotContext().setSelectedCity((City) cityListItem.getDataObject());		

		Bundle extras = new Bundle();
		extras.putSerializable("SELECTED_CITY", (City) cityListItem.getDataObject());
		// The delete dialog reads the city from the bundle-independent selected city at confirm
		// time, so reusing the cached dialog still deletes the right package.
		showDialog(R.id.dialog_offline_confirm_delete, extras);
	}

	/**
	 * OnClick Listener for the info-page button
	 * @param view - containing the info-page button
	 */
	public void onInfoPageSelected(View view) {
		if ( cityListAdapter != null) {
			Integer position = (Integer) view.getTag();
			CityListItem cityListItem = cityListAdapter.getItem(position);
			String message = "Selected info page: " + cityListItem.getName() + " (id=" + cityListItem.getId() + ")";
			Log.d(TAG, message);

			// Get info-page
			InfoPage infoPage = (InfoPage) cityListItem.getDataObject();
			// Inline body text takes precedence over contentUrl. If both are null, the row's log
			// message is shown as a toast instead of opening the browser.
			if( infoPage != null && (infoPage.body != null || infoPage.contentUrl != null)){				
				Bundle extras = new Bundle();
				extras.putString("BROWSER_TITLE", infoPage.title);
				if (infoPage.body != null) {
					extras.putString("BROWSER_BODY", infoPage.body);
				}
				else {
					extras.putString("BROWSER_URL", infoPage.contentUrl);
				}
				
				IntentHelper.gotoIntent(this, getBluespotContext(), BrowserActivity.class, extras);
			}
			else {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		}	
	}

	
	/**
	 * Starting the Settings-activity. Passes whether any listed city has beacons.
	 */
	public void onSettingsClick(View view){
		// The loop stops at the first city with beacons. For cities [A without beacons, B with
		// beacons] it stops at B and passes CITY_HAS_BEACON=true. When no city has beacons, or the
		// list is null or empty, Settings starts with no extras.
		List<City> filterList = filterCities(cityList);
		if(filterList != null && filterList.size() > 0){
			boolean hasBeacon = false;
			for(int i = 0; i < filterList.size(); i++){
				if(filterList.get(i).hasBeacons) {
					hasBeacon = true;
					break;
				}				
			}
			if(hasBeacon){
				Bundle extras = new Bundle();				
				extras.putBoolean("CITY_HAS_BEACON", hasBeacon);
				IntentHelper.gotoIntent(this, getBluespotContext(), SettingsActivity.class, extras);
				return;
			}
		}
			IntentHelper.gotoIntent(this, getBluespotContext(), SettingsActivity.class);		
	}

	private final BroadcastReceiver mInstallUpdatesReceiver = new BroadcastReceiver() {
		private static final String TAG = "bluespot.CityListActivity.mInstallUpdatesReceiver";
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("BROADCAST_KEY_TYPE");
			// A missing id extra falls back to 0, which is then passed on as the city id.
			Long cityId = intent.getLongExtra("BROADCAST_KEY_ID", 0);
			Log.d(TAG, "Received install broadcast for cityId=" + cityId + " | type=" + type);
			if ("PROGRESS".equals(type)) {
				// Missing progress values default to 100 of 100, so a progress broadcast without
				// arguments shows as complete.
				Integer progressCurrent = intent.getIntExtra("BROADCAST_KEY_ARG1", 100);
				Integer progressMax = intent.getIntExtra("BROADCAST_KEY_ARG2", 100);
				onInstallProgress(cityId, progressCurrent, progressMax);
			}
			else if ("SUCCESS".equals(type)) {
				onInstallSuccess(cityId);
			}
			else if ("FAILURE".equals(type)) {
				onInstallFailure(cityId);
			}

		}
		
		private void onInstallProgress(Long cityId, int current, int max) {
			Log.d(TAG, "onInstallProgress with " + current + "/" + max);
			// Before the list is built there is no row to update; the adapter built later reads
			// the offline state from storage.
			if (cityListAdapter != null) {
				cityListAdapter.updateDownloadStatus(cityId, current, max, true);
			}

		}

		private void onInstallSuccess(Long cityId) {
			Log.d(TAG, "onInstallSuccess");
			if (cityListAdapter != null) {
				cityListAdapter.updateOfflineStatus(cityId, true);
				cityListAdapter.updateUpdateability(cityId,false);
			}
		}


		private void onInstallFailure(final Long cityId) {
			Log.d(TAG, "onInstallFailure");
			Toast.makeText(getApplicationContext(), R.string.offline_install_failed, Toast.LENGTH_LONG).show();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (cityListAdapter != null) {
						cityListAdapter.updateOfflineStatus(cityId, false);
					}
				}
			});
		}
	};

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		// With managed dialogs, Android calls this only once per id until removeDialog is called,
		// and reuses the dialog it built for later showDialog calls.
		switch (id) {
		// Confirm dialog for offline deletion
		case R.id.dialog_offline_confirm_delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.offline_delete_title)
			.setMessage(R.string.offline_delete_message)
			.setCancelable(true)
			.setPositiveButton(R.string.offline_delete_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.d(TAG, "User confirmed deleting of offline package for cityId=" + getBluespotContext().getSelectedCity().id);

					// The helper is built on the UI thread from the city selected when the user
					// confirmed; the slow deletion itself runs in the background task below.
					final StorageHelper storageHelper = new StorageHelper(CityListActivity.this, getBluespotContext().getSelectedCity().id);
					dialog.dismiss();

					// Show progress bar... can take some time
					getBluespotContext().getProgressDialogHelper().showProgressDialog(false);

					// Do actual deleting, off the UI thread
					getBluespotContext().runInBackground(new Runnable() {
						public void run() {
							// The row refresh is posted back to the UI thread because this code
							// runs on a background thread. The progress dialog is hidden after
							// either outcome.
							if ( storageHelper.deleteOfflinePackage(getBluespotContext().getSelectedCity().id) ) {
								// Update list if deletion was successful
								runOnUiThread(new Runnable() {
									public void run() {
										if ( cityListAdapter != null) {
											cityListAdapter.notifyDataSetChanged();
										}
									}
								});
								Log.d(TAG, "Offline package for cityId=" + getBluespotContext().getSelectedCity().id + " deleted successfully");
							}
							else {
								Log.e(TAG, "Offline package for cityId=" + getBluespotContext().getSelectedCity().id + " could not be deleted");
							}

							// Remove progress bar
							getBluespotContext().getProgressDialogHelper().hideProgressDialog();
						}
					});
				}
			})
			.setNegativeButton(R.string.offline_delete_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
			
		case R.id.dialog_update_offline:
			// Leaving the switch here returns null, so no dialog appears when the city data is
			// missing.
			if(bundle == null || bundle.isEmpty()){
				Log.e(TAG, "Bundle did not contain data. Can't show dialog.");
				break;
			}
			if ( !bundle.containsKey("SELECTED_CITY") ) {
				Log.e(TAG, "Bundle did not contain city data. Can't show dialog.");
				break;
			}
			// The city is captured as final so that the button listeners of this dialog keep the
			// instance it was built for.
			final City city = (City) bundle.get("SELECTED_CITY");

			AlertDialog.Builder builderOfflineUpdate = new AlertDialog.Builder(this);
			builderOfflineUpdate
			.setMessage(getString(R.string.offline_update_text, city.offline.info, city.offline.filesSizes.get(DataHandlerOnlineBase.getFilesizeKey())))
			.setTitle(getString(R.string.offline_update, city.name))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.offline_update), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getBluespotContext().runInBackground(new Runnable() {

						@Override
						public void run() {
							handleInstallOfflinePackage(city);							
						}
					});

					dialog.dismiss();
					// Each exit path removes the dialog so that the next showDialog rebuilds it
					// with the newly clicked city's bundle instead of reusing this city's text and
					// listener.
					removeDialog(R.id.dialog_update_offline);
				}
			})
			.setNegativeButton(R.string.offline_update_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					removeDialog(R.id.dialog_update_offline);
					// Declining the update still opens the installed, older package in offline
					// mode.
					getBluespotContext().setModeOffline();
					showCityPage(getBluespotContext().getSelectedCity());
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					removeDialog(R.id.dialog_update_offline);
				}
			});

			dialog = builderOfflineUpdate.create();
			
			break;

		default:
			dialog = super.onCreateDialog(id, bundle);
		}
		return dialog;
	}


	/**
	 * Builds and shows the city list from the loaded cities and info pages.
	 */
	public void updateCityListView() {
		ListView cityListView = (ListView) findViewById(android.R.id.list);
		if (cityListView == null) {
			Log.e(TAG, "Something went really wrong. List not found!");
			return;
		}

		// A new adapter is built on every call, so rows always reflect the current cityList and
		// infoPageList. Info pages appear only if their task has already filled infoPageList.
		cityListAdapter = new CityListAdapter(this, getBluespotContext());
		cityListAdapter.addCities(filterCities(cityList));

		// Add info pages only if these has been received from the server
		if(infoPageList != null) {
			cityListAdapter.addInfoPages(infoPageList);
		}

		LayoutInflater inflater = LayoutInflater.from(this);

		// The header and footer are added only while the list has exactly one header view. After
		// the first addition the count is two, so later rebuilds, such as after a refresh, do not
		// stack copies.
		if ( cityListView.getHeaderViewsCount() == 1) {
			cityListView.addHeaderView(inflater.inflate(R.layout.include_city_list_header, null), null, false);
			cityListView.addFooterView(inflater.inflate(R.layout.include_city_list_footer, null), null, false);
		}

		// Force-refresh the city list
		PullToRefreshListView cityListViewWrapper = (PullToRefreshListView) findViewById(R.id.refresh_list);
		cityListViewWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG, "User requested to force the update of the list.");
				// The city task always forces a web download. The info page task forces one only
				// because true is passed here.
				new GetCityListAsyncTask().execute();
				new GetInfoPageListAsyncTask().execute(true);

			}
		});
		cityListViewWrapper.setAdapter(cityListAdapter);

		// Apply default font
		((TextView)findViewById(R.id.city_list_header_welcome)).setTypeface(getBluespotContext().getDefaultTypeface());
		((TextView)findViewById(R.id.city_list_settings)).setTypeface(getBluespotContext().getDefaultTypeface());

		// This also ends a running pull-to-refresh animation, so the spinner stops once the
		// rebuilt list is attached.
		cityListAdapter.notifyDataSetChanged();
		cityListViewWrapper.onRefreshComplete();

		// Hide progress dialog
		getBluespotContext().getProgressDialogHelper().hideProgressDialog();
	}


	/**
	 * Returns the city list unchanged.
	 * @param cityList
	 * @return cityList
	 */
	private List<City> filterCities( List<City> cityList ) {
		return cityList;
	}

	/**
	 * AsyncTask for the loading of the cities from the server
	 */ 
	public class GetCityListAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				// Force an update of the internal data from the web server
				dataHandler.setForceUpdateFromWeb(true);
				// The force flag is set only around this call, so other reads through dataHandler
				// use normal caching. If getCities throws, the code that resets it is skipped.
				cityList = dataHandler.getCities(true);
				dataHandler.setForceUpdateFromWeb(false);

				return true;
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The success flag is not consulted. If the download threw, cityList keeps its earlier
			// contents, so a failed refresh with an existing list still rebuilds the view. Only a
			// null or empty list shows the no-connection dialog.
			if (cityList == null || cityList.isEmpty()) {
				getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
			} else {
				// Update local cache of city list
				((BluespotApp) getApplication()).setCityList(cityList);
				((BluespotApp) getApplication()).setLastCityListUpdate(System.currentTimeMillis());

				updateCityListView();
			}
		}
	}

	public class GetInfoPageListAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Boolean... forceUpdate) {
			try {
				// A pull-to-refresh passes true: the info pages are downloaded again, not read from the cache
				dataHandler.setForceUpdateFromWeb(forceUpdate.length > 0 && forceUpdate[0]);
				infoPageList = dataHandler.getInfoPages(true);
				dataHandler.setForceUpdateFromWeb(false);
				return true;
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());			
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// This step checks cityList rather than infoPageList and refreshes the cache timestamp
			// as the city task does, so whichever task finishes later rebuilds the list with both
			// data sets.
			if (cityList == null || cityList.isEmpty()) {
				getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
			} else {
				// Update local cache of city list
				((BluespotApp) getApplication()).setCityList(cityList);
				((BluespotApp) getApplication()).setLastCityListUpdate(System.currentTimeMillis());

				updateCityListView();
			}
			
		}
	}
	
	// Checks if a wifi or mobile connection is established.
	public boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		
	    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
	    // Network type names are compared without regard to case. The result is true as soon as
	    // any connected network is of type WIFI or MOBILE.
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}

	@Override
	public String getGAScreenName() {
		// The screen name is the constant "cities".
		return String.format("cities");
	}
}
