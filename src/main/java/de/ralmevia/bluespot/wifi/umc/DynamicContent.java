/*
 * Keeps the HTML text of seven content types in memory, wraps it in complete pages with inline
 * CSS, and requests newer versions from the server. The constructor builds the type-to-version-key
 * table and marks every version as -1. setup() then loads the stored or bundled HTML, the server
 * version numbers and the CSS from PersistentData, and must run before any page getter.
 * requestDynamicContentFromUMCserver posts one request per type whose server version is newer, and
 * that type's response handler writes the returned HTML to memory and to preferences.
 */
package de.ralmevia.bluespot.wifi.umc;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.wifi.misc.ResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicContent {

	public enum HTMLContentType {
		dataprivacy, tac, faq, imprint, about, toc, doc
	}

	/**
	 * Raw CSS text copied from PersistentData in setup(); both stay null until then.
	 */
	String fontfaces, styles;
	/**
	 * HTML body fragments per type, filled by setup() and replaced by each response that carries a
	 * result.
	 */
	Map<HTMLContentType, String> html_values;
	/**
	 * Version numbers compared against the server's before requesting; -1 means no known version,
	 * so any server version of 0 or more counts as newer.
	 */
	Map<HTMLContentType, Integer> htmlContentVersions;

	/**
	 * Lists each of the seven types once and fixes the order in which setup() loads them and
	 * requests are sent.
	 */
	HTMLContentType[] contents = { HTMLContentType.toc, HTMLContentType.faq,
			HTMLContentType.tac, HTMLContentType.dataprivacy, HTMLContentType.doc,
			HTMLContentType.imprint, HTMLContentType.about };
	/**
	 * Maps each type to the JSON key that UMCAppConfiguration reads its server version from, e.g.
	 * tac to version_tac.
	 */
	Map<HTMLContentType, String> htmlContentType2VersionInfoKeyTable = new HashMap<HTMLContentType, String>();

	public DynamicContent(Context context) {
		htmlContentType2VersionInfoKeyTable.put(HTMLContentType.dataprivacy,
				"version_dataprivacy");
		htmlContentType2VersionInfoKeyTable.put(HTMLContentType.tac,
				"version_tac");
		htmlContentType2VersionInfoKeyTable
				.put(HTMLContentType.faq, "version_faq");
		htmlContentType2VersionInfoKeyTable.put(HTMLContentType.imprint,
				"version_imprint");
		htmlContentType2VersionInfoKeyTable.put(HTMLContentType.about,
				"version_about");
		htmlContentType2VersionInfoKeyTable
				.put(HTMLContentType.toc, "version_toc");
		htmlContentType2VersionInfoKeyTable
				.put(HTMLContentType.doc, "version_doc");

		html_values = new HashMap<DynamicContent.HTMLContentType, String>();
		htmlContentVersions = new HashMap<DynamicContent.HTMLContentType, Integer>();

		// Seeding every type with -1 means getCurrentContentVersion always finds an entry to
		// unbox.
		for (HTMLContentType ct : contents) {
			htmlContentVersions.put(ct, -1);
		}
	}

	public void setup() {
		PersistentData pd = WallWifi.getInstance().getPersistentData();
		UMCAppConfiguration conf = pd.getAppConfiguration();

		// Each type takes the HTML stored in preferences, or the bundled asset when none is
		// stored, plus its current server version number.
		for (HTMLContentType ct : contents) {
			String s = pd.getDynamicContent(ct);
			html_values.put(ct, s);
			htmlContentVersions.put(ct, conf.getContentVersionOnServer(ct));
		}

		fontfaces = WallWifi.getInstance().getPersistentData()
				.getCssFontfaces();
		styles = WallWifi.getInstance().getPersistentData().getCssStyles();
	}

	/**
	 * Font-face rules come before the other styles, so the page needs no external stylesheet.
	 */
	String getStyleCssTag() {
		return "<style type=\"text/css\">\n" + fontfaces + "\n"
				+ styles + "\n" + "</style>";
	}

	/**
	 * Every single-type getter builds the same page around one fragment; setup() must have run
	 * first, since a missing fragment is concatenated as the text null.
	 */
	public String getHTMLTermsAndConditions() {
		return "<html>" + "<head>" + getStyleCssTag() + "</head>"
				+ "<body>" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.tac) + "\n"
				+ "</body></html>";
	}

	public String getHTMLDataprivacy() {
		return "<html>" + "<head>" + getStyleCssTag() + "</head>"
				+ "<body>" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.dataprivacy)
				+ "\n" + "</body></html>";
	}

	public String getHTML_Doc() {
		return "<html>" + "<head>" + getStyleCssTag() + "</head>"
				+ "<body>" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.doc) + "\n"
				+ "</body></html>";
	}

	/**
	 * Joins toc, tac, dataprivacy and doc in that order, separated by line breaks, into one page.
	 */
	public String getHTMLcombinedTermsAndDataprivacy() {
		return "<html>" + "<head>" + getStyleCssTag() + "</head>"
				+ "<body>" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.toc) + "\n"
				+ "<br />" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.tac) + "\n"
				+ "<br />" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.dataprivacy)
				+ "\n" + "<br />" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.doc)
				+ "\n" + "</body></html>";
	}

	public String getHTML_FAQ() {
		return "<html>" + "<head>" + getStyleCssTag() + "</head>"
				+ "<body>" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.faq) + "\n"
				+ "</body></html>";
	}

	public String getHTML_Imprint() {
		return "<html>" + "<head>" + getStyleCssTag() + "</head>"
				+ "<body>" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.imprint) + "\n"
				+ "</body></html>";
	}

	public String getHTML_About() {
		return "<html>" + "<head>" + getStyleCssTag() + "</head>"
				+ "<body>" + "\n"
				+ html_values.get(DynamicContent.HTMLContentType.about) + "\n"
				+ "</body></html>";
	}

	public void requestDynamicContentFromUMCserver() {
		UMCAppConfiguration config = WallWifi.getInstance()
				.getPersistentData().getAppConfiguration();

		RequestParams params = new RequestParams();
		for (HTMLContentType contenttype : contents) {
			// A type is requested only when its server version is greater than the held one; e.g.
			// server 3 against held -1 sends a post, server 3 against held 3 does not.
			if (config.getContentVersionOnServer(contenttype) > getCurrentContentVersion(contenttype)) {
				// The enum name, e.g. faq, tells the server which content to return.
				params.put("type", contenttype.toString());
				// Each post gets its own handler so the response is stored under the right type.
				DynamicContentResponseHandler responseHandler = new DynamicContentResponseHandler(
						contenttype);
				UMCRequestHandler.umcApiPost("content", params, responseHandler);
			}
		}
	}

	private int getCurrentContentVersion(HTMLContentType contenttype) {
		return htmlContentVersions.get(contenttype);
	}
	
	public String getVersionInfoKeyOfHTMLContentType(HTMLContentType contenttype) {
		return htmlContentType2VersionInfoKeyTable.get(contenttype);
	}
	
	/**
	 * collects the keys used to access the version info numbers of all dynamic contents
	 * @return list of version info keys
	 */
	public List<String> getVersionInfoKeys() {
		// The order follows HashMap iteration, not the contents array.
		return new ArrayList<String>(htmlContentType2VersionInfoKeyTable.values());
	}

	/**
	 * Binds one request to its content type and stores the returned HTML when the request ends.
	 */
	private class DynamicContentResponseHandler extends ResponseHandler {

		HTMLContentType contenttype = null;

		DynamicContentResponseHandler(HTMLContentType contenttype) {
			this.contenttype = contenttype;
		}

		@Override
		public void onFailure(Throwable throwable, String response) {
			// Failures are only logged; the held content and version stay as they were.
			super.onFailure(throwable, response);
			Log.w(DynamicContentResponseHandler.class.getSimpleName(),
					"onFailure: " + response);
			Log.w(DynamicContentResponseHandler.class.getSimpleName(),
					"onFailure: " + throwable.getMessage());
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i(DynamicContentResponseHandler.class.getSimpleName(),
					"onFinish for " + contenttype.toString());
			// Content is replaced only when result, inherited from ResponseHandler, is non-null;
			// it goes to both memory and preferences so the next getDynamicContent call returns it
			// instead of the bundled asset.
			if (result != null) {
				try {

					html_values.put(contenttype, result);
					WallWifi.getInstance().getPersistentData()
							.setDynamicContent(contenttype, result);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			Log.i(DynamicContentResponseHandler.class.getSimpleName(),
					"onStart for " + contenttype.toString());
		}
	}

}
