/*
 * Fetches the app's content over the network by delegating to request and parsing helpers
 * inherited from DataHandlerOnlineBase, passing an entity class and its path ids. Single items
 * come back as parsed entities. Lists pass a Gson TypeToken that keeps the generic element type,
 * and the spot and guide lists become empty lists when the helper yields null. Spot queries add a
 * filter query string from buildSpotFilterQuery. Like and unlike calls share handleLikes, which
 * picks the HTTP method, parses a LikeResponse and returns null on a parse or stream failure.
 */
package de.ralmevia.bluespot.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.Application;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.CitySplash;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.Label;
import de.ralmevia.bluespot.entities.LikeResponse;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.statics.RemoteImageMapper;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DataHandlerOnlineFull extends DataHandlerOnlineBase implements DataHandler {

    public DataHandlerOnlineFull(Context context, BluespotContext bluespotContext) {
        super(context, bluespotContext);
    }

    @Override
    public CitySplash getCityHome(long city_id) {
        // Once the splash is loaded, each label's icon is downloaded and the returned Drawable is
        // discarded; an IOException for one label is logged without stopping the remaining labels.
        CitySplash splash = getEntityResponse(CitySplash.class, city_id);

        if (splash == null) {
            Log.d(TAG, "Failed to get splash");
        } else {
            if (splash.labels != null) {
                for (Label l : splash.labels) {
                    try {
                        downloadImage(l.getIconUrl().toString());
                    } catch (IOException e) {
                        Log.e(TAG, "Label image could not be loaded from server. message=" + e.getMessage());
                    }
                }
            }
        }
        return splash;
    }

    @Override
    public Spot getSpot(long city_id, long spot_id) {
        return getEntityResponse(Spot.class, city_id, spot_id);
    }

    @Override
    public Guide getGuide(long city_id, long guide_id) {
        return getEntityResponse(Guide.class, city_id, guide_id);
    }

    @Override
    public List<Magazine> getMagazines(long city_id) {
        // The anonymous TypeToken subclass captures List<Magazine> as a full generic Type, which
        // erasure would otherwise lose, so the helper can parse a typed list.
        Type listType = new TypeToken<List<Magazine>>() {
        }.getType();
        return getEntityResponseList(Magazine.class, listType, city_id);
    }

    @Override
    public List<InfoPage> getInfoPages(long city_id) {
        Type listType = new TypeToken<List<InfoPage>>() {
        }.getType();
        return getEntityResponseList(InfoPage.class, listType, city_id);
    }

    @Override
    public List<Spot> getSpotNearby(long city_id, boolean isFilterFamilyFriendly, boolean isFilterAccessibility,
                                    List<String> mFilterTags, Long filterDistrict, Double filterLng, Double filterLat) {
        Type listType = new TypeToken<List<Spot>>() {
        }.getType();

        // Only this query passes latitude and longitude; getSpotsForCategory passes nulls for
        // both.
        String addtionalQuery = buildSpotFilterQuery(isFilterFamilyFriendly, isFilterAccessibility, filterDistrict,
                mFilterTags, filterLat, filterLng);
        // Passes 0L and a null segment name in the places where getSpotsForCategory passes its
        // category id and the segment "categories".
        List<Spot> spotsNearby = getEntityResponseList(Spot.class, listType, city_id, 0L, null, addtionalQuery);

        // A null result from the helper becomes an empty list, so callers of both spot queries can
        // iterate without a null check.
        if (spotsNearby == null) {
            spotsNearby = new ArrayList<>();
        }
        return spotsNearby;
    }

    @Override
    public List<Spot> getSpotsForCategory(long city_id, long category_id, boolean isFilterFamilyFriendly,
                                          boolean isFilterAccessibility, List<String> mFilterTags, Long filterDistrict,
                                          Double filterLng, Double filterLat) {
        Type listType = new TypeToken<List<Spot>>() {
        }.getType();

        String addtionalQuery = buildSpotFilterQuery(isFilterFamilyFriendly, isFilterAccessibility, filterDistrict,
                mFilterTags, null, null);
        List<Spot> spotsInCategory = getEntityResponseList(Spot.class, listType, city_id, category_id, "categories", addtionalQuery);

        if (spotsInCategory == null) {
            spotsInCategory = new ArrayList<>();
        }
        return spotsInCategory;
    }

    /**
     * Appends each active filter as key=value followed by "&", with the position last and no
     * trailing "&" after it; returns "" when no filter is set. Example: family friendly on,
     * district 5, tags ["old town", "park"], lat 52.5, lng 13.4 gives
     * "familiy_friendly=1&district_id=5&tags=old+town&lat=52.5&lng=13.4". Without a position the
     * string ends in "&", e.g. "accessibility=1&".
     */
    private String buildSpotFilterQuery(boolean isFilterFamilyFriendly, boolean isFilterAccessibility,
                                        Long filterDistrict, List<String> mFilterTags, Double filterLat, Double filterLng) {
        StringBuilder addtionalQuery = new StringBuilder();
        if (isFilterFamilyFriendly) {
            addtionalQuery.append("familiy_friendly=1").append("&");
        }
        if (isFilterAccessibility) {
            addtionalQuery.append("accessibility=1").append("&");
        }
        if (filterDistrict != null) {
            addtionalQuery.append("district_id=").append(filterDistrict).append("&");
        }
        if (mFilterTags != null && !mFilterTags.isEmpty()) {
            // Only the first tag is sent.
            addtionalQuery.append("tags=").append(URLEncoder.encode(mFilterTags.get(0))).append("&");
        }
        // Both coordinates must be present; if either is null, neither is appended.
        if ((filterLat != null) && (filterLng != null)) {
            addtionalQuery.append("lat=").append(filterLat).append("&lng=").append(filterLng);
        }

        return addtionalQuery.toString();
    }

    @Override
    public List<Guide> getGuides(long city_id) {
        Type listType = new TypeToken<List<Guide>>() {
        }.getType();
        List<Guide> guides = getEntityResponseList(Guide.class, listType, city_id);

        if (guides == null) {
            guides = new ArrayList<>();
        }
        return guides;
    }

    @Override
    public List<Application> getApplications() {
        Type listType = new TypeToken<List<Application>>() {
        }.getType();
        return getEntityResponseList(Application.class, listType);
    }

    @Override
    public LikeResponse postSpotLike(long city_id, long spot_id) {
        Log.d(TAG, "Trying to post like for spot #" + spot_id + " in city #" + city_id);
        return handleLikes(city_id, spot_id, true, Spot.class);
    }

    @Override
    public LikeResponse postGuideLike(long city_id, long guide_id) {
        Log.d(TAG, "Trying to post like for guide #" + guide_id + " in city #" + city_id);
        return handleLikes(city_id, guide_id, true, Guide.class);
    }

    @Override
    public LikeResponse postArticleLike(long city_id, long article_id) {
        Log.d(TAG, "Trying to post like for article #" + article_id + " in city #" + city_id);
        return handleLikes(city_id, article_id, true, Article.class);
    }

    @Override
    public LikeResponse postSpotUnlike(long city_id, long spot_id) {
        Log.d(TAG, "Trying to post unlike for spot #" + spot_id + " in city #" + city_id);
        return handleLikes(city_id, spot_id, false, Spot.class);
    }

    @Override
    public LikeResponse postGuideUnlike(long city_id, long guide_id) {
        Log.d(TAG, "Trying to post unlike for guide #" + guide_id + " in city #" + city_id);
        return handleLikes(city_id, guide_id, false, Guide.class);
    }

    @Override
    public LikeResponse postArticleUnlike(long city_id, long article_id) {
        Log.d(TAG, "Trying to post unlike for article #" + article_id + " in city #" + city_id);
        return handleLikes(city_id, article_id, false, Article.class);
    }

    /**
     * Builds the request path from the city id, the item id and "like" or "unlike", and sends it
     * with POST to like or DELETE to unlike; the entity class c chooses which resource the
     * inherited getStreamByClass addresses. A new Gson instance parses the reply stream into a
     * LikeResponse.
     */
    private LikeResponse handleLikes(long city_id, long item_id, boolean isLike, Class<?> c) {

        String mode = isLike ? "like" : "unlike";
        Constants.HTTP_METHOD method = isLike ? Constants.HTTP_METHOD.POST : Constants.HTTP_METHOD.DELETE;
        Gson gson = new Gson();
        Reader reader = getStreamByClass(c, new String[]{String.valueOf(city_id), String.valueOf(item_id), mode}, method,
                null);

        LikeResponse likeResponse = null;
        try {
            // A null reader surfaces as NullPointerException and bad JSON as
            // IllegalStateException or JsonSyntaxException; all give null.
            likeResponse = gson.fromJson(reader, LikeResponse.class);
        } catch (java.lang.IllegalStateException e) {
            Log.e(TAG, "Could not parse JSON ", e);
            return null;
        } catch (com.google.gson.JsonSyntaxException e) {
            Log.e(TAG, "Could not parse JSON ", e);
            return null;
        } catch (java.lang.NullPointerException e) {
            Log.e(TAG, "Error while handling stream", e);
            return null;
        }

        Log.d(TAG, "Sucessfully parsed class " + likeResponse);

        return likeResponse;
    }

    @Override
    public Drawable downloadImage(Constants.REMOTE_IMAGE_TYPE type, String urlstring) throws IOException {
        // Maps the raw url for the given image type through RemoteImageMapper, then downloads the
        // mapped url with the one-argument overload.
        urlstring = RemoteImageMapper.getUrlString(type, urlstring);
        return downloadImage(urlstring);
    }

    @Override
    public Drawable downloadImage(String urlstring, boolean forceUpdate) throws IOException {
        // The inherited three-argument overload receives the inverted flag, so forceUpdate true
        // passes false, together with 0 as its third argument.
        return downloadImage(urlstring, !forceUpdate, 0);
    }

    @Override
    public String buildPublicTransportUrl(String city_id, String spot_id, String latitude, String longitude) {
        // Latitude and longitude are joined exactly as given, without URL encoding; for "52.5" and
        // "13.4" the query is "lat=52.5&lng=13.4".
        String additionalQuery = "lat=" + latitude + "&" + "lng=" + longitude;

        URI uri = null;
        try {
            // The query string is passed as the last path element after city id, spot id and
            // "public_transportation"; a MalformedURLException yields null instead of a URL.
            uri = buildEntityURL(Spot.class, new String[]{city_id, spot_id, "public_transportation", additionalQuery});
        } catch (MalformedURLException e) {
            Log.e(TAG, "Could not build url for class " + Spot.class.getSimpleName(), e);
            return null;
        }

        return uri.toString();

    }

    public void setForceUpdateFromWeb(boolean forceUpdateFromWeb) {
        this.forceUpdateFromWeb = forceUpdateFromWeb;
    }

    public void setOnlyCached(boolean onlyCached) {
        this.onlyCached = onlyCached;
    }

    @Override
    public String getCoverImageUrlForArticle(long city_id, long articleId) {
        // Loads every magazine of the city with getMagazines and returns the cover url from the
        // first magazine whose lookup for articleId is non-null. With no magazines, or no match,
        // the result is null. The matching magazine is queried twice, once to test and once to
        // read.
        String articleImageUrl = null;
        List<Magazine> magazines = getMagazines(city_id);
        if (magazines != null && !magazines.isEmpty()) {
            for (Magazine magazine : magazines) {
                if (magazine.getCoverImageUrlForArticle(articleId) != null) {
                    articleImageUrl = magazine.getCoverImageUrlForArticle(articleId);
                    break;
                }
            }
        }

        return articleImageUrl;
    }
}
