/*
 * Supplies the legal texts and the hotspot database. The privacy policy and the terms are read
 * from bundled HTML assets in English and German and wrapped in a TextVersionResponse. The hotspot
 * list is fetched over HTTP from the configured center backend. Before the network call,
 * validateToken keeps one AuthToken in memory and refreshes it through the inherited requestToken;
 * the token is then sent in the X-AccessToken header. I/O failures on either path are logged and
 * rethrown as JsonException, while HTTP error statuses are returned as a FaultResponse.
 */
package de.ralmevia.bluespot.wifi.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import de.ralmevia.bluespot.BuildConfig;
import de.ralmevia.bluespot.wifi.entities.AuthToken;
import de.ralmevia.bluespot.wifi.entities.FaultResponse;
import de.ralmevia.bluespot.wifi.entities.ResponseInterface;
import de.ralmevia.bluespot.wifi.entities.TextVersionResponse;
import de.ralmevia.bluespot.wifi.exception.JsonException;
import de.ralmevia.bluespot.wifi.models.Hotspot;
import de.ralmevia.bluespot.wifi.models.Hotspots;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class implements the request in order to get the public methods, like Terms and Privacy
 * policies, but also the hotspots database.
 * 
 */
public class CenterBackend extends BaseBackend implements ICenterBackend {

    private static final String LOG_TAG = CenterBackend.class.getSimpleName();

    // General data for building the Url.
    private static final String BASE_URL = BuildConfig.WIFI_CENTER_BACKEND;
    /**
     * Added with addPathSegment, so it carries no slash.
     */
    private static final String HOTSPOT_DB_SUFFIX = "locations";
    @SuppressWarnings("unused")
    private static final String TERMS_SUFFIX = "/captiveportals/%s/terms/%s";

    private final Context mContext;

    // Keep the token in memory
    private AuthToken authToken;

    /**
     * @param context of the activity
     */
    public CenterBackend(Context context) {
        super(context);
        mContext = context;
    }

    /*
     * (non-Javadoc)
     * @see de.ralmevia.bluespot.wifi.backend.ICenterBackend#getPrivacyPolicy()
     */
    public ResponseInterface getPrivacyPolicy() throws JsonException {
        // Both language versions are read on every call. If either asset fails to read, the call
        // ends with a JsonException and no partial response is returned.
        try {
            String sourceEn = readHtmlFile("html/dataprivacy.html");
            String sourceDe = readHtmlFile("html-de/dataprivacy.html");
            return new TextVersionResponse(sourceEn, sourceDe);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Getting terms failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    /*
     * (non-Javadoc)
     * @see de.ralmevia.bluespot.wifi.backend.ICenterBackend#getTerms(java.lang.String, java.lang.String)
     */
    public ResponseInterface getTerms(String locationId, String language) throws JsonException {
        // Follows the same pattern as getPrivacyPolicy but reads the tac.html assets. An
        // IOException from either file becomes a JsonException.
        try {
            String sourceEn = readHtmlFile("html/tac.html");
            String sourceDe = readHtmlFile("html-de/tac.html");
            return new TextVersionResponse(sourceEn, sourceDe);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Getting terms failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    public ResponseInterface getHotspotDatabase() throws JsonException {
        // Must run before the request is built, because authToken is read for the header and is
        // only guaranteed non-null after this call.
        validateToken();

        ResponseInterface ri;
        // @formatter:off
        HttpUrl hotspotsUrl = HttpUrl.parse(BASE_URL).newBuilder()
               .addPathSegment(HOTSPOT_DB_SUFFIX)
               .addQueryParameter("encoding", "utf8")
               .build();
        // @formatter:on
        Request request = new Request.Builder().url(hotspotsUrl).addHeader("X-AccessToken", authToken.getAccessToken()).build();
        try {
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // The anonymous TypeToken subclass keeps the generic element type that erasure
                // would otherwise lose, so Gson builds Hotspot objects rather than generic maps.
                Type type = new TypeToken<Collection<Hotspot>>() {
                }.getType();
                Collection<Hotspot> hotspots = mGson.fromJson(response.body().string(), type);
                ri = new Hotspots(hotspots);
            } else {
                // A non-success status is not an exception here; the status code, body text and
                // message are returned for the caller to inspect.
                ri = new FaultResponse(response.code(), response.body().string(), response.message());
            }
            return ri;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Getting hotspots failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    /**
     * Validate the token. Create a new token if necessary and store it in memory.
     */
    // Same logic as in the network backend
    private void validateToken() {
        // Check if we have a valid token in our memory
        if (authToken == null || !authToken.isValid()) {
            // Load a new token from portal server

            authToken = requestToken(BASE_URL);

        }
        // If the token request yields null, an empty AuthToken is stored so that getAccessToken
        // has an object to call. Once this method returns, authToken is never null.
        if (authToken == null) {
            authToken = new AuthToken();
        }
    }

    private String readHtmlFile(String path) throws IOException {
        InputStream is = mContext.getAssets().open(path);

        // The buffer is sized from available() and filled with a single read. The bytes are then
        // decoded with the platform default charset.
        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        return new String(buffer);
    }

}
