/*
 * Lets the user choose between the online and offline data source for the selected city, and shows
 * offline install progress that arrives as local broadcasts. onCreate styles both buttons and
 * greys the offline one when StorageHelper reports no offline install. It then starts
 * DownloadPictureTask to load the city's fullscreen cover into the background image. The install
 * receiver is registered in onResume and unregistered in onPause, so progress, success and failure
 * updates reach the views only while the screen is in the foreground. Choosing online, or offline
 * with an existing install, sets the mode on the shared context and moves on to CityHomeActivity;
 * choosing offline without an install opens the download dialog instead.
 */
package de.ralmevia.bluespot.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.StorageHelper;
import de.ralmevia.bluespot.statics.CityImageResolver;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.statics.Constants.REMOTE_IMAGE_TYPE;

import java.io.FileNotFoundException;

public class DatasourceSelectActivity extends BluespotActivity {

	private static final String TAG = DatasourceSelectActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datasource_select);

		((Button) findViewById(R.id.datasource_select_online)).setTypeface(getBluespotContext().getDefaultTypeface());
		Button offlineButton = ((Button) findViewById(R.id.datasource_select_offline));
		offlineButton.setTypeface(getBluespotContext().getDefaultTypeface());

		StorageHelper sh = new StorageHelper(this, getBluespotContext().getSelectedCity().id);
		// The grey background only signals that no offline data is installed; the button stays
		// clickable, and onOfflineSelected checks the install again.
		if (sh.isOfflineInstalled()) {
			offlineButton.setBackgroundResource(R.drawable.button_states_default);
		} else {
			offlineButton.setBackgroundResource(R.drawable.button_states_grey);
		}

		((ImageView) findViewById(R.id.datasource_select_header)).setImageDrawable(CityImageResolver
				.getCityIcon(this, getBluespotContext(), getBluespotContext().getSelectedCity(),
						Constants.STATIC_IMAGE_TYPE.DATASOURCE_SELECT, true));
		((ImageView) findViewById(R.id.datasource_select_background)).setImageDrawable(null);
		// The background was cleared just above, so it stays empty until the download finishes.
		// The image type travels as its enum name and is parsed back with valueOf in
		// doInBackground.
		new DownloadPictureTask().execute(new String[] { REMOTE_IMAGE_TYPE.COVER_FULLSCREEN.toString(),
				getBluespotContext().getSelectedCity().coverBigURL });
	}

	@Override
	protected void onResume() {
		super.onResume();

		// make sure button_bar is visible
		findViewById(R.id.download).setVisibility(View.GONE);
		// A progress update received before the screen was paused can leave the download panel
		// showing. Resetting it here means the panel reappears only when the next progress
		// broadcast arrives.
		findViewById(R.id.button_bar).setVisibility(View.VISIBLE);

		// listen to broadcast
		LocalBroadcastManager.getInstance(this).registerReceiver(mInstallUpdatesReceiver,
				new IntentFilter("de.ralmevia.bluespot.INSTALL_UPDATES"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with the registration in onResume, so the receiver is never registered twice
		// across pause and resume cycles.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mInstallUpdatesReceiver);
	}

	public void onOnlineSelected(View view) {
		Log.d(TAG, "User selected: use online version");

		getBluespotContext().setModeOnline();
		nextScreen();
	}

	public void onOfflineSelected(View view) {
		Log.d(TAG, "User selected: use offline version");

		// The install state is read again on each click rather than taken from onCreate, so an
		// install that has finished in the meantime is used directly.
		StorageHelper sh = new StorageHelper(this, getBluespotContext().getSelectedCity().id);
		if (sh.isOfflineInstalled()) {
			Log.d(TAG, "OfflineVersion already installed, using it.");

			getBluespotContext().setModeOffline();
			nextScreen();
		} else {
			Log.d(TAG, "OfflineVersion has to be downloaded and installed first.");

			Bundle args = new Bundle();
			// The city goes to the download dialog as a Serializable under "SELECTED_CITY".
			args.putSerializable("SELECTED_CITY", getBluespotContext().getSelectedCity());
			showDialog(R.id.dialog_download_offline, args);
		}
	}

	private void nextScreen() {
		IntentHelper.gotoIntent(this, getBluespotContext(), CityHomeActivity.class);
		// This screen is closed once the next screen has been requested.
		finish();
	}

	public void backToCityList(View view) {
		Log.d(TAG, "User selected: back to selectedCity list");
		finish();
	}

	private class DownloadPictureTask extends AsyncTask<String, Void, Drawable> {
		/**
		 * @param params
		 *            Expects 2 elements: First is a string representing the
		 *            imagetypes and second the URL-String to the picture.
		 */
		@Override
		protected Drawable doInBackground(String... params) {
			// Both the image type and the URL are needed; any other count fails the task with an
			// exception.
			if (params.length != 2) {
				throw new IllegalArgumentException("Expected 2 arguments, got " + params.length);
			}

			Drawable drawable = null;
			// Any failure, including an unknown type name rejected by valueOf, is logged and
			// leaves the result null. A missing picture logs only at debug level.
			try {
				REMOTE_IMAGE_TYPE type = REMOTE_IMAGE_TYPE.valueOf(params[0]);
				String url = params[1];
				Log.d(TAG, "DownloadPictureTask started for REMOTE_IMAGE_TYPE=" + type + " with URL=" + url);

				DataHandler dh = getBluespotContext().getDataHandler();
				// The DataHandler first turns the given URL into the final path for this image
				// type, and that path is what gets downloaded.
				url = dh.getImageFinalPath(type, url);
				drawable = dh.downloadImage(url);
			} catch (FileNotFoundException fnfe) {
				Log.d(TAG, "DownloadPictureTask failed. Picture is missing. | " + fnfe.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "DownloadPictureTask failed", e);
			}

			return drawable;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A null result keeps the background empty, as it was set in onCreate.
			super.onPostExecute(result);
			((ImageView) findViewById(R.id.datasource_select_background)).setImageDrawable(result);
		}
	}

	/**
	 * Receiver for install status updates
	 */
	private BroadcastReceiver mInstallUpdatesReceiver = new BroadcastReceiver() {

		private static final String TAG = "bluespot.DatasourceSelectActivity.mInstallUpdatesReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("BROADCAST_KEY_TYPE");
			// A missing id defaults to 0. Only progress updates compare this id with the selected
			// city.
			Long cityId = intent.getLongExtra("BROADCAST_KEY_ID", 0L);

			if ("PROGRESS".equals(type)) {
				// Missing extras default to 100 of 100, which shows a full bar.
				Integer progressCurrent = intent.getIntExtra("BROADCAST_KEY_ARG1", 100);
				Integer progressMax = intent.getIntExtra("BROADCAST_KEY_ARG2", 100);

				// Broadcast types other than these three are ignored.
				onInstallProgress(cityId, progressCurrent, progressMax);
			} else if ("SUCCESS".equals(type)) {
				onInstallSuccess(cityId);
			} else if ("FAILURE".equals(type)) {
				onInstallFailure(cityId);
			}
		}

		private void onInstallProgress(final Long cityId, final int current, final int max) {
			// Progress for another city's install is dropped, but success and failure below update
			// the buttons whatever cityId they carry.
			if (!getBluespotContext().getSelectedCity().id.equals(cityId)) {
				Log.d(TAG, "Ignoring update because given cityId=" + cityId
						+ " doesn't match selectedCity.id=" + getBluespotContext().getSelectedCity().id);
			} else {
				Log.d(TAG, "onInstallProgress with " + current + "/" + max);

				// The panel and progress bar are changed through runOnUiThread, which runs the
				// update on the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						findViewById(R.id.download).setVisibility(View.VISIBLE);
						findViewById(R.id.button_bar).setVisibility(View.GONE);

						ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
						if (pb != null) {
							// Integer division truncates: current 37 and max 50 give 3700/50 = 74,
							// and current 1 and max 3 give 33.
							int progress = (current * 100) / max;

							// Progress only moves forward: an update whose percent is not above
							// the bar's value, or whose current exceeds max, is ignored.
							if (progress > pb.getProgress() && current <= max && progress >= 0) {
								pb.setProgress(progress);
							}
						}

					}
				});
			}
		}

		private void onInstallSuccess(Long cityId) {
			// set correct button state
			Log.d(TAG, "onInstallSuccess");

			// On success the button bar returns and the offline button gets its normal background,
			// matching what onCreate shows for an installed city.
			findViewById(R.id.download).setVisibility(View.GONE);
			findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.datasource_select_offline).setBackgroundResource(R.drawable.button_states_default);
		}

		private void onInstallFailure(Long cityId) {
			// set correct button state
			Log.d(TAG, "onInstallFailure");

			findViewById(R.id.download).setVisibility(View.GONE);
			findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
			// On failure the offline button goes back to grey, and the user is told with a long
			// toast.
			findViewById(R.id.datasource_select_offline).setBackgroundResource(R.drawable.button_states_grey);

			Toast.makeText(getApplicationContext(), R.string.offline_install_failed, Toast.LENGTH_LONG).show();
		}
	};

}
