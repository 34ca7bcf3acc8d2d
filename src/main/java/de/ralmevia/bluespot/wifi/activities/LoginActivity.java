package de.ralmevia.bluespot.wifi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.misc.WifiContext;

/**
 * Login with email and password. The typed credentials go into the WifiContext, where doLogin
 * reads them, so the base's login task does the request and shows its errors.
 */
public class LoginActivity extends WifiBaseActivity {

    private static final String TAG = "bluespot.LoginActivity";

    /**
     * Matched in onActivityResult to pick out the registration result.
     */
    private static final int INTENT_REGISTER = 1;

    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_activity_login);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        // The stored email is offered again, so only the password has to be typed.
        email.setText(getWifiContext().getCredentials().getEmail());
    }

    public void handleClickEvent(View v) {
        int id = v.getId();
        if (id == R.id.login_button) {
            login();
        } else if (id == R.id.register_button) {
            startActivityForResult(createIntent(RegisterActivity.class), INTENT_REGISTER);
        } else if (id == R.id.forgot_password_button) {
            startActivity(createIntent(ForgotPasswordActivity.class));
        }
    }

    /**
     * Copies the Bluespot context state into the extras, so the started screen works on the same
     * state.
     */
    private Intent createIntent(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        Bundle internalExtras = new Bundle();
        getBluespotContext().saveStateTo(internalExtras);
        intent.putExtras(internalExtras);
        return intent;
    }

    private void login() {
        String emailString = email.getText().toString();
        String passwordString = password.getText().toString();
        if (emailString.isEmpty() || passwordString.isEmpty()) {
            Toast.makeText(this, R.string.error_fill_all_fields, Toast.LENGTH_LONG).show();
            return;
        }

        // Must be set before doLogin, which reads the credentials rather than the fields.
        WifiContext.Credentials credentials = getWifiContext().getCredentials();
        credentials.setEmail(emailString);
        credentials.setPassword(passwordString);
        // The outcome arrives in onLoggedIn.
        doLogin();
    }

    @Override
    public void onLoggedIn(boolean success) {
        super.onLoggedIn(success);
        Log.d(TAG, "Logged in: " + success);

        if (success) {
            // RESULT_OK tells the caller the user is logged in.
            setResult(RESULT_OK);
            finish();
        } else {
            // The login task has shown the error; only the wrong password is dropped.
            clearCredentials(false);
            password.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RegisterActivity stores the new account's email and password in the credentials and
        // reports with "registered" whether an account was created.
        if (requestCode == INTENT_REGISTER && data != null
                && data.getBooleanExtra("registered", false)) {
            // The username extra is only logged.
            Log.d(TAG, "Registered user " + data.getStringExtra("username"));
            email.setText(getWifiContext().getCredentials().getEmail());
            password.setText(getWifiContext().getCredentials().getPassword());
        }
    }
}
