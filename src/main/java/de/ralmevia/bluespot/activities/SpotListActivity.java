/*
 * Shows the spots of one category in a grid, taking the category id, name, optional header icon
 * and smart flag from the launching intent's extras. loadData asks the data handler for spots on a
 * background thread, using the current filters and the last known location. It then either builds
 * the adapter and binds it to the grid on the UI thread, or hands the new list to the existing
 * adapter. listAdapter is shared by the loader, the click handler and the location callback, and
 * once it exists every later load forces a web update. Location updates are received only between
 * onResume and onPause.
 */
package de.ralmevia.bluespot.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.SpotListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Listet alle Spots einer Kategorie auf.
 */
public class SpotListActivity extends FilterSpotListActivity implements AdapterView.OnItemClickListener,
		OnCurrentLocationListener {

	private static final String TAG = SpotListActivity.class.getName();
	private String categoryName;
	/**
	 * Zero means "no category": onCreate finishes the activity when the id is still 0 after
	 * reading the extras.
	 */
	private Long categoryId = 0l;
	private BitmapDrawable icon;
	/**
	 * Selects the single-column nearby item layout and the header style without blue background
	 * and with yellow icons.
	 */
	private boolean isSmart = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		Intent intent;
		// When this activity has no intent of its own, the parent activity's intent supplies the
		// extras.
		if (getIntent() != null) {
			intent = getIntent();
		} else {
			intent = getParent().getIntent();
		}

		// Bundle.getLong returns 0 for a missing key, so an absent ITEM_ID ends up in the zero
		// check below.
		this.categoryId = intent.getExtras().getLong( "ITEM_ID" );
		this.categoryName = intent.getExtras().getString( "ITEM_NAME" );

		// The icon is optional: a failed read or an out-of-memory error is only logged and leaves
		// icon null, so setupHeaderbar shows no icon.
		try {
			Bitmap iconBitmap = intent.getExtras().getParcelable( "ICON" );
			this.icon = new BitmapDrawable( iconBitmap );
		} catch (Exception e) {
			Log.e( TAG, "Could not get icon from intent" );
		} catch (OutOfMemoryError e) {
			Log.e( TAG, "Ran out of memory", e );
		}
		this.isSmart = intent.getExtras().getBoolean( "IS_SMART_CATEGORY" );

		// finish() only marks the activity to close, so the layout and data setup below still run
		// during this call.
		if (this.categoryId == null || this.categoryId == 0l) {
			Log.e( TAG, "CategoryId not found." );
			finish();
		}

		setContentView( R.layout.activity_spot_list );

		TabBarHelper.setupTabbar( this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.SPOTS );

		TextView emptyView = (TextView) findViewById( android.R.id.empty );
 		emptyView.setTypeface( getBluespotContext().getDefaultTypeface() );

		setupHeaderbar();
		// On the first load listAdapter is null, so this builds the adapter rather than replacing
		// a list.
		loadData( true );

	}

	/**
	 * Loads the data for the list.<br>
	 * Uses selected filters.
	 */
	protected void loadData( final boolean replace ) {

		Log.d( TAG, "loading data" );
		// All querying runs in the background; only the grid binding is posted back to the UI
		// thread.
		getBluespotContext().runInBackground( new Runnable() {

			public void run() {

				Log.d( TAG, "running in the background" );
				DataHandler dataHandler = getBluespotContext().getDataHandler();

				// An existing adapter means this is a reload, so the data handler is told to force
				// an update from the web.
				if (listAdapter != null) {
					dataHandler.setForceUpdateFromWeb( true );
				}

				// The tag filter passes only the values of the filterTags map.
				List<String> filterTagsList = new ArrayList<String>( filterTags.values() );
				Location location = getBluespotApplication().getLocationController().getLastKnownLocation();
				// Without a fix, a placeholder location at latitude 0, longitude 0 is used so the
				// query still runs; distances are then measured from that point.
				if (location == null) {
					Log.e( TAG, "Current location is not available" );
					location = new Location( "MocProvider" );
					location.setLatitude( 0 );
					location.setLongitude( 0 );
				}

				// Longitude is passed before latitude, in the order getSpotsForCategory takes
				// them.
				final List<Spot> spotList = dataHandler.getSpotsForCategory( getBluespotContext().getSelectedCity().id,
						categoryId, filterFamilyFriendly, filterAccessibility, filterTagsList, filterDistrict,
						location.getLongitude(), location.getLatitude() );

				final int templateResId;
				if (isSmart) {
					templateResId = R.layout.include_spot_listitem_nearby;
				} else {
					templateResId = R.layout.include_spot_listitem_square;
				}

				// The adapter is created off the UI thread, but the grid is touched only inside
				// runOnUiThread.
				if (listAdapter == null) {
					listAdapter = new SpotListAdapter( SpotListActivity.this, getBluespotContext(), spotList,
							templateResId );

					runOnUiThread( new Runnable() {

						public void run() {

							Log.d( TAG, "Setting grid view" );
							GridView gridView = (GridView) findViewById( android.R.id.list );
							gridView.setEmptyView( findViewById( android.R.id.empty ) );
							Log.d( TAG, "Setting grid view adapter" );
							gridView.setAdapter( listAdapter );
							gridView.setOnItemClickListener( SpotListActivity.this );

							if (isSmart) {
								// Smart categories show one item per row, matching the nearby item
								// layout chosen above.
								gridView.setNumColumns( 1 );
							}
						}
					} );

				} else {
					// replace true swaps in the new list via replaceList; false hands it to
					// updateList. A location callback passes false, reload and refreshList pass
					// true.
					if (replace) {
						listAdapter.replaceList( spotList );
					} else {
						listAdapter.updateList( spotList );
					}
				}

				// Runs after every load, on the background thread.
				setupTagLists();
			}

		} );
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Registered here and removed in onPause, so location callbacks arrive only while the
		// activity is in the foreground.
		getBluespotApplication().getLocationController().addLocationListener( this );
	}

	@Override
	protected void onPause() {

		super.onPause();
		((BluespotApp) getApplication()).getLocationController().removeLocationListener( this );
	}

	/**
	 * Is called when the user clicked on a spot in the list.<br>
	 * Opens the SpotDetailActivity with the spot's ID attached as extra.
	 */
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

		// The spot's id goes to SpotDetailActivity under the same ITEM_ID key this activity reads
		// for its category.
		Spot spot = listAdapter.getItem( position );

		Bundle extras = new Bundle();
		extras.putLong( "ITEM_ID", spot.id );

		IntentHelper.gotoIntent( this, getBluespotContext(), SpotDetailActivity.class, extras );
	}

	/**
	 * The view argument is not used, so refreshList can call this with null; it always reloads
	 * with replace true.
	 */
	public void onReload( View view ) {

		loadData( true );
	}

	@Override
	protected void refreshList() {

		onReload( null );
	}

	/**
	 * Sets up the header bar with the category name and icon.
	 */
	private void setupHeaderbar() {

		BluespotHeaderbar headerbar = (BluespotHeaderbar) findViewById( R.id.headerbar );

		// No category name, for example when the list is opened from the tab bar, falls back to
		// the default spots title.
		if (categoryName == null) {
			headerbar.setTitle( R.string.spots_guides_tab_spots );
		} else {
			headerbar.setTitle( categoryName );
		}

		// smart categories use no blue background and yellow icons
		if (isSmart) {
			headerbar.setUseBlueBackground( false );
			headerbar.setUseYellowIcons( true );
		}

		// Add icon if touched a category, not if tapbar was clicked
		if (icon != null) {
			Log.d( TAG, "Adding icon from Intent to HeaderBar" );

			// Setting the icon's target density to the display's metrics scales the bitmap for the
			// current screen.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( dm );
			icon.setTargetDensity( dm );
			headerbar.setIconImage( icon );
		} else {
			Log.d( TAG, "icon is null, won't show it." );
		}
	}

	
	public void onCurrentLocationChanged( Location location ) {

		Log.d( TAG, "Received new location [" + location.toString() + "], updating view" );

		runOnUiThread( new Runnable() {
			
			public void run() {
				// With data already loaded, a new location only redraws the existing items.
				// Without an adapter, loadData(false) runs, and because the adapter is null it
				// builds a new one.
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				} else {
					loadData( false );
				}
			}
		} );

	}

	public void onCurrentLocationFailed() {

		Log.e( TAG, "Failed to receive location update." );
		// TODO perhaps remove distances from UI
	}

	/**
	 * Answers a provider request by opening the location settings setup and reports it as handled.
	 */
	public boolean onRequestProvider() {
		LocationUtils.showLocationSettingsSetup(this);
		return true;
	}

	@Override
	protected String getGAScreenName() {
		// For example, city "Berlin" and category "Cafes" give "city/spot/Berlin/list/Cafes"; a
		// null category name is formatted as "null".
		return String.format("city/spot/%1$s/list/%2$s", 
				getBluespotContext().getSelectedCity().name, 
				this.categoryName);
	}
}
