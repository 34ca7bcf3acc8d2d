/*
 * Shows the details of one spot. The spot's id comes from the launching intent, and onCreate hides
 * the content and shows a progress dialog. onResume registers for location updates and calls
 * loadData, which fetches the spot on a background thread and then, on the UI thread, fills the
 * headline, tags, image gallery, buttons, info blocks and label badge before revealing the layout
 * and hiding the dialog. The shared spot field is then read by the click handlers, the like and
 * favourite toggles, the map header button and the location callback, which writes the distance
 * into the address block built by addBlocks.
 */
package de.ralmevia.bluespot.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.guardian.android.ui.CountIndicatorView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.ImageAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.data.DataHandlerOnlineFull;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Label;
import de.ralmevia.bluespot.entities.LikeResponse;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.entities.TagCategory;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.StringUtils;
import de.ralmevia.bluespot.interfaces.OnCurrentLocationListener;
import de.ralmevia.bluespot.layout.SpotMapMarker;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.widgets.BadgeView;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;

import java.util.ArrayList;

/**
 * Acts as its own listener in three roles: gallery selection drives the page indicator, clicks on
 * the action buttons start actions, and location updates refresh the distance text.
 */
public class SpotDetailActivity extends BluespotActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, OnCurrentLocationListener {

    private static final String TAG = SpotDetailActivity.class.getName();

    /**
     * Stays null until the first load succeeds. It is written on background threads (loadData,
     * like) and read on the UI thread, and in onResume its null state decides between reading the
     * id from the intent and forcing a reload of the known id.
     */
    private Spot spot = null;

    /**
     * Info text view of the address block. It is set only when the spot has a formatted address,
     * and while it is null, location updates are ignored.
     */
    private TextView distanceView;

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Sets the indicator's item count and selected position on every gallery selection. If the
        // indicator view or the adapter is absent, the resulting NullPointerException is caught
        // and the indicator is left as it was.
        try {
            ((CountIndicatorView) findViewById(R.id.indicator)).setNumberOfItems(adapterView.getAdapter().getCount());
            ((CountIndicatorView) findViewById(R.id.indicator)).setNumberSelected(position);

            findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_detail);

        // The content stays hidden until loadData's UI runnable sets it visible, so half-filled
        // views are never shown while the progress dialog covers the wait.
        findViewById(R.id.spot_detail_layout).setVisibility(View.GONE);

        ((BluespotHeaderbar) findViewById(R.id.headerbar)).setTitle("Spot");

