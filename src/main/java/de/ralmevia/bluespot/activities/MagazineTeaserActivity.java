/*
 * Landing screen for one city. It picks a layout depending on whether the city has wifi and shows
 * a progress dialog. On every resume it loads the city's magazines in the background and downloads
 * the newest issue's cover. On the UI thread it then fills in the counters, the topic, the
 * background and the highlight color before showing the content. mMagazines is written by the
 * background task and read by the click handlers, and the newest issue is the list maximum. A
 * resume can also show a one-time beacon dialog whose buttons store the first-time flag and the
 * beacon preference.
 */
package de.ralmevia.bluespot.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.beacon.utils.BeaconUtils;
import de.ralmevia.bluespot.beacon.utils.PersistentStorageUtils;
import de.ralmevia.bluespot.beacon.utils.ServiceManager;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.statics.CityImageResolver;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class MagazineTeaserActivity extends BluespotActivity {
	private static final String TAG = MagazineTeaserActivity.class.getName();
	/**
	 * Null until the first background load assigns it; after that, onResume treats a non-null
	 * value as a reason to force a web update.
	 */
	private List<Magazine> mMagazines;
	/**
	 * Cover drawable for the newest issue; if a download fails, the previous value, or null, is
	 * shown.
	 */
	private Drawable mBackground;
	private City mCurrentCity;
	/**
	 * Kept after the first show, so the dialog is built at most once per activity instance.
	 */
	private AlertDialog firstTimeDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCurrentCity = getBluespotContext().getSelectedCity();
		if (mCurrentCity.hasWifi) {
			setContentView(R.layout.activity_magazine_teaser);
		} else {
			setContentView(R.layout.activity_magazine_teaser_no_wifi);
		}


        // Hidden again on the UI thread after a successful load; when no magazines are found the
        // no-connection dialog replaces it.
        getBluespotContext().getProgressDialogHelper().showProgressDialog(true);

		// Content stays hidden until a load succeeds and the UI runnable makes it visible.
		findViewById(R.id.city_home_wrap).setVisibility(View.GONE);
		try {
			ImageView cityhomeHeader = (ImageView) findViewById(R.id.city_home_header);
			Drawable headerImage = CityImageResolver.getCityIcon(this, getBluespotContext(), mCurrentCity,
					Constants.STATIC_IMAGE_TYPE.DATASOURCE_SELECT, true);
			cityhomeHeader.setImageDrawable(headerImage);
		} catch (NullPointerException e) {
			Log.d(TAG, "Could not setup header.", e);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first resume passes false; once magazines were loaded, later resumes pass true and
		// ask the data handler to update from the web.
		loadData(mMagazines != null);


        // Requires all three conditions: first-time flag still set, a city with beacons, and a
        // compatible device. Either dialog button clears the first-time flag, so after a choice
        // the dialog is not offered again.
        if( PersistentStorageUtils.isFirstTime(this) && getBluespotContext().getSelectedCity().hasBeacons && BeaconUtils.isDeviceCompatible(this)){
            displayFirstTimeDialog();
        }

	}

	private void loadData(final boolean force) {
		getBluespotContext().runInBackground(new Runnable() {
			@Override
			public void run() {
				DataHandler dataHandler = getBluespotContext().getDataHandler();
				// Without the offline database the error dialog is up and nothing loads.
				if (dataHandler == null) {
					return;
				}
				dataHandler.setForceUpdateFromWeb(force);

				mMagazines = dataHandler.getMagazines(mCurrentCity.id);

				// Returning here leaves the content hidden; the no-connection dialog replaces the
				// progress dialog.
				if (mMagazines == null || mMagazines.isEmpty()) {
					Log.e(TAG, "No magazines available for the City");
					getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
					return;
				}

				// Online, the cover URL is the newest issue's assetsBaseUrl followed by
				// coverImagePath; offline, coverImagePath alone is passed to downloadImage.
				String assetsBaseUrl = getBluespotContext().isOnline() ? getLatestMagazine().assetsBaseUrl : "";

				try {
					mBackground = dataHandler.downloadImage(null, assetsBaseUrl
                            + getLatestMagazine().coverImagePath);
				} catch (IOException e) {
					Log.e(TAG, "Cannot download image for the cover: " + e.getMessage());
				}
				// Captured in a final local so the UI runnable does not have to read mMagazines
				// again.
				final Magazine lastMagazine = getLatestMagazine();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						populateTextFields(lastMagazine, mCurrentCity.numberOfSpots, mCurrentCity.numberOfTours,
								mCurrentCity.numberOfTools);
						ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
						backgroundImageView.setImageDrawable(mBackground);
						findViewById(R.id.city_home_wrap).setVisibility(View.VISIBLE);
						View layout = findViewById(R.id.magazineRelativeLayout);
						// highlightColor must be a string that Color.parseColor accepts, such as
						// "#RRGGBB"; any other value makes it throw IllegalArgumentException on
						// the UI thread.
						layout.setBackgroundColor(Color.parseColor(lastMagazine.highlightColor));
						getBluespotContext().getProgressDialogHelper().hideProgressDialog(MagazineTeaserActivity.this);
					}
				});
			}
		});

	}

	public void onCityInfoClicked(View view) {
		IntentHelper.gotoIntent(this, getBluespotContext(), CityHomeActivity.class);
	}

	public void onWiFiClicked(View view) {

		IntentHelper.gotoIntent(this, getBluespotContext(), WifiActivity.class);
	}

	/**
	 * Checked again because a tap can come before the load finished or after it found nothing.
	 */
	public void onMagazineClicked(View view) {
		if (mMagazines == null || mMagazines.isEmpty()) {
			Log.e(TAG, "No magazines available for the City");
            getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
			return;
		}
		Bundle extra = new Bundle();
		extra.putSerializable("magazines", (Serializable) mMagazines);
		extra.putLong("magazineId", getLatestMagazine().id);
        IntentHelper.gotoIntent(this, getBluespotContext(), MagazineActivity.class, extra);
	}

	/**
	 * The newest issue according to Magazine.compareTo; it throws on an empty list, which callers
	 * check first.
	 */
	private Magazine getLatestMagazine() {
		return Collections.max(mMagazines);
	}

	private void setTextViewText(String text, int elementId) {
		TextView textView = (TextView) findViewById(elementId);
		textView.setText(text);
	}

	/**
	 * Counts become text by string concatenation, e.g. 12 becomes "12". The guide count receives
	 * the city's numberOfTours.
	 */
	private void populateTextFields(Magazine lastMagazine,int spotCount,int guideCount,int cityToolCount) {


        setTextViewText(""+spotCount,R.id.spotCounttextView);
        setTextViewText(""+guideCount , R.id.guideCountTextView);
        setTextViewText(""+cityToolCount,R.id.cityToolCountTextView);
        setTextViewText( lastMagazine.topic,R.id.specialTitleTextView);
	}

	public void onBackClicked(View view) {
		finish();
	}

    @Override
    protected String getGAScreenName() {
        // Relies on mCurrentCity, which is set in onCreate.
        return String.format("city/splash/%1$s", mCurrentCity.name);
    }

    private void displayFirstTimeDialog() {
        if (firstTimeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.beacon_first_time_message)
                    .setTitle(R.string.beacon_dialog_bluetooth_title)
                    .setPositiveButton(R.string.beacon_first_time_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activateBeaconFeature();
                                }
                            })
                    .setNegativeButton(R.string.beacon_first_time_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deactivateBeaconFeature();
                                }
                            });
            firstTimeDialog = builder.show();
        }
    }


    /**
     * Both the first-time flag and the beacon preference are stored as false, so the dialog is not
     * shown again.
     */
    public void deactivateBeaconFeature() {
        PersistentStorageUtils.setFirstTime(this, false);
        PersistentStorageUtils.setBeaconEnabledPreference(this, false);
    }


    /**
     * The preference is stored as true in any case, but the beacon service is started only when
     * Bluetooth is already on.
     */
    public void activateBeaconFeature() {
        PersistentStorageUtils.setFirstTime(this, false);
        PersistentStorageUtils.setBeaconEnabledPreference(this, true);
        if (BeaconUtils.isBluetoothEnabled(this)) {
            Log.d(TAG, "Launching beacon service if not launched");
            ServiceManager.getInstance().startService(this);
        }
    }
}
