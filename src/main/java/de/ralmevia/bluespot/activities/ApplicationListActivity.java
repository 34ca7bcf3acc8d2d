package de.ralmevia.bluespot.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.ApplicationListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Application;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.statics.Constants;

import java.util.List;

public class ApplicationListActivity
		extends BluespotActivity
		implements AdapterView.OnItemClickListener,
		           DialogInterface.OnCancelListener {
	private static String TAG = ApplicationListActivity.class.getName();

	private List<Application> mApplications;
	private ApplicationListAdapter mListAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_city_application_list);
		TabBarHelper.setupTabbar(this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.HOME);
		getBluespotContext().getProgressDialogHelper().showProgressDialog(true);
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Load application data and setup list adapter.
	 */
	private void loadData() {
		// Builds the adapter and fetches the list off the UI thread, then fills the adapter and
		// the list view on the UI thread. The adapter is reused on later calls and cleared first,
		// so entries are not duplicated.
		getBluespotContext().runInBackground(new Runnable() {
			public void run() {
				if (mListAdapter == null) {
					// List adapter empty, need to create it
					mListAdapter = new ApplicationListAdapter(
							ApplicationListActivity.this,
							getBluespotContext());
				} else mListAdapter.clear();
				DataHandler dataHandler = getBluespotContext().getDataHandler();
				// Forces a fresh fetch from the web every time this screen loads, so the list is
				// never served only from cached data.
				dataHandler.setForceUpdateFromWeb(true);
				mApplications = dataHandler.getApplications();
				// On a failed load the no-connection dialog replaces the progress dialog shown in
				// onCreate.
				if (mApplications == null) {
					Log.e(TAG, "Could not load applications' data");
					getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
				}
				else runOnUiThread(new Runnable() {
					public void run() {
						for (int i = 0; i < mApplications.size(); i++) {
							Application application = mApplications.get(i);
							// Do not show own application
							if (application.appStoreUrl != null) {
								// Only entries whose store URL carries an "id" query parameter are
								// listed. An entry whose id matches this app's own package name
								// (case-insensitive) is skipped. For example,
								// "...details?id=de.ralmevia.bluespot" is dropped when that is the
								// running package.
								String id = Uri.parse(application.appStoreUrl).getQueryParameter("id");
								if (id != null && !id.equalsIgnoreCase(getPackageName())) mListAdapter.add(application);
							}
						}
						mListAdapter.notifyDataSetChanged();
						ListView applicationListView = (ListView) findViewById(R.id.applicationListView);
						// Set the adapter only once; later loads just refill the same adapter and
						// notify it.
						if (applicationListView.getAdapter() == null) applicationListView.setAdapter(mListAdapter);
						applicationListView.setOnItemClickListener(ApplicationListActivity.this);
						getBluespotContext().getProgressDialogHelper().hideProgressDialog(ApplicationListActivity.this);
					}
				});
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	public void onCancel(DialogInterface dialog) {
		Log.d(TAG, "Progress dialog has been canceled.");
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes the filtered adapter contents, not mApplications, because skipped
		// entries shift the indices.
		Application application = mListAdapter.getItem(position);
		String message = "Selected application page: " + application.name + " (description=" + application.description + ")";
		Log.d(TAG, message);
		// appStoreUrl is non-null for every listed item, since the filter above only adds entries
		// that have one.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(application.appStoreUrl));
		startActivity(intent);
	}
}
