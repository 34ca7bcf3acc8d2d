/*
 * Drives the main Wi-Fi screen, which shows the link to a hotspot and the login state and offers
 * connect or logout. onCreate fetches terms and privacy policy when the shared context lacks them,
 * stores the BSSID, refreshes an old hotspot database and may log in on its own. onResume runs the
 * tutorial first, then asks once for location permission, then draws the status. updateStatus
 * chooses between the error view, the compass and the connect/disconnect layout, using the
 * connection type, the last location fix, the scan results and the logged-in bit of the context
 * state. Those updates set canConnect, which decides what a tap on the status layout does. Login,
 * logout, user-update and scan callbacks all end in updateStatus.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.controllers.HotspotController;
import de.ralmevia.bluespot.controllers.LocationController;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.wifi.fragments.CompassFragment;
import de.ralmevia.bluespot.wifi.interfaces.BluespotWiFi;
import de.ralmevia.bluespot.wifi.misc.WifiContext;
import de.ralmevia.bluespot.wifi.misc.WifiPreferences;
import de.ralmevia.bluespot.wifi.misc.WifiUtils;
import de.ralmevia.bluespot.wifi.models.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiActivity extends WifiBaseActivity implements CompassFragment.CompassObserver {
    private static final String TAG = "bluespot.WifiActivity";
    /**
     * Request code used by goToLogin; onActivityResult redraws the status only for this code with
     * RESULT_OK.
     */
    private static final int INTENT_LOGIN = 1;
    private TextView mStatusDetails;
    private TextView mStatusText;
    private LinearLayout mStatusErrorLayout;
    private ImageView mStatusImage;
    private ImageView mSettingsButton;
    private CompassFragment mCompassFragment;
    private LinearLayout mStatusLayout;
    /**
     * Set by the online status updates and read by onStatusButtonClicked: true leads to connect
     * and login, false to logout. It stays false until a status update sets it.
     */
    private boolean canConnect = false;
    private HotspotController mHotspotController;

    private LocationController mLocationController;
    private AlertDialog mMenuList;
    /**
     * Request code matched in onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_activity);

        // Both controllers are taken from the application object, so this screen shares them with
        // the rest of the app.
        mLocationController = (LocationController) ((BluespotApp) getApplication()).getLocationController();
        mHotspotController = ((BluespotApp) getApplication()).getHotspotController();

        // terms and privacyPolicy feed the menu's popups; each is fetched in the background only
        // when the context has no copy yet.
        terms = getWifiContext().getTerms();
        privacyPolicy = getWifiContext().getPrivacyPolicy();

        if (terms == null) {
            new GetTermsAsyncTask(this).execute();
        }

        if (privacyPolicy == null) {
            new GetPrivacyPolicyAsyncTask(this).execute();
        }

        // The BSSID is stored before validateConnectionState runs, so a login it starts sees the
        // current access point.
        getWifiContext().setBssid(WifiUtils.getBssid(this));
        Log.d(TAG, "bssid found: " + getWifiContext().getBssid());

        // The hotspot list is reloaded only when the controller reports its database as old.
        if (mHotspotController.isHotspotDatabaseOld()) {
            new RefreshHotspotsAsyncTask(this).execute();
        }

        int state = getWifiContext().getState();
        validateConnectionState(state);
    }

    /**
     * Checks if we need to try automatically log the user in.
     *
     * @param state The current state of the finite state machine
     */
    private void validateConnectionState(int state) {
        // Bit 1 of the state marks a logged-in user
        if ((state & WifiContext.LOGGED_IN_STATE) != 0) {
            // Nothing to do; the status is drawn later by onResume.
            Log.d(TAG, "Logged in already, showing status.");
        } else if (isConnected() == BluespotWiFi.DeviceType.Bluespot) {
            Log.d(TAG, "Network connected");
            WifiContext.Credentials credentials = getWifiContext().getCredentials();
            // Both email and password must be non-null and non-empty; otherwise no login is tried
            // and the user must tap connect.
            if (credentials.getEmail() != null && credentials.getPassword() != null && !credentials.getEmail().isEmpty() && !credentials.getPassword().isEmpty()) {
                Log.d(TAG, "Credentials exist, trying to log in");
                doLogin();
            } else {
                Log.d(TAG, "Credentials don't exist, not trying to log in");
            }
        } else if (isConnected() == BluespotWiFi.DeviceType.Other) {
            Log.d(TAG, "Connected to the Internet but not via WiFi");
        } else {
            Log.d(TAG, "No network connectionus");
        }
    }

    @Override
    public void goToLogin(Context context) {
        // The current context state goes into the extras so the login screen starts from the same
        // state. CLEAR_TOP removes any screens above an existing login screen, and the result
        // returns to onActivityResult under INTENT_LOGIN.
        Intent myIntent = new Intent(context, LoginActivity.class);
        Bundle internalExtras = new Bundle();
        getBluespotContext().saveStateTo(internalExtras);

        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtras(internalExtras);

        startActivityForResult(myIntent, INTENT_LOGIN);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.v(TAG, "onRequestPermissionsResult: " + requestCode + "," + PERMISSION_REQUEST_LOCATION + ", " + permissions + "," + grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                // Remember that we asked. The user may have denied our request and we want to remember that.
                WifiPreferences.putLocationPermissionsAsked(this, true);

                // Request for location permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Location permission granted");

                    // With permission, the Wi-Fi scan and a first redraw run at once; scan() runs
                    // only when no location fix is known yet.
                    scanWiFi();
                    updateStatus();

                    if (!isLocationAvailable()) {
                        scan();
                    }

                    // The hotspot controller receives the location source only once permission is
                    // granted, then is fed the last fix at once, when there is one, so the nearest
                    // hotspot is ready before the second updateStatus.
                    mHotspotController.setLocationProvider(mLocationController);
                    if (isLocationAvailable()) {
                        mHotspotController.onCurrentLocationChanged(mLocationController.getLastKnownLocation());
                    }
                    updateStatus();
                } else {
                    // Permission denied
                    Log.v(TAG, "Location permission not granded, what to do?");
                }
                // Nothing else happens on denial; updateStatus then shows the no-location error
                // unless a Bluespot link or scan results exist.
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // First check if the tutorial has been shown
        if (!WifiPreferences.getTutorialFinished(this)) {
            // The tutorial comes before the permission request, so a first launch shows the
            // tutorial and asks on the next resume.
            startTutorial();
        } else {
            // Check if the user already got asked for the location permissions (yes, this may contradict
            // the Android guidelines which state that we should ask again, especially if the user has
            // chosen not to grant those permissions earlier).

            if (!mLocationController.checkLocationPermissions(this) && !WifiPreferences.getLocationPermissionsAsked(this)) {
                // Asked only when permission is missing and was never asked before. If it was
                // denied earlier, the status is drawn without location.
                mLocationController.requestLocationPermissions(this);
            } else {
                updateStatus();

                if (!isLocationAvailable()) {
                    // Without a location fix, a scan is the only source of nearby hotspots for
                    // updateStatus.
                    scan();
                }
            }
        }
    }

    private void startTutorial() {
        Bundle tutorialContent = new Bundle();
        tutorialContent.putSerializable("type", TutorialActivity.Type.Tutorial);
        // A first-run tutorial always offers registration, unlike the menu entry, which offers it
        // only when logged out.
        tutorialContent.putBoolean("allow_registration", true);

        IntentHelper.gotoIntent(this, getBluespotContext(), TutorialActivity.class, tutorialContent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Updates all status elements like the compass or the text.
     */
    private void updateStatus() {
        BluespotWiFi.DeviceType connectedDevice = isConnected();

        // The error shows only when all three hold: no last fix, no Bluespot link and no scanned
        // hotspots. For example, with no fix and mobile data (Other) but one hotspot in the scan,
        // the else branch runs and shows a connect prompt.
        if (!isLocationAvailable() && connectedDevice != BluespotWiFi.DeviceType.Bluespot && hotspots().isEmpty()) {
            Log.d(TAG, "Update status: No location data available");
            // No location data available
            getCompassFragment().getView().setVisibility(View.GONE);
            getStatusLayout().setVisibility(View.GONE);
            getStatusDetails().setText("");
            setupErrorView(
                    R.string.wifi_no_location_available_error,
                    R.string.wifi_no_location_available_details_error,
                    R.drawable.icon_no_bluespot);

            // Show on the settings button whether the user is logged in
            if ((getWifiContext().getState() & WifiContext.LOGGED_IN_STATE) != 0) {
                // The error branch skips updateOnline, so the settings icon is set here to match
                // the logged-in bit.
                getSettingsButton().setImageResource(R.drawable.account_logged_in);
            } else {
                getSettingsButton().setImageResource(R.drawable.wifi_button_settings);
            }
        } else {
            // The nearest hotspot's name is shown as details by default; the offline and
            // mobile-data branches may overwrite it.
            Hotspot hotspot = ((BluespotApp) getApplication()).getHotspotController().getNearestHotspot();
            getStatusDetails().setVisibility(View.VISIBLE);
            getStatusDetails().setText((hotspot != null) ? hotspot.getName() : "");

            switch (connectedDevice) {
                case None:
                    updateOfflineStatus();
                    break;
                case Other:
                    updateOnline(connectedDevice);
                    break;
                case Bluespot:
                    updateOnline(connectedDevice);
                    break;
                case NormalHotspot:
                    updateOnline(connectedDevice);
                    break;
            }
        }
    }

    private void setupErrorView(String title, String details, int imageId) {
        // Details are made INVISIBLE rather than GONE, so their space stays in the layout.
        getStatusErrorLayout().setVisibility(View.VISIBLE);
        getCompassFragment().getView().setVisibility(View.GONE);
        getStatusDetails().setVisibility(View.INVISIBLE);
        TextView statusErrorTv = (TextView) getStatusErrorLayout().findViewById(R.id.wifi_status_error_title);
        statusErrorTv.setText(title);
        TextView statusErrorDetailsTv = (TextView) getStatusErrorLayout().findViewById(R.id.wifi_status_error_details);
        statusErrorDetailsTv.setText(details);
        // Underlined because the error layout is tappable; handleClickEvent sends the tap to
        // onErrorButtonClicked.
        statusErrorDetailsTv.setPaintFlags(statusErrorDetailsTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ImageView errorImageView = (ImageView) getStatusErrorLayout().findViewById(R.id.wifi_status_error_image);
        errorImageView.setImageResource(imageId);
    }

    private void setupErrorView(int title, int details, int imageId) {
        setupErrorView(getString(title), getString(details), imageId);
    }

    private boolean isLocationAvailable() {
        // True only when the shared location controller holds a last fix; this is the same
        // controller the mLocationController field holds.
        return ((BluespotApp) getApplication()).getLocationController().getLastKnownLocation() != null;
    }

    private void updateOnline(BluespotWiFi.DeviceType connectedDevice) {
        getStatusErrorLayout().setVisibility(View.GONE);
        getStatusLayout().setVisibility(View.VISIBLE);

        int state = getWifiContext().getState();
        if ((state & WifiContext.LOGGED_IN_STATE) != 0) {
            // The settings icon shows the logged-in bit, and handleClickEvent uses the same bit to
            // open settings or login.
            getSettingsButton().setImageResource(R.drawable.account_logged_in);
        } else {
            getSettingsButton().setImageResource(R.drawable.wifi_button_settings);
        }

        // None is not handled here because updateStatus sends it to updateOfflineStatus.
        switch (connectedDevice) {
            case Other:
                updateOnlineNonWiFiStatus(state);
                break;
            case Bluespot:
                updateOnlineBluespotStatus(state);
                break;
            case NormalHotspot:
                updateOnlinePlainWiFiStatus(state);
                break;
        }
    }

    private void updateOnlinePlainWiFiStatus(int state) {
        // Check if there's a bluespot in range
        if (hotspots().isEmpty()) {
            getCompassFragment().getView().setVisibility(View.VISIBLE);
            getStatusLayout().setVisibility(View.GONE);
        } else {
            Log.d(TAG, "Update status: Online PlainWiFi and bluespots nearby");

            getStatusText().setText(getString(R.string.connect_to_bluespot));
            // Tapping the status layout will now run connectClicked, which joins a Bluespot
            // network and then logs in.
            canConnect = true;
            getStatusImage().setImageDrawable(getResources().getDrawable(R.drawable.wifi_icon_connect));
            getCompassFragment().getView().setVisibility(View.GONE);
            getStatusLayout().setVisibility(View.VISIBLE);
        }
    }

    private void updateOnlineBluespotStatus(int state) {
        getCompassFragment().getView().setVisibility(View.GONE);
        getStatusLayout().setVisibility(View.VISIBLE);

        // Even on a Bluespot network the prompt depends on login. Logged in gives "connected" with
        // canConnect false, so a tap logs out; otherwise it gives a connect prompt.
        if ((state & WifiContext.LOGGED_IN_STATE) != 0) {
            Log.d(TAG, "Update status: Online Bluespot");

            getStatusText().setText(getString(R.string.connected_to_bluespot));
            canConnect = false;
            getStatusImage().setImageDrawable(getResources().getDrawable(R.drawable.wifi_icon_connected));
        } else {
            Log.d(TAG, "Update status: Online Bluespot but not logged in");

            getStatusText().setText(getString(R.string.connect_to_bluespot));
            canConnect = true;
            getStatusImage().setImageDrawable(getResources().getDrawable(R.drawable.wifi_icon_connect));
        }
    }

    private void updateOnlineNonWiFiStatus(int state) {
        // Check if there's a bluespot in range
        if (hotspots().isEmpty()) {
            Log.d(TAG, "Update status: Online NonWiFi and no bluespots nearby");

            getCompassFragment().getView().setVisibility(View.VISIBLE);
            getStatusLayout().setVisibility(View.GONE);
            canConnect = false;
        } else {
            Log.d(TAG, "Update status: Online NonWiFi and bluespots nearby");

            getStatusText().setText(getString(R.string.connect_to_bluespot));
            canConnect = true;
            getStatusImage().setImageDrawable(getResources().getDrawable(R.drawable.wifi_icon_connect));
            getCompassFragment().getView().setVisibility(View.GONE);
            getStatusLayout().setVisibility(View.VISIBLE);
            getStatusDetails().setVisibility(View.VISIBLE);
            // The first scan result's SSID replaces the nearest-hotspot name that updateStatus
            // set.
            getStatusDetails().setText(hotspots().get(0).SSID);
        }
    }

    private void updateOfflineStatus() {
        Log.d(TAG, "Update status: Offline");
        getStatusLayout().setVisibility(View.GONE);
        getCompassFragment().getView().setVisibility(View.GONE);

        // Show the offline view
        setupErrorView(R.string.wifi_no_wifi_available_error, R.string.wifi_no_wifi_available_details_error, R.drawable.icon_no_wifi);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called here; only a successful return from the login screen triggers a
        // redraw.
        Log.d(TAG, "Request code=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == INTENT_LOGIN && resultCode == RESULT_OK) {
            updateStatus();
        }
    }

    public void handleClickEvent(View view) {
        int id = view.getId();

        if (id == R.id.wifi_status_no_compass_layout) {
            onStatusButtonClicked();
        } else if (id == R.id.settings_button) {
            // Logged-in users go to settings with their stored username; others go to the login
            // screen.
            if ((getWifiContext().getState() & WifiContext.LOGGED_IN_STATE) != 0) {
                Bundle extra = new Bundle();
                extra.putString("email", WifiPreferences.getUsername(this));
                IntentHelper.gotoIntent(this, getBluespotContext(), SettingsActivity.class, extra);
            } else {
                goToLogin(this);
            }
        } else if (id == R.id.map_button) {
            IntentHelper.gotoIntent(this, getBluespotContext(), HotspotActivity.class);
        } else if (id == R.id.help_button) {
            showMenu();
        } else if (id == R.id.wifi_status_error_layout) {
            onErrorButtonClicked();
        }
    }

    private void onStatusButtonClicked() {
        if (canConnect) {
            connectClicked();
        } else {
            disconnectClicked();
        }
    }

    private void onErrorButtonClicked() {
        // Checked in order: no network opens the system Wi-Fi settings; otherwise a missing fix
        // opens this app's settings, where location permission can be granted. With both present
        // the tap does nothing.
        if (isConnected() == BluespotWiFi.DeviceType.None) {
            final Intent wifiOptionsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Request code 0 is not INTENT_LOGIN, so returning from Wi-Fi settings does not redraw
            // the status here; a later resume does.
            startActivityForResult(wifiOptionsIntent, 0);
        } else if (!isLocationAvailable()) {
            // Open the Application Settings Page
            LocationUtils.goToApplicationSettings(this);
        }
    }

    private void disconnectClicked() {
        // Logout is sent only while on a Bluespot network; in any other state the tap has no
        // effect.
        if (isConnected() == BluespotWiFi.DeviceType.Bluespot) {
            doLogout();
        }
    }

    private void connectClicked() {
        boolean success = true;

        // Already on Bluespot skips joining and goes straight to login; otherwise connect() must
        // succeed first.
        if (isConnected() != BluespotWiFi.DeviceType.Bluespot) {
            // First try to connect to access point
            success = connect();

            if (!success) {
                Log.e(TAG, "Unable to connect to bluespot wifi");
                // On failure the toast is the only feedback, and doConnect is skipped.
                Toast.makeText(this, getString(R.string.wifi_cannot_connect_to_bluespot_wifi_error), Toast.LENGTH_LONG).show();
            }
        }

        if (success) {
            doConnect();
        }
    }

    private void doConnect() {
        // Only allow things if we're not logged in
        if ((getWifiContext().getState() & WifiContext.LOGGED_IN_STATE) == 0) {
            doLogin();
        } else {
            Log.w(TAG, "Cannot connect to an access point. Wrong state: " + getWifiContext().getState());
            updateStatus();
        }
    }

    public void showMenu() {
        // Guards against stacking a second menu dialog while one is open.
        if (mMenuList == null || !mMenuList.isShowing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.wifi_dialog_menu, null);
            ListView menuListView = (ListView) layout.findViewById(R.id.menuListView);

            String[] from = new String[]{"title"};
            int[] to = new int[]{R.id.titleTextView};

            // Each add puts an item at its enum ordinal. Because the calls follow the enum order
            // (0 to 5), each index equals the list's current size. Reordering the enum or these
            // calls breaks that, and an index beyond the size throws.
            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>(MenuItems.values().length);
            fillMaps.add(MenuItems.Tutorial.ordinal(), getMenuItem(R.string.wifi_menu_tutorial));
            fillMaps.add(MenuItems.HelpAndFaq.ordinal(), getMenuItem(R.string.wifi_menu_help_and_faq));
            fillMaps.add(MenuItems.TipsAndTricks.ordinal(), getMenuItem(R.string.wifi_menu_tips_and_tricks));
            fillMaps.add(MenuItems.TermsAndConditions.ordinal(), getMenuItem(R.string.wifi_menu_tac));
            fillMaps.add(MenuItems.PrivacyPolicy.ordinal(), getMenuItem(R.string.wifi_menu_privacy_policy));
            fillMaps.add(MenuItems.Imprint.ordinal(), getMenuItem(R.string.wifi_menu_imprint));

            SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.wifi_dialog_menu_item, from, to);

            // Fill the menu items
            menuListView.setAdapter(adapter);
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list position maps back to the enum through its ordinal, the same order
                    // used to fill the list.
                    switch (MenuItems.values()[position]) {
                        case HelpAndFaq: {
                            showTextPopup(R.string.wifi_help_and_faq_title, R.string.wifi_help_and_faq_details);
                        }
                        break;
                        case TipsAndTricks: {
                            Bundle tipsContent = new Bundle();
                            tipsContent.putSerializable("type", TutorialActivity.Type.TipsAndTricks);
                            tipsContent.putBoolean("allow_registration", false);
                            IntentHelper.gotoIntent(WifiActivity.this, getBluespotContext(), TutorialActivity.class, tipsContent);
                        }
                        break;
                        case TermsAndConditions: {
                            // Terms and privacy popups use the inherited fields filled in onCreate
                            // or by the background tasks.
                            showPopup(terms, getResources().getString(R.string.accept_new_terms), "terms");
                        }
                        break;
                        case PrivacyPolicy: {
                            showPopup(privacyPolicy, getResources().getString(R.string.accept_new_privacy), "privacy");
                        }
                        break;
                        case Imprint: {
                            showTextPopup(R.string.wifi_imprint_title, R.string.wifi_imprint_details);
                        }
                        break;
                        case Tutorial: {
                            Bundle tutorialContent = new Bundle();
                            tutorialContent.putSerializable("type", TutorialActivity.Type.Tutorial);
                            // Allow registration only when we're not already logged in
                            tutorialContent.putBoolean("allow_registration", (getWifiContext().getState() & WifiContext.LOGGED_IN_STATE) == 0);

                            IntentHelper.gotoIntent(WifiActivity.this, getBluespotContext(), TutorialActivity.class, tutorialContent);
                        }
                        break;
                        default: {
                            Toast.makeText(WifiActivity.this, "Menu item not implemented", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Every item closes the menu after its action starts.
                    mMenuList.dismiss();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(true);
            builder.setTitle("");
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mMenuList = builder.create();
            mMenuList.show();

            // The negative button gets the id button2, and the dialog creates its button views
            // only during show(), so the lookup must come after it.
            View cancelButton = mMenuList.findViewById(android.R.id.button2);
            cancelButton.setBackgroundColor(getResources().getColor(R.color.wifi_blue_indigo));
        }
    }

    private HashMap<String, String> getMenuItem(int titleResource) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The "title" key must match the from array, which binds it to titleTextView in each row.
        map.put("title", getString(titleResource));
        return map;
    }

    // CompassFragment.CompassObserver implementation
    @Override
    public void onShowHotspots() {
        IntentHelper.gotoIntent(this, getBluespotContext(), HotspotActivity.class);
    }

    @Override
    public void onHotspotNearby() {
        // The scan result arrives through scanFinished, which redraws the status.
        scan();
    }

    @Override
    protected void scanFinished(List<ScanResult> bluespots) {
        // Wifi scan results have changed. Update the status.
        updateStatus();
    }

    /**
     * Callback of when the user data has been updated.
     *
     * @param success {@code true} when the user data has been updated successfully;
     *                {@code false} if it failed.
     */
    @Override
    public void onUserUpdated(boolean success) {
        super.onUserUpdated(success);

        // Refresh status
        updateStatus();
    }

    @Override
    public void onLoggedOut(boolean success) {
        super.onLoggedOut(success);
        updateStatus();
    }

    @Override
    public void onLoggedIn(boolean success) {
        super.onLoggedIn(success);

        if (success) {
            updateStatus();
        } else {
            // A failed login, including the automatic one from validateConnectionState, sends the
            // user to the login screen to enter details by hand.
            goToLogin(this);
        }
    }

    /**
     * Gets the settings button
     *
     * @return The button
     */
    private ImageView getSettingsButton() {
        // Each view getter looks up its view on first use and caches it in a field for later
        // calls.
        if (mSettingsButton == null) {
            mSettingsButton = (ImageView) findViewById(R.id.settings_button);
        }
        return mSettingsButton;
    }

    /**
     * Gets the status text
     *
     * @return The text
     */
    private TextView getStatusText() {
        if (mStatusText == null) {
            mStatusText = (TextView) findViewById(R.id.wifi_status_text);

        }
        return mStatusText;
    }

    /**
     * Gets the status details
     *
     * @return The text
     */
    private TextView getStatusDetails() {
        if (mStatusDetails == null) {
            mStatusDetails = (TextView) findViewById(R.id.wifi_status_details);

        }
        return mStatusDetails;
    }

    /**
     * Gets the status (connect/disconnect) image
     *
     * @return The image
     */
    private ImageView getStatusImage() {
        if (mStatusImage == null) {
            mStatusImage = (ImageView) findViewById(R.id.wifi_status_indicator_image);
        }

        return mStatusImage;
    }

    /**
     * Gets the layout containing the status (connect/disconnect) button
     *
     * @return The layout
     */
    private LinearLayout getStatusLayout() {
        if (mStatusLayout == null) {
            mStatusLayout = (LinearLayout) findViewById(R.id.wifi_status_no_compass_layout);
        }

        return mStatusLayout;
    }

    /**
     * Gets the layout containing the status error button
     *
     * @return The layout
     */
    private LinearLayout getStatusErrorLayout() {
        if (mStatusErrorLayout == null) {
            mStatusErrorLayout = (LinearLayout) findViewById(R.id.wifi_status_error_layout);
        }

        return mStatusErrorLayout;
    }

    /**
     * Gets the compass fragment.
     *
     * @return The fragment
     */
    private CompassFragment getCompassFragment() {
        if (mCompassFragment == null) {
            // Looked up by tag in the support fragment manager; callers use its getView() to show
            // or hide the compass.
            mCompassFragment = (CompassFragment) getSupportFragmentManager().findFragmentByTag("compassFragment");
        }
        return mCompassFragment;
    }

    /**
     * The declaration order sets the row positions in showMenu's list and its click mapping.
     */
    enum MenuItems {
        Tutorial,
        HelpAndFaq,
        TipsAndTricks,
        TermsAndConditions,
        PrivacyPolicy,
        Imprint
    }
}
