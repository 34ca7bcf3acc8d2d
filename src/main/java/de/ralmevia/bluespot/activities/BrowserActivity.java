/*
 * Shows web content in a WebView, either an HTML body or a URL taken from the intent extras. A
 * progress dialog appears in onCreate and is hidden once page progress reaches 100. The extras are
 * reread on every resume, so each resume reloads the content. When the screen is opened from the
 * beacon service with a beacon city, it first fetches the city list in the background, stores it
 * in BluespotApp, selects the matching city and then loads the URL; back then goes to
 * WifiActivity. A custom WebViewClient sends tel, mailto and, depending on a flag, http(s) links
 * to other apps.
 */
package de.ralmevia.bluespot.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.ProgressDialogHelper;
import de.ralmevia.bluespot.helper.StringUtils;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;

import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends BluespotActivity implements
        ProgressDialogHelper.DialogDissmisedListener {

    private static final String TAG = BrowserActivity.class.getName();
    /**
     * Created in onCreate and used by GetCityListAsyncTask to fetch cities.
     */
    protected DataHandlerOnlineBase dataHandler;
    private String contentURL;
    protected List<City> cityList;
    /**
     * Read once in onCreate, while the other extras are reread in onResume.
     */
    private String beaconCity;
    /**
     * Set from the "BROWSER_OPEN_EXTERNAL" extra; when true, http and https links load inside this
     * WebView, otherwise they open through an ACTION_VIEW intent.
     */
    private boolean openLinksInWebview = false;
    /**
     * Cleared again when the city lookup fails, so back then behaves normally.
     */
    private boolean fromNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, which adds FEATURE_NO_TITLE, and before setContentView,
        // since window features must precede any content.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);

        dataHandler = new DataHandlerOnlineBase(this, getBluespotContext());
        setContentView(R.layout.activity_browser);
        // Stays up until the chrome client sees progress 100 or onPause hides it.
        getBluespotContext().getProgressDialogHelper()
                .showProgressDialog(false);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(8);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Log.d(TAG, "Current load progress=" + progress);
                // Load progress runs from 0 to 100; the dialog closes only on a finished load.
                if (progress >= 100) {
                    getBluespotContext().getProgressDialogHelper().hideProgressDialog(
                            BrowserActivity.this);
                }
            }
        });
        Bundle args = getIntent().getExtras();
        beaconCity = args.getString("BEACON_CITY");
        webView.setWebViewClient(new BluespotWebViewClient());

        setupHeaderbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume; a body takes precedence over a URL, so with both given only the
        // body is shown.
        Bundle args = getIntent().getExtras();
        contentURL = args.getString("BROWSER_URL");
        String contentBody = args.getString("BROWSER_BODY");
        openLinksInWebview = args.getBoolean("BROWSER_OPEN_EXTERNAL");
        fromNotification = args.getBoolean("TRIGGERED_FROM_SERVICE");
        WebView webView = (WebView) findViewById(R.id.webview);
        if (contentBody != null) {
            // show body as data instead
            contentBody = StringUtils.unicodeLettersToHTMLString(contentBody);
            Log.d(TAG, "Showing content body w/o baseUrl");
            // loadData gets no base URL, so relative links in the body have nothing to resolve
            // against.
            webView.loadData(contentBody, "text/html", "UTF-8");
        } else if (contentURL != null) {
            // Both must hold: opened from the service and given a beacon city. The URL is then
            // loaded only after the city fetch finishes in onPostExecute.
            if (fromNotification && beaconCity != null) {
                new GetCityListAsyncTask().execute();
            } else {
                webView.loadUrl(contentURL);
            }
        } else {
            Log.d(TAG, "Neither url nor data given. Aborting.");
            // With neither a body nor a URL, the screen closes at once.
            finish();
        }
    }

    @Override
    public void OnDialogDissmised() {
        finish();
    }

    /**
     * This method sets up the headerbar with its title and icon
     */
    private void setupHeaderbar() {
        BluespotHeaderbar headerbar = (BluespotHeaderbar) findViewById(R.id.headerbar);

        // Stays null when the "ICON" extra is missing or cannot be read as a Bitmap; that failure
        // is only logged.
        BitmapDrawable icon = null;
        // get icon from intent extra
        try {
            Bitmap iconBitmap = getIntent().getExtras().getParcelable("ICON");
            icon = iconBitmap == null ? null : new BitmapDrawable(getResources(), iconBitmap);
        } catch (Exception e) {
            Log.e(TAG, "Could not get icon from intent");
        }

        String title = getIntent().getExtras().getString("BROWSER_TITLE");
        // get IS_SMART to know if smart category
        boolean isSmart = getIntent().getExtras().getBoolean("IS_SMART_CATEGORY");
        if (title != null) {
            headerbar.setTitle(title);
        }

        // if we have a smart category, switch headerbar colors
        if (isSmart) {
            headerbar.setUseBlueBackground(false);
            headerbar.setUseYellowIcons(true);
        }

        if (icon != null) {
            Log.d(TAG, "Adding icon from Intent to HeaderBar");
            // Sets the drawable's density to the display's, so the icon is scaled for this screen.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            icon.setTargetDensity(dm);
            headerbar.setIconImage(icon);
        } else {
            Log.d(TAG, "icon is null, won't show it.");
        }

    }

    @Override
    protected String getGAScreenName() {
        // For example, the title "Parking" gives "infos/Parking"; a missing title gives
        // "infos/null", because %s prints null as that word.
        return String.format(
                "infos/%1$s",
                getIntent().getExtras().getString("BROWSER_TITLE"));
    }

    private class BluespotWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

            // Only shows a toast; the page stays as the WebView left it.
            Toast.makeText(BrowserActivity.this, "Error: " + description,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The prefix checks are case-sensitive. Returning true stops the WebView from loading
            // the URL itself.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                if (openLinksInWebview) {
                    view.loadUrl(url);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            } else if (url.startsWith("mailto:")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } else {
                // Any other scheme gets the WebViewClient's default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // A screen opened from a notification has no caller to return to, so back goes to
        // WifiActivity and closes this screen.
        if (fromNotification && beaconCity != null) {
            IntentHelper.gotoIntent(this, getBluespotContext(), WifiActivity.class);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Gets a city from the list of available cities according to the given city name.
     *
     * @param cityList The list of cities. Must not be {@code null}.
     * @param cityName The name of the city.
     * @return The city if found, {@code null} otherwise.
     */
    public City getSelectedCity(List<City> cityList, String cityName) {
        // Exact, case-sensitive match, and the first match wins. A null cityName matches nothing, so
        // the result is null.
        City selectedCity = null;
        for (City city : cityList) {
            if (city.name.equals(cityName)) {
                selectedCity = city;
                break;
            }
        }
        return selectedCity;
    }

    /**
     * Fetches cities in the background, then selects the beacon city and loads the URL on the UI
     * thread.
     */
    public class GetCityListAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Forces a fetch from the web instead of stored data for this one call, then
                // resets the flag.
                dataHandler.setForceUpdateFromWeb(true);
                cityList = dataHandler.getCities(true);
                dataHandler.setForceUpdateFromWeb(false);
                return true;
            } catch (Exception e) {
                // The Boolean result is not read; onPostExecute decides only from cityList.
                Log.d(TAG, e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            WebView webView = (WebView) findViewById(R.id.webview);
            // With no cities, notification handling is turned off and the URL is loaded anyway, so
            // the page still shows.
            if (cityList == null || cityList.isEmpty()) {
                // Could not retrieve city data, deactivate loading from
                // notification again
                fromNotification = false;
                webView.loadUrl(contentURL);
            } else {
                BluespotApp application = (BluespotApp) getApplication();
                application.setCityList(cityList);
                // Stores the fetch time in milliseconds, so other screens see the cache as fresh.
                application.setLastCityListUpdate(System.currentTimeMillis());
                City selectedCity = getSelectedCity(cityList, beaconCity);
                // No city matched the beacon city name, so back falls back to normal handling.
                if (selectedCity == null) {
                    fromNotification = false;
                }
                // Set even when null, which replaces any earlier selection.
                getBluespotContext().setSelectedCity(selectedCity);
                webView.loadUrl(contentURL);
            }
        }

    }

}
