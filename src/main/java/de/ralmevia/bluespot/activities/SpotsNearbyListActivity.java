/*
 * Lists the selected city's spots, sorted by distance from the last known location and narrowed by
 * the filter fields inherited from FilterSpotListActivity. onCreate shows a progress dialog,
 * registers this activity as a location listener and calls loadPosition. Both loadPosition and
 * loadData do nothing until the location controller has a location, so the first real load may
 * come from onCurrentLocationChanged. loadData queries in the background, builds the adapter on
 * the first pass and attaches it on the UI thread, and on later passes replaces or updates its
 * list. The map button passes the listed spots on to the map screen.
 */
package de.ralmevia.bluespot.activities;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.SpotListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.layout.SpotMapMarker;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;

import java.util.ArrayList;
import java.util.List;

public class SpotsNearbyListActivity extends FilterSpotListActivity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener, OnCurrentLocationListener {
	
	// log tag
	private static String TAG = SpotsNearbyListActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_spots_nearby_list);
		
		TabBarHelper.setupTabbar(this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.NEARBY);
		
		((BluespotHeaderbar)findViewById(R.id.headerbar)).setTitle(R.string.tabbar_icon_nearby);
		
		((TextView)findViewById(android.R.id.empty)).setTypeface(getBluespotContext().getDefaultTypeface());
		
		// show progress dialog
		getBluespotContext().getProgressDialogHelper().showProgressDialog(true);
		
		// register location listener 
		LocationProvider provider = ((BluespotApp)getApplication()).getLocationController();
		provider.addLocationListener(this);
		
		// With no location yet nothing loads, and the progress dialog stays up until a location
		// arrives or onCurrentLocationFailed hides it.
		loadPosition();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		((BluespotApp)getApplication()).getLocationController().removeLocationListener(this);
	}

	/**
	 * Checks in the background whether a location is already known and only then calls
	 * loadData(false), which starts a second background task for the query itself.
	 */
	protected void loadPosition() {
		getBluespotContext().runInBackground(new Runnable() {
			@Override
			public void run() {
				final LocationProvider provider = ((BluespotApp)getApplication()).getLocationController();
				if (provider.getLastKnownLocation() != null) {
					loadData(false);	
				}
			}
		});		
	}

	/**
	 * replace picks the adapter call on later loads: true (from refreshList) uses replaceList,
	 * false (from position and location loads) uses updateList.
	 */
	private void loadData(final boolean replace) {
		// Wait until location is ready.
		if ((((BluespotApp)getApplication()).getLocationController()).getLastKnownLocation() == null) {
			Log.d(TAG, "Location not found yet, waiting for location before rendering view.");
			return;
		}
		
		getBluespotContext().runInBackground(new Runnable() {
			@Override
			public void run() {
				final DataHandler dataHandler = getBluespotContext().getDataHandler();
				
				if (listAdapter != null) {
					// force updateFromWeb if the list is rendered
					dataHandler.setForceUpdateFromWeb(true);
				}
				// The filter tag values are copied into a list, the form getSpotNearby takes.
				List<String> filterTagsList = new ArrayList<String>(filterTags.values());
				
				Location location = getBluespotApplication().getLocationController().getLastKnownLocation();
				if (location == null) {
					Log.e(TAG, "Current location is not available");
					
					// Fall back to a mock location
					location = new Location("MocProvider");
					location.setLatitude(0.0);
					location.setLongitude(0.0);
				}
				
				// Note the argument order: longitude comes before latitude.
				final List<Spot> spotNearbyList = dataHandler.getSpotNearby(
						getBluespotContext().getSelectedCity().id, 
						filterFamilyFriendly, 
						filterAccessibility, 
						filterTagsList, 
						filterDistrict, 
						location.getLongitude(), 
						location.getLatitude());
				
				// First load: the adapter is created on the background thread, sorted by distance
				// and capped at 25 rows, while the ListView is wired up on the UI thread.
				if (listAdapter == null) {
					listAdapter = new SpotListAdapter(SpotsNearbyListActivity.this, getBluespotContext(), spotNearbyList, R.layout.include_spot_listitem_nearby);
					listAdapter.sortList(R.id.sort_distance);
					
					listAdapter.setLimit(25);
					SpotsNearbyListActivity.this.runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							ListView list = (ListView)findViewById(android.R.id.list);
							
					        list.setEmptyView(findViewById(android.R.id.empty));
		
							list.setAdapter(listAdapter);
							list.setOnItemClickListener(SpotsNearbyListActivity.this);
						}
					});
				} else {
					if (replace) {
						listAdapter.replaceList(spotNearbyList);
					} else {
						listAdapter.updateList(spotNearbyList);
					}
				}
				// This runs after either branch, so the tag lists follow the current data, and the
				// progress dialog is hidden only once a load gets this far.
				setupTagLists();
				// cancel the progress dialog
				getBluespotContext().getProgressDialogHelper().hideProgressDialog();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume repeats the position check, so coming back to the screen loads data as soon
		// as a location exists.
		loadPosition();
	}
	
	/**
	 * Filter changes reload with replace=true, so the adapter's list is swapped for the new result
	 * instead of updated.
	 */
	@Override
	protected void refreshList() {
		loadData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Log.d(TAG, "Clicked on spot #" + position);
		if (listAdapter == null) {
			return;
		}
		
		// The item can be null, in which case the click is ignored after logging.
		final Spot spot = listAdapter.getItem(position);
		if (spot == null) {
			Log.e(TAG, "Could not get item from list");
			return;
		}
		Bundle extras = new Bundle();
		// The detail screen reads the spot's id from the ITEM_ID extra.
		extras.putLong("ITEM_ID", spot.id);
		IntentHelper.gotoIntent(this, this.getBluespotContext(), SpotDetailActivity.class, extras);
	}
	
	public void onReload(View view) {
		Log.d(TAG, "User requested reload");
		
		loadPosition();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		Log.d(TAG, "Progress dialog has been canceled.");
	}

	@Override
	public void onHeaderbarBtnClick(View view) {
		switch (view.getId()) {
			// Both the map button and the top-right button open the map.
			case R.id.headerbar_btn_map:
			case R.id.headerbar_top_right: 
				ArrayList<SpotMapMarker> spotMarkers = new ArrayList<SpotMapMarker>();
				if (listAdapter != null) {
					// Markers cover at most the rows the adapter shows: with a limit of 25 and 40
					// spots there are 25 markers, with 10 spots there are 10, and a limit of -1
					// skips the cap. With no adapter the map gets an empty list.
					int limit = listAdapter.getCount();
					if (listAdapter.getLimit() > -1 && listAdapter.getCount() > listAdapter.getLimit()) {
						limit = listAdapter.getLimit();
					}
					for (int i = 0; i < limit; i++) {
						spotMarkers.add(new SpotMapMarker(listAdapter.getItem(i)));
					}
				}
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("SPOT_POSITION_LIST", spotMarkers);
				
				IntentHelper.gotoIntent(this, this.getBluespotContext(), SpotMapActivity.class, bundle);
				break;
			default:
				// Any other button is handled by the parent class.
				super.onHeaderbarBtnClick(view);
				break;
		}
	}

	@Override
	public void onCurrentLocationChanged(Location location) {
		Log.d(TAG, "Received new location [" + location.toString() + "], updating view");
		// Handled on the UI thread. Once a list exists, only notifyDataSetChanged runs, so rows
		// are redrawn without a new query. Before the first load, this starts loadData(false).
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				} else {
					loadData(false);
				}
				
			}
		});
	}

	@Override
	public void onCurrentLocationFailed() {
		Log.e(TAG, "Failed to receive location update.");
		// Hides the dialog so the screen is not left blocked when no location arrives; the list
		// stays empty.
		getBluespotContext().getProgressDialogHelper().hideProgressDialog();
		
	}

	@Override
	public boolean onRequestProvider() {
		LocationUtils.showLocationSettingsSetup(this);
		
		return true;
	}
	
	@Override
	protected String getGAScreenName() {
		// The screen name carries the selected city's name: a city named "Berlin" gives
		// "city/around_me/Berlin".
		return String.format("city/around_me/%1$s", getBluespotContext().getSelectedCity().name);
	}

}
