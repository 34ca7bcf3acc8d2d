package de.ralmevia.bluespot.wifi.backend;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.wifi.models.Hotspots;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.ralmevia.bluespot.wifi.WifiTesting.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NetworkBackendTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void theBackendsCallTheServicesTheBuildConfigNames() throws Exception {
		INetworkBackend network = app().getWifiContext().getNetworkBackend();

		assertEquals("1001", network.getLocationId());
		assertFalse(network.getUserDetails("anna@example.com", "en").isFault());
		assertEquals(10, ((Hotspots) app().getWifiContext().getCenterBackend().getHotspotDatabase()).hotspots.size());
	}
}
