/*
 * Provides a base activity that watches Wi-Fi scans and network changes, joins the open bluespot
 * network, and runs hotspot login, logout and text downloads as background tasks. One WifiContext
 * is read from the application in onCreate and onResume and written back in onPause, so subclasses
 * and the nested tasks share its credentials, location id and login state. Scan results flow from
 * startScan through WifiScanReceiver, which keeps only bluespot entries and hands them to the
 * scanFinished hook. Login and logout first start a location id lookup when the id is missing,
 * then call the network backend and report to onLoggedIn or onLoggedOut, which subclasses
 * override.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.BluespotActivity;
import de.ralmevia.bluespot.wifi.entities.FaultResponse;
import de.ralmevia.bluespot.wifi.entities.LoginRequest;
import de.ralmevia.bluespot.wifi.entities.LoginResponse;
import de.ralmevia.bluespot.wifi.entities.LogoutRequest;
import de.ralmevia.bluespot.wifi.entities.ResponseInterface;
import de.ralmevia.bluespot.wifi.entities.SecurityQuestion;
import de.ralmevia.bluespot.wifi.entities.TextVersionResponse;
import de.ralmevia.bluespot.wifi.exception.JsonException;
import de.ralmevia.bluespot.wifi.interfaces.BluespotWiFi;
import de.ralmevia.bluespot.wifi.interfaces.LoginObserver;
import de.ralmevia.bluespot.wifi.interfaces.LogoutObserver;
import de.ralmevia.bluespot.wifi.interfaces.UpdateUserObserver;
import de.ralmevia.bluespot.wifi.misc.WifiContext;
import de.ralmevia.bluespot.wifi.misc.WifiUtils;
import de.ralmevia.bluespot.wifi.models.Hotspot;
import de.ralmevia.bluespot.wifi.models.Hotspots;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the Wi-Fi, login, logout and user-update callbacks itself, so getBluespotWiFi returns
 * this and the tasks report back to overridable empty methods.
 */
