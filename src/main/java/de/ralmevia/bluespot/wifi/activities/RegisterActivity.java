/*
 * Collects a new user's account data, checks it locally and sends it to the network backend from a
 * background task. onCreate wires the views, fills the security question spinner with the first
 * entry preselected, and starts preloading the terms and privacy texts. Tapping either link text
 * opens a dialog whose accept button ticks the matching checkbox. registerNewUser runs its checks
 * in a fixed order and then starts RegisterAsyncTask, which may first start CheckLocationId to
 * fetch a missing location id. On a RegisterResponse the task stores the credentials in the wifi
 * context and finishes with RESULT_OK and "registered" set to true; leaving by the back buttons
 * also returns RESULT_OK, with "registered" false.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.adapters.SecurityQuestionSpinnerAdapter;
import de.ralmevia.bluespot.wifi.entities.FaultResponse;
import de.ralmevia.bluespot.wifi.entities.RegisterRequest;
import de.ralmevia.bluespot.wifi.entities.RegisterResponse;
import de.ralmevia.bluespot.wifi.entities.ResponseInterface;
import de.ralmevia.bluespot.wifi.entities.SecurityQuestion;
import de.ralmevia.bluespot.wifi.entities.TextVersionResponse;
import de.ralmevia.bluespot.wifi.exception.JsonException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * User registration Activity.
 * 
 */
public class RegisterActivity extends WifiBaseActivity {

    private static final String LOG_TAG = "bluespot.RegisterActivity";

    /**
     * Compared with `<`, so a 4-character password is rejected and a 5-character one passes.
     */
    public static final int PASSWORD_MIN_LENGTH = 5;
    /**
     * Tags handed to displayPopupForApproval; the dialog's accept handler compares them
     * case-insensitively to choose which checkbox to tick.
     */
    private static final String TERMS_NAME = "terms";
    private static final String PRIVACY_NAME = "privacy";

