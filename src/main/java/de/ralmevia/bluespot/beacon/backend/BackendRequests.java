package de.ralmevia.bluespot.beacon.backend;

import android.util.Log;

import com.google.gson.Gson;

import de.ralmevia.bluespot.BuildConfig;
import de.ralmevia.bluespot.beacon.pojo.BeaconPojo;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Class to send get requests to the backend (SmartLink)
 *
 */
public class BackendRequests {

    public static final String TAG = BackendRequests.class.getCanonicalName();

    private static final String serverAddress = BuildConfig.BEACON_BACKEND;

    private static final String allBeaconsSuffix = "/beacons";
    private static final String beaconInfoSuffix = "/beacon";

    private static final String metadataSuffix = "/metadata";

    private static final int statusCodeOk = 200;


    /**
     * Blocking network call, so it must run off the main thread. Any exception or a status other
     * than 200 leaves the response empty, so an error body is never handed to Gson.
     */
    public static BeaconPojo[] getListOfBeacons(String authorizationHeader) {
        Log.d(TAG, "Getting list of beacons");
        String response = "";
        try {
            HttpClient client = new DefaultHttpClient();
            //*************Creating client and point to specific url******************
            String getURL = serverAddress + allBeaconsSuffix;
            HttpGet get = new HttpGet(getURL);
            //*************Setting authorization header*************
            get.setHeader("Authorization", authorizationHeader);
            //*****Executing GET call
            HttpResponse responseGet = client.execute(get);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null && responseGet.getStatusLine().getStatusCode() == statusCodeOk) {
                //Get the response
                response = EntityUtils.toString(resEntityGet);
                Log.d("GET response: ", response);
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gson returns null for an empty string, so callers get null when the request failed, the
        // status was not 200 or the body was empty.
        return new Gson().fromJson(response, BeaconPojo[].class);
    }

    /**
     * @param major
     * @param minor
     * @param metadata flag indicating if metadata information is needed
     * @return Specific Beacon specified by major and minor according to Json
     * or null if the backend does not answer with status 200
     */
    public static BeaconPojo getSpecificBeacon(String major, String minor, boolean metadata, String authorizationHeader) {
        Log.d(TAG, "Getting beacon with major: " + major + " and minor: " + minor);
        String response = "";
        // Stays -1 when execute throws, so the status check below fails and null is returned.
        int statusCode = -1;
        try {
            HttpClient client = new DefaultHttpClient();
            //*************Creating client and point to specific url******************
            String getURL = serverAddress + beaconInfoSuffix + "/" + major + "-" + minor;
            if (metadata) {
                getURL += metadataSuffix;
            }
            HttpGet get = new HttpGet(getURL);
            //*************Setting authorization header*************
            get.setHeader("Authorization", authorizationHeader);
            //*****Executing GET call
            HttpResponse responseGet = client.execute(get);
            HttpEntity resEntityGet = responseGet.getEntity();
            // The status is read before the body so that a non-200 answer is recognised even if
            // the body cannot be read.
            statusCode = responseGet.getStatusLine().getStatusCode();
            if (resEntityGet != null) {
                //Get the response
                response = EntityUtils.toString(resEntityGet);
                Log.d("GET response: ", response);
            }
            client.getConnectionManager().shutdown();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        BeaconPojo beaconPojo = null;
        // A body is parsed only on status 200; on any other status, or on failure, null is
        // returned.
        if (statusCode == statusCodeOk) {
            beaconPojo = new Gson().fromJson(response, BeaconPojo.class);
        }

        return beaconPojo;
    }

    /**
     * Returns the raw body of the root path, or an empty string when there is no entity or the
     * request throws.
     */
    public static String getBackendVersion(String authorizationHeader) {
        Log.d(TAG, "Getting backend version");
        String response = "";
        try {
            HttpClient client = new DefaultHttpClient();
            //*************Creating client and point to specific url******************
            String getURL = serverAddress + "/";
            HttpGet get = new HttpGet(getURL);
            //*************Setting authorization header*************
            get.setHeader("Authorization", authorizationHeader);
            //*****Executing GET call
            HttpResponse responseGet = client.execute(get);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {
                //Get the response
                response = EntityUtils.toString(resEntityGet);
                Log.d("GET response: ", response);
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

}
