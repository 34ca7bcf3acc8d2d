/*
 * Performs the user-account calls against the network backend: registration, login, logout, user
 * details, the password-reset flows, and resolving the current location id. Every account method
 * follows the same order. First validateToken makes sure an in-memory AuthToken exists. Next the
 * path is built from BASE_URL and a suffix, and the request object is serialised to JSON with the
 * inherited Gson. The call then runs synchronously on the inherited OkHttp client with the token
 * in the X-AccessToken header. A success is mapped to a typed response or to a body-less
 * DefaultResponse or LoginResponse. Any other status becomes a FaultResponse, and an IOException
 * is logged and rethrown as JsonException. getLocationId is the exception: it uses no token and
 * returns plain text.
 */
package de.ralmevia.bluespot.wifi.backend;

import android.content.Context;
import android.util.Log;

import de.ralmevia.bluespot.BuildConfig;
import de.ralmevia.bluespot.wifi.entities.AuthToken;
import de.ralmevia.bluespot.wifi.entities.DefaultResponse;
import de.ralmevia.bluespot.wifi.entities.FaultResponse;
import de.ralmevia.bluespot.wifi.entities.LoginRequest;
import de.ralmevia.bluespot.wifi.entities.LoginResponse;
import de.ralmevia.bluespot.wifi.entities.LogoutRequest;
import de.ralmevia.bluespot.wifi.entities.RegisterRequest;
import de.ralmevia.bluespot.wifi.entities.RegisterResponse;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordRequest;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordTokenRequest;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordTokenResponse;
import de.ralmevia.bluespot.wifi.entities.ResponseInterface;
import de.ralmevia.bluespot.wifi.entities.SendPasswordResetEmailRequest;
import de.ralmevia.bluespot.wifi.entities.UserResponse;
import de.ralmevia.bluespot.wifi.exception.JsonException;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Relies on mHttpClient, mGson, JSON and requestToken inherited from BaseBackend.
 */
public class NetworkBackend extends BaseBackend implements INetworkBackend {

    private static final String LOG_TAG = NetworkBackend.class.getSimpleName();

    // General data for building the Url.
    private static final String BASE_URL = BuildConfig.WIFI_NETWORK_BACKEND;
    /**
     * Except for GET_USER_DETAILS_SUFFIX, these suffixes are appended to BASE_URL as plain
     * strings, which is why they start with a slash. The %s slots take the user id, and the reset
     * path also takes the token.
     */
    private static final String REGISTER_USER_SUFFIX = "/users/";
    private static final String LOGIN_USER_SUFFIX = "/users/%s/login/";
    private static final String LOGOUT_USER_SUFFIX = "/users/%s/logout/";
    /**
     * This suffix has no leading slash because getUserDetails passes it to addPathSegments, which
     * splits it on slashes into separate segments.
     */
    private static final String GET_USER_DETAILS_SUFFIX = "users/%s";
    private static final String RESET_PASSWORD_TOKEN_SUFFIX = "/users/%s/passwordresetbyqa/";
    private static final String RESET_PASSWORD_SUFFIX = "/users/%s/passwordreset/%s/";
    private static final String RESET_PASSWORD_EMAIL_SUFFIX = "/users/%s/passwordresetbymail/";

    // Keep the token in memory
    private AuthToken authToken;

    /**
     * @param context of the activity
     */
    public NetworkBackend(Context context) {
        super(context);
    }

    /**
     * Register a new user to this portal
     * 
     * @param registerRequest mandatory information
     * @return the reply from the server
     * @throws JsonException if no data were returned.
     */
    public ResponseInterface createUser(RegisterRequest registerRequest) throws JsonException {

        // Ensures authToken is non-null before it is read for the X-AccessToken header.
        validateToken();

        String url = BASE_URL + REGISTER_USER_SUFFIX;

        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(registerRequest));

        Request request = new Request.Builder().url(url).post(requestBody).addHeader("X-AccessToken", authToken.getAccessToken()).build();

        ResponseInterface ri;
        try {
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // A success body is parsed into a RegisterResponse. Any other status produces a
                // FaultResponse with the code, body and message.
                ri = mGson.fromJson(response.body().string(), RegisterResponse.class);
            } else {
                ri = new FaultResponse(response.code(), response.body().string(), response.message());
            }
            return ri;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Registering a user failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    /**
     * Log a user in to the user portal
     * 
     * @param loginRequest detailed information
     * @param userId previously recieved userId
     * @return the reply from the server
     * @throws JsonException if no data were returned.
     */
    public ResponseInterface login(LoginRequest loginRequest, String userId) throws JsonException {
        validateToken();

        // For example, user id "42" gives BASE_URL + "/users/42/login/".
        String url = BASE_URL + String.format(LOGIN_USER_SUFFIX, userId);

        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(loginRequest));

        Request request = new Request.Builder().url(url).post(requestBody).addHeader("X-AccessToken", authToken.getAccessToken()).build();

        ResponseInterface ri;
        try {
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // We only check for the header and thus do not take the body into account.
                ri = new LoginResponse();
                // Closing the unread response releases its connection. In the error branch,
                // reading the body with string() releases it instead.
                response.close();
            } else {
                ri = new FaultResponse(response.code(), response.body().string(), response.message());
            }
            return ri;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Logging in failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    /**
     * Log a user out of the user portal
     * 
     * @param logoutRequest detailed information
     * @param userId previously recieved userId
     * @return the reply from the server
     * @throws JsonException if no data were returned.
     */
    public ResponseInterface logout(LogoutRequest logoutRequest, String userId) throws JsonException {
        validateToken();

        // Follows the same flow as login, except that a success maps to a plain DefaultResponse.
        String url = BASE_URL + String.format(LOGOUT_USER_SUFFIX, userId);

        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(logoutRequest));

