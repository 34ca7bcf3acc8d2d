/*
 * Shows the tutorial layout and leaves it through one of two click handlers. Each handler records
 * the tutorial as finished in WifiPreferences and then navigates with IntentHelper, passing the
 * bluespot context, to WifiActivity or to RegisterActivity. TYPE and ALLOW_REGISTRATION are public
 * key strings, and Type lists Tutorial and TipsAndTricks.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.wifi.misc.WifiPreferences;

/**
 * An Activity that shows the tutorial layout and leads the user either to the
 * wifi screen or to the registration.
 * 
 */
public class TutorialActivity extends WifiBaseActivity {

    public static final String TYPE = "type";
    public static final String ALLOW_REGISTRATION = "allow_registration";

    public enum Type {
        Tutorial, TipsAndTricks
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_activity_tutorial);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.commit();
    }

    public void onReadyClicked(View view) {
        // The finished flag is stored before navigating; both handlers differ only in the target
        // activity.
        WifiPreferences.putTutorialFinished(this, true);
        IntentHelper.gotoIntent(this, getBluespotContext(), WifiActivity.class);
    }

    public void onLinkClicked(View view) {
        WifiPreferences.putTutorialFinished(this, true);
        IntentHelper.gotoIntent(this, getBluespotContext(), RegisterActivity.class);
    }

}
