package de.ralmevia.bluespot;

import android.app.Activity;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;

import de.ralmevia.bluespot.activities.SettingsTest;
import de.ralmevia.bluespot.data.PersistentStorageHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/** The tracker lives in a static singleton that outlasts a test: only hits from here on count. */
	private int seen;

	@Test
	public void screensSendViewsAndInteractionsEventsUntilAnalyticsIsSwitchedOff() throws Exception {
		seen = BluespotApp.getGaTracker().getSentHits().size();
		Activity list = SettingsTest.cityList();
		Activity settings = SettingsTest.openSettings(list);
		assertEquals(List.of("appview cities", "appview cities", "appview settings"), hits());

		settings.findViewById(R.id.settings_analytics_button).performClick();
		assertEquals(List.of("event settings_interaction google_analytics disabled"), hits());
		settings.finish();
		SettingsTest.openSettings(list).findViewById(R.id.settings_analytics_button).performClick();
		assertEquals(List.of("event settings_interaction google_analytics enabled"), hits());
	}

	@Test
	public void analyticsSwitchedOffStaysOffAtTheNextStart() throws Exception {
		PersistentStorageHandler.changeGoogleAnalyticsEnabled(AppHost.app(), false);
		// A new process: GA has forgotten the opt-out, the app starts again.
		ReflectionHelpers.setStaticField(GoogleAnalytics.class, "sInstance", null);
		((BluespotApp) AppHost.app()).onCreate();

		SettingsTest.openSettings(SettingsTest.cityList());
		assertEquals(List.of(), hits());
	}

	/** The hits sent since the last call, as "type screen" or "type category action label". */
	private List<String> hits() {
		List<Map<String, String>> all = BluespotApp.getGaTracker().getSentHits();
		List<String> hits = new ArrayList<>();
		for (Map<String, String> hit : all.subList(seen, all.size())) {
			hits.add(hit.get("&t").equals("event") ? "event " + hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&el")
					: "appview " + hit.get(Fields.SCREEN_NAME));
		}
		seen = all.size();
		return hits;
	}
}
