/*
 * Loads JSON entities from a web server and turns them into entity objects with Gson, downloads
 * and unpacks offline zip packages for each city, and fetches images through a bitmap cache. The
 * list getters first try a persistent cache. On a miss they call getEntityResponseList, which
 * passes the class and a parameter array to getStreamByClass. That method builds the URL with
 * buildEntityURL and opens it with retrieveStream before Gson parses the reader. All requests
 * share three pieces of instance state: baseURL, set by configure, and the two flags
 * forceUpdateFromWeb and onlyCached. The flags choose the Cache-Control directive for every GET
 * and image request, and configure resets both of them.
 */
package de.ralmevia.bluespot.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.Application;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.BluespotEntity;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.CitySplash;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.entities.Offline;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.helper.Decompress;
import de.ralmevia.bluespot.helper.StorageHelper;
import de.ralmevia.bluespot.helper.StringUtils;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.statics.Constants.HTTP_METHOD;
import de.ralmevia.bluespot.statics.Constants.REMOTE_IMAGE_TYPE;
import de.ralmevia.bluespot.statics.RemoteImageMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;

/**
 * Holds the base URL and the two cache flags. Its protected members (flags, query-type constants,
 * fetch and URL helpers) are open to subclasses.
 */
public class DataHandlerOnlineBase {
    protected static final String TAG = DataHandlerOnlineBase.class.getName();

    /**
     * Query types are passed as the third parameter; buildEntityURL reads them only in the Spot
     * branch.
     */
    protected static final String QUERY_TYPE_PUBLIC_TRANSPORTATION = "public_transportation";
    protected static final String QUERY_TYPE_CATEGORIES = "categories";
    /**
     * Both timeouts are in milliseconds: 10 s to connect and 15 s to read. They apply to the
     * connections opened by both retrieveStream variants.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * 24 * 60 * 60 = 86400 seconds, one day. It is sent as max-stale, so a cached response up to a
     * day past its expiry is still accepted.
     */
    protected static final int MAX_STALE_TIME = 24 * 60 * 60;

    private final BluespotContext bluespotContext;
    private final Context context;
    /**
     * Filled by downloadImage with raw image bytes keyed by the URL string, and read back as
     * bitmaps on later calls.
     */
    private final ImageCache imageCache;

    /**
     * Supplies the scheme, host and path prefix for every entity URL. Entity paths are appended
     * straight to its path, so a base path of "/api/" plus "cities.json" gives "/api/cities.json".
     */
    private String baseURL;

    /**
     * When true, the persistent caches and the image cache are skipped and GETs send max-age=0. It
     * takes precedence over onlyCached everywhere.
     */
    protected boolean forceUpdateFromWeb;
    /**
     * When true, GETs and image requests send only-if-cached. The same directive is sent when no
     * network is connected.
     */
    protected boolean onlyCached;

    public DataHandlerOnlineBase(Context context, BluespotContext bluespotContext) {
        this.context = context;
        this.bluespotContext = bluespotContext;
        imageCache = bluespotContext.getImageCache();

        // The default URI comes from the "DATAURI" configuration entry. A failure is only logged,
        // which leaves baseURL null and both flags false.
        try {
            configure(Configuration.get("DATAURI"));
        }
        catch (Exception e) {
            Log.e(TAG, "Could not configure datahandler with default config.", e);
        }
    }

    /**
     * Reconfiguring also clears both cache flags.
     */
    public void configure(String uri) {
        // Both flags are cleared, so a caller that needs forced or cache-only mode must set it
        // again after reconfiguring.
        baseURL = uri;
        forceUpdateFromWeb = false;
        onlyCached = false;
    }

