/*
 * Resets a password in one of two ways: the reset button sends the selected security question's
 * number, the answer and a new password, and the mail button sends only the email.
 * handleClickEvent checks the fields and starts a ResetPasswordAsyncTask, in which a null answer
 * marks the mail path. In the background the task calls the network backend and keeps the last
 * response; on the question path it fetches a token first and then resets with it. Back on the UI
 * thread it closes the progress dialog, then either shows a success toast and finishes with
 * RESULT_OK, or shows an error taken from the response body.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.adapters.SecurityQuestionSpinnerAdapter;
import de.ralmevia.bluespot.wifi.backend.INetworkBackend;
import de.ralmevia.bluespot.wifi.entities.FaultResponse;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordRequest;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordTokenRequest;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordTokenResponse;
import de.ralmevia.bluespot.wifi.entities.ResponseInterface;
import de.ralmevia.bluespot.wifi.entities.SecurityQuestion;
import de.ralmevia.bluespot.wifi.entities.SendPasswordResetEmailRequest;
import de.ralmevia.bluespot.wifi.exception.JsonException;
import de.ralmevia.bluespot.wifi.ui.Utils;

/**
 * Resets the password, either with the answer to the security question and a new password, or by
 * a reset mail. The user is addressed by email, as in login.
 */
public class ForgotPasswordActivity extends WifiBaseActivity {

    private static final String TAG = "bluespot.ForgotPasswordActivity";

    /**
     * Bound in onCreate and read by handleClickEvent, which therefore depends on onCreate having
     * run.
     */
    private EditText email;
    private EditText answer;
    private EditText password;
    private Spinner questionsSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_activity_forgot_password);

        email = (EditText) findViewById(R.id.email);
        answer = (EditText) findViewById(R.id.question_answer);
        password = (EditText) findViewById(R.id.password);
        questionsSpinner = (Spinner) findViewById(R.id.questions_spinner);

        // handleClickEvent casts the selected item to SecurityQuestion, so the list from
        // createSecurityQuestions must hold only SecurityQuestion items.
        questionsSpinner.setAdapter(new SecurityQuestionSpinnerAdapter(this, createSecurityQuestions()));

        // A logged-in user is known by the stored email; otherwise the user types it.
        email.setText(getWifiContext().getCredentials().getEmail());
        // The hidden field still carries the stored email, and handleClickEvent reads and checks
        // it just as if it had been typed.
        if (getIntent().getBooleanExtra("extra_is_logged_in", false)) {
            email.setVisibility(View.GONE);
        }
    }

    public void handleClickEvent(View v) {
        int id = v.getId();
        String emailString = email.getText().toString();
        if (id == R.id.reset_button) {
            // Only empty strings are rejected, so an answer of a single space passes and is sent
            // as it is.
            if (emailString.isEmpty() || answer.getText().toString().isEmpty()
                    || password.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.error_fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
            SecurityQuestion question = (SecurityQuestion) questionsSpinner.getSelectedItem();
            new ResetPasswordAsyncTask(emailString, question.getNumber(),
                    answer.getText().toString(), password.getText().toString()).execute();
        } else if (id == R.id.send_mail_button) {
            if (emailString.isEmpty()) {
                Toast.makeText(this, R.string.error_fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
            // The null answer sends the task down the mail path; the question number 0 and the
            // null password are never used there.
            new ResetPasswordAsyncTask(emailString, 0, null, null).execute();
        }
    }

    /**
     * Resets by security question when an answer is given, otherwise asks for the reset mail.
     */
    private class ResetPasswordAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final String email;
        private final int question;
        private final String answer;
        private final String password;
        private ProgressDialog progressDialog;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in that order,
         * so the UI thread sees the last response written.
         */
        private ResponseInterface response;

        public ResetPasswordAsyncTask(String email, int question, String answer, String password) {
            this.email = email;
            this.question = question;
            this.answer = answer;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ForgotPasswordActivity.this, "",
                    getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            INetworkBackend backend = getWifiContext().getNetworkBackend();
            try {
                if (answer == null) {
                    // The captive portal is the location id, as in the terms call.
                    response = backend.sendPasswordResetEmail(email, new SendPasswordResetEmailRequest(
                            Utils.getLanguage(), getWifiContext().getLocationId()));
                } else {
                    // A token answer leads to the reset call with that token. Any other answer,
                    // such as a FaultResponse, skips the reset and stays in response for
                    // onPostExecute.
                    response = backend.getResetPasswordToken(
                            new ResetPasswordTokenRequest(question, answer), email);
                    if (response instanceof ResetPasswordTokenResponse) {
                        String token = ((ResetPasswordTokenResponse) response).getPasswordResetToken();
                        response = backend.resetPassword(new ResetPasswordRequest(password), token, email);
                    }
                }
                // True only means that no JsonException was thrown; a FaultResponse from the
                // server still returns true and is caught by the type check in onPostExecute.
                return true;
            } catch (JsonException e) {
                Log.d(TAG, e.getMessage());
            }
            // On failure, response keeps whatever an earlier call stored, so it may be null, or
            // the token answer when the second call threw.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The isShowing check avoids dismissing a dialog that is already closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Success is judged by the type: the plain success answer (DefaultResponse) reports
            // isFault() true.
            if (success && !(response instanceof FaultResponse)) {
                // The same null answer that chose the request also chooses which success message
                // is shown.
                if (answer == null) {
                    Toast.makeText(ForgotPasswordActivity.this, R.string.password_reset_mail_sent,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, R.string.password_reset_done,
                            Toast.LENGTH_LONG).show();
                }
                setResult(RESULT_OK);
                finish();
            } else {
                String errorMessage = getString(R.string.error_password_reset_failed);
                if (response != null) {
                    // For a FaultResponse the body is the bare error code, for example
                    // PASSWORD_INCORRECT, which is passed to getErrorMessage together with the
                    // generic text.
                    errorMessage = getErrorMessage(response.getBody(), errorMessage);
                }
                Toast.makeText(ForgotPasswordActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
