/*
 * Loads and shows the selected city's home screen. It has horizontal galleries of spots and
 * guides, a row of smart-feature categories, and an info-page list that ends in an entry opening
 * the other-applications list. onCreate shows a progress dialog and hides the content. Each
 * onResume calls loadData, which fetches data in the background and then builds or updates the
 * adapters on the UI thread; only after that does it reveal the content and hide the dialog. The
 * click handlers pack the chosen item into a Bundle and start the matching detail, list, browser
 * or QR activity.
 */
package de.ralmevia.bluespot.activities;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.CityHomeSpotGuideListAdapter;
import de.ralmevia.bluespot.adapters.CityListAdapter;
import de.ralmevia.bluespot.adapters.RemoteImageListAdapter;
import de.ralmevia.bluespot.adapters.SpotCategoriesListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Category;
import de.ralmevia.bluespot.entities.CitySplash;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.layout.CityHomeSpotGuideListItem;
import de.ralmevia.bluespot.layout.CityListItem;
import de.ralmevia.bluespot.statics.CityImageResolver;
import de.ralmevia.bluespot.statics.Constants;

import java.util.List;

/**
 * Home screen of a selected city. It shows spots, guides, smart features
 * and info pages of the city.
 * 
 */
public class CityHomeActivity extends BluespotActivity {

	private static final String TAG = CityHomeActivity.class.getName();

