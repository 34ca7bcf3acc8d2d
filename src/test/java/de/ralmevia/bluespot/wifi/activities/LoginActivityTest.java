/*
 * Drives the log-in screen against the backend of the content server rule. It covers a wrong and
 * then a right password when the screen is opened through the Wi-Fi screen's settings button, and
 * the links to registration and password reset. It also covers the refusals for empty fields, an
 * unknown account and a stored account whose automatic log-in fails. Each test passes a child
 * screen's result back itself with receiveResult before checking what the parent did with it.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;

import static de.ralmevia.bluespot.wifi.WifiTesting.app;
import static de.ralmevia.bluespot.wifi.WifiTesting.image;
import static de.ralmevia.bluespot.wifi.WifiTesting.onBluespotNetwork;
import static de.ralmevia.bluespot.wifi.WifiTesting.openWifi;
import static de.ralmevia.bluespot.wifi.WifiTesting.returningUser;
import static de.ralmevia.bluespot.wifi.WifiTesting.storedAccount;
import static de.ralmevia.bluespot.wifi.WifiTesting.toastOnClick;
import static de.ralmevia.bluespot.wifi.WifiTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * The cast fails if the id names a view that is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theSettingsButtonOpensTheLoginWhichChecksThePasswordAndReportsSuccess() throws Exception {
		returningUser();
		WifiActivity screen = openWifi();
		screen.findViewById(R.id.settings_button).performClick();
		LoginActivity login = (LoginActivity) AppHost.follow();

		type(login, R.id.email, "anna@example.com");
		type(login, R.id.password, "wrong");
		// After a refused log-in the password field is emptied, which the next assertion checks.
		assertEquals("The password is incorrect.", toastOnClick(login.findViewById(R.id.login_button)));
		assertEquals("", text(login, R.id.password));

		type(login, R.id.password, "secret1");
		login.findViewById(R.id.login_button).performClick();
		// idleUntil returns whether its condition became true, so this fails if the screen never
		// finishes after the correct password.
		assertTrue(AppHost.idleUntil(login::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The result is handed to the Wi-Fi screen explicitly, after which its settings button is
		// expected to show the logged-in picture.
		shadowOf(screen).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
		assertEquals(R.drawable.account_logged_in, image(screen, R.id.settings_button));
	}

	@Test
	public void theLoginLinksToTheRegistrationWhoseAccountItTakesAndToThePasswordReset() throws Exception {
		// Started directly and without returningUser, so no tutorial flag, location permission or
		// stored account is set.
		LoginActivity login = (LoginActivity) AppHost.start(new Intent(app(), LoginActivity.class));
		login.findViewById(R.id.register_button).performClick();
		RegisterActivity register = (RegisterActivity) AppHost.follow();
		RegisterActivityTest.fillIn(register, "ben", "ben@example.com", "abcdef");
		register.findViewById(R.id.email_register_button).performClick();
		assertTrue(AppHost.idleUntil(register::isFinishing));
		// Passes the registration's own result code and intent back; the log-in screen is expected
		// to copy the new email and password into its fields.
		shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertEquals("ben@example.com", text(login, R.id.email));
		assertEquals("abcdef", text(login, R.id.password));

		login.findViewById(R.id.forgot_password_button).performClick();
		Activity reset = AppHost.follow();
		assertTrue(reset instanceof ForgotPasswordActivity);
		// Reached from the log-in, the reset screen shows its email field; the settings test
		// checks that it is hidden for a logged-in user.
		assertEquals(View.VISIBLE, reset.findViewById(R.id.email).getVisibility());
	}

	@Test
	public void emptyFieldsAnUnknownAccountAndAFailedAutomaticLoginAreRefused() throws Exception {
		LoginActivity login = (LoginActivity) AppHost.start(new Intent(app(), LoginActivity.class));
		assertEquals(app().getString(R.string.error_fill_all_fields), toastOnClick(login.findViewById(R.id.login_button)));
		type(login, R.id.email, "nobody@example.com");
		type(login, R.id.password, "secret1");
		assertEquals("No user was found.", toastOnClick(login.findViewById(R.id.login_button)));
		assertFalse(login.isFinishing());

		// The second half needs a returning user with a stored account whose password "old" fails,
		// on the bluespot network, so the Wi-Fi screen tries to log in by itself.
		returningUser();
		storedAccount("anna@example.com", "old");
		onBluespotNetwork();
		AppHost.start(new Intent(app(), WifiActivity.class));
		Intent[] next = new Intent[1];
		// The array keeps the polled intent because a lambda cannot assign a local variable; the
		// automatic log-in failing is seen as the Wi-Fi screen starting the log-in screen.
		assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null));
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
