/*
 * Shows the user's saved spots, guides and articles for the current city in one list, and opens
 * the matching detail screen on tap. loadData reads the three favourite lists from
 * PersistentStorageHandler on every resume. Its first call builds one adapter per type and merges
 * them in the order spots, guides, articles; later calls push fresh lists into the existing
 * pieces. The activity registers with the app's location controller in onCreate and removes itself
 * in onDestroy. Each location change redraws the list on the UI thread.
 */
package de.ralmevia.bluespot.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.ArticleListAdapter;
import de.ralmevia.bluespot.adapters.BetterMergeAdapter;
import de.ralmevia.bluespot.adapters.GuideListAdapter;
import de.ralmevia.bluespot.adapters.SpotListAdapter;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.utils.LocationUtils;

import java.util.List;

public class FavListActivity extends BluespotActivity implements AdapterView.OnItemClickListener, OnCurrentLocationListener {

	private static final String TAG = FavListActivity.class.getName();

	/**
	 * This stays null until the first loadData call, and onCurrentLocationChanged relies on that
	 * to decide whether to build the list or just redraw it.
	 */
	BetterMergeAdapter favListAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BluespotApp) getApplication()).getLocationController().addLocationListener(this);

		setContentView(R.layout.activity_favs_list);

		TabBarHelper.setupTabbar(this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.SPOTS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((BluespotApp) getApplication()).getLocationController().removeLocationListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	private void loadData() {
		List<Spot> spotList = PersistentStorageHandler.getFavList(this, getBluespotContext(), Spot.class);
		List<Guide> guideList = PersistentStorageHandler.getFavList(this, getBluespotContext(), Guide.class);
		List<Article> articleList = PersistentStorageHandler.getFavList(this, getBluespotContext(), Article.class);

		// The adapters and list wiring are created once; later resumes reuse them and swap in the
		// new data.
		if (favListAdapter == null) {
			ListView lvFav = (ListView) findViewById(R.id.list_fav);

			SpotListAdapter spotListAdapter = new SpotListAdapter(this, getBluespotContext(), spotList,
					R.layout.include_spot_listitem_nearby);
			GuideListAdapter guideListAdapter = new GuideListAdapter(this, getBluespotContext(), guideList);
			ArticleListAdapter articleListAdapter = new ArticleListAdapter(this, getBluespotContext(), articleList);

			favListAdapter = new BetterMergeAdapter();
			favListAdapter.addAdapter(spotListAdapter);
			favListAdapter.addAdapter(guideListAdapter);
			favListAdapter.addAdapter(articleListAdapter);

			// The empty view is shown when all three pieces together have no rows.
			lvFav.setEmptyView(findViewById(R.id.list_empty_fav));

			// set List click listener
			lvFav.setOnItemClickListener(this);

			// populate adapter
			lvFav.setAdapter(favListAdapter);
		} else {
			// Pieces are matched by type with instanceof, so each list reaches its own adapter
			// whatever order the pieces are in.
			for (int i = 0; i < favListAdapter.getPieces().size(); i++) {
				Adapter piece = favListAdapter.getPieces().get(i);

				if (piece instanceof SpotListAdapter) {
					((SpotListAdapter) piece).updateList(spotList, true);
				} else if (piece instanceof GuideListAdapter) {
					((GuideListAdapter) piece).updateList(guideList, true);
				} else if (piece instanceof ArticleListAdapter) {
					((ArticleListAdapter) piece).updateList(articleList, true);
				}
			}

			// The merged adapter is notified after all pieces are updated, so the list redraws
			// once with all three lists.
			favListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position refers to the merged list, so the item returned can be a Spot, Guide or
		// Article.
		Object item = favListAdapter.getItem(position);
		Bundle args = new Bundle();

		if (item instanceof Spot) {
			Spot spot = (Spot) item;
			Log.d(TAG, "Spot clicked " + spot);

			args.putLong("ITEM_ID", spot.id);
			IntentHelper.gotoIntent(this, getBluespotContext(), SpotDetailActivity.class, args);
		} else if (item instanceof Guide) {
			Guide guide = (Guide) item;
			Log.d(TAG, "Guide clicked " + guide);

			args.putLong("ITEM_ID", guide.id);
			IntentHelper.gotoIntent(this, getBluespotContext(), GuideDetailActivity.class, args);
		} else if (item instanceof Article) {
			Article article = (Article) item;
			Log.d(TAG, "Article clicked " + article);

			// Articles pass their id under "articleId", while spots and guides use "ITEM_ID".
			args.putLong("articleId", article.id);
			IntentHelper.gotoIntent(this, getBluespotContext(), ArticleActivity.class, args);
		} else {
			Log.e(TAG, "Clicked unreconized item in fav list");
		}
	}

	@Override
	public void onCurrentLocationChanged(Location newLocation) {
		Log.d(TAG, "Received new location [" + newLocation.toString() + "], updating view");

		// The location callback is not assumed to run on the UI thread, so adapter work is posted
		// with runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (favListAdapter != null) {
					favListAdapter.notifyDataSetChanged();
				} else {
					// A location update can arrive before the first onResume, when the adapter is
					// still null. In that case the list is built here.
					loadData();
				}
			}
		});
	}

	@Override
	public void onCurrentLocationFailed() {
		Log.e(TAG, "Failed to receive location update.");
		// When no location can be obtained, any progress dialog shown through the shared helper is
		// hidden.
		getBluespotContext().getProgressDialogHelper().hideProgressDialog();
	}

	@Override
	public boolean onRequestProvider() {
		LocationUtils.showLocationSettingsSetup(this);
		// Returns true after showing the location settings setup.
		return true;
	}

	@Override
	protected String getGAScreenName() {
		// For a city named "Berlin" this gives "city/favourites/Berlin".
		return String.format("city/favourites/%1$s", getBluespotContext().getSelectedCity().name);
	}

}