	/**
	 * These adapters are created on the first successful load and kept afterwards. onResume uses a
	 * non-null spotAdapter to tell a reload from the first load.
	 */
	private CityListAdapter infoPageListAdapter;
	/**
	 * Written by the background thread and read by the UI runnable that thread posts.
	 */
	private CitySplash citySplash;
	private CityHomeSpotGuideListAdapter spotAdapter;
	private CityHomeSpotGuideListAdapter guideAdapter;
	private SpotCategoriesListAdapter smartFeatureAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_city_home);

		// Show progress dialog
		getBluespotContext().getProgressDialogHelper().showProgressDialog(true);

		// Hide content until data is loaded
		findViewById(R.id.city_home_wrap).setVisibility(View.GONE);

		// Setup header
		try {
			// A NullPointerException while resolving the header is only logged, so the rest of the
			// screen still loads, without a header image.
			ImageView headerImage = (ImageView) findViewById(R.id.city_home_header);
			headerImage.setImageDrawable(CityImageResolver.getCityIcon(this,
				getBluespotContext(), getBluespotContext().getSelectedCity(),
				Constants.STATIC_IMAGE_TYPE.HOME, true));
		}
		catch (NullPointerException exception) {
			Log.d(TAG, "Could not setup header.", exception);
			
		}

		TabBarHelper.setupTabbar(this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.HOME);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Load data, force update when already loaded once
		if (spotAdapter == null) {
			// spotAdapter is created only after a successful load, so after a failed first load
			// the next resume is again unforced.
			loadData(false);
		} else {
			loadData(true);
		}
		
	}

	/**
	 * Load city home data and setup adapters.
	 */
	private void loadData(final boolean force) {
		getBluespotContext().runInBackground(new Runnable() {
			public void run() {
				// get all necessary data
				DataHandler dataHandler = getBluespotContext()
						.getDataHandler();
				// Without the offline database the error dialog is up and nothing loads.
				if (dataHandler == null)
					return;
				// The flag is set right before getCityHome, so that call honours it.
				dataHandler.setForceUpdateFromWeb(force);
				citySplash = dataHandler.getCityHome(getBluespotContext()
						.getSelectedCity().id);
				// If loading fails, the content stays hidden and the no-connection dialog
				// replaces the progress dialog.
				if (citySplash == null) {
					Log.e(TAG, "Could not load citySplash data");
					getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
				} else {
					// Labels from the splash data are stored on the selected city object, where
					// other screens reading that city see them.
					getBluespotContext().getSelectedCity().setLabels(
							citySplash.labels);

					// Info pages are also fetched off the UI thread, and the runnable below
					// captures the result.
					List<InfoPage> infoPages = dataHandler
							.getInfoPages(getBluespotContext()
									.getSelectedCity().id);
					
					// populate visual elements
					runOnUiThread(new Runnable() {
						public void run() {
							Gallery spotGallery = (Gallery) findViewById(R.id.city_home_spot_list);
							Gallery guideGallery = (Gallery) findViewById(R.id.city_home_guide_list);

							if (spotAdapter == null)
								spotAdapter = new CityHomeSpotGuideListAdapter(CityHomeActivity.this, getBluespotContext());
							if (guideAdapter == null)
								guideAdapter = new CityHomeSpotGuideListAdapter(CityHomeActivity.this, getBluespotContext());

							// The same adapters receive fresh lists on every load. setupGallery
							// re-attaches listeners and margins each time.
							spotAdapter.updateOrAddSpots(citySplash.spots);
							setupGallery(spotGallery, spotAdapter);

							guideAdapter.updateOrAddGuides(citySplash.guides);
							setupGallery(guideGallery, guideAdapter);
							
							// Setup smart features only once
							if (smartFeatureAdapter == null) {
								LinearLayout wrapper = (LinearLayout) findViewById(R.id.city_home_smart_features);
								wrapper.removeAllViews();
								
								smartFeatureAdapter = new SpotCategoriesListAdapter(
									CityHomeActivity.this,
									getBluespotContext(),
									citySplash.categories,
									true);
								
								// Fill slider with items
								for (int i = 0; i < smartFeatureAdapter.getCount(); i++) {
									// Visibility is set only inside the loop, so with no
									// categories the wrapper keeps its layout default.
									wrapper.setVisibility(View.VISIBLE);
									// Views come straight from the adapter into a plain
									// LinearLayout. Each gets a click listener that routes to
									// onSmartFeatureClick, which reads the position from the
									// view's tag.
									View entry = smartFeatureAdapter.getView(i, null, wrapper);
									entry.setClickable(true);
									entry.setOnClickListener(new View.OnClickListener() {
										public void onClick(View clickedView) {
											onSmartFeatureClick(clickedView);
										}
									});
									wrapper.addView(entry);
								}
							}
							
							// Populate info pages
							if (infoPageListAdapter == null) {
								infoPageListAdapter = new CityListAdapter(
									CityHomeActivity.this, getBluespotContext());
								// Info pages are added only once, but wrapInfoPages below rebuilds
								// the rows on every load.
								populateInfoPageListAdapter(infoPages);
							}
							if (infoPageListAdapter != null && !infoPageListAdapter.isEmpty())
								wrapInfoPages();

							// Show content
							(findViewById(R.id.city_home_wrap))
									.setVisibility(View.VISIBLE);

							// The dialog is hidden only after the content has been made visible.
							getBluespotContext().getProgressDialogHelper()
									.hideProgressDialog(CityHomeActivity.this);
						}

						private void setupGallery(
								Gallery gallery,
								final CityHomeSpotGuideListAdapter adapter) {
							// The adapter is attached only once, and reloads reuse it.
							if (gallery.getAdapter() == null)
								gallery.setAdapter(adapter);
							
							DisplayMetrics dm = new DisplayMetrics();
							CityHomeActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);							

							ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
							
							int width = 0;
							
							if (adapter.getCount() > 0) {
								// Get the image size from the adapter
								width = adapter.getView(0, null, null).getWidth();
							}
							
							// Shifts the gallery left by half the screen width, then back by half
							// an item width plus 20 px. A 1080 px screen with 200 px items gives
							// -540 + 100 + 20 = -420; with no items the width is 0, giving -520.
							int leftMargin = -(dm.widthPixels/2) + width/2 + 20;
							mlp.setMargins(leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
							gallery.setSpacing(10);

							gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									Log.d(TAG, "Clicked on item in SpotGuideList, item #" + position);
									CityHomeSpotGuideListItem item = adapter.getItem(position);
									// Each item wraps either a Spot or a Guide. The type flag
									// decides both the cast and the detail screen.
									if (item.isTypeSpot())
										onSpotSelected((Spot) item.getDataObject());
									else
										onGuideSelected((Guide) item.getDataObject());
								}
							});
						}
					});
				}
			}
		});
	}

	private void wrapInfoPages() {
		// Wrap info page list
		LinearLayout infoPageList = (LinearLayout) findViewById(R.id.city_home_info_page_list);
		// Rows are removed first so repeated loads do not duplicate them.
		infoPageList.removeAllViews();
		infoPageList.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < infoPageListAdapter.getCount(); i++) {
			View v = infoPageListAdapter.getView(i, null, infoPageList);
			infoPageList.addView(v);
		}
	}

	/**
	 * Load application info pages from given list.
	 * 
	 * @param infoPageList
	 *            List of application info pages to be shown in the list.
	 */
	private void populateInfoPageListAdapter(List<InfoPage> infoPageList) {
		// A null or empty list still gets the other-applications entry, which is always appended
		// last.
		if (infoPageList != null && !infoPageList.isEmpty())
			infoPageListAdapter.addInfoPages(infoPageList);

		infoPageListAdapter.addInfoPage(getOtherApplicationsInfoPage());
	}

	/**
	 * Get info page for other applications.
	 * 
	 * @return Info page object for other applications.
	 */
	private InfoPage getOtherApplicationsInfoPage() {
		InfoPage infoPage = new InfoPage();
		// Use -1, so this object is not mistaken with others
		infoPage.id = -1l;
		infoPage.title = getString(R.string.other_applications);
		// With body and contentUrl null, onInfoPageSelected skips the browser branch and reaches
		// the id -1 check.
		infoPage.contentUrl = null;
		infoPage.body = null;

		return infoPage;
	}

	/* ClickHandlers start */
	/**
	 * User selected to go back tp target group.
	 * 
	 * @param v
	 *            Button the user clicked.
	 */
	public void backToTargetGroup(View v) {
		Log.d(TAG, "User selected: back to target group");
		finish();
	}

	/**
	 * Spot and guide selection both pass only the item id, under ITEM_ID, to the detail activity.
	 */
	public void onSpotSelected(Spot spot) {
		Log.d(TAG, "User selected: " + spot);
		Bundle data = new Bundle();
		data.putLong("ITEM_ID", spot.id);
		IntentHelper.gotoIntent(this, getBluespotContext(),
				SpotDetailActivity.class, data);
	}

	public void onGuideSelected(Guide guide) {
		Log.d(TAG, "User selected: " + guide);
		Bundle data = new Bundle();
		data.putLong("ITEM_ID", guide.id);
		IntentHelper.gotoIntent(this, getBluespotContext(),
				GuideDetailActivity.class, data);
	}

	/**
	 * User selected the smart item.
	 * 
	 * @param v
	 *            Button the user clicked.
	 */
	public void onSmartFeatureClick(View v) {
		// The clicked view's tag is expected to be a RemoteImageListAdapter.ViewHolder. Its
		// position indexes back into smartFeatureAdapter.
		RemoteImageListAdapter.ViewHolder holder = (RemoteImageListAdapter.ViewHolder) v.getTag();
		if (holder == null)
			Log.e(TAG, "Could not get viewholder from clicked smart feature.");
		else {
			Category category = smartFeatureAdapter.getItem(holder.getPosition());
			if (category == null)
				Log.e(TAG, "Could not get category from adapter after click.");
			else {
				Log.d(TAG, "Clicked on SmartFeature=" + category.toString());
				// Send tracking information.
				sendGAEvent("smart_category", "external_request", category.name);
				
				Bundle data = new Bundle();
				data.putBoolean("IS_SMART_CATEGORY", true);
				// Attaching the icon is best effort. A missing drawable, or one that is not a
				// BitmapDrawable, is logged, and navigation continues without ICON.
				try {
					data.putParcelable("ICON",
						((BitmapDrawable) holder.getImage().getDrawable()).getBitmap());
				}
				catch (Exception e) {
					Log.e(TAG, "Could not put icon data into intent.", e);
				}
				// Custom HTML is checked first, so such a category opens the browser even if isBVG
				// is also set. An empty contentURL stops it, and then nothing is started.
				if (category.hasCustomHtml) {
					if ("".equals(category.contentURL)) {
						Log.e(TAG, "CustomHTML is set but contentURL is empty.");
					}
					else {
						data.putString("BROWSER_TITLE",
							category.name);
						data.putString("BROWSER_URL",
							category.contentURL);
						
						// Category names in SMART_FEATURE_OPEN_LINK_EXTERNALLY get
						// BROWSER_OPEN_EXTERNAL false, and all others get true.
						if (Constants.SMART_FEATURE_OPEN_LINK_EXTERNALLY.contains(category.name)) {
							data.putBoolean("BROWSER_OPEN_EXTERNAL", false);
						}
						else data.putBoolean("BROWSER_OPEN_EXTERNAL", true);
						
						IntentHelper.gotoIntent(this, getBluespotContext(),
							BrowserActivity.class, data);
					}
				}
				else if (category.isBVG) {
					// BVG categories open the QR start screen with only the category name.
					data.putString("ITEM_NAME", category.name);
					IntentHelper.gotoIntent(this, getBluespotContext(), QRStartActivity.class, data);
				}
				else {
					// Any other category opens SpotListActivity with its id and name.
					data.putLong("ITEM_ID", category.id);
					data.putString("ITEM_NAME", category.name);
					
					IntentHelper.gotoIntent(this, getBluespotContext(),
						SpotListActivity.class, data);
				}
			}
		}
	}
	
	public void onInfoPageSelected(View view) {
		// Use tag to get position
		Integer position = (Integer) view.getTag();
		
		CityListItem infoPageItem = infoPageListAdapter.getItem(position);
		String message = "Selected info page: " + infoPageItem.getName()
				+ " (id=" + infoPageItem.getId() + ")";
		Log.d(TAG, message);

		InfoPage infoPage = (InfoPage) infoPageItem.getDataObject();
		// A body takes precedence over contentUrl when both are set, and either one routes to the
		// browser.
		if (infoPage != null && (infoPage.body != null || infoPage.contentUrl != null)) {
			Bundle data = new Bundle();
			data.putString("BROWSER_TITLE", infoPage.title);
			if (infoPage.body != null)
				data.putString("BROWSER_BODY", infoPage.body);
			else
				data.putString("BROWSER_URL",
						infoPage.contentUrl);
			IntentHelper.gotoIntent(this, getBluespotContext(),
					BrowserActivity.class, data);
		} else if (infoPage != null && infoPage.id == -1) {
			// Special case: other applications info page
			IntentHelper.gotoIntent(this, getBluespotContext(),
					ApplicationListActivity.class);
		} else
			// Fallback: show the selected item
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/* ClickHandlers end */

	@Override
	protected String getGAScreenName() {
		// For example, city "Berlin" gives "city/info/Berlin".
		return String.format("city/info/%1$s", getBluespotContext().getSelectedCity().name);
	}

}
