/*
 * Shows one article in an ArticleWebView under a top bar with back, share, like and favourite
 * buttons. newInstance puts the article and base URL into the arguments, onCreate reads them back,
 * and onCreateView loads the first page's content path. When online it loads that URL directly;
 * when offline it reads the page into a string and loads it with a base URL. Liking calls the
 * server on a background thread and updates the count and button on the UI thread, while
 * favouriting goes through PersistentStorageHandler. Scroll callbacks flip onTop and swap every
 * top-bar drawable between white and black variants, and embedded links are sent to map, browser,
 * dialer or public transport screens.
 */
package de.ralmevia.bluespot.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.ArticleActivity;
import de.ralmevia.bluespot.activities.BluespotActivity;
import de.ralmevia.bluespot.activities.BrowserActivity;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.data.DataHandlerOnlineFull;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.LikeResponse;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.layout.ArticleWebView;
import de.ralmevia.bluespot.utils.BluespotCallLink;
import de.ralmevia.bluespot.utils.BluespotLink;
import de.ralmevia.bluespot.utils.BluespotMapLink;
import de.ralmevia.bluespot.utils.BluespotRouteLink;
import de.ralmevia.bluespot.utils.BluespotWebsiteLink;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/** Fragment showing a bluespot article **/
public class ArticleFragment extends Fragment implements View.OnClickListener,
        ArticleWebView.OnScrolledDownListener, ArticleWebView.OnBluespotLinkListener {
    
    private static final String TAG = "bluespot.ArticleFragment";
    
    /**
     * Read from the arguments in onCreate; like() changes its liked and likesCount fields in
     * place.
     */
    private Article article;
    private ArticleWebView webView;
    private ListView listView;
    private View rootView;
    
    /**
     * Prefix joined to every page content path; never null after onCreate.
     */
    private String baseUrl;
    
    private ImageButton buttonBack;
    private ImageButton buttonShare;
    private ImageButton buttonLike;
    private ImageButton buttonFav;
    private ImageView topBarBackground;
    
    private TextView label;
    
    private int screenWidth;
    private int screenHeight;
    
    /**
     * True while the top bar is in its white state; the scroll callbacks set it, and
     * changeButtonLike and changeButtonFav read it to choose white or black drawables.
     */
    private boolean onTop = true;
    /**
     * isFav and isLiked hold the current favourite and like state, which the scroll handlers read
     * to choose between active and plain icons.
     */
    private boolean isFav = false;
    private boolean isLiked = false;
    
    /**
     * Filled on first use by getBluespotContext.
     */
    private BluespotContext bluespotContext;
    
    /**
     * Stores the article and base URL in the argument bundle under the keys onCreate reads, so the
     * framework can re-create the fragment with the same data.
     */
    public static ArticleFragment newInstance(Article article, String baseUrl) {
        ArticleFragment f = new ArticleFragment();
        
        Bundle args = new Bundle();
        args.putSerializable("article", article);
        args.putString("baseUrl", baseUrl);
        f.setArguments(args);
        
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        article = (Article) getArguments().getSerializable("article");
        baseUrl = getArguments().getString("baseUrl");
        // Without this, the online load, the offline load and getShareUrl would prefix content
        // paths with the text null.
        if (baseUrl == null) {
            baseUrl = "";
        }
        
        Log.d(TAG, article.toString());
    }
    
    @SuppressWarnings ("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_article_html, container, false);
        
        webView = (ArticleWebView) rootView.findViewById(R.id.article_web_view);
        // The client is an inner-class instance bound to this particular web view.
        webView.setWebViewClient(webView.new ArticleWebViewClient());
        
        topBarBackground = (ImageView) rootView.findViewById(R.id.article_top_bar_background);
        buttonBack = (ImageButton) rootView.findViewById(R.id.button_back);
        buttonShare = (ImageButton) rootView.findViewById(R.id.button_share);
        buttonLike = (ImageButton) rootView.findViewById(R.id.button_like);
        buttonFav = (ImageButton) rootView.findViewById(R.id.button_favorite);
        
        buttonBack.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
        buttonLike.setOnClickListener(this);
        buttonFav.setOnClickListener(this);
        
        // Registers this fragment for the scroll callbacks that recolour the top bar.
        webView.setOnScrolledDownListener(this, 20);
        webView.getSettings().setAllowFileAccess(true);
        webView.setOnBluespotLinkListener(this);
        
        BluespotContext bContext = ((BluespotActivity) getActivity()).getBluespotContext();
        
        // Liking needs the server, so the button is hidden offline; onClick checks the online
        // state again before liking.
        if (!bContext.isOnline()) {
            buttonLike.setVisibility(View.GONE);
        }
        
        // The initial favourite state comes from persistent storage rather than from the article,
        // and it seeds both the icon and isFav.
        boolean faved = PersistentStorageHandler
                .isFaved(getActivity(), getBluespotContext(), article, article.id);
        changeButtonFav(faved);
        isFav = faved;
        
        // Only the first page is loaded; an article without pages, or with a null content path,
        // leaves the web view empty.
        if (article.pages != null && !article.pages.isEmpty()) {
            String urlString = article.pages.get(0).contentPath;
            if (urlString != null) {
                
                Log.d(TAG, "Trying to download " + baseUrl + urlString);
                try {
                    if (bContext.isOnline()) {
                        webView.loadUrl(baseUrl + urlString);
                    } else {
                        
                        // Relative resources resolve against the article's directory
                        String baseUrlString = baseUrl
                                + urlString.substring(0, urlString.lastIndexOf('/') + 1);
                        webView.loadDataWithBaseURL(baseUrlString,
                                readUrlAsString(baseUrl + urlString), "text/html", "UTF-8", null);
                    }
                } catch (Exception e) {
                    // Any failure, such as an IOException from readUrlAsString, is only logged,
                    // and the view is still returned with the buttons set up below.
                    Log.d(TAG, "Failed to load article " + e.getMessage());
                }
                
            }
        }
        
        Log.d(TAG, "Article has no pages");
        
        // The like state and count start from the article as delivered; updateLikeCount hides the
        // counter when the count is zero or less.
        isLiked = article.liked;
        changeButtonLike(article.liked);
        updateFavStatus();
        updateLikeCount(article.likesCount);
        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.button_back:
            getActivity().finish();
            break;
        case R.id.button_share:
            share();
            break;
        case R.id.button_like:
            // Like only acts when online, matching the hidden button in onCreateView.
            if (((BluespotActivity) getActivity()).getBluespotContext().isOnline()) {
                like();
            }
            break;
        case R.id.button_favorite:
            fav();
            break;
        }
        
    }
    
    /**
     * Reads the whole resource as UTF-8 and appends the platform line separator after every line,
     * so a two-line file comes back as line1, separator, line2, separator, and an empty one as an
     * empty string. Closing the scanner in finally also closes the opened stream, and errors from
     * the URL or the stream propagate as IOException.
     */
    private String readUrlAsString(String urlString) throws IOException {
        
        URL url = new URL(urlString);
        Log.d(TAG, "url to read from: " + urlString);
        
        StringBuffer fileContents = new StringBuffer();
        Scanner scanner = new Scanner(url.openStream(), "UTF-8");
        String lineSeparator = System.getProperty("line.separator");
        
        try {
            while (scanner.hasNextLine()) {
                fileContents.append(scanner.nextLine() + lineSeparator);
            }
            Log.d(TAG, "file contents: " + fileContents.toString());
            return fileContents.toString();
        } finally {
            scanner.close();
        }
        
    }
    
    /**
     * Uses the same baseUrl plus first-page path as the web view, and returns null when the
     * article has no pages.
     */
    private String getShareUrl() {
        return article.pages != null && !article.pages.isEmpty() ? baseUrl
                + article.pages.get(0).contentPath : null;
    }
    
    private void share() {
        Log.d(TAG, "User selected to share this article.");
        IntentHelper.share(getActivity(), getString(R.string.share_subject, article.title),
                getString(R.string.share_body_magazine, getShareUrl()));
    }
    
    /**
     * Sends the like toggle in the background through the context, and does nothing while the
     * context is unavailable.
     */
    private void like() {
        Log.d(TAG, "User selected to (un)like this magazine.");
        // Captured as a final local so the background runnable can reach it.
        final BluespotApp application = (BluespotApp) getActivity().getApplication();
        
        if (getBluespotContext() != null) {
            getBluespotContext().runInBackground(new Runnable() {
                
                @Override
                public void run() {
                    DataHandler dataHandler = new DataHandlerOnlineFull(getActivity(),
                            getBluespotContext());
                    if (dataHandler == null) {
                        Log.d(TAG, "data handler is null");
                    }
                    if (getBluespotContext().getSelectedCity() == null) {
                        Log.d(TAG, "city is null");
                    }
                    LikeResponse response;
                    // The direction comes from article.liked: a liked article is unliked and an
                    // unliked one is liked.
                    if (article.liked) {
                        response = dataHandler.postArticleUnlike(getBluespotContext()
                                .getSelectedCity().id, article.id);
                    } else {
                        response = dataHandler.postArticleLike(getBluespotContext()
                                .getSelectedCity().id, article.id);
                    }
                    
                    // Check for 'status'=='ok'
                    if (response == null || !"ok".equals(response.status)) {
                        // The early return leaves the button, flags and count unchanged.
                        Log.e(TAG, "LikeResponse null or status not OK. Can't proceed.");
                        return;
                    }
                    // Change the appearance of the like button accordingly
                    changeButtonLike(response.liked);
                    
                    // Update counter in UI.
                    if (response.liked) {
                        isLiked = true;
                        // The count moves by one in the response's direction; for example, 4
                        // becomes 5 when the response says liked and 3 when it says unliked.
                        article.likesCount++;
                    } else {
                        article.likesCount--;
                        isLiked = false;
                    }
                    
                    // article.liked is updated after the count, so the next call to like() toggles
                    // back.
                    article.liked = response.liked;
                    
                    updateLikeCount(article.likesCount);
                    
                    // Force refresh on overview screen when going back
                    application.setForceMagazineUpdate(true);
                    
                    // Update the stored copy if this article is faved
                    if (PersistentStorageHandler.isFaved(application, getBluespotContext(),
                            article, article.id)) {
                        // Saved with true so the article stays a favourite while its stored copy
                        // takes the new like fields.
                        PersistentStorageHandler.saveFav(application, getBluespotContext(), article,
                                article.id, true);
                    }
                }
            });
        }
    }
    
    /**
     * Flips the stored favourite state; the stored value, not isFav, decides the direction.
     */
    private void fav() {
        boolean oldValue = PersistentStorageHandler.isFaved(getActivity(), getBluespotContext(),
                article, article.id);
        
        boolean newValue;
        if (!oldValue) {
            newValue = true;
        } else {
            newValue = false;
        }
        
        boolean success = PersistentStorageHandler.saveFav(getActivity(),
                ((ArticleActivity) getActivity()).getBluespotContext(), article, article.id,
                newValue);
        
        // isFav follows only a successful save, so the scroll handlers draw the stored state.
        if (success && newValue) {
            isFav = true;
        } else if (success) {
            isFav = false;
        }
        
        // On failure, the icon, isFav and the favourite tag keep their old state, and only a toast
        // is shown.
        if (success) {
            changeButtonFav(newValue);
            updateFavStatus();
        } else {
            Toast.makeText(getActivity(), "Something went wrong. Sorry.", Toast.LENGTH_SHORT)
                    .show();
        }
    }
    
    /**
     * Posted to the UI thread because like() calls this from a background thread; the current
     * onTop picks the white or black drawable, and nothing happens while the context is null.
     */
    private void changeButtonLike(final boolean liked) {
        if (getBluespotContext() != null) {
            getBluespotContext().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (liked) {
                        if (onTop) {
                            buttonLike.setImageResource(R.drawable.article_like_active_button_selector_white);
                        } else {
                            buttonLike.setImageResource(R.drawable.article_like_active_button_selector_black);
                        }
                    } else {
                        if (onTop) {
                            buttonLike.setImageResource(R.drawable.article_like_button_selector_white);
                        } else {
                            buttonLike.setImageResource(R.drawable.article_like_button_selector_black);
                        }
                    }
                    
                }
            });
        }
    }
    
    /**
     * Uses the same scheme as changeButtonLike for the favourite icon, and fav() and onCreateView
     * both use it.
     */
    private void changeButtonFav(final boolean faved) {
        if (getBluespotContext() != null) {
            getBluespotContext().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (faved) {
                        if (onTop) {
                            buttonFav.setImageResource(R.drawable.article_fav_active_button_selector_white);
                        } else {
                            buttonFav.setImageResource(R.drawable.article_fav_active_button_selector_black);
                        }
                    } else {
                        if (onTop) {
                            buttonFav.setImageResource(R.drawable.article_fav_button_selector_white);
                        } else {
                            buttonFav.setImageResource(R.drawable.article_fav_button_selector_black);
                        }
                    }
                    
                }
            });
        }
    }
    
    /**
     * Shows the count only when it is positive; for example, 3 shows the text 3, while 0 or -1
     * hides the tag. It is posted to the UI thread because like() calls it from the background.
     */
    private void updateLikeCount(final int likesCount) {
        getBluespotContext().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                
                // Update counter in UI.
                if (likesCount > 0) {
                    TextView tagLike = (TextView) rootView.findViewById(R.id.article_tag_like);
                    tagLike.setText(Integer.toString(likesCount));
                    rootView.findViewById(R.id.article_tag_like).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.article_tag_like).setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Reads storage again rather than isFav and touches views directly, so it must run on the UI
     * thread; both callers, onCreateView and fav, do.
     */
    private void updateFavStatus() {
        if (PersistentStorageHandler.isFaved(getActivity(), getBluespotContext(), article,
                article.id)) {
            rootView.findViewById(R.id.article_tag_fav).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.article_tag_fav).setVisibility(View.GONE);
        }
    }
    
    /**
     * Switches the whole top bar to the black variants, keeping the active or plain choice from
     * isLiked and isFav; it sets the images directly, without posting.
     */
    @Override
    public void onScrolledDown(View v) {
        onTop = false;
        buttonBack.setImageResource(R.drawable.article_back_button_selector_black);
        buttonShare.setImageResource(R.drawable.article_share_button_selector_black);
        if (isLiked) {
            buttonLike.setImageResource(R.drawable.article_like_active_button_selector_black);
        } else {
            buttonLike.setImageResource(R.drawable.article_like_button_selector_black);
        }
        if (isFav) {
            buttonFav.setImageResource(R.drawable.article_fav_active_button_selector_black);
        } else {
            buttonFav.setImageResource(R.drawable.article_fav_button_selector_black);
        }
        topBarBackground.setImageResource(R.drawable.menu_bar_background_black);
        
    }
    
    /**
     * Mirror of onScrolledDown, using the white variants.
     */
    @Override
    public void onScrolledUp(View v) {
        onTop = true;
        buttonBack.setImageResource(R.drawable.article_back_button_selector_white);
        buttonShare.setImageResource(R.drawable.article_share_button_selector_white);
        if (isLiked) {
            buttonLike.setImageResource(R.drawable.article_like_active_button_selector_white);
        } else {
            buttonLike.setImageResource(R.drawable.article_like_button_selector_white);
        }
        if (isFav) {
            buttonFav.setImageResource(R.drawable.article_fav_active_button_selector_white);
        } else {
            buttonFav.setImageResource(R.drawable.article_fav_button_selector_white);
        }
        
        topBarBackground.setImageResource(R.drawable.menu_bar_background_white);
    }
    
    /** Lazily fetches the context from the hosting activity */
    public BluespotContext getBluespotContext() {
        // Requires the fragment to be attached to a BluespotActivity; the first non-null result is
        // kept for every later call.
        if (bluespotContext == null) {
            bluespotContext = ((BluespotActivity) getActivity()).getBluespotContext();
        }
        return bluespotContext;
    }
    
    @Override
    public void onBluespotLinkLaunched(BluespotLink link) {
        // A map link becomes a geo URI with the name as label and zoom 16; for example, lat 52.5,
        // lng 13.4 and name Cafe give geo:52.5,13.4?q=52.5%2C13.4(Cafe)&z=16.
        if (link instanceof BluespotMapLink) {
            BluespotMapLink map = (BluespotMapLink) link;
            double latitude = map.lat;
            double longitude = map.lng;
            String label = map.name;
            
            // Create URI
            String uriBegin = "geo:" + latitude + "," + longitude;
            String query = latitude + "," + longitude + "(" + label + ")";
            String encodedQuery = Uri.encode(query);
            String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Start intent
            startActivity(intent);
        } else if (link instanceof BluespotWebsiteLink) {
            BluespotWebsiteLink url = (BluespotWebsiteLink) link;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url.url));
            startActivity(i);
        } else if (link instanceof BluespotCallLink) {
            BluespotCallLink call = (BluespotCallLink) link;
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + call.phoneNumber));
            startActivity(i);
        } else if (link instanceof BluespotRouteLink) {
            BluespotRouteLink route = (BluespotRouteLink) link;
            // A route link opens public transport directions to the spot with that id.
            publicTransport(route.id);
        } else {
            // Any other link type throws UnsupportedOperationException, the same type
            // onBluespotLinkError answers with a feature dialog.
            throw new UnsupportedOperationException("BluespotLink is not supported: " + link);
        }
    }
    
    @Override
    public void onBluespotLinkError(Exception e) {
        // UnsupportedOperationException gets an explanatory dialog, and every other exception is
        // shown as a short toast with its text.
        if (e instanceof UnsupportedOperationException) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.new_feature_bluespot_action_details)
                    .setTitle(R.string.new_feature_bluespot_action_title);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getActivity(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Builds a public transport directions URL from the selected city, the spot id and the last
     * known position, then opens it in BrowserActivity with external opening requested.
     */
    private void publicTransport(int spotId) {
        Log.d(TAG, "User selected to share this spot.");
        
        // Fallback coordinates are used if the location is null
        double lat;
        double longitude;
        
        // Get location from app's Location controller
        Location location = (((BluespotApp) getActivity().getApplication()).getLocationController())
                .getLastKnownLocation();
        
        // Latitude and longitude are each chosen in their own check, but both depend only on
        // whether a location exists.
        if (location == null) {
            lat = 15;
        } else {
            lat = location.getLatitude();
        }
        if (location == null) {
            longitude = 13;
        } else {
            longitude = location.getLongitude();
        }
        
        // Create link to public transport directions
        DataHandler dataHandler = new DataHandlerOnlineFull(getActivity(), getBluespotContext());
        // Needs a selected city; its id and all the numbers are passed to the data handler as
        // strings.
        String url = dataHandler.buildPublicTransportUrl(getBluespotContext().getSelectedCity().id
                .toString(), String.valueOf(spotId), String.valueOf(lat), String
                .valueOf(longitude));
        
        // The title, URL and external flag travel as extras to IntentHelper.gotoIntent with
        // BrowserActivity as the target.
        Bundle extras = new Bundle();
        extras.putString("BROWSER_TITLE", getString(R.string.public_transport));
        extras.putString("BROWSER_URL", url);
        extras.putBoolean("BROWSER_OPEN_EXTERNAL", true);
        
        // Open intent
        IntentHelper.gotoIntent(getActivity(), getBluespotContext(), BrowserActivity.class, extras);
        
    }
    
}
