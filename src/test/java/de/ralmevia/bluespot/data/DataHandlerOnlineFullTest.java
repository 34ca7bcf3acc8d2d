/*
 * Tests the online data handler against the local content server rule. It covers the nearby query
 * and a null answer when the call fails or returns a body that is not JSON. It also covers how
 * entity URLs are built: which path each entity class and argument array gives, and which query
 * parameters come first. Setup names the networks and loads the default configuration before
 * asking a fresh context for its handler, which is online by default.
 */
package de.ralmevia.bluespot.data;

import android.app.Activity;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.entities.Offline;
import de.ralmevia.bluespot.entities.Spot;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataHandlerOnlineFullTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	private Activity activity;
	private DataHandlerOnlineFull handler;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Device.nameNetworks(activity);
		Configuration.setupDefaults(activity);
		// The cast holds only while the context's default mode is online.
		handler = (DataHandlerOnlineFull) new BluespotContext(activity).getDataHandler();
	}

	@Test
	public void nearbySendsTheFiltersAndGetsTheNearestFirst() {
		// The arguments are city 1, the first flag on, the second off, no tags, district 2, then
		// longitude 13.3377 and latitude 52.5079. The assertions expect the nearest spot first.
		List<Spot> spots = handler.getSpotNearby(1, true, false, null, 2L, 13.3377, 52.5079);

		assertEquals(2, spots.size());
		assertEquals("Zoologischer Garten", spots.get(0).name);
		assertEquals("Tiergarten", spots.get(1).name);
	}

	@Test
	public void failedCallAnswersNull() {
		// With the server stopped, the connection fails and must give null rather than an
		// exception.
		server.stop();

		assertNull(handler.getSpot(1, 101));
	}

	@Test
	public void anAnswerThatIsNoJsonAnswersNull() throws Exception {
		server.stop();
		// This server takes over port 80 once the rule's server has stopped, and serves the 6-byte
		// body "<html>" for every path.
		HttpServer page = HttpServer.create(new InetSocketAddress(80), 0);
		page.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 6);
			ex.getResponseBody().write("<html>".getBytes());
			ex.close();
		});
		page.start();
		try {
			assertNull(handler.getSpot(1, 101));
			assertNull(handler.postSpotLike(1, 101));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			page.stop(0);
		}
	}

	@Test
	public void entityUrlsKeepOnlyTheHostAndNameTheEntity() throws Exception {
		URI cities = handler.buildEntityURL(City.class, null);
		assertEquals("http", cities.getScheme());
		// A port of -1 means the URI has no explicit port: only the host is kept from the
		// configured server.
		assertEquals(-1, cities.getPort());
		assertEquals("/api/cities.json", cities.getPath());
		// The query starts with the installation's uuid and then the locale.
		assertTrue(cities.getQuery().startsWith("uuid=" + Installation.id(activity) + "&locale="));

		// A null city id gives the global info page path, and "1" gives the city-scoped one.
		assertEquals("/api/info_pages.json", handler.buildEntityURL(InfoPage.class, new String[] { null }).getPath());
		assertEquals("/api/cities/1/info_pages.json", handler.buildEntityURL(InfoPage.class, new String[] { "1" }).getPath());
		assertEquals("/api/cities/1/categories/11/pois.json",
				handler.buildEntityURL(Spot.class, new String[] { "1", "11", "categories", null }).getPath());
		// The array is city, spot, kind and extra query. The extra query goes after target_group
		// and before uuid.
		URI transport = handler.buildEntityURL(Spot.class, new String[] { "1", "101", "public_transportation", "lat=1&lng=2" });
		assertEquals("/api/cities/1/pois/101/public_transportation.html", transport.getPath());
		assertTrue(transport.getQuery().startsWith("target_group=tourist&lat=1&lng=2&uuid="));
		assertTrue(handler.buildEntityURL(Offline.class, new String[] { "7" }).getQuery()
				.startsWith("id=7&device=iphone2x&target_group=tourist&uuid="));
		// An empty argument array gives null, while a class the builder does not know throws
		// IllegalArgumentException.
		assertNull(handler.buildEntityURL(Spot.class, new String[0]));
		try {
			handler.buildEntityURL(String.class, null);
			fail("unknown class");
		} catch (IllegalArgumentException expected) {
		}
	}
}
