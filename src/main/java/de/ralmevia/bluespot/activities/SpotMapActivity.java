/*
 * Shows markers for the spots passed in the intent's SPOT_POSITION_LIST extra, plus a marker for
 * the device's own position, on the map from MapActivity. mapBoundPoints holds the points the
 * camera should fit: the spot positions from onCreate, plus the own position each time the user
 * pinpoints. When exactly one spot is passed, it becomes the selected spot. The header then offers
 * a route button that opens a Google Maps directions URL, and onResume centers on the spot and
 * shows its title in a toast. The header map button toggles between OVERVIEW and PINPOINT, and
 * location updates arrive only between onResume and onPause. When pinpointing with no own position
 * known, a toast and a dialog lead to the system location settings.
 */
package de.ralmevia.bluespot.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.interfaces.LocationProvider;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.layout.SpotMapMarker;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;
import de.ralmevia.bluespot.wifi.spots.GpsData2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that displays a map and shows markers on it.
 */
public class SpotMapActivity extends MapActivity implements OnCurrentLocationListener {
	private static final String TAG = SpotMapActivity.class.getName();
	
	/**
	 * Request code passed to startActivityForResult when opening the location source settings.
	 */
	private static final int INTENT_ACTION_LOCATION_SOURCE_SETTINGS = 0;

	private List<SpotMapMarker> spotMapMarkers;
	/**
	 * Rebuilt from the spot positions in onCreate, and grown by one point on every pinpoint;
	 * onResume and the overview button fit the camera to it.
	 */
	private List<LatLng> mapBoundPoints = new ArrayList<LatLng>();
	private SpotMapMarker selectedSpotMapMarker;
	private BluespotHeaderbar bluespotHeaderbar;
	/**
	 * Stays null until a first location arrives; after that, newLocationIsAvailable only moves it.
	 */
	private Marker ownPositionMarker;
    
	/**
	 * Called when a new location is available.
	 */
	void newLocationIsAvailable(final LatLng location) {
		// While getMap() is null the location is dropped, so no own marker exists and pinpointing
		// falls back to the no-position toast and dialog.
		if (getMap() != null) { 
			// Initially add the own position marker; otherwise update the existing one
			if (ownPositionMarker == null) {
				ownPositionMarker = getMap().addMarker(new MarkerOptions()
						.position(location)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_own_location)));
			} else {
				ownPositionMarker.setPosition(location);
			}
			// The marker animation is posted to the UI thread.
			runOnUiThread( new Runnable() {

				public void run() {
					animateMarker(ownPositionMarker, location, false);
				}
			} );
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		this.bluespotHeaderbar = (BluespotHeaderbar) findViewById( R.id.headerbar );
		this.bluespotHeaderbar.setMapButton( Constants.MAP_BUTTON_STATE.PINPOINT );
		
		// A missing extra yields null, which skips all spot markers and leaves mapBoundPoints
		// empty.
		this.spotMapMarkers = getIntent().getExtras().getParcelableArrayList("SPOT_POSITION_LIST");
		if (this.spotMapMarkers != null && getMap() != null) {
			Log.d(TAG, "Received number of spots for map display: " + this.spotMapMarkers.size());
			
			// If list has exactly one entry, remember this spot and show the route button
			if (this.spotMapMarkers.size() == 1) {
				this.selectedSpotMapMarker = this.spotMapMarkers.get(0);
				this.bluespotHeaderbar.setReplaceTitleWithRouteButton(true);
			}
			
			// Add markers to the map
			List<LatLng> pointList = new ArrayList<LatLng>(this.spotMapMarkers.size());
			// One marker icon descriptor is created once and reused for every spot.
			final BitmapDescriptor defaultMarker = BitmapDescriptorFactory.fromResource(R.drawable.maps_default_marker); 
			for (SpotMapMarker spotMapMarker : this.spotMapMarkers) {
				Log.d(TAG, "Adding marker to map: " + spotMapMarker);
				// Create marker
				LatLng point = GpsData2D.locationToLatLng(spotMapMarker.getLocation());
				MarkerOptions overlayitem = new MarkerOptions()
						.position(point)
						.title(spotMapMarker.title)
						.snippet(spotMapMarker.address)
						.icon(defaultMarker);
			    // Add to map
				getMap().addMarker(overlayitem);
				pointList.add(GpsData2D.locationToLatLng(spotMapMarker.getLocation()));
			}
			
			// reevaluate true clears any earlier points, so the bounds hold exactly these spots.
			adjustMapviewBox(pointList, true);
		}
		
		// Get most recent position if it's available
		LocationProvider lc = ((BluespotApp) getApplication()).getLocationController();
		Location location = lc.getLastKnownLocation();
		if (location != null) {
			newLocationIsAvailable(GpsData2D.locationToLatLng(location));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Center map to default position, zoom
		if (this.selectedSpotMapMarker != null) {
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(GpsData2D.locationToLatLng(this.selectedSpotMapMarker.getLocation()));
			setInitialBounds(points);
			showToast(this.selectedSpotMapMarker.title);
		} else {
			setInitialBounds(mapBoundPoints);
		}
		
		((BluespotApp) getApplication()).getLocationController().addLocationListener( this );
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		((BluespotApp) getApplication()).getLocationController().removeLocationListener( this );
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.v(TAG, "onStop()");
	}
	
