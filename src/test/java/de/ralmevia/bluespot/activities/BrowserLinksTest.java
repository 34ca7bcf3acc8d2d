/*
 * Starts BrowserActivity through AppHost with different intent extras and inspects it through
 * Robolectric's WebView shadow. Links are fed straight to the view's WebViewClient, and next()
 * from CityPageTest returns the intent the screen started, or null when it started none. The
 * beacon test runs the same start for two cities and checks which city is selected and whether
 * WifiActivity follows.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.Device;

import static de.ralmevia.bluespot.activities.CityPageTest.city;
import static de.ralmevia.bluespot.activities.CityPageTest.next;
import static de.ralmevia.bluespot.activities.CityPageTest.selected;
import static de.ralmevia.bluespot.activities.CityPageTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser screen, its links and its start from a beacon notification. */
@RunWith(RobolectricTestRunner.class)
public class BrowserLinksTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * The base intent carries city(1) as SELECTED_CITY; each test adds the BROWSER_ extras that
	 * choose the body, the URL or the link handling.
	 */
	static Intent browser() throws Exception {
		return new Intent(AppHost.app(), BrowserActivity.class).putExtra("SELECTED_CITY", city(1));
	}

	@Test
	public void aBodyShowsAndItsLinksGoToTheDialerTheMailViewOrOutsideWithoutAnEmptyIconSlot() throws Exception {
		Activity page = AppHost.start(browser().putExtra("BROWSER_TITLE", "Impressum").putExtra("BROWSER_BODY", "<p>Hallo</p>"));
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals("<p>Hallo</p>", shadowOf(web).getLastLoadData().data);
		assertEquals("Impressum", ((TextView) page.findViewById(R.id.headerbar_title)).getText().toString());
		// The icon stays INVISIBLE rather than GONE, and the back button's width is set to the
		// header bar's height.
		assertEquals(android.view.View.INVISIBLE, page.findViewById(R.id.headerbar_btn_icon).getVisibility());
		assertEquals(page.getResources().getDimensionPixelSize(R.dimen.headerbar_height),
				page.findViewById(R.id.headerbar_btn_back).getLayoutParams().width);

		WebViewClient client = shadowOf(web).getWebViewClient();
		// True means the view does not load the link itself. Instead each scheme starts its own
		// intent, read back with next(): tel starts ACTION_DIAL, mailto starts ACTION_VIEW, and
		// http starts an intent with the URL as its data.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:030123456"));
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:030123456", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.org"));
		Intent mail = next();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@example.org", mail.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/html/info/102.html"));
		assertEquals("http://localhost/html/info/102.html", next().getDataString());
	}

	@Test
	public void aUrlLoadsAndItsLinksStayInTheViewWhenAsked() throws Exception {
		Activity page = AppHost.start(browser().putExtra("BROWSER_URL", "http://localhost/html/info/15.html")
				.putExtra("BROWSER_OPEN_EXTERNAL", true));
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals("http://localhost/html/info/15.html", shadowOf(web).getLastLoadedUrl());

		// With BROWSER_OPEN_EXTERNAL set, the link is still claimed, yet no intent starts and the
		// web view loads the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/html/info/102.html"));
		assertNull(next());
		assertEquals("http://localhost/html/info/102.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void fromABeaconNotificationItSelectsTheBeaconsCityAndBackGoesToItsWifi() throws Exception {
		Device.nameNetworks(AppHost.app());
		// Berlin ends with that city selected and WifiActivity started for it; Hamburg leaves no
		// city selected and starts nothing.
		for (String beaconCity : new String[] { "Berlin", "Hamburg" }) {
			BrowserActivity page = (BrowserActivity) AppHost.start(new Intent(AppHost.app(), BrowserActivity.class)
					.putExtra("BROWSER_URL", "http://localhost/html/info/15.html").putExtra("BEACON_CITY", beaconCity)
					.putExtra("TRIGGERED_FROM_SERVICE", true).putExtra("BROWSER_OPEN_EXTERNAL", true));
			WebView web = (WebView) page.findViewById(R.id.webview);
			// The URL must have loaded before back is pressed.
			assertTrue(AppHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
			// Back finishes the screen in both cases; only what follows differs.
			page.onBackPressed();
			assertTrue(page.isFinishing());
			if (beaconCity.equals("Berlin")) {
				assertEquals("Berlin", page.getBluespotContext().getSelectedCity().name);
				Intent wifi = next();
				assertEquals(WifiActivity.class.getName(), target(wifi));
				assertEquals("Berlin", selected(wifi).name);
			} else {
				assertNull(page.getBluespotContext().getSelectedCity());
				assertNull(next());
			}
		}
	}
}