    private EditText email;
    private EditText username;
    private EditText password;
    private EditText repeatPassword;
    private CheckBox termsCheckbox;
    private CheckBox privacyCheckbox;
    private TextView termsLink;
    private TextView privacyLink;
    private EditText answer;
    /**
     * Email copied from the field at submit time, just before the registration task starts.
     */
    private String emailString;
    private Spinner questionsSpinner;
    /**
     * Question whose number is sent with the registration; set to the first entry in onCreate and
     * replaced by the spinner listener.
     */
    private SecurityQuestion currentSecurityQuestion;
    /**
     * Same list that backs the spinner adapter, so a spinner position indexes it directly.
     */
    private ArrayList<SecurityQuestion> questions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_activity_register);

        this.username = (EditText) findViewById(R.id.username);
        this.email = (EditText) findViewById(R.id.email);
        this.password = (EditText) findViewById(R.id.password);
        this.repeatPassword = (EditText) findViewById(R.id.repeat_password);
        this.answer = (EditText) findViewById(R.id.question_answer);
        this.questionsSpinner = (Spinner) findViewById(R.id.questions_spinner);
        this.termsCheckbox = (CheckBox) findViewById(R.id.accept_terms_checkbox);
        this.privacyCheckbox = (CheckBox) findViewById(R.id.privacy_policy_checkbox);
        this.termsLink = (TextView) findViewById(R.id.accept_terms_text);
        this.privacyLink = (TextView) findViewById(R.id.privacy_policy_text);

        // The list may be null or empty, which is why the preselection below is guarded.
        questions = createSecurityQuestions();

        questionsSpinner.setAdapter(new SecurityQuestionSpinnerAdapter(this,
                questions));
        if (questions != null && !questions.isEmpty()) {
            // Gives currentSecurityQuestion a value before the spinner reports any selection.
            currentSecurityQuestion = questions.get(0);
        }
        questionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Position maps straight into questions because the adapter was built from this
                // same list.
                currentSecurityQuestion = questions.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // The underline spans the whole string (0 to length), so the text reads as a link.
        SpannableString content = new SpannableString(getResources().getString(
                R.string.accept_terms_text));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        termsLink.setText(content);

        content = new SpannableString(getResources().getString(
                R.string.accept_privacy_policy_text));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        privacyLink.setText(content);

        // Preload the privacy and terms texts
        new GetTermsAsyncTask(this).execute();
        new GetPrivacyPolicyAsyncTask(this).execute();
    }

    /**
     * Dispatches clicks by view id. Both back paths report RESULT_OK, so the caller must read the
     * "registered" extra, not the result code, to tell a cancel from a registration.
     */
    public void handleClickEvent(View v) {
        int id = v.getId();
        if (id == R.id.email_register_button) {
            registerNewUser();
        } else if (id == R.id.go_to_login_button || id == R.id.back_button) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("registered", false);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else if (id == R.id.accept_terms_text) {
            // terms and privacyPolicy can still be null if the preload has not delivered them;
            // displayPopupForApproval then shows a toast instead of a dialog.
            displayPopupForApproval(terms, TERMS_NAME);
        } else if (id == R.id.privacy_policy_text) {
            displayPopupForApproval(privacyPolicy, PRIVACY_NAME);
        }
    }

    /**
     * This method shows a {@link AlertDialog} with the approval text and asks
     * if the user wants to accept it.
     * 
     * @param textVersion
     *            the loaded version of the text containing texts for
     *            localization
     * @param textName
     *            the name of the terms (one of #TERMS_NAME or #PRIVACY_NAME)
     *            so we will know, if accepted, which checkbox we should check.
     */
    public void displayPopupForApproval(TextVersionResponse textVersion,
            final String textName) {
        // @formatter:off
        if (textVersion == null) {
            Toast.makeText(this, R.string.error_text_not_available, Toast.LENGTH_LONG).show();
        } else {
            // The text is chosen by the display name of the default locale's language, as returned
            // by getDisplayLanguage for that locale.
            String html = textVersion.getTextForLanguage(Locale.getDefault().getDisplayLanguage());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The loaded text is treated as HTML and rendered into styled text for the dialog.
            builder.setMessage(Html.fromHtml(html));
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Accepting only ever ticks a box and dismissing changes nothing, so a
                            // box ticked earlier stays ticked.
                            if (TERMS_NAME.equalsIgnoreCase(textName))
                                termsCheckbox.setChecked(true);
                            else if (PRIVACY_NAME.equalsIgnoreCase(textName))
                                privacyCheckbox.setChecked(true);
                        }
                    });
            builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // just dismiss the dialog
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // @formatter:on
    }

    /**
     * Validates the user input and register the new user
     */
    public void registerNewUser() {

        // Empty field checks
        if (username.getText() == null
                || username.getText().toString().length() == 0
                || email.getText() == null
                || email.getText().toString().length() == 0
                || password.getText() == null
                || password.getText().toString().length() == 0
                || repeatPassword.getText() == null
                || repeatPassword.getText().toString().length() == 0
                || answer.getText() == null
                || answer.getText().toString().length() == 0) {
            // The first failing check shows one toast and returns, so only one error is shown per
            // attempt; a blank answer together with a short password reports only the blank
            // fields.
            Toast.makeText(this, R.string.error_fill_all_fields,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Pwd length check
        if (password.getText().toString().length() < PASSWORD_MIN_LENGTH) {
            // Length is the character count of the raw text, for example "abcd" (4) fails.
            Toast.makeText(this, R.string.error_password_too_short,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Mandatory fields checks
        if (!termsCheckbox.isChecked()) {
            Toast.makeText(this, R.string.error_accept_terms,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Runs after the terms check, so with both boxes unticked the terms message is shown.
        if (!privacyCheckbox.isChecked()) {
            Toast.makeText(this, R.string.error_accept_privacy_policy,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Password checks
        if (!password.getText().toString().equals(repeatPassword.getText().toString())) {
            // Exact, case-sensitive comparison, and reached only after both checkboxes are ticked.
            Toast.makeText(this, R.string.error_passwords_dont_match,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Everything is alright, try to register the new user
        emailString = email.getText().toString();

        // The task receives the strings as they are at this moment, so editing the fields during
        // the request does not change what is sent.
        new RegisterAsyncTask(
                emailString,
                username.getText().toString(),
                password.getText().toString(),
                currentSecurityQuestion.getNumber(), answer.getText()
                        .toString()).execute();
    }

    /**
     * An asynchronous task to register a new user at the server
     * 
     */
    private class RegisterAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept after the request as well, to fill the stored credentials on success.
         */
        private final String email;
        private final String username;
        private final String password;
        private final int question;
        private final String answer;
        private ProgressDialog progressDialog;
        /**
         * Written in doInBackground and read in onPostExecute; stays null when createUser threw.
         */
        private ResponseInterface response;

        public RegisterAsyncTask(String email, String username,
                String password, int question, String answer) {
            this.email = email;
            this.username = username;
            this.password = password;
            this.question = question;
            this.answer = answer;
        }

        @Override
        protected void onPreExecute() {

            // Show a progressDialog to indicate that we are doing a request
            progressDialog = ProgressDialog.show(RegisterActivity.this, "",
                    RegisterActivity.this.getString(R.string.loading));

            // The location id is fetched when it is missing, by a separate task that finishes
            // before this one's doInBackground.
            if (TextUtils.isEmpty(getWifiContext().getLocationId())) {
                new CheckLocationId().execute();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Read here, after any CheckLocationId run; it can still be empty if that lookup
                // failed or returned nothing.
                String locationId = getWifiContext().getLocationId();
                response = getWifiContext().getNetworkBackend().createUser(
                        new RegisterRequest(email, username, password,
                                question, answer, locationId));
                // True only means the backend call returned; whether the server accepted is
                // decided in onPostExecute from the response type.
                return true;
            } catch (JsonException e) {
                // On a JsonException response stays null, so onPostExecute falls back to the
                // generic failure text.
                Log.d(LOG_TAG, e.getMessage());
            }
            return false;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        @Override
        protected void onPostExecute(final Boolean success) {

            // Dismissed before the result is handled, so the progress dialog closes on every path.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Three outcomes: a RegisterResponse stores the credentials and finishes; an exception
            // or a FaultResponse shows a toast; any other response type only closes the progress
            // dialog.
            if (success && !(response instanceof FaultResponse)) {
                // Registered!
                if (response instanceof RegisterResponse) {
                    // The credentials are written to the shared wifi context before finishing,
                    // along with the server-assigned id.
                    getWifiContext().getCredentials().setUsername(username);
                    getWifiContext().getCredentials().setPassword(password);
                    getWifiContext().getCredentials().setEmail(email);
                    getWifiContext().getCredentials().setId(
                            ((RegisterResponse) response).getID());

                    Intent resultIntent = new Intent();
                    // The caller receives the username alongside the flag.
                    resultIntent.putExtra("registered", true);
                    resultIntent.putExtra("username", username);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            } else {
                String errorMessage = getString(R.string.error_registration_failed);
                // The response body is passed to getErrorMessage together with the generic text as
                // the fallback.
                if (response != null) {
                    errorMessage = getErrorMessage(response.getBody(),
                            errorMessage);
                }
                Toast.makeText(RegisterActivity.this, errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * clearAll resets the whole credentials object; otherwise only the password is nulled and the
     * username, email and id are kept.
     */
    @Override
    protected void clearCredentials(boolean clearAll) {
        if (clearAll) {
            getWifiContext().getCredentials().reset();
        } else {
            // we only want to clear the pwd
            getWifiContext().getCredentials().setPassword(null);
        }
    }

    /**
     * Fetches the location id from the backend and stores it in the wifi context;
     * RegisterAsyncTask starts it when the stored id is empty.
     */
    private class CheckLocationId extends AsyncTask<Void, Void, Boolean> {

        private String response;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                response = getWifiContext().getNetworkBackend().getLocationId();
                // Set here, not in onPostExecute: tasks run one after another, so the registration
                // task started next reads it. A null or empty answer keeps the stored location id,
                // so a failed lookup never wipes an existing value.
                if (response != null && !response.isEmpty()) {
                    getWifiContext().setLocationId(response);
                }
                // Returns true even when the answer was empty and nothing was stored.
                return true;
            } catch (JsonException e) {
                Log.d(LOG_TAG, e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Logs the raw answer, which may be null or may not have been stored.
            Log.d(LOG_TAG, "Got a Location ID: " + response);
        }

    }

}
