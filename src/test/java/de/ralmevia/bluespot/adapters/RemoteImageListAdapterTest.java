/*
 * Checks that SpotListAdapter keeps a recycled row's image right when image loads finish late. One
 * spot's image load ends with the image hidden and the other's with it shown. Rebinding the same
 * row view between the two spots checks that a stale result from the first spot does not act on
 * the row after it has moved on to the second.
 */
package de.ralmevia.bluespot.adapters;

import android.view.View;
import android.widget.ListView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.BluespotActivity;
import de.ralmevia.bluespot.entities.Spot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.AppHost;
import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteImageListAdapterTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void aRecycledRowShowsTheNextImageAndALateFailureOfItsOldImageLeavesItShown() throws Exception {
		BluespotActivity screen = Robolectric.buildActivity(BluespotActivity.class).setup().get();
		// The screen needs network names on the device before the adapter can load remote images.
		Device.nameNetworks(screen);
		// This is the image the test waits on until its view is hidden, so it is the row's failing
		// load.
		Spot lost = spot(901, "http://localhost/images/pois/901/{size}/1.png");
		Spot shown = spot(101, "http://localhost/images/pois/101/{size}/1.png");
		SpotListAdapter adapter = new SpotListAdapter(screen, screen.getBluespotContext(), Arrays.asList(lost, shown),
				R.layout.include_spot_listitem_nearby);
		ListView parent = new ListView(screen);

		View row = adapter.getView(0, null, parent);
		View image = row.findViewById(R.id.spot_image);
		// idleUntil returns whether the condition became true, and the assertion depends on that.
		assertTrue(AppHost.idleUntil(() -> image.getVisibility() == View.GONE));
		// Reusing the row for the other spot must show the image view again at once.
		adapter.getView(1, row, parent);
		assertEquals(View.VISIBLE, image.getVisibility());

		// Binding spot 0 and then spot 1 straight away starts the failing load but leaves the row
		// on spot 1 before that load can finish.
		adapter.getView(0, row, parent);
		adapter.getView(1, row, parent);
		// The sleep gives the old load time to fail. The following idleUntil with a constant true
		// then runs the main-thread work it posted, so its late result is applied before the
		// check.
		Thread.sleep(1000);
		AppHost.idleUntil(() -> true);
		assertEquals(View.VISIBLE, image.getVisibility());
	}

	private static Spot spot(long id, String image) {
		Spot spot = new Spot();
		spot.id = id;
		spot.name = "Spot " + id;
		spot.images.add(image);
		return spot;
	}
}
