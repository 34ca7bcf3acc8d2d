package de.ralmevia.bluespot.statics;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.statics.Constants.REMOTE_IMAGE_TYPE;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for handling remote image paths, sizes and placeholders.
 * <p>
 * The size placeholder in urls is replaced by the size for the image type.
 *
 */
public abstract class RemoteImageMapper {

    private static final String TAG = RemoteImageMapper.class.getName();

    private static final String SIZE_PLACEHOLDER = "{size}";

    /**
     * Each size is "WIDTHxHEIGHT"; parseWidth and parseHeight split on the first 'x', so "640x460"
     * gives width 640 and height 460.
     */
    private static final Map<REMOTE_IMAGE_TYPE, String> IMAGE_SIZE;
    static {
        Map<REMOTE_IMAGE_TYPE, String> tmpMap = new HashMap<REMOTE_IMAGE_TYPE, String>();
        tmpMap.put(REMOTE_IMAGE_TYPE.SPOT_LIST, "320x320");
        tmpMap.put(REMOTE_IMAGE_TYPE.SPOT_DETAIL, "640x460");
        tmpMap.put(REMOTE_IMAGE_TYPE.GUIDE_LIST, "640x264");
        tmpMap.put(REMOTE_IMAGE_TYPE.HOME_SPOT_GUIDE_ITEMS, "420x270");
        tmpMap.put(REMOTE_IMAGE_TYPE.GUIDE_DETAIL_SPOT, "206x206");
        // SPOT_THUMB shares the GUIDE_DETAIL_SPOT size; this line must stay after the
        // GUIDE_DETAIL_SPOT put, or it would store null.
        tmpMap.put(REMOTE_IMAGE_TYPE.SPOT_THUMB, tmpMap.get(REMOTE_IMAGE_TYPE.GUIDE_DETAIL_SPOT));

        tmpMap.put(REMOTE_IMAGE_TYPE.COVER_HOME, "640x280");
        tmpMap.put(REMOTE_IMAGE_TYPE.COVER_FULLSCREEN, "640x940");

        IMAGE_SIZE = Collections.unmodifiableMap(tmpMap);
    }

    /**
     * Keys match IMAGE_SIZE so every sized type also has a placeholder of the same dimensions.
     */
    private static final Map<REMOTE_IMAGE_TYPE, Integer> PLACEHOLDER_RES_ID;
    static {
        Map<REMOTE_IMAGE_TYPE, Integer> tmpMap = new HashMap<REMOTE_IMAGE_TYPE, Integer>();
        tmpMap.put(REMOTE_IMAGE_TYPE.SPOT_LIST, R.drawable.placeholder_320x320);
        tmpMap.put(REMOTE_IMAGE_TYPE.SPOT_DETAIL, R.drawable.placeholder_640x460);
        tmpMap.put(REMOTE_IMAGE_TYPE.GUIDE_LIST, R.drawable.placeholder_640x264);
        tmpMap.put(REMOTE_IMAGE_TYPE.HOME_SPOT_GUIDE_ITEMS, R.drawable.placeholder_420x270);
        tmpMap.put(REMOTE_IMAGE_TYPE.GUIDE_DETAIL_SPOT, R.drawable.placeholder_206x206);
        // Same ordering rule as for IMAGE_SIZE: copies the GUIDE_DETAIL_SPOT entry, so that put
        // must come first.
        tmpMap.put(REMOTE_IMAGE_TYPE.SPOT_THUMB, tmpMap.get(REMOTE_IMAGE_TYPE.GUIDE_DETAIL_SPOT));

        tmpMap.put(REMOTE_IMAGE_TYPE.COVER_HOME, R.drawable.placeholder_640x280);
        tmpMap.put(REMOTE_IMAGE_TYPE.COVER_FULLSCREEN, R.drawable.placeholder_640x940);

        PLACEHOLDER_RES_ID = Collections.unmodifiableMap(tmpMap);
    }

    static String COVER_HOME_LOCAL = "cover_home.jpg";

    static String COVER_FULLSCREEN_LOCAL = "cover_fullscreen.jpg";