	public void onHeaderbarBtnClick( View v ) {

		switch (v.getId()) {
			case R.id.headerbar_btn_route:
				if (this.selectedSpotMapMarker != null) {
					StringBuilder builder = new StringBuilder();
					// The destination comes from getMapsLocationParam, and ACTION_VIEW lets the
					// system choose an app that handles the maps URL.
					builder.append("http://maps.google.com/maps").append("?").append("daddr=").append(this.selectedSpotMapMarker.getMapsLocationParam());
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
					startActivity(intent);
				} else {
					Log.d(TAG, "No spot selected, can't plot route.");
				}
				break;
				
			// The back buttons and the title all close the map.
			case R.id.headerbar_btn_back :
			case R.id.headerbar_btn_back_wrap :
			case R.id.headerbar_title :
				finish();
				break;
			case R.id.headerbar_top_right:
			case R.id.headerbar_btn_map:
				Constants.MAP_BUTTON_STATE state;
				// The button's tag is expected to hold its MAP_BUTTON_STATE. A tag of another type
				// is logged and the click ignored, and a null tag matches neither branch below.
				try {
					state = (Constants.MAP_BUTTON_STATE) v.getTag();
				} catch (ClassCastException e) {
					Log.e(TAG, "Could not get button state", e);
					break;
				}
				
				// Ansichtswechsel-Button
				if ( state == Constants.MAP_BUTTON_STATE.OVERVIEW ) {
					if (selectedSpotMapMarker != null) {
						centerTo(GpsData2D.locationToLatLng(selectedSpotMapMarker.getLocation()));
					} else {
						zoomToBounds(mapBoundPoints);	
					}
					this.bluespotHeaderbar.setMapButton( Constants.MAP_BUTTON_STATE.PINPOINT );
					
				} // Verwendung des GPS Signal
				else if ( state == Constants.MAP_BUTTON_STATE.PINPOINT ) {
					animateToCurrentPosition();
					this.bluespotHeaderbar.setMapButton( Constants.MAP_BUTTON_STATE.OVERVIEW );
				}
				
				
				break;
			default :
				Log.d(TAG, "No button action defined in parent activity.");
		}

	}
	
	/**
	 * Extends the map bounds by the own position and centers the map on it.
	 */
	private void animateToCurrentPosition() {
		Log.d(TAG, "Animating to current position");
		
		// The own marker exists only once a location has reached newLocationIsAvailable with a map
		// present.
		if (ownPositionMarker != null) {
			animateToSpanLocationAndAllSpots(ownPositionMarker.getPosition());
			
		} else {
			// rufen Sie eine Information mit dem Text „Position konnte nicht bestimmt werden“ ab
			showLocationCouldNotBeDeterminedToast();
			// und weisen Sie Sie über einen Dialog auf die Möglichkeit hin, das GPS-Signal zu aktivieren
			showAlertMessageNoGps();
		}
	}
	
	/**
	 * Animates to a location and shows all the spots in bounds. 
	 */
	private void animateToSpanLocationAndAllSpots(Location location) {
		// Converts the Location and delegates to the LatLng overload.
		animateToSpanLocationAndAllSpots(GpsData2D.locationToLatLng(location));
	}
	
	/**
	 * Animates to a location and shows all the spots in bounds. 
	 */
	private void animateToSpanLocationAndAllSpots(LatLng location) {
		Log.d(TAG, "Figuring out the span and animating to center");
		// Extend the bounding box
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(location);
		// The points are appended without clearing, so every pinpoint adds the current position.
		// For example, three spots and two pinpoints leave five points in the bounds.
		adjustMapviewBox(points, false);
		
		// Execute changes
		zoomToBounds(mapBoundPoints);
		centerTo(location);
	}
	
	/**
	 * Adjusts the mapview bounding box.
	 * @param points points to add to the bounding box
	 * @param reevaluate if true, rebuild bounding box
	 */
	private void adjustMapviewBox(List<LatLng> points, boolean reevaluate) {
		
		if (reevaluate) {
			this.mapBoundPoints.clear();
		}
		// The elements are added to this field's list; the passed list itself is not kept.
		this.mapBoundPoints.addAll(points);
	}
	
	private void showToast(String text) {
		
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	
	private void showLocationCouldNotBeDeterminedToast() {
		CharSequence text = getResources().getString(R.string.location_could_not_be_determined);
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	
	private void showAlertMessageNoGps() {
		final String notice = getResources().getString(R.string.gps_deactivated_message);
		final String yes = getResources().getString(R.string.simple_yes);
		final String no = getResources().getString(R.string.simple_no);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user has to answer with one of the two buttons.
		builder.setMessage(notice)
		       .setCancelable(false)
		       .setPositiveButton(yes, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   // "Yes" opens the system location source settings.
		        	   startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), INTENT_ACTION_LOCATION_SOURCE_SETTINGS);
		           }
		       })
		       .setNegativeButton(no, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void onCurrentLocationChanged( Location location ) {

		Log.d( TAG, "Received new location [" + location.toString() + "], updating view" );
		// Each update moves the own marker but does not change mapBoundPoints.
		newLocationIsAvailable(GpsData2D.locationToLatLng(location));
	}

	public void onCurrentLocationFailed() {

		Log.e( TAG, "Failed to receive location update." );
		// TODO perhaps remove distances from UI
	}
	
	/**
	 * A provider request is answered with the same GPS dialog used when pinpointing fails, and
	 * reported as handled.
	 */
	public boolean onRequestProvider() {
		showAlertMessageNoGps();
		return true;
	}
	
}
