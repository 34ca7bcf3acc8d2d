package de.ralmevia.bluespot.wifi.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.ralmevia.bluespot.wifi.entities.AuthRequest;
import de.ralmevia.bluespot.wifi.entities.AuthToken;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shared parts of the backends: JSON handling, the HTTP client and fetching an access token.
 * Each backend keeps and validates its own token.
 */
public class BaseBackend {

    private static final String LOG_TAG = BaseBackend.class.getSimpleName();

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Appended to baseUrl, so a base without a trailing slash is expected: "…/portal" becomes
     * "…/portal/token/".
     */
    private static final String TOKEN_SUFFIX = "/token/";

    private final Context context;

    protected final Gson mGson = new Gson();
    protected final OkHttpClient mHttpClient = new OkHttpClient();

    public BaseBackend(Context context) {
        this.context = context;
    }

    /**
     * Asks the server at baseUrl for a new access token.
     *
     * @return the token, or null if none could be obtained
     */
    protected AuthToken requestToken(String baseUrl) {
        // The request body is AuthRequest built from the context, sent as JSON.
        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(new AuthRequest(context)));
        Request request = new Request.Builder().url(baseUrl + TOKEN_SUFFIX).post(requestBody).build();
        try {
            Response response = mHttpClient.newCall(request).execute();
            // Closing the unread response frees its connection. Callers get null instead of an
            // exception.
            if (!response.isSuccessful()) {
                Log.e(LOG_TAG, "Requesting a token failed: " + response.code() + " " + response.message());
                response.close();
                return null;
            }
            // string() reads and closes the body. An empty body makes Gson return null, which also
            // reads as no token.
            return mGson.fromJson(response.body().string(), AuthToken.class);
        } catch (IOException | JsonSyntaxException e) {
            Log.e(LOG_TAG, "Requesting a token failed: ", e);
            return null;
        }
    }
}
