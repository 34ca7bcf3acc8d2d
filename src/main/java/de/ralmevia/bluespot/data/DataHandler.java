/*
 * Declares the content operations the app relies on: city pages, spots, guides, magazines, info
 * pages, applications and likes, each addressed by a numeric city id, plus image downloads and two
 * flags that steer fetching. DataHandlerOnlineFull implements it on top of DataHandlerOnlineBase.
 * Most of its calls delegate to inherited entity request helpers, passing an entity class and the
 * ids as path parts.
 */
package de.ralmevia.bluespot.data;

import android.graphics.drawable.Drawable;

import de.ralmevia.bluespot.entities.Application;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.CitySplash;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.LikeResponse;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.statics.Constants;

import java.io.IOException;
import java.util.List;

public interface DataHandler {

    
    CitySplash getCityHome(long city_id);

    
    Spot getSpot(long city_id, long spot_id);

    
    Guide getGuide(long city_id, long guide_id);

    
    List<Magazine> getMagazines(long city_id);

    
    List<InfoPage> getInfoPages(long city_id);

    
    /**
     * The online implementation turns the filter arguments into a query string, sends the position
     * only when both coordinates are non-null, and returns an empty list instead of null.
     */
    List<Spot> getSpotNearby(long city_id, boolean isFilterFamilyFriendly, boolean isFilterAccessibility,
                             List<String> mFilterTags, Long filterDistrict, Double filterLng, Double filterLat);
    
    /**
     * Unlike the nearby variant, the online implementation ignores filterLng and filterLat, so its
     * query never carries a position.
     */
    List<Spot> getSpotsForCategory(long city_id, long category_id, boolean isFilterFamilyFriendly,
                                   boolean isFilterAccessibility, List<String> mFilterTags, Long filterDistrict,
                                   Double filterLng, Double filterLat);

    List<Guide> getGuides(long city_id);
    
    List<City> getCities(boolean forceUpdate);

    
    /**
     * In the online implementation forceUpdate is inverted before it reaches the inherited
     * three-argument download.
     */
    Drawable downloadImage(String urlstring, boolean forceUpdate) throws IOException;

    
    Drawable downloadImage(String urlstring) throws IOException;
    
    Drawable downloadImage(Constants.REMOTE_IMAGE_TYPE type, String urlstring) throws IOException;

    
    List<Application> getApplications();

    
    LikeResponse postSpotLike(long city_id, long spot_id);

    
    LikeResponse postGuideLike(long city_id, long guide_id);

    
    LikeResponse postArticleLike(long city_id, long articleId);

    
    LikeResponse postSpotUnlike(long city_id, long spot_id);

    
    LikeResponse postGuideUnlike(long city_id, long guide_id);

    
    LikeResponse postArticleUnlike(long city_id, long articleId);

    
    String buildPublicTransportUrl(String city_id, String spot_id, String latitude, String longitude);

    
    Drawable downloadImage(String urlstring, int maxWidth) throws IOException;

    
    boolean isOnline();

    /**
     * The online implementation stores this flag and the next one in inherited fields.
     */
    void setForceUpdateFromWeb(boolean forceUpdateFromWeb);

    void setOnlyCached(boolean onlyCached);

    /**
     * For local images, we need to call getFinalPath None for remote images.
     */
    String getImageFinalPath(Constants.REMOTE_IMAGE_TYPE type, String imageUrl);

    String getCoverImageUrlForArticle(long city_id, long articleId);
}
