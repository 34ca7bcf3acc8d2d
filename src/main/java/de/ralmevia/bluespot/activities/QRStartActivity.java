/*
 * Start screen for the QR scanner that takes on the caller's headerbar look. setupHeaderbar reads
 * ITEM_NAME, IS_SMART_CATEGORY and ICON from the launching intent, and the scan button forwards
 * the shown icon to QRReaderActivity with IS_SMART_CATEGORY set to true, then closes this screen.
 * The launching intent must carry extras, because the title and flag are read from getExtras()
 * outside any try block.
 */
package de.ralmevia.bluespot.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.widgets.BluespotHeaderbar;

public class QRStartActivity extends BluespotActivity {
    
    private static final String TAG = QRStartActivity.class.getName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrstart);

        TextView label;
        label = (TextView) findViewById(R.id.qr_text);
        label.setTypeface(getBluespotContext().getDefaultTypeface());
        label = (TextView) findViewById(R.id.qr_button);
        label.setTypeface(getBluespotContext().getDefaultTypeface());

        setupHeaderbar();
    }
    
    public void onScanButtonClick(View view) {
        Bundle intentExtras = new Bundle();
        intentExtras.putBoolean("IS_SMART_CATEGORY", true);
        
        // Try to get the icon (and pass it to the intent).
        try {
            // The cast chain fails when the header icon has no drawable or is not a
            // BitmapDrawable; the catch logs it and the reader is opened without ICON.
            intentExtras.putParcelable("ICON", ((BitmapDrawable) ((ImageView) findViewById(R.id.headerbar_btn_icon)).getDrawable()).getBitmap());
        } catch (Exception e) {
            Log.e(TAG, "Could not put icon data into intent.", e);
        }
        IntentHelper.gotoIntent(this, getBluespotContext(), QRReaderActivity.class, intentExtras);
        // Finishing keeps this start screen off the back stack once the reader is open.
        finish();
    }
    
    private void setupHeaderbar() {
        BluespotHeaderbar headerbar = (BluespotHeaderbar) findViewById(R.id.headerbar);
        String title = null;
        boolean isSmart = false;
        
        BitmapDrawable icon = null;
        // Only the icon read is guarded; an absent ICON yields null and the headerbar keeps no
        // icon.
        try {
            Bitmap iconData = getIntent().getExtras().getParcelable("ICON");
            icon = iconData == null ? null : new BitmapDrawable(iconData);
        } catch (Exception e) {
            Log.e(TAG, "Could not get icon from intent");
        }
        
        title = getIntent().getExtras().getString("ITEM_NAME");
        // getBoolean returns false when the key is absent, which keeps the default blue headerbar
        // with its normal icons.
        isSmart = getIntent().getExtras().getBoolean("IS_SMART_CATEGORY");
        
        if (null != title) {
            headerbar.setTitle(title);
        }

        // Smart categories use a non-blue background with yellow icons
        if (isSmart) {
            headerbar.setUseBlueBackground(false);
            headerbar.setUseYellowIcons(true);
        }
        
        if (null != icon) {
            Log.d(TAG, "Adding icon from Intent to HeaderBar");
            
            // Scale the icon according to the current Display's Metrics
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Setting the target density makes the drawable scale the bitmap from its own density
            // to the screen's, so the icon keeps its physical size.
            icon.setTargetDensity(dm);
            
            headerbar.setIconImage(icon);
        } else {
            Log.d(TAG, "icon is null, won't show it.");
        }
    }
}