    /**
     * Gives the asset-path for the image type: the local file for cover images,
     * otherwise the url extended by the image size.
     *
     * @param imageType
     *            type or null to leave url unchanged.
     * @param url
     *            The url or null.
     * @return The asset path, or null if no url is set.
     */
    public static String getAssetPath(REMOTE_IMAGE_TYPE imageType, String url) {

        if (imageType == null) {
            Log.d(TAG, "ImageType is null. Using given url.");
            return url;
        }

        String imagePath = null;
        // Cover types resolve to fixed local file names and ignore the url, even when it is null
        // or empty.
        if (REMOTE_IMAGE_TYPE.COVER_HOME.equals(imageType)) {
            imagePath = COVER_HOME_LOCAL;
            Log.d(TAG, "Generated path for REMOTE_IMAGE_TYPE=" + imageType + ": " + imagePath);
        } else if (REMOTE_IMAGE_TYPE.COVER_FULLSCREEN.equals(imageType)) {
            imagePath = COVER_FULLSCREEN_LOCAL;
            Log.d(TAG, "Generated path for REMOTE_IMAGE_TYPE=" + imageType + ": " + imagePath);
        } else if(url == null || "".equals(url)){
            Log.d(TAG, "No url set for loading.");
        } else {
            // Example: url "a/b" with SPOT_LIST gives "a/b" + separator + "320x320.jpg". A type
            // absent from IMAGE_SIZE yields "null.jpg".
            imagePath = url + File.separator + IMAGE_SIZE.get(imageType)+".jpg";
            Log.d(TAG, "Generated path for REMOTE_IMAGE_TYPE=" + imageType + ": " + imagePath);

        }
        return imagePath;
    }

    /**
     * Gives the url loaded from remote for further processing.
     *
     * @param imageType
     *            type or null to leave url unchanged.
     * @param url
     *            The url or null.
     * @return The url with the size placeholder replaced, or null if no url is set.
     */
    public static String getUrlString(REMOTE_IMAGE_TYPE imageType, String url) {

        String urlString = null;
        if (imageType == null) {
            Log.d(TAG, "ImageType is null. Using given url.");
            return url;
        }

        if(url == null || "".equals(url)){
            Log.d(TAG, "No url set for loading.");
        } else {
            // Only the literal "{size}" is replaced; a url without it comes back unchanged. A type
            // absent from IMAGE_SIZE makes replace throw a NullPointerException.
            urlString = url.replace(SIZE_PLACEHOLDER, IMAGE_SIZE.get(imageType));
            Log.d(TAG, "Generated url for REMOTE_IMAGE_TYPE=" + imageType + ": " + urlString);
        }
        return urlString;
    }

    /**
     * Helper method to get placeholder for type.
     *
     * @param imageType
     *            The ImageType given.
     * @return The resource-id of the image.
     */
    public static int getPlaceholderResId(REMOTE_IMAGE_TYPE imageType) {
        // Unboxing throws a NullPointerException for a null type or a type with no placeholder
        // entry.
        return PLACEHOLDER_RES_ID.get(imageType);
    }

    /**
     * Parse image width.
     *
     * @param imageType REMOTE_IMAGE_TYPE
     * @return image width.
     */
    public static int getImageWidth(REMOTE_IMAGE_TYPE imageType){
        return parseWidth(IMAGE_SIZE.get(imageType));
    }

    /**
     * Parse image width.
     *
     * @param size predefined image size.
     * @return image width.
     */
    public static int parseWidth(String size){
        // Returns 0 for a null or non-numeric size instead of throwing.
        int parsedWidth = 0;
        if(size!=null){
            try {
                String[] split = size.split("x", 2);
                if (split.length > 0) {
                    parsedWidth = Integer.parseInt(split[0]);
                }
            }catch (Exception e){
                Log.d(TAG, e.getMessage());
            }
        }
        return parsedWidth;
    }

    /**
     * Parse image height.
     *
     * @param imageType REMOTE_IMAGE_TYPE
     * @return image height.
     */
    public static int getImageHeight(REMOTE_IMAGE_TYPE imageType){
        return parseHeight(IMAGE_SIZE.get(imageType));
    }

    /**
     * Parse image height.
     *
     * @param size predefined image size.
     * @return image height.
     */
    public static int parseHeight(String size){
        // Returns 0 when the size is null, has no 'x', or the height part is not a number.
        int parsedHeight = 0;
        if(size!=null) {
            try {
                String[] split = size.split("x", 2);
                if (split.length > 1) {
                    parsedHeight = Integer.parseInt(split[1]);
                }
            }catch (Exception e){
                Log.d(TAG, e.getMessage());
            }
        }
        return parsedHeight;
    }
}
