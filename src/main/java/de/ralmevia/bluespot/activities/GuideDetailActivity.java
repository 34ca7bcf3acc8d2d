/*
 * Shows one guide: its name, description, spot list, like, favorite and share buttons, and an
 * optional label badge. The guide id comes from the launching Intent's "ITEM_ID" extra. onResume
 * starts loadData, which fetches the guide on a background thread, builds or refreshes the spot
 * adapter and downloads the guide images, then does the view setup on the UI thread and shows the
 * layout hidden in onCreate. The guide and listAdapter fields are shared by that thread, the click
 * handlers and like(), which replaces guide after a server round trip, so the handlers assume a
 * first load has finished.
 */
package de.ralmevia.bluespot.activities;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.SpotListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.data.DataHandlerOnlineFull;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.Label;
import de.ralmevia.bluespot.entities.LikeResponse;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.layout.SpotMapMarker;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.widgets.BadgeView;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GuideDetailActivity extends BluespotActivity implements View.OnClickListener {
	private static final String TAG = GuideDetailActivity.class.getName();
	/**
	 * Stays null until the first successful loadData; later loads reuse it through replaceList,
	 * and the map and spot click handlers read spots from it.
	 */
	SpotListAdapter listAdapter;
	
	/**
	 * Null until loadData gets a guide back; onResume uses it to choose between a first load and a
	 * forced refresh, and getGAScreenName returns null while it is null.
	 */
	private Guide guide = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_detail);
		// Make view invisible until guide is loaded
		findViewById(R.id.guide_detail_layout).setVisibility(View.GONE);
		((BluespotHeaderbar)findViewById(R.id.headerbar)).setTitle("Tour");
		// The dialog stays up until the UI-thread part of loadData hides it after a successful
		// load.
		getBluespotContext().getProgressDialogHelper().showProgressDialog(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The first resume reads the id from the Intent and may use cached data; later resumes
		// force a web update for the guide already known.
		if (guide == null) {
			Bundle extras = getIntent().getExtras();
			// getLong yields 0 when the "ITEM_ID" key is missing.
			final Long guideId = extras.getLong("ITEM_ID");
			Log.d(TAG, "Got guideId from Intent " + guideId);

			loadData(guideId, false);
		} else {
			loadData(guide.id, true);
			// This runs at once on the UI thread, before the background reload delivers fresh
			// spots; addSpots notifies the adapter again when they arrive.
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private void loadData(final long guideId, final boolean force) {
		getBluespotContext().runInBackground(new Runnable() {
			@Override
			public void run() {
				DataHandler dh = getBluespotContext().getDataHandler();
				dh.setForceUpdateFromWeb(force);

				// Taken before the field is overwritten, so the analytics screen is sent only on
				// the first successful load and not on each refresh.
				boolean guideWasvalid = guide != null;
				
				// Load the guide object for this activity
				guide = dh.getGuide(getBluespotContext().getSelectedCity().id, guideId);
				
				if (guide != null) {
					if (!guideWasvalid) {
						sendGAScreen();
					}
					
					// The adapter is built on the first load; later loads hand the fresh spots to
					// it, as it is the one the ListView shows.
					if (listAdapter == null) {
						listAdapter = new SpotListAdapter(GuideDetailActivity.this,
								getBluespotContext(), guide.spots,
								R.layout.include_spot_listitem_guide);
					} else {
						listAdapter.replaceList(guide.spots);
					}
					// Images are downloaded one by one on this background thread; a URL that
					// throws IOException is logged and skipped, so the list can be shorter than
					// guide.images.
					List<Drawable> images = new ArrayList<Drawable>();
					for (int i=0; i < guide.images.size(); i++) {
						String url = guide.images.get(i);
						try {
							images.add(dh.downloadImage(Constants.REMOTE_IMAGE_TYPE.SPOT_DETAIL, url));
						} catch (IOException e) {
							// Image not available --> do not show
							Log.i(TAG, "Could not load image for guide. Skipping.");
						}
					}
					
					Log.d(TAG, "Loaded " + images.size() + " images for guide item #" + guideId);
					
					// Views may only be changed on the UI thread, so the fetched guide is applied
					// there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "Setting up view for loaded guide");
							
							((TextView) findViewById(R.id.guide_detail_headline)).setText(guide.name);
							((TextView) findViewById(R.id.guide_detail_headline)).setTypeface(getBluespotContext().getDefaultTypeface());
							
							((TextView) findViewById(R.id.guide_detail_description)).setText(guide.description);
							((TextView) findViewById(R.id.guide_detail_description)).setTypeface(getBluespotContext().getDefaultTypeface());

							addSpots();
							// isOnline comes from the background handler captured by this closure
							// and decides whether the like button stays visible.
							setupButtons(dh.isOnline());
							
							// Shown only now, so the user never sees the empty headline and
							// description fields.
							findViewById(R.id.guide_detail_layout).setVisibility(View.VISIBLE);
							getBluespotContext().getProgressDialogHelper().hideProgressDialog(GuideDetailActivity.this);

							Label label = guide.getLabel(getBluespotContext().getSelectedCity());
							if (label != null) {
								// A second handler, set to cached-only, fetches the label icon on
								// the UI thread; this local shadows the background handler used
								// above. Any exception leaves the badge's visibility as it was.
								DataHandlerOnlineBase dh = new DataHandlerOnlineBase(GuideDetailActivity.this, getBluespotContext());
								dh.setOnlyCached(true);
								try {
									BadgeView badge = (BadgeView) findViewById(R.id.badge);
									badge.setImageDrawable(dh.downloadImage(label.getIconUrl().toString()));
									badge.setText(label.name);
									badge.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									// Image not available -> don't show it
									Log.e(TAG, "Could not load image for label");
								}
							}
						}
					});
				} else {
					Log.e(TAG, "Guide #" + guideId + " could not be loaded.");
					// Reached when getGuide returns null, on either a first load or a refresh.
					showMessageAndGoBackToCaller("Guide could not be loaded.");
				}
			}
		});
	}
	
	/**
	 * Offline, the like button is removed because like() posts to the server; the favorite icon
	 * comes from local storage and is set in both cases.
	 */
	private void setupButtons(boolean isOnline) {
		if (isOnline) {
			this.changeButtonLike(this.guide.liked);
		} else {
			findViewById(R.id.button_like).setVisibility(View.GONE);
		}
		boolean faved = PersistentStorageHandler.isFaved(this, getBluespotContext(), this.guide, this.guide.id);
		this.changeButtonFav(faved);
	}
	
	/**
	 * Posted to the UI thread because like() calls this from its background thread.
	 */
	private void changeButtonLike(final boolean liked) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (liked) {
					// User has already liked this guide
					((ImageButton)findViewById(R.id.button_like)).setImageResource(R.drawable.bt_icon_like_active);
				} else {
					// User didn't like this guide yet
					((ImageButton)findViewById(R.id.button_like)).setImageResource(R.drawable.bt_icon_like);
				}
			}
		});
	}
	
	/**
	 * Posted to the UI thread like changeButtonLike, so fav() and setupButtons can call it alike.
	 */
	private void changeButtonFav(final boolean faved) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (faved) {
					// User has already faved this guide
					((ImageButton)findViewById(R.id.button_favorite)).setImageResource(R.drawable.bt_icon_fav_active);
				} else {
					// User didn't fav this guide yet
					((ImageButton)findViewById(R.id.button_favorite)).setImageResource(R.drawable.bt_icon_fav);
				}
			}
		});
	}

	/**
	 * On the first call a footer bar is added and then the adapter is set, since older Android
	 * versions need footers added before setAdapter; later calls only notify the adapter of new
	 * data.
	 */
	private void addSpots() {
		ListView spotList = (ListView) findViewById(R.id.guide_detail_spots);
		if (spotList.getAdapter() == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			spotList.setFooterDividersEnabled(true);
			// The false argument makes the footer bar not selectable as a list item.
			spotList.addFooterView(inflater.inflate(R.layout.include_spot_button_bar_down, null),	null, false);
			spotList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each handled button logs an analytics event with the guide name before acting, so these
		// branches need a loaded guide.
		switch (v.getId()) {
		case R.id.button_share:
			sendGAEvent("details_interaction", "facebook", guide.name);
			this.share();
			break;

		case R.id.button_like:
			sendGAEvent("details_interaction", "like", guide.name);
			this.like();
			break;

		case R.id.button_favorite:
			sendGAEvent("details_interaction", "favourite", guide.name);
			this.fav();
			break;

		default:
			break;
		}
	}

	private void share() {
		Log.d(TAG, "User selected to share this guide.");
		// The subject and body resources are format strings filled with the guide name and its
		// share URL.
		IntentHelper.share(this,
				getString(R.string.share_subject, guide.name),
				getString(R.string.share_body_guide, guide.shareUrl));
	}

	/**
	 * The current guide.liked picks an unlike or a like request; on status "ok" the button follows
	 * response.liked from the server, not a local flip.
	 */
	private void like() {
		Log.d(TAG, "User selected to (un)like this spot.");
		getBluespotContext().runInBackground(new Runnable() {
			@Override
			public void run() {
				DataHandler dataHandler = new DataHandlerOnlineFull(GuideDetailActivity.this, getBluespotContext());
				LikeResponse response = null;
				if (guide.liked) {
					response = dataHandler.postGuideUnlike(getBluespotContext().getSelectedCity().id, guide.id);
				} else {
					response = dataHandler.postGuideLike(getBluespotContext().getSelectedCity().id, guide.id);
				}
				if (response != null && "ok".equals(response.status)) {
					changeButtonLike(response.liked);
					
					// Update displayed count
					if (response.liked) {
						// The count is adjusted locally from response.liked, but the guide is
						// replaced by a fresh fetch a few lines below, which discards this change
						// when it succeeds.
						guide.likesCount++;
					} else {
						guide.likesCount--;
					}
					guide.liked = response.liked;

					// Reload the guide from the web so the cached copy is current
					DataHandler dh = new DataHandlerOnlineFull(GuideDetailActivity.this, getBluespotContext());
					dh.setForceUpdateFromWeb(true);
					// If this fetch fails, the guide as liked here is kept.
					Guide reloaded = dh.getGuide(getBluespotContext().getSelectedCity().id, guide.id);
					if (reloaded != null) {
						guide = reloaded;
					}
					
					// If this guide is saved locally (favorite), also update the likes count
					if (PersistentStorageHandler.isFaved(GuideDetailActivity.this, getBluespotContext(), guide, guide.id)) {
						PersistentStorageHandler.saveFav(GuideDetailActivity.this, getBluespotContext(), guide, guide.id, true);
					}
				} else {
					// A null response or any status other than "ok" leaves guide unchanged and
					// shows a toast on the UI thread.
					Log.e(TAG, "LikeResponse null or status not OK. Can't proceed.");
					GuideDetailActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GuideDetailActivity.this, "Something went wrong. Sorry.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	private void fav() {
		// The stored state is read fresh on each click and flipped: not faved saves true and the
		// button turns active; faved saves false. The icon changes only when saveFav reports
		// success.
		boolean oldValue = PersistentStorageHandler.isFaved(this, getBluespotContext(), guide, guide.id);
		boolean newValue = !oldValue;

		boolean success = PersistentStorageHandler.saveFav(this, getBluespotContext(), guide, guide.id, newValue);
		if (success) {
			this.changeButtonFav(newValue);
		} else {
            Toast.makeText(this, "Something went wrong. Sorry.", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onHeaderbarBtnClick(View v) {
		switch (v.getId()) {
		case R.id.headerbar_btn_map:
		case R.id.headerbar_top_right:
			ArrayList<SpotMapMarker> spotMarkers = new ArrayList<SpotMapMarker>();
			// One marker for each spot now in the adapter, in list order, passed on under
			// "SPOT_POSITION_LIST".
			for (int i = 0; i < this.listAdapter.getCount(); i++) {
				spotMarkers.add(new SpotMapMarker(this.listAdapter.getItem(i)));
			}
			Bundle extras = new Bundle();
			extras.putParcelableArrayList("SPOT_POSITION_LIST", spotMarkers);
			IntentHelper.gotoIntent(this, getBluespotContext(), SpotMapActivity.class, extras);
			break;
		default:
			super.onHeaderbarBtnClick(v);
			break;
		}
	}

	/**
	 * The expanded state lives in the description's tag: a null or "closed" tag expands it to
	 * unlimited lines, "open" collapses it to two lines with an ellipsis.
	 */
	public void onDescriptionToggle(View view){
		Log.d(TAG, "Toogle Description called");
		TextView description = (TextView) findViewById(R.id.guide_detail_description);
		ImageView imageView = (ImageView) findViewById(R.id.guide_detail_toogle_right);

		Matrix matrix = new Matrix();
		if(description != null){
			if(description.getTag() != null && description.getTag().equals("open")){
				description.setMaxLines(2);
				description.setEllipsize(TextUtils.TruncateAt.END);
				description.setTag("closed");
				// Collapsing rotates the arrow image 180 degrees about the drawable's centre; a
				// 40x20 drawable turns about (20, 10).
				matrix.postRotate(180, imageView.getDrawable().getBounds().width()/2, imageView.getDrawable().getBounds().height()/2);

			}
			else {
				description.setMaxLines(Integer.MAX_VALUE);
				description.setEllipsize(null);
				description.setTag("open");
				// A rotation of 0 leaves the matrix as the identity, so the expanded state shows
				// the arrow unrotated.
				matrix.postRotate(0, imageView.getDrawable().getBounds().width()/2, imageView.getDrawable().getBounds().height()/2);

			}
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);
			imageView = (ImageView) findViewById(R.id.guide_detail_toogle_right);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);
		}
	}

	/**
	 * Handles onClick on spot-item in list.
	 * @param view the clicked list item, tagged with its view holder
	 */
	public void onSpotClick(View view) {
		SpotListAdapter.ViewHolder viewHolder = (SpotListAdapter.ViewHolder) view.getTag();
		// A view without a holder tag is ignored; the holder's position indexes into listAdapter.
		if (viewHolder != null) {
			Spot spot = listAdapter.getItem(viewHolder.getPosition());
			Log.d(TAG, "User selected: " + spot.toString());
			Bundle extras = new Bundle();
			extras.putLong("ITEM_ID", spot.id);
			IntentHelper.gotoIntent(this, getBluespotContext(), SpotDetailActivity.class, extras);
		}
	}

    @Override
    protected String getGAScreenName() {
        // For a city "CityA" and a guide "Old Town" this gives "city/tour/CityA/Old Town".
        return guide == null ? null : String.format("city/tour/%1$s/%2$s", getBluespotContext().getSelectedCity().name, guide.name);
    }
}
