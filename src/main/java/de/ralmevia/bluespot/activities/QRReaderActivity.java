package de.ralmevia.bluespot.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;

import java.io.IOException;

/**
 * Shows the camera preview and decodes preview frames as QR codes, one frame at a time on the UI
 * thread. What the first code reads is opened as URL in the BrowserActivity and this screen closes.
 */
public class QRReaderActivity extends BluespotActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private static final String TAG = QRReaderActivity.class.getName();
	private static final int PERMISSION_REQUEST_CAMERA = 1;
	private Camera camera;
	/** Non-null while the preview surface exists. */
	private SurfaceHolder surfaceHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById here and before setupHeaderbar looks up the
		// header bar.
		setContentView(R.layout.activity_qrreader);
		((SurfaceView) findViewById(R.id.qr_preview)).getHolder().addCallback(this);
		setupHeaderbar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is resumed again once the permission is granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
					PERMISSION_REQUEST_CAMERA);
			return;
		}
		camera = Camera.open();
		// The callback fires for one frame only. onPreviewFrame asks for the next frame only after
		// a failed decode, so frames stop once a code is read.
		camera.setOneShotPreviewCallback(this);
		// The preview needs both the camera and the surface. Whichever of onResume and
		// surfaceCreated comes second starts it.
		if (surfaceHolder != null) {
			startPreview();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Without the camera there is nothing to scan.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			// grantResults is empty when the permission dialog was interrupted, which also counts
			// as a denial.
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Releasing the camera in onPause lets other apps open it. The null tells
			// onPreviewFrame and surfaceCreated that there is no camera.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Could not start the camera preview.", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	/**
	 * Decodes the Y plane of an NV21 preview frame. Without a QR code in it, the next frame is
	 * requested.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		// A frame queued before onPause released the camera.
		if (camera == null) {
			return;
		}
		// An NV21 frame starts with width*height luminance bytes, e.g. 307200 for 640x480,
		// followed by chroma. The source reads only those, over the whole frame and unmirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			// decode throws a ReaderException when the frame holds no readable QR code.
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			openInBrowser(text);
		} catch (ReaderException e) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	private void openInBrowser(String url) {
		Log.d(TAG, "QR code read: " + url);
		// IS_SMART_CATEGORY and ICON go on to the browser as they came.
		Bundle data = new Bundle(getIntent().getExtras());
		data.putString("BROWSER_URL", url);
		// True keeps links of the page inside the WebView, as for the other smart features.
		data.putBoolean("BROWSER_OPEN_EXTERNAL", true);
		IntentHelper.gotoIntent(this, getBluespotContext(), BrowserActivity.class, data);
		// Closing the scanner means Back from the browser skips it.
		finish();
	}

	private void setupHeaderbar() {
		BluespotHeaderbar headerbar = (BluespotHeaderbar) findViewById(R.id.headerbar);
		// The starting intent must carry extras, because getExtras() is dereferenced here and in
		// openInBrowser.
		if (getIntent().getExtras().getBoolean("IS_SMART_CATEGORY")) {
			headerbar.setUseBlueBackground(false);
			headerbar.setUseYellowIcons(true);
		}
		Bitmap iconData = getIntent().getExtras().getParcelable("ICON");
		if (iconData != null) {
			BitmapDrawable icon = new BitmapDrawable(getResources(), iconData);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Scales the bitmap for the actual screen density instead of the default one.
			icon.setTargetDensity(dm);
			headerbar.setIconImage(icon);
		}
	}
}