        getBluespotContext().getProgressDialogHelper().showProgressDialog(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        ((BluespotApp) getApplication()).getLocationController().addLocationListener(this);
        if (spot == null) {
            // Bundle.getLong returns 0 when "ITEM_ID" is missing, and that id is then requested.
            Long spotId = getIntent().getExtras().getLong("ITEM_ID");
            Log.d(TAG, "Got spotId from Intent " + spotId);
            loadData(spotId, false);
        } else {
            // On later resumes, such as returning from the browser or the map, the same spot is
            // reloaded with force set to true, so changed server data replaces the shown values.
            loadData(spot.id, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((BluespotApp) getApplication()).getLocationController().removeLocationListener(this);
    }

    /**
     * Fetches the spot on a background thread through the context's data handler, passing force to
     * setForceUpdateFromWeb before calling getSpot with the selected city's id. On success it
     * posts all view setup to the UI thread; on failure it logs the error and leaves via
     * showMessageAndGoBackToCaller.
     */
    private void loadData(final long spotId, final boolean force) {

        getBluespotContext().runInBackground(new Runnable() {

            @Override
            public void run() {
                DataHandler dh = getBluespotContext().getDataHandler();
                dh.setForceUpdateFromWeb(force);

                // Records whether a spot was already loaded before this call, so that sendGAScreen
                // runs only on the first successful load and not on every forced reload from
                // onResume.
                boolean spotWasValid;
                if (spot != null) {
                    spotWasValid = true;
                } else {
                    spotWasValid = false;
                }

                // Overwrites the shared field, so a failed reload leaves spot null and the screen
                // exits even if an earlier load had succeeded.
                spot = dh.getSpot(getBluespotContext().getSelectedCity().id, spotId);

                if (spot == null) {

                    Log.e(TAG, "Spot #" + spotId + " could not be loaded.");
                    showMessageAndGoBackToCaller("Spot could not be loaded.");

                } else {

                    if (!spotWasValid) {
                        sendGAScreen();
                    }

                    // Views may only be touched on the UI thread, and this code runs in the
                    // background runnable.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Log.d(TAG, "Setting up view for loaded spot");
                            // set spot data to views

                            ((TextView) findViewById(R.id.spot_detail_headline)).setText(spot.name);
                            ((TextView) findViewById(R.id.spot_detail_headline))
                                    .setTypeface(getBluespotContext().getDefaultTypeface());

                            updateLikeCount(spot.likesCount);
                            updateFavStatus();

                            if (spot.isAccessible()) {
                                findViewById(R.id.spot_tag_accessibility).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.spot_tag_accessibility).setVisibility(View.GONE);
                            }

                            if (spot.hasAudio) {
                                findViewById(R.id.spot_tag_audio).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.spot_tag_audio).setVisibility(View.GONE);
                            }

                            // configure ImageAdapter to show the spots
                            // images.
                            Gallery gallery = (Gallery) findViewById(R.id.spot_detail_image);
                            // On a reload the existing adapter is reused, and only its images are
                            // replaced through loadImages with the new spot's image list.
                            ImageAdapter adapter;

                            // if adapter already exists, don't re-create
                            // it

                            if (gallery.getAdapter() == null) {
                                adapter = new ImageAdapter(SpotDetailActivity.this, getBluespotContext(),
                                        Constants.REMOTE_IMAGE_TYPE.SPOT_DETAIL);
                                gallery.setAdapter(adapter);
                            } else {
                                adapter = (ImageAdapter) gallery.getAdapter();
                            }

                            adapter.loadImages(spot.images, false);
                            gallery.setOnItemSelectedListener(SpotDetailActivity.this);

                            // setup buttons
                            setupButtons(dh.isOnline());

                            // add detail blocks
                            addBlocks();

                            // show the whole thing & dismiss the dialog
                            findViewById(R.id.spot_detail_layout).setVisibility(View.VISIBLE);

                            // The badge appears only when the spot has a label for the selected
                            // city. Its icon comes from an image handler switched to cached-only
                            // mode, and any exception while filling the badge is logged, leaving
                            // the badge unchanged.
                            Label label = spot.getLabel(getBluespotContext().getSelectedCity());
                            if (label != null) {
                                DataHandlerOnlineBase imageHandler = new DataHandlerOnlineBase(
                                        SpotDetailActivity.this, getBluespotContext());
                                imageHandler.setOnlyCached(true);

                                try {
                                    BadgeView badge = (BadgeView) findViewById(R.id.badge);
                                    badge.setImageDrawable(imageHandler.downloadImage(label.getIconUrl().toString()));
                                    badge.setText(label.name);
                                    badge.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    Log.e(TAG, "Could not load image for label");
                                }
                            }

                            // Reached only on the success path. On a load failure the dialog is
                            // left to showMessageAndGoBackToCaller.
                            getBluespotContext().getProgressDialogHelper().hideProgressDialog(SpotDetailActivity.this);

                        }
                    });

                }
            }
        });

    }

    /**
     * Enables or disables the action buttons depending on the available spot data and tints the user-specific
     * buttons (like/favourite) if the user has already submitted one of these actions.
     * 
     * @param isOnline
     *            whether the like button can be used; it is hidden otherwise
     */
    private void setupButtons(boolean isOnline) {
        // These checks only ever disable buttons and never re-enable them. A button disabled for
        // an earlier spot state therefore stays disabled after a reload in this activity instance.
        if (spot == null || spot.phone == null || "".equals(spot.phone)) {
            findViewById(R.id.button_call).setEnabled(false);
        }
        if (spot == null || spot.url == null || "".equals(spot.url)) {
            findViewById(R.id.button_web).setEnabled(false);
        }
        if (spot == null || spot.shareUrl == null || "".equals(spot.shareUrl)) {
            findViewById(R.id.button_share).setEnabled(false);
        }
        // public transport planning is only offered for city #8
        if (spot == null || getBluespotContext().getSelectedCity().id.longValue() != Constants.CITY_ID_BERLIN) {
            findViewById(R.id.button_public_transport).setEnabled(false);
        }

        // The like button's icon reflects the spot's server-side liked flag. When offline the
        // button is hidden, and no later call here makes it visible again.
        if (isOnline) {
            changeButtonLike(spot.liked);
        } else {
            findViewById(R.id.button_like).setVisibility(View.GONE);
        }

        // The favourite state is read from persistent storage, not from the spot object, so it
        // survives reloads and restarts.
        boolean faved = PersistentStorageHandler.isFaved(this, getBluespotContext(), spot, spot.id);
        changeButtonFav(faved);
    }

    /**
     * Posts to the UI thread, so like() can call it directly from its background runnable.
     */
    private void changeButtonLike(final boolean liked) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (liked) {
                    ((ImageButton) findViewById(R.id.button_like)).setImageResource(R.drawable.bt_icon_like_active);
                } else {
                    ((ImageButton) findViewById(R.id.button_like)).setImageResource(R.drawable.bt_icon_like);
                }
            }
        });
    }

    /**
     * Like changeButtonLike, it posts its icon change to the UI thread, so it can be called from
     * any thread.
     */
    private void changeButtonFav(final boolean faved) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (faved) {
                    ((ImageButton) findViewById(R.id.button_favorite)).setImageResource(R.drawable.bt_icon_fav_active);
                } else {
                    ((ImageButton) findViewById(R.id.button_favorite)).setImageResource(R.drawable.bt_icon_fav);
                }
            }
        });
    }

    /**
     * Adds the info blocks of the current spot to the spot detail view.
     */
    private void addBlocks() {
        // The upper container gets the address and opening times; the lower one gets the
        // descriptions and one block per tag category. Null or empty strings produce no block.
        LinearLayout blocks_up = (LinearLayout) findViewById(R.id.spot_detail_blocks_up);
        LinearLayout blocks_down = (LinearLayout) findViewById(R.id.spot_detail_blocks_down);
        // clear the blocks, because the user may return to existing activity
        blocks_up.removeAllViews();
        // Both containers are cleared first, because loadData runs again on every resume and would
        // otherwise append duplicate blocks.
        blocks_down.removeAllViews();

        if (spot.addressFormatted != null && !"".equals(spot.addressFormatted)) {
            String label = getString(R.string.spot_detail_address);
            String content = spot.addressFormatted;
            View view = buildBlock(label, content);

            // prepare for later use if location data changes
            distanceView = (TextView) view.findViewById(R.id.spot_detail_info);
            // The address block's info view is hidden until onCurrentLocationChanged writes a
            // distance into it.
            distanceView.setVisibility(View.GONE);

            blocks_up.addView(view);

        }
        if (spot.openingTimes != null && !"".equals(spot.openingTimes)) {
            String label = getString(R.string.spot_detail_openings);
            String content = spot.openingTimes;

            blocks_up.addView(buildBlock(label, content));

        }
        if (spot.description != null && !"".equals(spot.description)) {
            String label = getString(R.string.spot_detail_description);
            String content = spot.description;

            blocks_down.addView(buildBlock(label, content));

        }
        if (spot.accessibilityDescription != null && !"".equals(spot.accessibilityDescription)) {
            String label = getString(R.string.spot_detail_accessibility);
            String content = spot.accessibilityDescription;

            blocks_down.addView(buildBlock(label, content));

        }
        if (spot.wheelchairAccessibilityDescription != null && !"".equals(spot.wheelchairAccessibilityDescription)) {
            String label = getString(R.string.spot_detail_wheelchair_accessibility);
            String content = spot.wheelchairAccessibilityDescription;

            blocks_down.addView(buildBlock(label, content));

        }
        if (spot.familyFriendlyDescription != null && !"".equals(spot.familyFriendlyDescription)) {
            String label = getString(R.string.spot_detail_family_friendly);
            String content = spot.familyFriendlyDescription;

            blocks_down.addView(buildBlock(label, content));

        }
        if (spot.tags != null) {
            for (TagCategory tagCategory : spot.tags) {
                String label = tagCategory.category;
                // The tags of one category become one block, one tag per line. For example, tags
                // ["A", "B"] under category "Food" give label "FOOD" and content "A\nB".
                String content = StringUtils.join(tagCategory.tags, "\n");
                blocks_down.addView(buildBlock(label, content));
            }
        }
    }

    /**
     * Creates a block view to show label/content text.
     */
    private View buildBlock(String label, String content) {
        return buildBlock(label, content, null);
    }

    /**
     * Creates a block view to show label/content text with an optional info text.
     */
    private View buildBlock(String label, String content, String info) {
        // Inflates a fresh block with no parent, so the caller must add it to a container. The
        // label is upper-cased.
        View view = View.inflate(this, R.layout.include_spot_detail_block, null);

        ((TextView) view.findViewById(R.id.spot_detail_label)).setText(label.toUpperCase());
        ((TextView) view.findViewById(R.id.spot_detail_content)).setText(content.replaceAll("\\\\n", "\\\n"));
        // The two-argument form always passes null, so info is hidden for every block addBlocks
        // builds.
        if (info == null || "".equals(info)) {
            view.findViewById(R.id.spot_detail_info).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.spot_detail_info)).setText(info.toUpperCase());
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each known button first sends an event with category "details_interaction" and then runs
        // its action. The web button sends the URL instead of the spot name. The buttons sit in
        // the layout that becomes visible only after a spot is loaded.
        switch (view.getId()) {
        case R.id.button_call:
            sendGAEvent("details_interaction", "phone", spot.name);
            call();
            break;
        case R.id.button_public_transport:
            sendGAEvent("details_interaction", "transport", spot.name);
            publicTransport();
            break;
        case R.id.button_web:
            sendGAEvent("details_interaction", "url", spot.url);
            openWeb();
            break;
        case R.id.button_share:
            sendGAEvent("details_interaction", "email", spot.name);
            share();
            break;
        case R.id.button_like:
            sendGAEvent("details_interaction", "like", spot.name);
            like();
            break;
        case R.id.button_favorite:
            sendGAEvent("details_interaction", "favourite", spot.name);
            fav();
            break;
        default:
            break;
        }
    }

    /**
     * Start public transport planner.
     */
    private void publicTransport() {
        Log.d(TAG, "User selected to share this spot.");

        // When no last location is known, fixed fallback coordinates are used instead. Both values
        // are sent as decimal strings, so 52.5 becomes "52.5".
        Location location = getBluespotApplication().getLocationController().getLastKnownLocation();

        double lat;
        double lng;

        lat = location == null ? 15.0 : location.getLatitude();
        lng = location == null ? 13.0 : location.getLongitude();

        // A fresh full online handler builds the planner URL from the city id, spot id and
        // position. The URL is then opened through BrowserActivity with the open-external flag
        // set.
        DataHandler dataHandler = new DataHandlerOnlineFull(this, getBluespotContext());

        String url = dataHandler.buildPublicTransportUrl(getBluespotContext().getSelectedCity().id.toString(),
                spot.id.toString(), String.valueOf(lat), String.valueOf(lng));

        // open the planner in the browser activity
        Bundle extras = new Bundle();
        extras.putString("BROWSER_TITLE", getString(R.string.public_transport));
        extras.putString("BROWSER_URL", url);
        extras.putBoolean("BROWSER_OPEN_EXTERNAL", true);
        IntentHelper.gotoIntent(this, getBluespotContext(), BrowserActivity.class, extras);

    }

    /**
     * Opens some apps to share the url of this spot. (e.g. Facebook, Twitter, EMail, ...)
     */
    private void share() {
        Log.d(TAG, "User selected to share this spot.");
        // Subject and body come from string resources formatted with the spot name and its share
        // URL.
        IntentHelper.share(this, getString(R.string.share_subject, spot.name),
                getString(R.string.share_body_spot, spot.shareUrl));
    }

    /**
     * Opens the browser to view the webpage of this spot.
     */
    private void openWeb() {
        Log.d(TAG, "User selected to check the website of this spot.");

        // Repeats the guard from setupButtons, so a call that bypasses the disabled button still
        // has no effect without a URL.
        if (spot == null || spot.url == null || "".equals(spot.url)) {
            Log.e(TAG, "URL not available. Aborting browsing.");
            return;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(spot.url));
        startActivity(browserIntent);
    }

    /**
     * Triggers the call intent for calling the spots phone number.
     */
    private void call() {
        Log.d(TAG, "User selected to call the number of this spot.");

        if (spot == null || spot.phone == null || "".equals(spot.phone)) {
            Log.e(TAG, "Phone number not available. Aborting call.");
            return;
        }

        try {
            Log.d(TAG, "Calling number " + spot.phone);
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call. The catch covers devices with no activity that can handle it.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + spot.phone));
            startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Call failed", e);
        }
    }

    /**
     * Sends the data to the server to create a new like or remove an existing one. The result prompts the view to
     * update the like-representation. If the spot is already faved, the stored fav is updated as well.
     */
    private void like() {
        Log.d(TAG, "User selected to (un)like this spot.");

        // Runs in the background because it makes network requests. Whether to send a like or an
        // unlike is decided from the current liked flag of the spot.
        getBluespotContext().runInBackground(new Runnable() {

            @Override
            public void run() {

                DataHandler dataHandler = new DataHandlerOnlineFull(SpotDetailActivity.this, getBluespotContext());

                LikeResponse response;

                if (spot.liked) {
                    response = dataHandler
                            .postSpotUnlike(getBluespotContext().getSelectedCity().id, spot.id);
                } else {
                    response = dataHandler.postSpotLike(getBluespotContext().getSelectedCity().id,
                            spot.id);
                }

                // Only a non-null response with status "ok" changes local state. The count moves
                // by one in the direction the server reports; for example, 4 likes with
                // response.liked true becomes 5.
                if (response != null && "ok".equals(response.status)) {

                    changeButtonLike(response.liked);

                    if (response.liked) {
                        spot.likesCount++;
                    } else {
                        spot.likesCount--;
                    }

                    spot.liked = response.liked;

                    updateLikeCount(spot.likesCount);

                    // update the fav, if exists
                    DataHandler dh = new DataHandlerOnlineFull(SpotDetailActivity.this, getBluespotContext());
                    dh.setForceUpdateFromWeb(true);
                    // Reloads the spot from the web so that any stored favourite copy gets the
                    // fresh like data. If this reload fails, the spot as liked here is kept.
                    Spot reloaded = dh.getSpot(getBluespotContext().getSelectedCity().id, spot.id);
                    if (reloaded != null) {
                        spot = reloaded;
                    }
                    // The favourite is re-saved with the refreshed spot only if it already exists,
                    // so liking never creates a favourite.
                    if (PersistentStorageHandler.isFaved(SpotDetailActivity.this, getBluespotContext(), spot, spot.id)) {
                        PersistentStorageHandler.saveFav(SpotDetailActivity.this, getBluespotContext(), spot, spot.id,
                                true);
                    }

                } else {
                    Log.e(TAG, "LikeResponse null or status not OK. Can't proceed.");
                    // A Toast must be shown from the UI thread, and this branch runs in the
                    // background runnable.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(SpotDetailActivity.this, "Something went wrong. Sorry.", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Toggles persistence operations for a fav with the selected spot.
     */
    private void fav() {
        // Flips the stored favourite state. For example, if the spot is currently faved, saveFav
        // is called with false. The icon and the fav tag change only when saveFav reports success.
        boolean oldValue = PersistentStorageHandler.isFaved(this, getBluespotContext(), spot, spot.id);
        boolean newValue;
        newValue = (oldValue) ? false : true;
        boolean success = PersistentStorageHandler.saveFav(this, getBluespotContext(), spot, spot.id, newValue);

        if (success) {
            changeButtonFav(newValue);
            updateFavStatus();
        } else {
            Toast.makeText(this, "Something went wrong. Sorry.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onHeaderbarBtnClick(View view) {
        switch (view.getId()) {
        // Both header buttons open the map with a list holding just this spot's marker, passed
        // under "SPOT_POSITION_LIST".
        case R.id.headerbar_btn_map:
        case R.id.headerbar_top_right:
            // "select" the current spot as a map marker
            ArrayList<SpotMapMarker> spotMarkers = new ArrayList<SpotMapMarker>();

            spotMarkers.add(new SpotMapMarker(spot));

            // show the spot on the map
            Bundle extras = new Bundle();
            extras.putParcelableArrayList("SPOT_POSITION_LIST", spotMarkers);
            IntentHelper.gotoIntent(this, getBluespotContext(), SpotMapActivity.class, extras);
            break;
        default:
            // All other header buttons are handled by the base activity.
            super.onHeaderbarBtnClick(view);
            break;
        }
    }

    /**
     * Posts to the UI thread. A count of zero or below hides the like tag instead of showing "0".
     */
    private void updateLikeCount(final int likesCount) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (likesCount > 0) {
                    ((TextView) findViewById(R.id.spot_tag_like)).setText(Integer.toString(likesCount));
                    findViewById(R.id.spot_tag_like).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.spot_tag_like).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread without posting. Its callers here, loadData's UI runnable and
     * fav from onClick, are already on the UI thread.
     */
    private void updateFavStatus() {
        boolean isFaved = PersistentStorageHandler.isFaved(this, getBluespotContext(), spot, spot.id);
        if (isFaved) {
            findViewById(R.id.spot_tag_fav).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.spot_tag_fav).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCurrentLocationChanged(final Location location) {
        Log.d(TAG, "Received new location [" + location.toString() + "], updating view");
        // The distance is shown only once addBlocks has created the address block. The spot's
        // coordinates are wrapped in a Location so LocationUtils can measure from the device
        // position and format the result.
        if (distanceView != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Location spotLocation = new Location("bluespot");
                    spotLocation.setLatitude(spot.lat);
                    spotLocation.setLongitude(spot.lng);

                    // update distance
                    distanceView.setText(LocationUtils.getHumanReadableString(
                            LocationUtils.getDistanceBetweenLocations(location, spotLocation), null));
                    distanceView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onCurrentLocationFailed() {
        Log.e(TAG, "Failed to receive location update.");
    }

    @Override
    public boolean onRequestProvider() {
        // Returns true after showing the location settings setup.
        LocationUtils.showLocationSettingsSetup(this);
        return true;
    }

    @Override
    protected String getGAScreenName() {
        // Null until a spot is loaded, which is why loadData sends the screen only after the spot
        // is set. For example, city "A" and spot "B" give "city/spot/A/B".
        return (spot == null) ? null : String
                .format("city/spot/%1$s/%2$s", getBluespotContext().getSelectedCity().name, spot.name);
    }

}
