/*
 * Exercises the settings screen of a logged-in user and the password reset screen. The first test
 * opens settings once the Wi-Fi screen reports the connection. It resets the password by security
 * question, proves the new one with a direct backend log-in, sends a reset mail from a fresh reset
 * screen and logs out. The second test opens the reset screen as not logged in and checks its
 * refusals.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.entities.LoginRequest;
import de.ralmevia.bluespot.wifi.entities.LoginResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;

import static de.ralmevia.bluespot.wifi.WifiTesting.app;
import static de.ralmevia.bluespot.wifi.WifiTesting.onBluespotNetwork;
import static de.ralmevia.bluespot.wifi.WifiTesting.openWifi;
import static de.ralmevia.bluespot.wifi.WifiTesting.returningUser;
import static de.ralmevia.bluespot.wifi.WifiTesting.storedAccount;
import static de.ralmevia.bluespot.wifi.WifiTesting.toastOnClick;
import static de.ralmevia.bluespot.wifi.WifiTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.AppHost.texts;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void theLoggedInUserResetsThePasswordByQuestionOrByMailAndLogsOut() throws Exception {
		returningUser();
		storedAccount("anna@example.com", "secret1");
		onBluespotNetwork();
		WifiActivity screen = openWifi();
		// Waits until the automatic log-in with the stored account shows as connected before
		// settings is opened.
		assertTrue(AppHost.idleUntil(() -> texts(screen).contains("Connected to Bluespot")));
		screen.findViewById(R.id.settings_button).performClick();
		SettingsActivity settings = (SettingsActivity) AppHost.follow();
		assertTrue(texts(settings).contains("You are logged in as anna@example.com"));

		settings.findViewById(R.id.reset_button).performClick();
		ForgotPasswordActivity reset = (ForgotPasswordActivity) AppHost.follow();
		// For a logged-in user the reset screen hides its email field.
		assertEquals(View.GONE, reset.findViewById(R.id.email).getVisibility());
		type(reset, R.id.question_answer, "Hamburg");
		type(reset, R.id.password, "secret2");
		assertEquals("The answer to the security question is incorrect.", toastOnClick(reset.findViewById(R.id.reset_button)));
		// Berlin is the stored answer for this account; Hamburg was refused just above.
		type(reset, R.id.question_answer, "Berlin");
		assertEquals("Your password has been changed.", toastOnClick(reset.findViewById(R.id.reset_button)));
		assertTrue(reset.isFinishing());
		// Logs in against the backend directly with the new password to prove the change was
		// stored.
		assertTrue(app().getWifiContext().getNetworkBackend().login(
				new LoginRequest("", null, "secret2"), "anna@example.com") instanceof LoginResponse);

		// A second reset screen is started from the same intent because the first one is
		// finishing.
		Activity byMail = AppHost.start(reset.getIntent());
		assertEquals("An e-mail to reset your password has been sent.", toastOnClick(byMail.findViewById(R.id.send_mail_button)));

		settings.findViewById(R.id.logout_button).performClick();
		Activity back = AppHost.follow();
		assertTrue(back instanceof WifiActivity);
		// State 0 is what the Wi-Fi context is expected to hold after log-out.
		assertEquals(0, app().getWifiContext().getState());
	}

	@Test
	public void theResetWantsItsFieldsAndAKnownAccount() throws Exception {
		// With the extra false the screen treats the user as not logged in, so the email field is
		// part of the form.
		Activity reset = AppHost.start(new Intent(app(), ForgotPasswordActivity.class).putExtra("extra_is_logged_in", false));
		assertEquals(app().getString(R.string.error_fill_all_fields), toastOnClick(reset.findViewById(R.id.send_mail_button)));
		type(reset, R.id.email, "anna@example.com");
		type(reset, R.id.password, "secret2");
		// The security answer is still empty, so the question reset is refused just like the mail.
		assertEquals(app().getString(R.string.error_fill_all_fields), toastOnClick(reset.findViewById(R.id.reset_button)));

		type(reset, R.id.email, "nobody@example.com");
		// With every field filled, the refusal comes from the server, which knows no such account.
		assertEquals("No user was found.", toastOnClick(reset.findViewById(R.id.send_mail_button)));
	}
}
