/*
 * Shows the selected city's magazines in a list and opens one issue when a row is tapped. onCreate
 * inflates the layout and sets up the tab bar, and onResume calls loadData(false). That call
 * fetches the magazines on a background runner, then builds the adapter on the UI thread and hides
 * the progress dialog. The fetched list stays in a field so the click handler can pass the whole
 * list and the tapped row's id on to MagazineActivity.
 */
package de.ralmevia.bluespot.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.MagazineListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.statics.Constants;

import java.io.Serializable;
import java.util.List;

public class MagazineListActivity extends BluespotActivity {
	public static final String TAG = "MagazineListActivity";

	private List<Magazine> magazines;
	private MagazineListAdapter adapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "selected city is " + getBluespotContext().getSelectedCity());
		setContentView(R.layout.activity_magazine_list);
		listView = (ListView) findViewById(R.id.magazine_list);
		TabBarHelper.setupTabbar(this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.MAGAZINE);

	}

	@Override
	public void onResume() {
		super.onResume();
		loadData(false);
	}

	/**
	 * Expects a row view whose tag is the adapter's ViewHolder; holder.id picks the issue, while
	 * the full list goes along so the next screen has every issue of the city.
	 */
	public void handleClickEvent(View v) {
		MagazineListAdapter.ViewHolder holder = (MagazineListAdapter.ViewHolder) v.getTag();

		Bundle extra = new Bundle();
		extra.putSerializable("magazines", (Serializable) magazines);
		extra.putLong("magazineId", holder.id);

		IntentHelper.gotoIntent(this, getBluespotContext(), MagazineActivity.class, extra);
	}

	/**
	 * With force false this fetches only while adapter is null. An empty or null result never
	 * creates an adapter, so the next resume tries again. Once a non-empty list is shown, later
	 * resumes skip loading.
	 */
	private void loadData(final boolean force) {
		if (force || adapter == null) {
			getBluespotContext().runInBackground(new Runnable() {

				@Override
				public void run() {
					DataHandler dataHandler = getBluespotContext().getDataHandler();
					dataHandler.setForceUpdateFromWeb(force);
					magazines = dataHandler.getMagazines(getBluespotContext().getSelectedCity().id);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The progress dialog is hidden in both cases, so an empty result
							// leaves a blank list with no message.
							if (magazines != null && !magazines.isEmpty()) {
								adapter = new MagazineListAdapter(MagazineListActivity.this,
										getBluespotContext(), magazines);
								listView.setAdapter(adapter);
							}

							getBluespotContext().getProgressDialogHelper().hideProgressDialog(MagazineListActivity.this);

						}
					});
				}
			});
		}
	}

    @Override
    protected String getGAScreenName() {
        // Builds the analytics screen name from the city name, e.g. a city named Hamburg gives
        // "city/mag/Hamburg/list".
        return String.format("city/mag/%1$s/list", getBluespotContext().getSelectedCity().name);
    }
}
