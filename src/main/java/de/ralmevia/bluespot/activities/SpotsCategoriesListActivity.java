/*
 * Lists the filter categories of the selected city in a grid and opens SpotListActivity for the
 * tapped one. The city home data is fetched in the background, where the adapter is built. On the
 * UI thread the adapter is bound to the grid, and the progress dialog shown in onCreate is hidden.
 * onResume loads only while no adapter exists, so after a failed load, which shows the
 * no-connection dialog, the next resume or onReload tries again. A click passes the category's id
 * and name and, when it can be read, the tile's bitmap as the header icon.
 */
package de.ralmevia.bluespot.activities;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.RemoteImageListAdapter;
import de.ralmevia.bluespot.adapters.SpotCategoriesListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Category;
import de.ralmevia.bluespot.entities.CitySplash;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.statics.Constants;

/**
 * @brief Listet alle Kategorien auf.
 */
public class SpotsCategoriesListActivity extends BluespotActivity implements AdapterView.OnItemClickListener,
		DialogInterface.OnCancelListener {

	private static String TAG = SpotsCategoriesListActivity.class.getName();
	/**
	 * Stays null until getCityHome returns data; onResume checks it to decide whether to load.
	 */
	SpotCategoriesListAdapter listAdapter;

	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		// A missing city is only logged; setup continues.
		if (getBluespotContext().getSelectedCity() == null) {
			Log.e( TAG, "Could not load city from intent extras!" );
		}

		setContentView( R.layout.activity_category_list );

		TabBarHelper.setupTabbar( this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.SPOTS );
		// Shown here and hidden at the end of each load, whether it succeeds or fails.
		getBluespotContext().getProgressDialogHelper().showProgressDialog( true );
	}


	/**
	 * Lädt die Daten in der Liste neu.
	 */
	private void loadData() {

		getBluespotContext().runInBackground( new Runnable() {

			public void run() {
			
				DataHandler dataHandler = getBluespotContext().getDataHandler();
				// The categories come from the city home data of the selected city.
				CitySplash citySplash = dataHandler.getCityHome( getBluespotContext()
						.getSelectedCity().id );
				if (citySplash != null) {
					listAdapter = new SpotCategoriesListAdapter( SpotsCategoriesListActivity.this,
							getBluespotContext(), citySplash.filterCategories );
				}
				
				runOnUiThread( new Runnable() {
				
					public void run() {
				
						// A null adapter means getCityHome returned nothing, so the no-connection
						// dialog is shown instead of the grid.
						if (listAdapter != null) {
				
							GridView gridView = (GridView) findViewById( android.R.id.list );
							gridView.setEmptyView( findViewById( android.R.id.empty ) );
							gridView.setAdapter( listAdapter );
							gridView.setOnItemClickListener( SpotsCategoriesListActivity.this );
						} else {
				
							getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
						}
						// Hidden in both outcomes.
						getBluespotContext().getProgressDialogHelper().hideProgressDialog();
				
					}
				} );
			}
			
		} );
	
	}


	@Override
	protected void onResume() {

		super.onResume();

		// Skips the load once data is present, so returning to this screen does not refetch.
		if (listAdapter == null) {
			loadData();
		}
	}

	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

		Log.d( TAG, "Clicked on spot #" + position );
		Category category = listAdapter.getItem( position );

		if (category == null) {

			Log.e( TAG, "Could not get item from list" );

		} else {

			Bundle extras = new Bundle();

			// The icon is taken from the clicked cell's view holder. Any failure, such as a
			// missing holder or a drawable that is not a bitmap, is caught and logged, and the
			// extras go without ICON, so the spot list shows no header icon.
			try {
				RemoteImageListAdapter.ViewHolder viewHolder = (RemoteImageListAdapter.ViewHolder) view.getTag();
				if (viewHolder == null) {
					Log.e( TAG, "Could not get viewholder from clicked smart feature." );
				}
				extras.putParcelable( "ICON",
						((BitmapDrawable) viewHolder.getImage().getDrawable()).getBitmap() );
			} catch (Exception e) {
				Log.e( TAG, "Could not put icon data into intent.", e );
			}

			// go to the spot list of the selected category
			extras.putLong( "ITEM_ID", category.id );
			// ITEM_ID and ITEM_NAME are the keys SpotListActivity reads for its category id and
			// title.
			extras.putString( "ITEM_NAME", category.name );
			IntentHelper.gotoIntent( SpotsCategoriesListActivity.this, getBluespotContext(),
					SpotListActivity.class, extras );
		}

	}

	public void onReload( View view ) {

		Log.d( TAG, "User requested reload" );
		loadData();
	}

	/**
	 * Cancelling the progress dialog only logs and does not stop a running load.
	 */
	public void onCancel( DialogInterface dialog ) {

		Log.d( TAG, "Progress dialog has been canceled." );
	}


}