public abstract class WifiBaseActivity extends BluespotActivity implements
        BluespotWiFi, UpdateUserObserver, LogoutObserver, LoginObserver {

    protected static final String TERMS_NAME = "terms";
    protected static final String PRIVACY_NAME = "privacy";
    private static final String TAG = "WifiBaseActivity";
    /**
     * Created anew in each onResume and unregistered in onPause; receives supplicant connection
     * and network state changes.
     */
    protected NetworkChangeBroadcastReceiver broadcastReceiver;
    /**
     * Local handle to the application's shared context, refreshed on resume and stored back on
     * pause.
     */
    private WifiContext mWifiContext;

    private WifiScanReceiver scanReceiverWifi;

    private WifiManager wifiManager;
    /**
     * Replaced wholesale on each scan broadcast; it starts as an empty list, so hotspots() does
     * not return null before the first scan.
     */
    private List<ScanResult> bluespotsResults = new ArrayList<ScanResult>();
    /**
     * Filled by GetTermsAsyncTask and GetPrivacyPolicyAsyncTask when their responses arrive; null
     * until then, which showPopup reports with a toast.
     */
    protected TextVersionResponse terms;
    protected TextVersionResponse privacyPolicy;
    /**
     * Request code passed with the LoginActivity launch in goToLogin.
     */
    private static final int INTENT_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the application so every activity built on this class works on the same
        // WifiContext.
        mWifiContext = ((BluespotApp) getApplication()).getWifiContext();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        scanReceiverWifi = new WifiScanReceiver();
        registerReceiver(scanReceiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Log.d(TAG, mWifiContext.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read because any activity built on this class writes its context back to the
        // application in onPause, possibly while this one was paused.
        mWifiContext = ((BluespotApp) getApplication()).getWifiContext();

        IntentFilter filter = new IntentFilter(
                WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // Both actions go to one receiver, which acts only on intents carrying a Wi-Fi NetworkInfo
        // extra.
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        broadcastReceiver = new NetworkChangeBroadcastReceiver();
        registerReceiver(broadcastReceiver, filter);

        registerReceiver(scanReceiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((BluespotApp) getApplication()).setWifiContext(mWifiContext);

        // Removes the receivers so no broadcast reaches this activity while it is paused.
        unregisterReceiver(scanReceiverWifi);
        unregisterReceiver(broadcastReceiver);

    }

    /**
     * Starts a system scan unless already on a bluespot network; returns false when skipped or
     * when startScan refuses. Results arrive later through WifiScanReceiver, not in the return
     * value.
     */
    protected boolean scanWiFi() {
        boolean res = false;

        if (isConnected() != DeviceType.Bluespot)
            res = wifiManager.startScan();
        else
            Log.i(TAG, "WiFi is connected. No need for a scan");

        return res;
    }

    public WifiContext getWifiContext() {
        return mWifiContext;
    }

    /**
     * Copies the Bluespot context state into the intent extras so LoginActivity starts with it,
     * and waits for a result under INTENT_LOGIN.
     */
    public void goToLogin(Context context) {
        Intent myIntent = new Intent(context, LoginActivity.class);

        Bundle internalExtras = new Bundle();
        getBluespotContext().saveStateTo(internalExtras);

        myIntent.putExtras(internalExtras);
        startActivityForResult(myIntent, INTENT_LOGIN);
    }

    /**
     * Builds questions with ids 1 to 5 from string resources named password_reset_question_1
     * through password_reset_question_5, looked up by name at runtime; the bound 6 is exclusive.
     * Each of those five resources must exist, since getIdentifier returns 0 for an unknown name
     * and getString then throws.
     */
    public ArrayList<SecurityQuestion> createSecurityQuestions() {
        ArrayList<SecurityQuestion> questions = new ArrayList<SecurityQuestion>();
        String packageName = getPackageName();
        for (int i = 1; i < 6; i++) {
            questions.add(new SecurityQuestion(i, getString(getResources()
                    .getIdentifier("password_reset_question_" + i, "string",
                            packageName))));
        }
        return questions;
    }

	/**
	 * Called from the scan receiver; stores the filtered list for hotspots() before calling the
	 * subclass hook, so the hook and hotspots() see the same list.
	 */
	private void notifyScanFinished(List<ScanResult> bluespots) {
		Log.i(TAG, bluespots.size()+" bluespot accespoint(s) detected");
        bluespotsResults = bluespots;
        scanFinished(bluespotsResults);
    }

    /**
     * Hook for subclasses, called after every scan broadcast with the bluespot entries only,
     * possibly an empty list.
     */
    protected  void scanFinished(List<ScanResult> bluespots)
    {
    	//Intentially left blank
    }

    /**
     * Adds an open network with the quoted SSID, then looks it up among the configured networks to
     * get its id. enableNetwork with true disables all other networks, and reconnect reports
     * whether the request was accepted, not whether the link is up. Returns false when the
     * configured list is null or empty or nothing matches.
     */
    private boolean connectBluespot() {

        boolean res = false;
        // WifiConfiguration stores SSIDs wrapped in double quotes, so the lookup below compares
        // against the quoted form.
        String networkSSID = "\"" + "bluespot" + "\"";

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = networkSSID;
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        // The id returned here is not kept; the loop finds the network again by SSID and stops at
        // the first match, which may be an entry saved before.
        wifiManager.addNetwork(conf);

        // Now connect to our specific network
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null || list.isEmpty()) {
            return res;
        }
        for (WifiConfiguration network : list) {
            if (network.SSID != null && network.SSID.equals(networkSSID)) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(network.networkId, true);
                res = wifiManager.reconnect();
                break;
            }
        }
        return res;
    }

    /**
     * True only when ssid equals bluespot ignoring case and a saved configuration has that quoted
     * SSID and the given BSSID. The SSID comparison with the configuration is case sensitive while
     * the BSSID comparison ignores case, so "Bluespot" passes the first check but matches only a
     * configuration saved as "\"Bluespot\"".
     */
    private boolean isBluespotSaved(String bssid, String ssid) {
        boolean res = false;

        if (("bluespot".equalsIgnoreCase(ssid))) //basic validation
        {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            if (configuredNetworks != null) {
                for (Iterator<WifiConfiguration> i = configuredNetworks.iterator(); i.hasNext(); ) {
                    WifiConfiguration wifi = i.next();

                    if (wifi.SSID != null && wifi.SSID.equals("\"" + ssid + "\"")
                            && wifi.BSSID != null && wifi.BSSID.equalsIgnoreCase(bssid)) {
                        res = true;
                        break;
                    }
                }
            }
        } else {
            Log.e(TAG, "Not a bluespot accesspoint: " + ssid);
        }

        return res;
    }


    /**
     * Joins bluespot unless already connected to it; in that case returns true without touching
     * the saved configurations.
     */
    @Override
    public boolean connect() {
        if (isConnected() != BluespotWiFi.DeviceType.Bluespot)
            return connectBluespot();
        else
            return true;
    }

    @Override
    public boolean scan() {
        return scanWiFi();
    }

    @Override
    public List<ScanResult> hotspots() {
        // returns current list
        return bluespotsResults;
    }

    public BluespotWiFi getBluespotWiFi() {

        return this;
    }

    @Override
    public BluespotWiFi.DeviceType isConnected() {

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        DetailedState wifiState = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());

        BluespotWiFi.DeviceType type;
        if (wifiManager.isWifiEnabled()
                && (wifiState == DetailedState.CONNECTED
                || wifiState == DetailedState.CONNECTING || wifiState == DetailedState.OBTAINING_IPADDR)) {
        	Boolean isBluespot = (connectionInfo.getSSID()!=null) && (connectionInfo.getSSID().equalsIgnoreCase("bluespot")||connectionInfo.getSSID().equalsIgnoreCase("\"bluespot\""));
            type = isBluespot ? BluespotWiFi.DeviceType.Bluespot : BluespotWiFi.DeviceType.NormalHotspot;
        }
        // eg. 3g
        else {
            if (WifiUtils.isNetworkConnected(this)) {
                type = BluespotWiFi.DeviceType.Other;

            } else { // not connected
                type = BluespotWiFi.DeviceType.None;
            }
        }

        return type;
    }

    @Override
    public boolean isSaved(String bssid, String ssid) {
        return isBluespotSaved(bssid, ssid);
    }

    /**
     * Shows a downloaded server text, or a toast when it is not there yet. The language passed is
     * the display name from Locale, such as "English", not a two-letter code; getTextForLanguage
     * decides which text that selects.
     */
    protected void showPopup(TextVersionResponse response, String title,
                             String name) {
        if (response == null) {
            Toast.makeText(this, R.string.error_text_not_available,
                    Toast.LENGTH_LONG).show();
        } else {
            String currentLanguage = Locale.getDefault().getDisplayLanguage();

            String popupMessage = response.getTextForLanguage(currentLanguage);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            // Rendered as HTML, so markup in the server text appears as formatting.
            builder.setMessage(Html.fromHtml(popupMessage));
            setupNotObligatoryLayout(builder);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Same dialog for bundled string resources given by id, also rendered as HTML with a single OK
     * button.
     */
    protected void showTextPopup(int title, int text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(Html.fromHtml(getString(text)));
        builder.setNeutralButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Setup the button for leaving the dialog
     *
     * @param builder
     */
    private void setupNotObligatoryLayout(AlertDialog.Builder builder) {
        builder.setNeutralButton(android.R.string.ok, null);
    }

    /**
     * Runs the logout task with the current credentials and MAC; the result returns through
     * onLoggedOut on the main thread.
     */
    protected void doLogout() {
        LogoutAsyncTask mAuthTask = new LogoutAsyncTask(getWifiContext()
                .getCredentials(), getWifiContext().getMac(), this);
        mAuthTask.execute();
    }

    /**
     * Runs the login task with the current credentials and MAC; the result returns through
     * onLoggedIn on the main thread.
     */
    protected void doLogin() {
        LoginAsyncTask mAuthTask = new LoginAsyncTask(getWifiContext()
                .getCredentials(), getWifiContext().getMac(), this);
        mAuthTask.execute();
    }

    /**
     * Returns a proper description of the error returned by the server.
     *
     * @param server_error
     * @param defaultString
     * @return
     */
    String getErrorMessage(String server_error, String defaultString) {
        // A null code or any code not listed keeps the caller's default. Matching is exact and
        // case sensitive, so "username_invalid" also falls through to the default.
        if (server_error != null) {

            switch (server_error) {
                case "USERNAME_INVALID":
                    defaultString = getString(R.string.error_server_username_invalid);
                    break;
                case "PASSWORD_INVALID":
                    defaultString = getString(R.string.error_server_password_invalid);
                    break;
                case "PASSWORD_INCORRECT":
                    defaultString = getString(R.string.error_server_password_incorrect);
                    break;
                case "USERNAME_TAKEN":
                    defaultString = getString(R.string.error_server_username_taken);
                    break;
                case "EMAIL_INVALID":
                    defaultString = getString(R.string.error_server_email_invalid);
                    break;
                case "EMAIL_TAKEN":
                    defaultString = getString(R.string.error_server_email_taken);
                    break;
                case "ANSWER_INCORRECT":
                    defaultString = getString(R.string.error_server_answer_incorrect);
                    break;
                case "NO_FREE_ACCESS_TYPE":
                    defaultString = getString(R.string.error_server_no_free_access);
                    break;
                case "LOGIN_UNSUCCESSFULL":
                    defaultString = getString(R.string.error_server_login_unsuccessfull);
                    break;
                case "LOGOUT_UNSUCCESSFULL":
                    defaultString = getString(R.string.error_server_logout_unsuccessfull);
                    break;
                case "EMAIL_NOT_SENT":
                    defaultString = getString(R.string.error_server_email_not_sent);
                    break;
                case "USER_NOT_FOUND":
                    defaultString = getString(R.string.error_server_user_not_found);
                    break;
                case "USER_QA_NOT_AVAILABLE":
                    defaultString = getString(R.string.error_server_user_qa_unavailable);
                    break;
                case "NO_EMAIL":
                    defaultString = getString(R.string.error_server_no_email);
                    break;
            }
        }
        return defaultString;
    }

    /**
     * Left empty so subclasses override only the callbacks they need.
     */
    @Override
    public void onUserUpdated(boolean success) {
    }

    /**
     * A deep clear resets the whole credential object; otherwise only the password is dropped and
     * the email is kept.
     */
    protected void clearCredentials(boolean deep) {
        if (deep) {
            getWifiContext().getCredentials().reset();
        } else {
            getWifiContext().getCredentials().setPassword(null);
        }
    }

    @Override
    public void onLoggedIn(boolean status) {

    }

    @Override
    public void onLoggedOut(boolean status) {

    }

    /**
     * Obtain the Location ID right after login/logout if the
     * variable has been left unset.
     */
    private class CheckLocationId extends AsyncTask<Void, Void, Boolean> {

        /**
         * Raw backend answer kept for the log in onPostExecute; may be null or empty.
         */
        private String response;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            try {
                response = getWifiContext().getNetworkBackend().getLocationId();
                // Set here, not in onPostExecute: tasks run one after another, so the login or
                // logout task started next reads it. A null or empty response leaves any existing
                // location id unchanged.
                if (response != null && !response.isEmpty()) {
                    getWifiContext().setLocationId(response);
                }
                // Counts as success even when the answer was empty and nothing was stored.
                success = true;
            } catch (JsonException e) {
                Log.d(TAG, e.getMessage());
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Log.d(TAG, "Got a Location ID: " + response);
        }
    }

    /**
     * Logs in on a background thread, then dismisses the progress dialog and reports to the
     * observer on the main thread.
     */
    private class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WifiContext.Credentials mCredentials;
        private final String mMac;
        private final LoginObserver mObserver;
        private ProgressDialog progressDialog;
        /**
         * Null until the backend answers; stays null when the call throws or is skipped.
         */
        private ResponseInterface mResponse;


        public LoginAsyncTask(WifiContext.Credentials credentials, String mac,
                              LoginObserver observer) {
            super();
            mCredentials = credentials;
            mMac = mac;
            mObserver = observer;
        }


        @Override
        protected void onPreExecute() {
            // Shown before the work starts and dismissed in onPostExecute on every path.
            progressDialog = ProgressDialog.show(WifiBaseActivity.this, "",
                    getString(R.string.loading));

            // The location id is looked up only when it is empty and both credentials are present;
            // the lookup runs as a separate task, which finishes before this one's doInBackground.
            if (TextUtils.isEmpty(getWifiContext().getLocationId())) {
                if (mCredentials.getEmail() != null && mCredentials.getPassword() != null) {
                    new CheckLocationId().execute();
                }
            }
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // Attempt authentication against a network service.
            if (mCredentials.getEmail() == null && mCredentials.getPassword() == null) {
                return false;
            }

            try {
                // Uses whatever location id is stored at this point: the lookup's result, an
                // earlier value, or none if the lookup found nothing.
                mResponse = getWifiContext().getNetworkBackend().login(new LoginRequest(mMac, getWifiContext().getLocationId(),
                        mCredentials.getPassword()), mCredentials.getEmail());
            } catch (JsonException e) {
                Log.d(TAG, e.getMessage());
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Failure covers a skipped or thrown call, where success is false, and a fault reply
            // from the server, whose body is read as a server error code and mapped to a message.
            if (!success || mResponse instanceof FaultResponse) {
                String errorMessage = getString(R.string.error_login_failed);
                if (mResponse != null) {
                    errorMessage = getErrorMessage(mResponse.getBody(), errorMessage);
                }

                // No toast when either credential is missing, so such an attempt fails without a
                // message apart from the callback.
                if (mCredentials.getEmail() != null && mCredentials.getPassword() != null) {
                    Toast.makeText(WifiBaseActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }

                // This expression is false on every path into this branch, since the branch is
                // entered only when success is false or the reply is a fault.
                mObserver.onLoggedIn(success && !(mResponse instanceof FaultResponse));
                return;
            }

            // Any other successful reply is cast to LoginResponse, so a non-fault login reply from
            // the backend must be of that type.
            loggedIn((LoginResponse) mResponse);
        }

        private void loggedIn(LoginResponse response) {
            // Replaces the whole state with LOGGED_IN_STATE rather than adding the bit; logout
            // later clears only that bit.
            if (!response.isFault()) {
                mWifiContext.setState(WifiContext.LOGGED_IN_STATE);
            }

            mObserver.onLoggedIn(!response.isFault());
        }
    }

    /**
     * Logs out on a background thread, updates the shared login state and reports to the observer
     * on the main thread.
     */
    private class LogoutAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WifiContext.Credentials mCredentials;
        private final String mMac;
        private final LogoutObserver mObserver;
        private ProgressDialog progressDialog;
        private ResponseInterface response;


        public LogoutAsyncTask(WifiContext.Credentials credentials, String mac,
                               LogoutObserver observer) {
            super();
            mCredentials = credentials;
            mMac = mac;
            mObserver = observer;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(WifiBaseActivity.this, "",
                    getString(R.string.loading));

            // Unlike login, the lookup runs only for a null id, not an empty one, and without
            // checking credentials.
            if (getWifiContext().getLocationId() == null) {
                new CheckLocationId().execute();
            }
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Sends the current location id, which is still null if the lookup stored nothing.
                response = getWifiContext().getNetworkBackend().logout(new LogoutRequest(mMac, getWifiContext().getLocationId()),
                        mCredentials.getEmail());
            } catch (JsonException e) {
                Log.d(TAG, e.getMessage());
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // reset state, unless the logout failed
            if (success && !(response instanceof FaultResponse)) {
                // With the logged-in bit set, only that bit is cleared and any other flags
                // survive; without it the state falls back to UNKNOWN_STATE. Example: a state
                // holding LOGGED_IN_STATE plus one other flag keeps just that other flag.
                if ((mWifiContext.getState() & WifiContext.LOGGED_IN_STATE) != 0) {
                    mWifiContext.setState(mWifiContext.getState()
                            & ~WifiContext.LOGGED_IN_STATE);
                } else {
                    mWifiContext.setState(WifiContext.UNKNOWN_STATE);
                }
            }

            // Server codes map to messages as in login; unlike login, the toast is shown whatever
            // the credentials.
            if (!success || response instanceof FaultResponse) {
                String errorMessage = getString(R.string.error_server_logout_unsuccessfull);
                if (response != null) {
                    errorMessage = getErrorMessage(response.getBody(), errorMessage);
                }

                Toast.makeText(WifiBaseActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }

            // Reports only whether the call completed, so a fault reply still passes true.
            mObserver.onLoggedOut(success);
        }
    }


    /**
     * Notifies Bluespot app when it receives Android scanresult broadcast
     *
     */
    class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            // Scan results carry the SSID without quotes, so a plain match ignoring case selects
            // the bluespot access points.
            List<ScanResult> bluespots = new ArrayList<ScanResult>();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult current : scanResults) {
                if (current.SSID.equalsIgnoreCase("bluespot")) {
                    bluespots.add(current);
                }
            }

            // The broadcast is system wide, so this also runs for scans started elsewhere, not
            // only by scanWiFi.
            notifyScanFinished(bluespots);

        }
    }

    /**
     * Watches Wi-Fi network changes and only logs whether the BSSID differs from the stored
     * location id; it changes no state.
     */
    protected class NetworkChangeBroadcastReceiver extends BroadcastReceiver {

        private final static String TAG = "NetworkChangeBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                info.getState();

                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifi = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    WifiContext wifiContext = getWifiContext();

                    // Nothing is logged while no location id is known. The "disconnected" log
                    // covers both a missing Wi-Fi info extra and a BSSID equal to the location id.
                    if (wifiContext != null && wifiContext.getLocationId() != null) {
                        // in case of disconnect bssid is null
                        if (wifi != null && !wifiContext.getLocationId().equalsIgnoreCase(wifi.getBSSID())) {
                            Log.d(TAG, "bssid has changed, the new one is " + wifi.getBSSID());
                        } else {
                            Log.d(TAG, "Wifi is disconnected");

                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads the hotspot list from the center backend and writes it into the application's
     * hotspot controller from the background thread.
     */
    protected class RefreshHotspotsAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private ResponseInterface response;

        public RefreshHotspotsAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                response = getWifiContext().getCenterBackend().getHotspotDatabase();
                // A fault or any other response type returns before the update, leaving the local
                // database as it was.
                if (response.isFault()) {
                    return false;
                }

                if (!(response instanceof Hotspots)) {
                    return false;
                }

                List<Hotspot> locations = ((Hotspots) response).hotspots;
                ((BluespotApp) getApplication()).getHotspotController().updateDatabase(locations);
            } catch (JsonException e) {
                Log.d(TAG, e.getMessage());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Only logs; the database was already updated in doInBackground.
            if (!success || response instanceof FaultResponse) {
                Log.e(TAG, "Unable to download Hotspot database");
                return;
            }

            if (response instanceof Hotspots) {
                Log.v(TAG, "Updated the Hotspot database");
            }
        }
    }

    /**
     * Stores the privacy policy in the field and in the shared context, so showPopup here and
     * other activities reading the context can use it.
     */
    protected class GetPrivacyPolicyAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private ResponseInterface response;

        public GetPrivacyPolicyAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                response = getWifiContext().getCenterBackend().getPrivacyPolicy();
            } catch (JsonException e) {
                Log.d(TAG, e.getMessage());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The type check alone decides; a thrown call leaves response null, so nothing is
            // stored and the earlier value stays.
            if (response instanceof TextVersionResponse) {
                privacyPolicy = (TextVersionResponse) response;
                getWifiContext().setPrivacyPolicy(privacyPolicy);
            }
        }
    }

    /**
     * Downloads the terms for the current location id and language and stores them in the field
     * and the shared context.
     */
    protected class GetTermsAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private ResponseInterface response;

        public GetTermsAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Resources resources = getResources();
                // Sends the two-letter language code, such as "de", while showPopup picks the text
                // by display language name.
                String currentLanguage = resources.getConfiguration().locale.getLanguage();
                response = getWifiContext().getCenterBackend().getTerms(getWifiContext().getLocationId(), currentLanguage);
            } catch (JsonException e) {
                Log.d(TAG, e.getMessage());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // As with the privacy policy, only a reply of the expected type replaces the stored
            // terms.
            if (response instanceof TextVersionResponse) {
                terms = (TextVersionResponse) response;
                getWifiContext().setTerms(terms);
            }
        }
    }

}