    /**
     * Checks if network connection (mobile or wifi) is available
     * 
     * @return true if one of the network types is available otherwise false
     */
    public boolean haveNetworkConnection() {
        // Walks every NetworkInfo the ConnectivityManager reports. The result is true as soon as
        // any network typed WIFI or MOBILE is connected; network types with other names do not
        // count.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo[] = cm.getAllNetworkInfo();
        for (final NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public List<City> getCities(boolean getFromCacheIfNetworkUpdateFails) {
        List<City> result = null;

        // The persistent cache is read first unless a web update is forced. The current
        // connectivity is passed to the cache lookup.
        if (!forceUpdateFromWeb) {
            result = PersistentStorageHandler.getCachedCityList(context, haveNetworkConnection());
        }

        // An empty cached list is treated the same as a missing one and triggers the web fetch.
        if ((result == null) || result.isEmpty()) {
            if (forceUpdateFromWeb) {
                Log.d(TAG, "CityList won't be loaded from cache since forceUpdate=true.");
            }
            else {
                Log.w(TAG, "CityList couldn't be loaded from cache.");
            }

            // Gson cannot get the element type from a class literal, so an anonymous TypeToken
            // subclass captures List<City> for it.
            Type listType = new TypeToken<List<City>>() {}.getType();
            try {
                // Any exception is only logged, so the cache fallback below can still run with a
                // null result.
                result = getEntityResponseList(City.class, listType);
            }
            catch (Exception e) {
                Log.d(TAG, "got an exception fetching data: " + e.getMessage());
            }

            if (result == null)
                Log.d(TAG, "city list is null");
            else
                Log.d(TAG, "city list: " + result.size());

            // Falls back to the cache only when the caller asked for it and the fetch returned
            // nothing. With forceUpdateFromWeb set and a failed fetch, the cached list is still
            // returned if the flag is true.
            if (getFromCacheIfNetworkUpdateFails && ((result == null) || result.isEmpty())) {
                Log.d(TAG, "Network fetch failed, loading from cache");
                result = PersistentStorageHandler.getCachedCityList(context, haveNetworkConnection());
            }
            else {
                Log.d(TAG, "Not loading from cache");
            }

            // The save runs on every path through this branch. Whatever result holds is written,
            // whether that is the fresh list, the list just re-read from cache, or null.
            if (PersistentStorageHandler.saveCachedCityList(context, result)) {
                Log.d(TAG, "CityList could be cached successfully.");
            }
            else {
                Log.w(TAG, "CityList could not be cached!");
            }
        }
        else {
            Log.d(TAG, "CityList successfully loaded from cache.");
        }
        return result;
    }

    /**
     * Unlike getCities, there is no cache fallback here. A web failure or an empty web list
     * returns null, and only a non-empty list is saved.
     */
    public List<InfoPage> getInfoPages(boolean getFromCacheIfNetworkUpdateFails) {
        List<InfoPage> result = null;

        if (!forceUpdateFromWeb) {
            result = PersistentStorageHandler.getCachedInfoPageList(context, haveNetworkConnection());
        }

        if ((result == null) || result.isEmpty()) {
            if (forceUpdateFromWeb) {
                Log.d(TAG, "InfoPageList won't be loaded from cache since forceUpdate=true.");
            }
            else {
                Log.w(TAG, "InfoPageList couldn't be loaded from cache.");
            }

            try {
                Type type = new TypeToken<List<InfoPage>>() {}.getType();
                result = getEntityResponseList(InfoPage.class, type);
            }
            catch (Exception e) {
                Log.e(TAG, "Could not load info pages from web [Exception=" + e.getClass().getSimpleName() + "]");
                return null;
            }

            if ((result != null) && !result.isEmpty()) {
                if (PersistentStorageHandler.saveCachedInfoPageList(context, result)) {
                    Log.d(TAG, "InfoPageList could be cached successfully.");
                }
                else {
                    Log.w(TAG, "InfoPageList could not be cached!");
                }
            }
            else {
                Log.e(TAG, "Loaded info pages are invalid.");
                return null;
            }
        }
        else {
            Log.d(TAG, "InfoPageList successfully loaded from cache.");
            // Offline bodies are filled in only for pages read from the cache, and only for pages
            // whose body is null and whose id has a raw resource in INFO_PAGES_OFFLINE.
            for (InfoPage infoPage : result) {
                if ((infoPage.body == null) && Constants.INFO_PAGES_OFFLINE.containsKey(infoPage.id)) {
                    // use offline version
                    try {
                        InputStream offlineHtml = context.getResources().openRawResource(Constants.INFO_PAGES_OFFLINE.get(infoPage.id)
                                .intValue());
                        // The "\\A" delimiter matches only at the start of input, so the whole
                        // resource comes back as one token. An empty resource yields "". Any
                        // failure leaves the body null.
                        Scanner scanner = new Scanner(offlineHtml).useDelimiter("\\A");
                        @SuppressWarnings("resource")
                        String offlineBody = scanner.hasNext() ? scanner.next() : "";
                        infoPage.body = offlineBody;
                    }
                    catch (Exception e) {

                    }
                }
            }
        }
        return result;
    }

    protected <T extends BluespotEntity> List<T> getEntityResponseList(Class<T> clazz, Type responseEntityList) {
        // An id of 0 means absent; the four-argument overload turns it into a null URL parameter.
        return getEntityResponseList(clazz, responseEntityList, 0);
    }

    protected <T extends BluespotEntity> List<T> getEntityResponseList(Class<T> clazz, Type responseEntityList,
            long parentEntityID) {
        return getEntityResponseList(clazz, responseEntityList, parentEntityID, 0);
    }

    private <T extends BluespotEntity> List<T> getEntityResponseList(Class<T> clazz, Type responseEntityList,
            long parentEntityID, long entityID) {
        return getEntityResponseList(clazz, responseEntityList, parentEntityID, entityID, null, null);
    }

    protected <T extends BluespotEntity> List<T> getEntityResponseList(Class<T> clazz, Type responseEntityList,
            long parentEntityID, long entityID, String queryType, String additionalQuery) {
        // The array positions are parent id, entity id, query type and additional query;
        // buildEntityURL reads them per class. Once the stream has been obtained, a null reader
        // from a failed request or a parse error ends in one of the catches, and null is returned.
        Gson gson = new Gson();
        Reader stream = getStreamByClass(clazz, new String[] { parentEntityID == 0 ? null : String.valueOf(parentEntityID),
                entityID == 0 ? null : String.valueOf(entityID), queryType, additionalQuery });
        try {
            List<T> responseList = gson.fromJson(stream, responseEntityList);
            Log.d(TAG, "Sucessfully parsed class " + responseList);
            return responseList;
        }
        catch (IllegalStateException ex) {
            Log.e(TAG, "Could not parse JSON ", ex);
        }
        catch (NullPointerException ex) {
            Log.e(TAG, "Error while handling stream", ex);
        }
        catch (JsonSyntaxException ex) {
            Log.e(TAG, "Error while handling json stream", ex);
        }
        catch (Exception ex) {
            Log.e(TAG, "Error while handling stream", ex);
        }
        return null;
    }

    protected <T extends BluespotEntity> T getEntityResponse(Class<T> clazz, long parentEntityID) {
        return getEntityResponse(clazz, parentEntityID, 0);
    }

    protected <T extends BluespotEntity> T getEntityResponse(Class<T> clazz, long parentEntityID, long entityID) {
        // Sends only the two id parameters and parses one object instead of a list. Only the three
        // listed exception types are caught here; any other exception reaches the caller.
        T result = null;
        Gson gson = new Gson();
        Reader stream;

        stream = getStreamByClass(clazz, new String[] { parentEntityID == 0 ? null : String.valueOf(parentEntityID),
                entityID == 0 ? null : String.valueOf(entityID) });

        try {
            result = gson.fromJson(stream, clazz);
            Log.d(TAG, "Sucessfully parsed class " + result);
        }
        catch (IllegalStateException ex) {
            Log.e(TAG, "Could not parse JSON ", ex);
        }
        catch (NullPointerException ex) {
            Log.e(TAG, "Error while handling stream", ex);
        }
        catch (JsonSyntaxException ex) {
            Log.e(TAG, "Error while handling json stream", ex);
        }
        return result;
    }

    private Reader getStreamByClass(Class<?> clazz, String[] params) {
        // Entity reads use GET with no body.
        return getStreamByClass(clazz, params, HTTP_METHOD.GET, null);
    }

    /**
     * Returns null without any request if the base URL is malformed or a NullPointerException
     * occurs while the URL is built. Otherwise the result is whatever retrieveStream returns.
     */
    protected Reader getStreamByClass(Class<?> clazz, String[] params, HTTP_METHOD method, Properties postParams) {
        Reader stream = null;
        URI url = null;
        try {
            url = buildEntityURL(clazz, params);
        }
        catch (MalformedURLException ex) {
            Log.e(TAG, "Could not build url for class " + clazz.getSimpleName(), ex);
            return stream;
        }
        catch (NullPointerException ex) {
            Log.e(TAG, "Error while handling stream", ex);
            return stream;
        }

        stream = retrieveStream(url, method, postParams);
        return stream;
    }

    /**
     * Raw byte variant used for the offline package download. It bypasses the HTTP cache and sends
     * no Cache-Control directive. A not-found response or any IOException gives null.
     */
    protected InputStream retrieveStream(URI urlToRequest) {
        HttpURLConnection con;
        try {
            con = (HttpURLConnection) urlToRequest.toURL().openConnection();

            con.setUseCaches(false);
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);

            Log.d(TAG, "Trying to receive data for URI: " + urlToRequest);

            con.connect();

            try {
                return new BufferedInputStream(con.getInputStream());
            }
            catch (FileNotFoundException ex) {
                Log.e(TAG, "File not found. Wrong URL?", ex);
                return null;
            }

        }
        catch (SocketTimeoutException ex) {
            Log.e(TAG, "Error for URL " + urlToRequest, ex);
        }
        catch (IOException ex) {
            Log.w(TAG, "Error for URL " + urlToRequest, ex);
        }
        return null;
    }

    /**
     * Returns a buffered character reader over the response body, or null on any I/O failure.
     */
    private Reader retrieveStream(URI urlToRequest, HTTP_METHOD method, Properties postParams) {
        HttpURLConnection con;
        try {
            // Without a network connection this request's GET goes to the HTTP cache only; the
            // instance's flag stays as the caller set it, so later requests use the network again.
            boolean onlyCached = this.onlyCached || !haveNetworkConnection();

            // openConnection does not connect yet, so method, headers and body settings below
            // still take effect.
            con = (HttpURLConnection) urlToRequest.toURL().openConnection();

            if (HTTP_METHOD.POST.equals(method)) {
                // set cache to false explicitly and preventively
                con.setUseCaches(false);
                // set header to post
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                // write post parameters
                if ((postParams != null) && !postParams.isEmpty()) {
                    // The body is url-encoded form data. Setting the chunk length to the body size
                    // sends it as a single chunk. Writing to the output stream opens the
                    // connection, so the POST body goes out before the connect call below.
                    byte[] postData = preparePOSTData(postParams);
                    con.setChunkedStreamingMode(postData.length);
                    con.getOutputStream().write(postData);

                    Log.d(TAG, "Using DELETE request with cache=false and parameters: " + postParams.toString());
                }
                else {
                    Log.d(TAG, "Using POST request with cache=false and no parameters");
                }
            }
            else if (HTTP_METHOD.DELETE.equals(method)) {
                // set cache to false explicitly and preventively
                con.setUseCaches(false);
                // set header to delete
                con.setRequestMethod("DELETE");
                con.setDoOutput(false);
                con.setDoInput(true);

                Log.d(TAG, "Using DELETE request with cache=false");
            }
            else {
                // set cache to true explicitly and preventively
                con.setUseCaches(true);

                // use cache as preferred
                Log.d(TAG, "Using GET request with cache=true");

                // The directive is chosen by precedence: force gives max-age=0, then cache-only
                // (flag set or offline) gives only-if-cached, otherwise max-stale=86400 accepts
                // responses up to a day stale.
                if (forceUpdateFromWeb) {
                    Log.d(TAG, "Forcing response from web. (max-age=0)");
                    con.addRequestProperty("Cache-Control", "max-age=0");
                }
                else if (onlyCached) {
                    Log.d(TAG, "Forcing response from cache. (only-if-cached)");
                    con.addRequestProperty("Cache-Control", "only-if-cached");
                }
                else {
                    Log.d(TAG, "Setting request to cache max-stale=" + MAX_STALE_TIME);
                    con.addRequestProperty("Cache-Control", "max-stale=" + MAX_STALE_TIME);
                }
            }

            // The timeouts are set for all three methods, after the method-specific setup.
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            Log.d(TAG, "Setting CONNECT_TIMEOUT=" + CONNECT_TIMEOUT + " and READ_TIMEOUT=" + READ_TIMEOUT);

            Log.d(TAG, "Trying to receive data for URI: " + urlToRequest);

            con.connect();

            Reader jsonReader = null;
            try {
                // InputStreamReader without a charset decodes the body with the platform default
                // charset.
                jsonReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            }
            catch (FileNotFoundException ex) {
                // Uses the local onlyCached, so an offline device counts as cache-only here. A
                // cache miss in that state shows the no-connection dialog instead of logging a
                // wrong URL; both cases return null.
                if (onlyCached && !haveNetworkConnection()) {
                    Log.d(TAG, "Could not load cached data.");
                    bluespotContext.getProgressDialogHelper().showNoConnectionDialog();
                }
                else {
                    Log.e(TAG, "File not found. Wrong URL?", ex);
                }

                return null;
            }
            catch (EOFException ex) {

            }

            Log.i(TAG, "Received content [type=" + con.getContentType() + " | size=" + con.getContentLength() + "]");

            return jsonReader;
        }
        catch (SocketTimeoutException ex) {
            // Timeouts are logged as errors and other I/O failures as warnings; both fall through
            // to the null return.
            Log.e(TAG, "Error for URL " + urlToRequest, ex);
        }
        catch (IOException ex) {
            Log.w(TAG, "Error for URL " + urlToRequest, ex);
        }
        return null;
    }

    /**
     * Prepares the POST data in the format "param1=val1&param2=val2".
     * 
     * @param postParams
     *            the properties object containing the POST parameters
     * @return The POST parameters in the format "param1=val1&param2=val2"
     */
    private byte[] preparePOSTData(Properties postParams) {
        // Pairs are joined with "&" in the order the Properties enumeration yields, which need not
        // be insertion order. Names are written as is and values are URL-encoded as UTF-8, so {b=x
        // y} becomes "b=x+y". The final getBytes uses the platform default charset.
        StringBuilder postDataString = new StringBuilder();
        for (Enumeration<String> paramNames = (Enumeration<String>) postParams.propertyNames(); paramNames.hasMoreElements();) {
            String paramName = paramNames.nextElement();
            if (postDataString.length() > 0) {
                postDataString.append("&");
            }
            try {
                postDataString.append(paramName).append("=")
                        .append(URLEncoder.encode(String.valueOf(postParams.get(paramName)), "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Could not encode paramater '" + paramName + "' for POST call", e);
            }
        }

        return postDataString.toString().getBytes();
    }

    /**
     * Maps the entity class to a path under the base path and builds a class-specific query, then
     * always appends uuid and locale. It returns null when a required city id is missing and
     * throws IllegalArgumentException for an unmapped class. For City with base path "/api/", the
     * result has path "/api/cities.json" and query "uuid=<id>&locale=de" or "…&locale=en".
     */
    protected URI buildEntityURL(Class<?> clazz, String[] params) throws IllegalArgumentException, MalformedURLException {
        String path = "";
        StringBuilder sb = new StringBuilder();
        URL url = new URL(baseURL);
        String scheme = url.getProtocol();
        String authority = url.getHost();
        String query = "";

        sb.append(url.getPath());

        if (clazz.equals(City.class)) {
            path = "cities.json";
        }
        else if (clazz.equals(InfoPage.class)) {
            // Without a city id in the first slot the global list is requested; with id 7 the path
            // is "cities/7/info_pages.json".
            if ((params == null) || (params.length <= 0) || (params[0] == null)) {
                path = "info_pages.json";
            }
            else {
                String cityID = params[0];
                path = "cities/" + cityID + "/info_pages.json";
            }
        }
        else if (clazz.equals(CitySplash.class)) {

            // Needs a city id; for example, id 7 gives
            // "cities/7/splash.json?target_group=tourist&uuid=…".
            String cityID = getParam(params, 0);

            if (cityID == null) {
                Log.e(TAG, "Missing parameter cityID");
                return null;
            }

            path = "cities/" + cityID + "/splash.json";
            Log.d(TAG, "Arrived here! -> " + path);
            query = getTargetgroupQuery();
        }
        else if (clazz.equals(Guide.class)) {

            // Slots are city, guide and method. ["7", null] gives "cities/7/guides.json" and ["7",
            // "3"] gives "cities/7/guides/3.json"; a method in slot 2 adds one more path segment.
            String cityID = getParam(params, 0);
            String guideID = getParam(params, 1);
            String method = getParam(params, 2);

            if (cityID == null) {
                Log.e(TAG, "Missing parameter cityID");
                return null;
            }

            if (guideID == null) {
                path = "cities/" + cityID + "/guides.json";
            }
            else {
                if (method == null) {
                    path = "cities/" + cityID + "/guides/" + guideID + ".json";
                }
                else {
                    path = "cities/" + cityID + "/guides/" + guideID + "/" + method + ".json";
                }
            }
            query = getTargetgroupQuery();
        }
        else if (clazz.equals(Spot.class)) {

            String cityID = getParam(params, 0);
            String spotID = getParam(params, 1);
            String method = getParam(params, 2);
            String addQuery = getParam(params, 3);

            if (cityID == null) {
                Log.e(TAG, "Missing parameter cityID");
                return null;
            }

            // With method "categories" the second slot holds a category id instead of a spot id:
            // ["7", "12", "categories"] gives "cities/7/categories/12/pois.json". This match is
            // case-sensitive, while the public-transportation match below ignores case and gives
            // an .html path.
            if (QUERY_TYPE_CATEGORIES.equals(method) && (spotID != null)) {
                String categoryID = spotID;
                path = "cities/" + cityID + "/categories/" + categoryID + "/pois.json";
            }
            else {
                if (spotID == null) {
                    path = "cities/" + cityID + "/pois.json";
                }
                else {
                    if (method == null) {
                        path = "cities/" + cityID + "/pois/" + spotID + ".json";
                    }
                    else if (QUERY_TYPE_PUBLIC_TRANSPORTATION.equalsIgnoreCase(method)) {
                        path = "cities/" + cityID + "/pois/" + spotID + "/" + method + ".html";
                    }
                    else {
                        path = "cities/" + cityID + "/pois/" + spotID + "/" + method + ".json";
                    }
                }
            }
            // getTargetgroupQuery never returns null, so the additional query is always joined
            // with "&", for example "target_group=tourist&" followed by the added text.
            query = getTargetgroupQuery();
            if (addQuery != null) {
                if (query != null) {
                    query += "&";
                }
                query += addQuery;
            }
        }
        else if (Offline.class.equals(clazz)) {
            // The first slot is the offline package id. For id 5 the query starts
            // "id=5&device=iphone2x&target_group=tourist".
            path = "download_offline_version";

            query = "id=" + getParam(params, 0) + "&";
            query += "device=iphone2x&";
            query += getTargetgroupQuery();
        }
        else if (Magazine.class.equals(clazz)) {
            String cityID = getParam(params, 0);
            if (cityID == null) {
                Log.e(TAG, "Missing parameter cityID");
                return null;
            }

            path = "cities/" + cityID + "/magazines.json";
            // query is still empty here, so the += simply makes it "device=iphone2x".
            query += "device=iphone2x";
        }
        else if (Article.class.equals(clazz)) {
            String cityID = getParam(params, 0);
            String articleID = getParam(params, 1);
            String method = getParam(params, 2);

            // Both city and article ids are required; slot 2 becomes the last path segment before
            // ".json".
            if (cityID == null) {
                Log.e(TAG, "Missing parameter cityId");
                return null;
            }
            if (articleID == null) {
                Log.e(TAG, "Missing parameter articleId");
                return null;
            }
            path = "cities/" + cityID + "/articles/" + articleID + "/" + method + ".json";
        }
        else if (Application.class.equals(clazz)) {
            // App listings are requested with platform=android and no city.
            query += "platform=android";
            path = "apps.json";
        }
        else {
            Log.e(TAG, "The given class could not be mapped to any known URL.");
            throw new IllegalArgumentException("The given class could not be mapped to any known URL.");
        }

        sb.append(path);

        // encode / determine base params
        if (query.length() > 0) {
            query += "&";
        }
        // The single-argument URLEncoder.encode uses the platform default charset.
        query += "uuid=" + URLEncoder.encode(Installation.id(context));
        query += "&locale=" + getLocale();

        URI result = null;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component. A URISyntaxException is only logged and leads to a null return.
            result = new URI(scheme, authority, sb.toString(), query, null);
            Log.d(TAG, "Built URL: " + result.toString());
        }
        catch (URISyntaxException e) {
            Log.e(TAG, "URI could not be build", e);
        }

        return result;
    }

    private String getParam(String[] params, int i) {
        // Returns null for a null array, an index past the end, or a null entry: for a two-element
        // array, i = 2 gives null.
        if ((params != null) && (params.length >= (i + 1)) && (params[i] != null)) {
            return params[i];
        }
        return null;
    }

    public static String getLocale() {
        Locale currentLocale = Locale.getDefault();
        String result;
        // Decides by the default locale's country, not its language: a German language setting
        // with country AUT gives "en", while any locale with country DEU gives "de".
        if (currentLocale.getISO3Country().equals("DEU")) {
            result = "de";
        }
        else {
            result = "en";
        }
        return result;
    }

    private String getTargetgroupQuery() {
        return "target_group=" + getTargetgroup();
    }

    private static String getTargetgroup() {
        // Fixed value, shared by the target_group query and getFilesizeKey.
        return "tourist";
    }

    /**
     * Steps run in this order: obtain the zip (downloaded or reused), delete the old offline
     * directory, unzip into it, save the version number, then delete the zip. True is returned
     * only when the unzip succeeds and saveOfflineVersion reports success.
     */
    public boolean installOfflinePackage(City city) {
        boolean result = false;

        if (city == null) {
            Log.e(TAG, "City not set. Aborting installation of offline package.");
        }
        else {

            File zipFile = downloadOfflinePackage(city.id, city.offline);
            if (zipFile != null) {
                StorageHelper sh = new StorageHelper(context, city.id);
                File offlineDirectory = sh.getOfflineDir();
                try {
                    // Existing offline content is removed before unzipping, so the new package
                    // does not mix with old files. A failed unzip therefore leaves the city with
                    // no offline content.
                    StorageHelper.deleteRecursive(offlineDirectory);
                }
                catch (IOException ex) {
                    Log.e(TAG, "Could not delete offline directory.", ex);
                }

                Decompress d = new Decompress(this, city.id, zipFile, offlineDirectory);
                if (d.unzip()) {
                    Log.d(TAG, "OfflinePackage: Unzip successful to " + offlineDirectory);
                    result = sh.saveOfflineVersion(city.offline.versionNumber);
                    if (!zipFile.delete()) {
                        Log.e(TAG, "OfflineFile could not be deleted after unzip.");
                    }
                }
                else {
                    // After a failed unzip the partially filled directory is deleted again, and
                    // the zip file stays in the download folder.
                    Log.e(TAG, "OfflinePackage: Could not unzip package. Aborting");
                    try {
                        StorageHelper.deleteRecursive(offlineDirectory);
                    }
                    catch (IOException ex) {
                        Log.e(TAG, "Could not delete offline directory.", ex);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Stores the package as "<meta.id>.zip" in the city's download folder and returns that file,
     * or null on any failure. An existing non-empty file is reused only when its length matches
     * the size recorded in meta for the current file-size key; otherwise it is deleted and
     * downloaded again.
     */
    private File downloadOfflinePackage(Long id, Offline meta) {
        File result = null;
        byte[] buffer = new byte[1024];

        if ((meta == null) || (meta.id == null)) {
            Log.e(TAG, "Metadata is not complete. Can't download offline package.");
            return result;
        }

        StorageHelper sh = new StorageHelper(context, id);

        File downloadFolder = sh.getDownloadDir();
        if (downloadFolder != null) {
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }
        }
        else {
            Log.e(TAG, "Download folder could not be get. Aborting download.");
            return null;
        }

        String filename = meta.id + ".zip";
        result = new File(downloadFolder, filename);

        // check if zip exists.
        if (result.exists() && (result.length() > 0)) {
            // The key has the form "<locale>_tourist_iphone2x", for example "de_tourist_iphone2x".
            if (meta.fileHasCorrectSize(getFilesizeKey(), result.length())) {
                Log.d(TAG, "OfflineFile seems to be downloaded already. Using that.");
                return result;
            }
            else {
                Log.d(TAG, "OfflineFile exists but file size differs. Deleting and reloading it.");
                if (!result.delete()) {
                    Log.e(TAG, "OfflineFile could not be deleted.");
                }
            }
        }

        Log.d(TAG, "Using download file " + result);
        URI urlToLoad = null;
        try {
            urlToLoad = buildEntityURL(Offline.class, new String[] { meta.id.toString() });
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "Could not generate download url. Aborting.", e);
            return null;
        }

        InputStream in = null;
        FileOutputStream fout = null;

        try {

            // prepare the file for writing
            in = retrieveStream(urlToLoad);
            fout = new FileOutputStream(result);

            int downloadedBytes = 0;

            long lastTime = System.nanoTime();
            int lengthRead = in.read(buffer);
            int maxDownloadBytes = meta.getFileSizeInBytes(getFilesizeKey());

            while (lengthRead != -1) {
                downloadedBytes += buffer.length;

                // Progress is broadcast at most once per 1,000,000,000 ns, which is one second.
                // The current value is capped at the file size, and the maximum sent is twice the
                // file size. For a 10,000,000-byte package, the download alone reports at most
                // 10,000,000 of 20,000,000.
                if (System.nanoTime() - lastTime >= 1000L * 1000L * 1000L) {
                    sendInstallProgress(id, downloadedBytes < maxDownloadBytes ? downloadedBytes : maxDownloadBytes,
                            maxDownloadBytes * 2);
                    lastTime = System.nanoTime();
                }

                fout.write(buffer, 0, lengthRead);
                lengthRead = in.read(buffer);
            }

            in.close();
            fout.close();

        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File " + result.toString() + " not found");
            return null;
        }
        catch (IOException e) {
            Log.e(TAG, "IOException while writing download file.", e);
            return null;
        }
        catch (Exception e) {
            Log.e(TAG, "Exception occured on download.", e);
            return null;
        }
        finally {
            // Closes the streams on the failure paths too; closing them twice does no harm.
            try {
                if (fout != null) fout.close();
                if (in != null) in.close();
            }
            catch (IOException e) {
            }
        }
        // A final existence check guards the returned file even after a write that raised no
        // exception.
        if (result.exists()) {
            Log.d(TAG, "OfflineFile downloaded successfully with "
                    + StringUtils.humanReadableByteCount(result.length(), false) + " to " + result.getAbsolutePath());
        }
        else {
            Log.e(TAG, "OfflineFile was downloaded but could not be found.");
            return null;
        }

        return result;
    }

    /**
     * Sends a local broadcast with action "de.ralmevia.bluespot.INSTALL_UPDATES", type "PROGRESS",
     * the package id and current/max as ARG1/ARG2. LocalBroadcastManager delivers it only inside
     * this app's process. The application context keeps the manager independent of any activity.
     */
    public void sendInstallProgress(Long packageId, int current, int max) {
        Log.d(TAG, "Broadcasting message: install progress " + current + "/" + max);
        Intent intent = new Intent("de.ralmevia.bluespot.INSTALL_UPDATES");

        intent.putExtra("BROADCAST_KEY_TYPE", "PROGRESS");
        intent.putExtra("BROADCAST_KEY_ID", packageId);
        intent.putExtra("BROADCAST_KEY_ARG1", current);
        intent.putExtra("BROADCAST_KEY_ARG2", max);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public String getImageFinalPath(REMOTE_IMAGE_TYPE type, String pathWithTokens) {
        // Delegates token substitution for remote image paths to RemoteImageMapper.
        return RemoteImageMapper.getUrlString(type, pathWithTokens);
    }

    public static String getFilesizeKey() {
        // Selects the size entry in Offline metadata that matches this locale, target group and
        // device variant.
        return getLocale() + "_" + getTargetgroup() + "_iphone2x";
    }

    /**
     * Download image with default configuration
     * 
     * @param url
     *            The url that should be loaded as {@see String}
     * @return The image as {@see BitmapDrawable} or null if it could not be downloaded
     * @throws IOException
     *             An {@see IOException} can be thrown if the image could not be downloaded
     */
    public Drawable downloadImage(String url) throws IOException {
        // maxWidth 0 means the display width is used as the target width.
        return downloadImage(url, true, 0);
    }

    /**
     * Download image with default caching and given width
     * 
     * @param url
     *            The url that should be loaded as {@see String}
     * @return The image as {@see BitmapDrawable} or null if it could not be downloaded
     * @throws IOException
     *             An {@see IOException} can be thrown if the image could not be downloaded
     */
    public Drawable downloadImage(String url, int maxWidth) throws IOException {
        return downloadImage(url, true, maxWidth);
    }

    /**
     * Download image with given width and caching
     * 
     * @param urlString
     *            The url that should be loaded as {@see String}
     * @param useCache
     *            A {@see Boolean} flag if caching should be used or not
     * @return The image as {@see BitmapDrawable} or null if it could not be downloaded
     * @throws IOException
     *             An {@see IOException} can be thrown if the image could not be downloaded
     */
    public Drawable downloadImage(String urlString, boolean useCache, int maxWidth) throws IOException {
        // Steps run in this order: parse the URL, set the cache directive, try the in-memory image
        // cache, then fetch, store the raw bytes and decode a subsampled bitmap. openConnection
        // does not connect, so the request is never sent on an image-cache hit. OutOfMemoryError
        // yields null, while an IOException from the fetch reaches the caller after the connection
        // is closed.
        Drawable result = null;
        // Without a network connection this image comes from the HTTP cache only.
        boolean onlyCached = this.onlyCached || !haveNetworkConnection();

        URL url;
        try {
            url = new URL(urlString);
        }
        catch (MalformedURLException ex) {
            Log.e(TAG, "Could not parse url string.", ex);
            return null;
        }
        if (urlString == null) {
            Log.d(TAG, "URL == null. Aborting image download");
            return null;
        }

        Log.d(TAG, "Downloading image from '" + urlString + "'" + " [useCache=" + useCache + "]");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        BufferedInputStream iStream;

        // With useCache false, setUseCaches is not called, so the connection keeps its default
        // setting.
        if (useCache) {
            con.setUseCaches(true);
        }

        // Uses the same precedence as retrieveStream: force wins over cache-only, and cache-only
        // wins over max-stale.
        if (forceUpdateFromWeb) {
            Log.d(TAG, "[downloadImage] forceUpdateFromWeb = true");
            con.addRequestProperty("Cache-Control", "max-age=0");
        }
        else {
            if (onlyCached) {
                Log.d(TAG, "[downloadImage] onlyCached = true");
                con.addRequestProperty("Cache-Control", "only-if-cached");
            }
            else {
                Log.d(TAG, "[downloadImage] maxAge = " + MAX_STALE_TIME);
                con.addRequestProperty("Cache-Control", "max-stale=" + MAX_STALE_TIME);
            }
        }

        // try to get image from manual image cache
        if (!forceUpdateFromWeb) {
            Log.d(TAG, "trying to get image from cache: " + urlString);
            try {
                // A hit is wrapped as it comes from the cache; the maxWidth subsampling below
                // applies only to bytes fetched from the server.
                Bitmap image = imageCache.get(urlString);
                if (image != null) {
                    Log.d(TAG, "got image from cache: " + urlString);
                    return new BitmapDrawable(context.getResources(), image);
                }
            }
            catch (OutOfMemoryError e) {
                Log.e(TAG, "OutOfMemoryError occurred. Too bad.");
                return null;
            }

        }

        Log.d(TAG, "did not get image from cache");

        try {
            // The display width becomes the target width when the caller passes maxWidth 0 or
            // less.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            // receive the image from the server
            iStream = new BufferedInputStream(con.getInputStream());

            // The whole body is held in memory so the same bytes can go into the cache and be
            // decoded twice, once for bounds and once for pixels.
            byte[] imageBytes = getBytesFromStream(iStream);

            // add to manual image cache
            imageCache.put(urlString, imageBytes);

            InputStream imageCachedStream = new ByteArrayInputStream(imageBytes);
            Bitmap originalBitmap;

            if (maxWidth > 0) {
                originalBitmap = getBitmapFromStream(imageCachedStream, maxWidth);
            }
            else {
                originalBitmap = getBitmapFromStream(imageCachedStream, metrics.widthPixels);
            }

            result = new BitmapDrawable(context.getResources(), originalBitmap);
            Log.d(TAG, "new drawable = " + result.getIntrinsicWidth() + "x" + result.getIntrinsicHeight());
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError occurred. Too bad.");
            result = null;
        }
        finally {
            // Runs whether decoding succeeded, ran out of memory, or threw an IOException.
            con.disconnect();
        }

        return result;
    }

    /**
     * Returns a ByteArray from a given InputStream
     * 
     * @param iStream
     *            InputStream that should be converted to a ByteArray
     * @return The InputStream content as ByteArray
     * @throws IOException
     */
    private byte[] getBytesFromStream(BufferedInputStream iStream) throws IOException {

        // Reads 8192-byte blocks until read returns 0 or -1. The result contains exactly the bytes
        // read, because only rlen bytes of each block are written.
        byte[] buffer = new byte[8192];
        int rlen = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (rlen > -1) {
            rlen = iStream.read(buffer);

            if (rlen <= 0) {
                // no more data available
                break;
            }
            baos.write(buffer, 0, rlen);
        }

        return baos.toByteArray();
    }

    /**
     * Returns a Bitmap from a given InputStream, subsampled according to the given width
     * 
     * @param iStream
     *            InputStream that should be converted to a Bitmap
     * @param width
     *            The requested width used to calculate the sample size
     * @return A downscaled Bitmap
     * @throws IOException
     */
    private Bitmap getBitmapFromStream(InputStream iStream, int width) throws IOException {
        Bitmap result = null;
        // The bounds pass and the pixel pass read the same stream. mark and reset rewind it
        // between them, which works only while the bounds pass reads no more than the 32768-byte
        // mark limit; beyond that, reset throws an IOException.
        BufferedInputStream bis = new BufferedInputStream(iStream, 32768);
        try {
            Options options = new Options();
            // With width 0 or less, the bounds pass is skipped and the image is decoded at full
            // size.
            if (width > 0) {
                Options opt = new Options();
                opt.inJustDecodeBounds = true;

                bis.mark(32768);
                Log.d(TAG, "BufferedInputStream: bytes available: " + bis.available());
                BitmapFactory.decodeStream(bis, null, opt);
                bis.reset();

                int currentWidth = opt.outWidth;
                // For example, outWidth 3000 and target 720 give round(4.17) = 4, already a power
                // of two, so the bitmap is decoded at 1/4 size, 750 pixels wide.
                options.inSampleSize = calculateInSampleSize(currentWidth, width);
            }

            return BitmapFactory.decodeStream(bis, null, options);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError occurred. Too bad.");
            result = null;
        }
        finally {
            bis.close();
        }

        return result;
    }

    /**
     * Returns 1 when the image is not wider than the target. Otherwise the width ratio is rounded
     * and raised to a power of two: 2500 / 720 = 3.47 rounds to 3, which becomes 4.
     */
    private static int calculateInSampleSize(int currentWidth, int maxWidth) {
        int inSampleSize = 1;

        if (currentWidth > maxWidth) {
            inSampleSize = Math.round((float) currentWidth / (float) maxWidth);
        }

        return findNextPowerOfTwo(inSampleSize);
    }

    /**
     * Find the next power of two by counting up until a power of two is reached.
     * 
     * @param n
     *            the number
     * @return the next power of two
     */
    private static int findNextPowerOfTwo(int n) {
        if ((n == 0) || (n == 1)) {
            return n;
        }

        int nextPowerOfTwo = n;
        while (!isPowerOfTwo(nextPowerOfTwo)) {
            nextPowerOfTwo += 1;
        }

        return nextPowerOfTwo;
    }

    /**
     * Check if an int is a power of two.
     * 
     * @param num
     *            the number
     * @return true, if the number is a power of two else false
     */
    private static boolean isPowerOfTwo(int num) {
        // Halves the value while it stays even; any odd value above 1 along the way means false.
        // For example, 12 → 6 → 3 gives false, and 16 → 8 → 4 → 2 → 1 gives true. Any value of 1
        // or less counts as a power of two.
        boolean result = true;

        int div = num;
        while (div > 1) {
            if ((div % 2) != 0) {
                result = false;
                break;
            }
            div = div / 2;
        }

        return result;
    }

    public boolean isOnline() {
        // Same check as haveNetworkConnection: a connected WIFI or MOBILE network.
        return haveNetworkConnection();
    }

    public void setForceUpdateFromWeb(boolean forceUpdateFromWeb) {
        // Takes effect on the next request. While set, it overrides onlyCached, and configure
        // clears it.
        this.forceUpdateFromWeb = forceUpdateFromWeb;
    }

    public void setOnlyCached(boolean onlyCached) {
        // Takes effect on the next GET or image request unless forceUpdateFromWeb is set.
        // configure clears it.
        this.onlyCached = onlyCached;
    }

}
