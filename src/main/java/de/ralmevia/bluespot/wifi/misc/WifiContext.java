/*
 * Holds the Wi-Fi session data: a state code, the terms and privacy texts, device MAC, location
 * id, BSSID, the user's credentials and the two backends. The constructor loads the stored email
 * and password and reads the MAC address. The Credentials setters for email and password also
 * write to WifiPreferences, so changing them, or calling reset, changes the stored login as well.
 * Each backend is created on first request and reused after that.
 */
package de.ralmevia.bluespot.wifi.misc;

import android.content.Context;
import android.util.Log;

import de.ralmevia.bluespot.wifi.backend.CenterBackend;
import de.ralmevia.bluespot.wifi.backend.ICenterBackend;
import de.ralmevia.bluespot.wifi.backend.INetworkBackend;
import de.ralmevia.bluespot.wifi.backend.NetworkBackend;
import de.ralmevia.bluespot.wifi.entities.TextVersionResponse;

/**
 * Houses all required data about teh wiFi connection.
 */
public class WifiContext {
    private static final String TAG = "WifiContext";

    public static final String AP_SSID = "bluespot";
    public static final int UNKNOWN_STATE = 0;
    public static final int LOGGED_IN_STATE = 1;

    private int blueSpotState = UNKNOWN_STATE;

    private TextVersionResponse terms;
    private TextVersionResponse privacyPolicy;

    private final Context mContext;
    private final Credentials mCredentials = new Credentials();

    private String mac;
    private String locationId;
    private String bssid;

    private ICenterBackend mCenterBackend;
    private INetworkBackend mNetworkBackend;

    public WifiContext(Context context) {
        mContext = context;

        // load login data
        getCredentials().setEmail(WifiPreferences.getUsername(mContext));
        getCredentials().setPassword(WifiPreferences.getPassword(mContext));
        setMac(WifiUtils.getMACAddress());
    }

    public int getState() {
        return blueSpotState;
    }

    public void setState(int state) {
        // Logs and stores only a real change, so setting the current state again does nothing.
        if (blueSpotState != state) {
            Log.d(TAG, "AccessPoint state changed from: " + blueSpotState + " to " + state);
            blueSpotState = state;
        }
    }

    public ICenterBackend getCenterBackend() {
        // Creates the backend on first use with this context and hands back the same instance on
        // every later call.
        if (mCenterBackend == null) {
            mCenterBackend = new CenterBackend(mContext);
        }
        return mCenterBackend;
    }

    public INetworkBackend getNetworkBackend() {
        if (mNetworkBackend == null) {
            mNetworkBackend = new NetworkBackend(mContext);
        }
        return mNetworkBackend;
    }

    public TextVersionResponse getTerms() {
        return terms;
    }

    public void setTerms(TextVersionResponse terms) {
        this.terms = terms;
    }

    public TextVersionResponse getPrivacyPolicy() {
        return privacyPolicy;
    }

    public void setPrivacyPolicy(TextVersionResponse privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public String getMac() {
        return mac;
    }

    protected void setMac(String mac) {
        this.mac = mac;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    @Override
    public String toString() {
        return "WifiContext [blueSpotState=" + blueSpotState + ", terms=" + terms
                + ", privacyPolicy=" + privacyPolicy + ", mCredentials=" + mCredentials
                + ", mac=" + mac + ", locationId=" + locationId + ", bssid=" + bssid
                + ", mCenterBackend=" + mCenterBackend + ", mNetworkBackend=" + mNetworkBackend
                + "]";
    }

    /**
     * User credentials.
     */
    public class Credentials {
        /**
         * The email is what WifiPreferences keeps as the username, while the username and id
         * fields live only in memory.
         */
        private String email;
        private String password;
        private String username;
        private String id;

        public Credentials() {
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
            WifiPreferences.putUsername(email, mContext);
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
            WifiPreferences.putPassword(password, mContext);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * Sets all four fields to null, and through the setters also stores null email and
         * password in preferences.
         */
        public void reset() {
            setEmail(null);
            setPassword(null);
            setId(null);
            setUsername(null);
        }
    }
}
