package de.ralmevia.bluespot.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.utils.BluespotLink;
import de.ralmevia.bluespot.utils.BluespotLinkFactory;

/**
 * 
 * Custom WebView which provides a scroll listener and handles links.
 *
 */
public class ArticleWebView extends WebView {

	private static final String TAG = "bluespot.ArticleWebView";

	public interface OnScrolledDownListener {
		void onScrolledDown(View webView);

		void onScrolledUp(View webView);
	}

	public OnScrolledDownListener onScrolledDownListener = null;
	private int maxDistance = 50;

	public ArticleWebView(Context context) {
		super(context);
	}

	public ArticleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArticleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This listener will receive information if current scroll position is
	 * greater then given max distance.
	 * 
	 * @param listener
	 *            {@link OnScrolledDownListener} object
	 * @param distance
	 *            maximum distance in percentage(1-100) until
	 *            {@link OnScrolledDownListener}.onScrolledDown(webView) is
	 *            called
	 */
	public void setOnScrolledDownListener(OnScrolledDownListener listener,
			int distance) {
		this.onScrolledDownListener = listener;
		// The distance is read as a percentage of content height; nothing limits it to 1..100.
		this.maxDistance = distance;
	}

	/**
	 * Sets the scroll listener and its maximum distance, same as
	 * {@link #setOnScrolledDownListener(OnScrolledDownListener, int)}.
	 * 
	 * @param listener
	 *            {@link OnScrolledDownListener} object
	 * @param distance
	 *            maximum distance in percentage(1-100) until
	 *            {@link OnScrolledDownListener}.onScrolledDown(webView) is
	 *            called
	 */
	public void setBluespotLinkListener(OnScrolledDownListener listener,
			int distance) {
		this.onScrolledDownListener = listener;
		this.maxDistance = distance;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		Log.d(TAG, "scroll changed = " + l + ", " + t + ", " + oldl + ", "
				+ oldt);
		Log.d(TAG, "height = " + this.getContentHeight() + ", top = " + t);

		// Every scroll event calls one of the two listener methods, so the listener may receive
		// the same state many times in a row.
		if (onScrolledDownListener != null) {
			// A content height below 1 means nothing is loaded yet; reporting scrolled up here
			// avoids dividing by zero. The content height is in CSS pixels, so the scale turns it
			// into the screen pixels of the scroll offset.
			if (this.getContentHeight() < 1) {
				Log.d(TAG, "scrolled up");
				onScrolledDownListener.onScrolledUp(this);
			} else if (((float) t / (getContentHeight() * getScale())) > ((float) maxDistance) / 100) {
				Log.d(TAG, "scrolled down: " + (((float) t / (getContentHeight() * getScale()))));
				onScrolledDownListener.onScrolledDown(this);
			} else {
				Log.d(TAG, "scrolled up: " + (((float) t / (getContentHeight() * getScale()))));
				onScrolledDownListener.onScrolledUp(this);
			}
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	public interface OnBluespotLinkListener {
		public void onBluespotLinkLaunched(BluespotLink bluespotLink);

		public void onBluespotLinkError(Exception e);
	}

	private OnBluespotLinkListener onBluespotLinkListener;

	public void setOnBluespotLinkListener(
			OnBluespotLinkListener onBluespotLinkListener) {
		this.onBluespotLinkListener = onBluespotLinkListener;
	}

	/**
	 * Inner class so it can see the link listener of its enclosing view; it must be installed as
	 * the WebViewClient to take effect.
	 */
	public class ArticleWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean result = false;

			if (onBluespotLinkListener == null) {

				result = false;

			} else {

				if (BluespotLink.isBluespotLink(url)) {
					try {
						onBluespotLinkListener.onBluespotLinkLaunched(BluespotLinkFactory
								.getBluespotLink(url));
					} catch (Exception e) {
						onBluespotLinkListener.onBluespotLinkError(e);
					}
				}

				// Once a link listener is set, every URL is kept out of the WebView, including
				// ones that are not bluespot links.
				result = true;

			}

			return result;

		}

	}
}
