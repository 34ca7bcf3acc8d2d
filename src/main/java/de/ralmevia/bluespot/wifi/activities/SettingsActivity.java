/*
 * Shows which email is logged in and offers password reset, logout and back. A reset opens
 * ForgotPasswordActivity with the saved bluespot state plus a logged-in flag. Logout goes through
 * doLogout; its onLoggedOut callback clears the stored password and restarts WifiActivity with
 * CLEAR_TOP. Back simply finishes.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralmevia.bluespot.R;

/**
 * An Activity representing a simple settings Activity. It allows the user to
 * reset the password and / or logout.
 * 
 */
public class SettingsActivity extends WifiBaseActivity implements
        View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = "SettingsActivity";

    /**
     * Request code used when the password reset screen is started for a result.
     */
    private static final int INTENT_RESET_PASSWORD = 2;

    private Button resetPasswordButton;
    private Button logoutButton;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_activity_settings);

        resetPasswordButton = (Button) findViewById(R.id.reset_button);
        logoutButton = (Button) findViewById(R.id.logout_button);
        backButton = (ImageView) findViewById(R.id.back_button);

        resetPasswordButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // the caller may provide the email address in the intent.
        String email = getIntent().getExtras().getString("email");
        if (email != null) {
            // The email is substituted into the logged-in info string resource.
            String userText = String.format(
                    getString(R.string.wifi_logged_in_info), email);
            TextView loggedInTextView = (TextView) findViewById(R.id.loggedInTextView);
            loggedInTextView.setText(userText);
        }
    }

    @Override
    public void onClick(View v) {

        // @formatter:off
        int id = v.getId();
        if (id == R.id.reset_button) {
            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            Bundle internalExtras = new Bundle();
            // The bluespot state is copied into the extras so the next screen starts with the same
            // context.
            getBluespotContext().saveStateTo(internalExtras);
            intent.putExtras(internalExtras);
            intent.putExtra("extra_is_logged_in", true);
            startActivityForResult(intent, INTENT_RESET_PASSWORD);
        } else if (id == R.id.logout_button) {
            doLogout();
        } else if (id == R.id.back_button) {
            finish();
        }
        // @formatter:on
    }

    public void loggedOut(Context context) {

        // Only the password is cleared; the username and email stay stored.
        getWifiContext().getCredentials().setPassword(null);

        Intent myIntent = new Intent(context, WifiActivity.class);
        Bundle internalExtras = new Bundle();
        getBluespotContext().saveStateTo(internalExtras);
        // CLEAR_TOP brings an existing WifiActivity forward and removes the activities above it in
        // the task.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtras(internalExtras);
        startActivity(myIntent);
    }

    @Override
    public void onLoggedOut(boolean success) {
        // The base handling runs first, and navigation then happens whether or not the logout
        // succeeded.
        super.onLoggedOut(success);
        loggedOut(this);

    }
}
