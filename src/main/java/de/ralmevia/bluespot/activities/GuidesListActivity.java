/*
 * Lists the selected city's guides and opens GuideDetailActivity for a tapped one, passing its id
 * as "ITEM_ID". onResume loads on a background thread: the first load creates the adapter and
 * wires up the ListView on the UI thread, and later loads force a web update and pass the new list
 * to the existing adapter.
 */
package de.ralmevia.bluespot.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.GuideListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.statics.Constants;

import java.util.List;

public class GuidesListActivity extends BluespotActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = GuidesListActivity.class.getName();
	/**
	 * Null means nothing has loaded yet, which onResume uses to choose a cached load or a forced
	 * one.
	 */
	GuideListAdapter listAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guides_list);
		TabBarHelper.setupTabbar(this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.SPOTS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listAdapter == null) {
			this.loadData(false);
		} else {
			this.loadData(true);
		}
	}
	
	protected void loadData(final boolean force) {
		getBluespotContext().runInBackground(new Runnable() {
			@Override
			public void run() {
				DataHandler dataHandler = getBluespotContext().getDataHandler();
				dataHandler.setForceUpdateFromWeb(force);
				
				List<Guide> guideList = dataHandler.getGuides(getBluespotContext().getSelectedCity().id);
				if (listAdapter == null) {
					listAdapter = new GuideListAdapter(GuidesListActivity.this, getBluespotContext(), guideList);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ListView listView = (ListView) findViewById(android.R.id.list);
							// The empty view is shown when the loaded list has no guides.
							listView.setEmptyView(findViewById(android.R.id.empty));
							listView.setAdapter(listAdapter);
							listView.setOnItemClickListener(GuidesListActivity.this);
							// The progress dialog is hidden only here, on the first load.
							getBluespotContext().getProgressDialogHelper().hideProgressDialog();
						}
					});
				} else {
					// The ListView already shows this adapter, so only its data is replaced.
					listAdapter.updateList(guideList);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Log.d(TAG, "User selected guide " + listAdapter.getItem(position));
		Guide guide = listAdapter.getItem(position);
		Bundle extras = new Bundle();
		extras.putLong("ITEM_ID", guide.id);
		IntentHelper.gotoIntent(this, getBluespotContext(), GuideDetailActivity.class, extras);
	}

    @Override
    protected String getGAScreenName() {
        // For a city "CityA" this gives "city/mag" style paths' sibling "city/tour/CityA/list".
        return String.format("city/tour/%1$s/list", getBluespotContext().getSelectedCity().name);
    }

}