        Request request = new Request.Builder().url(url).post(requestBody).addHeader("X-AccessToken", authToken.getAccessToken()).build();

        ResponseInterface ri;
        try {
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // We only check for the header and thus do not take the body into account.
                ri = new DefaultResponse();
                response.close();
            } else {
                ri = new FaultResponse(response.code(), response.body().string(), response.message());
            }
            return ri;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Logging out failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    public ResponseInterface getUserDetails(String uId, String locale) throws JsonException {
        validateToken();

        // @formatter:off
        HttpUrl getUserDetailsUrl = HttpUrl.parse(BASE_URL).newBuilder()
                .addPathSegments(String.format(GET_USER_DETAILS_SUFFIX, uId))
                .addQueryParameter("encoding", "utf8")
                .build();
        // @formatter:on

        if (!locale.equals("de")) {
            // Only "de" is passed through unchanged. Every other value becomes "en", including
            // "DE" because equals is case-sensitive. locale must not be null.
            locale = "en";
        }

        // Accept-Language selects the language of the server's reply and is sent alongside the
        // usual token header.
        Request request = new Request.Builder().url(getUserDetailsUrl)
                .addHeader("X-AccessToken", authToken.getAccessToken())
                .addHeader("Accept-Language", locale)
                .build();

        ResponseInterface ri;
        try {
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                ri = mGson.fromJson(response.body().string(), UserResponse.class);
            } else {
                ri = new FaultResponse(response.code(), response.body().string(), response.message());
            }
            return ri;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Get user details failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    public ResponseInterface getResetPasswordToken(ResetPasswordTokenRequest rptRequest, String userId) throws JsonException {
        validateToken();

        // A success body is parsed into a ResetPasswordTokenResponse. A failure follows the same
        // FaultResponse path as the other calls.
        String url = BASE_URL + String.format(RESET_PASSWORD_TOKEN_SUFFIX, userId);

        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(rptRequest));

        Request request = new Request.Builder().url(url).addHeader("X-AccessToken", authToken.getAccessToken()).post(requestBody).build();

        ResponseInterface ri;
        try {
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                ri = mGson.fromJson(response.body().string(), ResetPasswordTokenResponse.class);
            } else {
                ri = new FaultResponse(response.code(), response.body().string(), response.message());
            }
            return ri;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Getting reset password token failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    public ResponseInterface resetPassword(ResetPasswordRequest rpRequest, String token, String userId) throws JsonException {
        validateToken();

        // The format string takes userId first and then token; for example, "42" and "t1" give
        // "/users/42/passwordreset/t1/".
        String url = BASE_URL + String.format(RESET_PASSWORD_SUFFIX, userId, token);

        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(rpRequest));

        Request request = new Request.Builder().url(url).addHeader("X-AccessToken", authToken.getAccessToken()).post(requestBody).build();

        ResponseInterface ri;
        try {
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // We only check for the header and thus do not take the body into account.
                ri = new DefaultResponse();
                response.close();
            } else {
                ri = new FaultResponse(response.code(), response.body().string(), response.message());
            }
            return ri;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Resetting password failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    public ResponseInterface sendPasswordResetEmail(String userId, SendPasswordResetEmailRequest rpeRequest) throws JsonException {
        validateToken();

        // As with resetPassword, a success carries no data and is mapped to DefaultResponse.
        String url = BASE_URL + String.format(RESET_PASSWORD_EMAIL_SUFFIX, userId);

        RequestBody requestBody = RequestBody.create(JSON, mGson.toJson(rpeRequest));

        Request request = new Request.Builder().url(url).addHeader("X-AccessToken", authToken.getAccessToken()).post(requestBody).build();

        ResponseInterface ri;
        try {
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // We only check for the header and thus do not take the body into account.
                ri = new DefaultResponse();
                response.close();
            } else {
                ri = new FaultResponse(response.code(), response.body().string(), response.message());
            }
            return ri;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Send password reset email failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    /**
     * Skips validateToken, sends no token header, and calls a separate location backend URL.
     */
    public String getLocationId() throws JsonException {
        // The location ID returns NOT as json, but a single string
        String url = BuildConfig.WIFI_LOCATION_BACKEND;

        Request request = new Request.Builder().url(url).build();
        String responseBody = null;
        try {
            Response response = mHttpClient.newCall(request).execute();
            // Returns the raw body text on success and null for any other status. Callers
            // therefore have to handle null as well as the JsonException thrown on I/O failure.
            if (response.isSuccessful()) {
                responseBody = response.body().string();
            } else {
                response.close();
            }
            return responseBody;

        } catch (IOException e) {
            Log.e(LOG_TAG, "Get location id failed: ", e);
            throw new JsonException("Got a null response");
        }
    }

    /**
     * Validate the token. Create a new token if necessary and keep it in memory.
     */
    private void validateToken() {
        // Check if we have a valid token in our memory
        if (authToken == null || !authToken.isValid()) {

            // requestToken is inherited. A new token is fetched only when none is held or the held
            // token reports itself invalid.
            authToken = requestToken(BASE_URL);

        }
        // Fallback so the header-building code always has an object to read; authToken is never
        // null once this returns.
        if (authToken == null) {
            authToken = new AuthToken();
        }
    }
}
