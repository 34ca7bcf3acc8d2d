/*
 * Tests the QR flow from a city home's smart entry "Fahrinfo" to the browser. frame() builds an
 * NV21 camera preview buffer whose luma plane shows a QR code, and this buffer is fed to the
 * reader's camera through Robolectric's ShadowCamera. The first test grants the camera, shows that
 * a frame with no code starts nothing, and shows that a frame holding a URL starts BrowserActivity
 * as a smart category with an icon. The second test starts the start screen without an icon and
 * with no camera permission, and expects a denied permission result to close the reader.
 */
package de.ralmevia.bluespot.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppHost;

import static de.ralmevia.bluespot.activities.CityPageTest.city;
import static de.ralmevia.bluespot.activities.CityPageTest.next;
import static de.ralmevia.bluespot.activities.CityPageTest.target;
import static de.ralmevia.bluespot.activities.CityPageTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR screens, from the city home's smart feature to the browser. */
@RunWith(RobolectricTestRunner.class)
public class QRScanTest {

	/**
	 * The server rule provides the city data behind the city home.
	 */
	@Rule
	public ContentServerRule server = new ContentServerRule();

	/** A camera preview frame (NV21) whose picture is this text as a QR code. */
	static byte[] frame(String text, Camera.Size size) throws Exception {
		// Encoding at the preview size maps each matrix cell to one pixel, so the code fills the
		// whole frame.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds a full luma plane and then half as many interleaved chroma bytes; a 640x480
		// preview, for example, gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the picture stays grey; the luma bytes are overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the luma plane is written: set modules are black (0) and the rest white
				// (255).
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}

	@Test
	public void theScanButtonOpensTheReaderWhichOpensTheLinkOfAQrCodeInTheSmartBrowser() throws Exception {
		// Start from the city home of city 1, where "Fahrinfo" is found through its parent view.
		Activity home = CityHomeTest.cityHome(city(1));
		((View) withText(home, "Fahrinfo").getParent()).performClick();
		Activity start = AppHost.follow();
		assertEquals("Fahrinfo", ((TextView) start.findViewById(R.id.headerbar_title)).getText().toString());
		// The icon handed over by the city home makes the header's icon slot visible.
		assertEquals(View.VISIBLE, start.findViewById(R.id.headerbar_btn_icon).getVisibility());

		// Camera permission is granted before the reader opens, so it opens the camera instead of
		// asking.
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
		start.findViewById(R.id.qr_button).performClick();
		// The start screen finishes as soon as it opens the reader.
		assertTrue(start.isFinishing());
		Activity reader = AppHost.follow();
		// The reader's camera field is read by reflection, to reach the camera the shadow drives.
		Camera camera = ReflectionHelpers.getField(reader, "camera");
		ShadowCamera shadow = shadowOf(camera);
		// Frames are built at the preview size the reader configured, so they match what it
		// decodes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] empty = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(empty, (byte) 200);
		// A uniform grey frame holds no code, so no activity may start.
		shadow.invokePreviewCallback(empty);
		assertNull(next());
		// A frame with the URL encoded in it triggers the reader.
		shadow.invokePreviewCallback(frame("http://localhost/html/categories/13/index.html", size));

		Intent browser = next();
		assertEquals(BrowserActivity.class.getName(), target(browser));
		assertEquals("http://localhost/html/categories/13/index.html", browser.getStringExtra("BROWSER_URL"));
		assertTrue(browser.getBooleanExtra("IS_SMART_CATEGORY", false));
		// The icon is passed on to the browser as a parcelable extra.
		assertNotNull(browser.getParcelableExtra("ICON"));
		// The reader finishes after handing the link on.
		assertTrue(reader.isFinishing());
	}

	@Test
	public void withoutAnIconTheStartScreenHasNoIconSlotAndWithoutTheCameraTheReaderCloses() throws Exception {
		// No ICON extra is given, but the smart category flag is.
		Intent intent = new Intent(AppHost.app(), QRStartActivity.class).putExtra("SELECTED_CITY", city(1))
				.putExtra("IS_SMART_CATEGORY", true);
		Activity start = AppHost.start(intent);
		// The icon slot is INVISIBLE, not GONE, so it still takes its place in the layout.
		assertEquals(View.INVISIBLE, start.findViewById(R.id.headerbar_btn_icon).getVisibility());
		// The back button is sized to the header bar's height in pixels.
		assertEquals(start.getResources().getDimensionPixelSize(R.dimen.headerbar_height),
				start.findViewById(R.id.headerbar_btn_back).getLayoutParams().width);

		// The camera permission is not granted in this test.
		start.findViewById(R.id.qr_button).performClick();
		QRReaderActivity reader = (QRReaderActivity) AppHost.follow();
		// Without the permission the reader opens no camera and stays open, waiting for the
		// permission result.
		assertNull(ReflectionHelpers.getField(reader, "camera"));
		assertFalse(reader.isFinishing());
		// A denied result for request code 1 makes the reader finish.
		reader.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(reader.isFinishing());
	}
}
