/*
 * Settings screen with three actions: delete all favorites, toggle analytics, and toggle the
 * beacon feature. setup() runs on each resume and sets the buttons and labels from the stored
 * settings, so returning from another screen shows the current state. Beacon controls appear only
 * when the device supports Bluetooth LE on API 18 or later and the intent says the city has
 * beacons. Each click writes the new setting first and then updates the labels. Turning beacons
 * off clears the beacon history and stops the service; turning them on starts the service or asks
 * for Bluetooth.
 */
package de.ralmevia.bluespot.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.beacon.utils.BeaconUtils;
import de.ralmevia.bluespot.beacon.utils.PersistentStorageUtils;
import de.ralmevia.bluespot.beacon.utils.ServiceManager;
import de.ralmevia.bluespot.data.PersistentStorageHandler;

/**
 * The activity showing the settings page.
 * 
 */
public class SettingsActivity extends BluespotActivity implements OnClickListener {

	private static final String TAG = SettingsActivity.class.getName();
	
	/**
	 * Beacon toggle button is only visible if the city has beacons
	 */
    private boolean cityHasBeacons = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// A missing "CITY_HAS_BEACON" extra reads as false, which keeps the beacon controls
		// hidden.
		cityHasBeacons = getIntent().getExtras().getBoolean("CITY_HAS_BEACON");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the Bluetooth settings refreshes the labels.
		setup();

	}

	/**
	 * Updates the buttons and labels to the current settings
	 */
	private void setup() {
		// With zero stored favorites there is nothing to delete, so the button is disabled.
		if (PersistentStorageHandler.getFavCountAll(this,
				getBluespotContext()) == 0) {
			findViewById(R.id.settings_fav_button).setEnabled(false);
		} else {
			findViewById(R.id.settings_fav_button).setEnabled(true);
		}

		// The button names the opposite action: while analytics is enabled it offers to disable
		// it.
		if (PersistentStorageHandler.isGoogleAnalyticsEnabled(this)) {
			((TextView) findViewById(R.id.settings_analytics_button)).setText(R.string.settings_analytics_button_disable);
		} else {
			((TextView) findViewById(R.id.settings_analytics_button)).setText(R.string.settings_analytics_button_enable);
		}

        // Otherwise the beacon views keep whatever visibility the layout gives them.
        if (hasBeaconFeature() && cityHasBeacons) {
			findViewById(R.id.settings_beacon_label).setVisibility(View.VISIBLE);

           final Button beaconButton = (Button) findViewById(R.id.settings_beacon_button);
            final TextView beaconLabel = (TextView) findViewById(R.id.settings_beacon_label);
            if (PersistentStorageUtils.isBeaconFeatureEnabled(this)) {
                beaconButton.setText(R.string.settings_beacon_button_disable);
                beaconLabel.setText(R.string.settings_beacon_label_deactivate);
            } else {
                beaconButton.setText(R.string.settings_beacon_button_enable);
                beaconLabel.setText(R.string.settings_beacon_label_activate);
            }
            // The button becomes visible and clickable only on this path.
            beaconButton.setClickable(true);
            beaconButton.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_fav_button:
			Log.d(TAG,"User selected to delete all favorites");
			PersistentStorageHandler.deleteAllFavs(this);
			// All favorites are gone, so the button is disabled without waiting for setup().
			findViewById(R.id.settings_fav_button).setEnabled(false);
			break;
		
		case R.id.settings_analytics_button:
			if (PersistentStorageHandler.isGoogleAnalyticsEnabled(this)) {
				Log.d(TAG,"User selected to disable Google Analytics");
                // The disabled event is sent before the setting is turned off, and the enabled
                // event after it is turned on, so each event is sent while the stored setting says
                // enabled.
                sendGAEvent("settings_interaction", "google_analytics", "disabled");
				PersistentStorageHandler.changeGoogleAnalyticsEnabled(this,false);
				((TextView) findViewById(R.id.settings_analytics_button))
						.setText(R.string.settings_analytics_button_enable);
			} else {
				Log.d(TAG,"User selected to enable Google Analytics");
				PersistentStorageHandler.changeGoogleAnalyticsEnabled(this,true);
				((TextView) findViewById(R.id.settings_analytics_button))
						.setText(R.string.settings_analytics_button_disable);
                sendGAEvent("settings_interaction", "google_analytics", "enabled");
			}
			break;
		
        case R.id.settings_beacon_button:
            if (PersistentStorageUtils.isBeaconFeatureEnabled(this)) {
                PersistentStorageUtils.setBeaconEnabledPreference(this, false);
                ((Button)findViewById(R.id.settings_beacon_button)).setText(R.string.settings_beacon_button_enable);
                ((TextView)findViewById(R.id.settings_beacon_label)).setText(R.string.settings_beacon_label_activate);
                // Turning beacons off also clears their stored history and stops the service.
                PersistentStorageUtils.clearHistory(this);
                Log.d(TAG,"Closing service from activity");
                ServiceManager.getInstance().closeService(this);
            } else {
                PersistentStorageUtils.setBeaconEnabledPreference(this, true);
                ((Button)findViewById(R.id.settings_beacon_button)).setText(R.string.settings_beacon_button_disable);
                ((TextView) findViewById(R.id.settings_beacon_label)).setText(R.string.settings_beacon_label_deactivate);
                // The preference is already saved as enabled. Without Bluetooth, the service is
                // not started here; the dialog only offers to open the Bluetooth settings.
                if (BeaconUtils.isBluetoothEnabled(this)) {
                    Log.d(TAG,"Launching beacon service if not launched");
                    ServiceManager.getInstance().startService(this);
                } else {
                    displayDialog();
                }
            }
            break;
		}
	}

    @Override
    protected String getGAScreenName() {
        // A format string with no arguments returns itself, "settings".
        return String.format("settings");
    }


    public boolean hasBeaconFeature() {
        // Bluetooth LE APIs start at JELLY_BEAN_MR2 (API 18), and the device must also report the
        // LE feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private void displayDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.beacon_dialog_bluetooth_message)
                .setTitle(R.string.beacon_dialog_bluetooth_title)
                .setPositiveButton(R.string.beacon_dialog_accept_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activateBluetooth();
                    }
                })
                .setNegativeButton(R.string.beacon_dialog_cancel_button, new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond the dialog closing.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.show();
    }

    public void activateBluetooth(){
        Intent intentBluetooth = new Intent();
        // Opens the system Bluetooth settings; on return, onResume runs setup() again.
        intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intentBluetooth);
    }

    @Override
    public void onDestroy() {
        // Only calls super.
        super.onDestroy();
    }
}
