/*
 * Covers registration reached from the tutorial's last page, the account it creates on the content
 * server, and the order in which the form refuses incomplete input. fillIn is shared with the
 * log-in tests. link walks a view tree for the first clickable span, so a test can follow a link
 * inside a text.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordTokenRequest;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordTokenResponse;
import de.ralmevia.bluespot.wifi.misc.WifiPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppHost;

import static de.ralmevia.bluespot.wifi.WifiTesting.app;
import static de.ralmevia.bluespot.wifi.WifiTesting.openWifi;
import static de.ralmevia.bluespot.wifi.WifiTesting.toastOnClick;
import static de.ralmevia.bluespot.wifi.WifiTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/** Fills the form as a new user does; the terms and the privacy policy are accepted in their pop-ups. */
	static void fillIn(Activity register, String username, String email, String password) throws InterruptedException {
		type(register, R.id.username, username);
		type(register, R.id.email, email);
		type(register, R.id.password, password);
		// The repeat field gets the same password so the match check passes.
		type(register, R.id.repeat_password, password);
		type(register, R.id.question_answer, "Hamburg");
		((Spinner) register.findViewById(R.id.questions_spinner)).setSelection(2);
		// The terms and privacy pop-ups show texts the Wi-Fi context loads, so both must be
		// present before their links are clicked.
		AppHost.idleUntil(() -> app().getWifiContext().getTerms() != null && app().getWifiContext().getPrivacyPolicy() != null);
		// Each link opens a dialog whose positive button accepts, which is expected to tick the
		// matching check box.
		for (int link : new int[] {R.id.accept_terms_text, R.id.privacy_policy_text}) {
			register.findViewById(link).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Waits for the privacy box, the second one accepted; the result of idleUntil is not
		// asserted, so a failure shows only in the caller's later checks.
		AppHost.idleUntil(() -> ((CheckBox) register.findViewById(R.id.privacy_policy_checkbox)).isChecked());
	}

	/**
	 * Depth-first search: a TextView holding Spanned text is checked for any ClickableSpan over
	 * its whole length, then each child of a ViewGroup in order. The first span found wins; null
	 * when the tree has none.
	 */
	private static ClickableSpan link(View view) {
		if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
			ClickableSpan[] spans = ((Spanned) ((TextView) view).getText()).getSpans(0, ((TextView) view).length(), ClickableSpan.class);
			if (spans.length > 0) {
				return spans[0];
			}
		}
		// The instanceof test in the loop condition makes a plain view skip the loop and return
		// null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ClickableSpan span = link(((ViewGroup) view).getChildAt(i));
			if (span != null) {
				return span;
			}
		}
		return null;
	}

	@Test
	public void theTutorialLinkOpensTheRegistrationWhichCreatesAndStoresTheAccount() throws Exception {
		// Without returningUser the tutorial is not finished, so the Wi-Fi screen starts it and
		// follow picks it up.
		openWifi();
		Activity tutorial = AppHost.follow();
		// Four clicks on next move from page one to page five; the always-true condition is used
		// only for the idling between clicks.
		for (int page = 1; page < 5; page++) {
			tutorial.findViewById(R.id.nextSlideImageView).performClick();
			AppHost.idleUntil(() -> true);
		}
		// The link is searched from the window's decor view, so it is found wherever the last page
		// places it.
		View details = tutorial.getWindow().getDecorView();
		link(details).onClick(details);
		RegisterActivity register = (RegisterActivity) AppHost.follow();

		fillIn(register, "ben", "ben@example.com", "abcdef");
		register.findViewById(R.id.email_register_button).performClick();
		assertTrue(AppHost.idleUntil(register::isFinishing));
		Intent result = shadowOf(register).getResultIntent();
		assertTrue(result.getBooleanExtra("registered", false));
		assertEquals("ben", result.getStringExtra("username"));
		// The stored user name is the email, not the name typed into the username field.
		assertEquals("ben@example.com", WifiPreferences.getUsername(app()));
		assertEquals("abcdef", app().getWifiContext().getCredentials().getPassword());
		// The account has the question chosen in the spinner.
		assertTrue(app().getWifiContext().getNetworkBackend().getResetPasswordToken(
				new ResetPasswordTokenRequest(3, "Hamburg"), "ben@example.com") instanceof ResetPasswordTokenResponse);
	}

	@Test
	public void theFormWantsEveryFieldALongPasswordTheTermsThePrivacyPolicyAndTheSamePasswordTwice() throws Exception {
		// Opened directly, so nothing is filled in or accepted yet.
		RegisterActivity register = (RegisterActivity) AppHost.start(new Intent(app(), RegisterActivity.class));
		View send = register.findViewById(R.id.email_register_button);
		// The refusals come in a fixed order: empty fields, password length, terms, privacy
		// policy, matching passwords, then the server; each step removes only the previous
		// complaint.
		assertEquals(app().getString(R.string.error_fill_all_fields), toastOnClick(send));

		type(register, R.id.username, "ben");
		type(register, R.id.email, "ben@example.com");
		type(register, R.id.question_answer, "Hamburg");
		// Four characters are refused as too short and five are accepted below, so the minimum
		// length is five.
		type(register, R.id.password, "abcd");
		type(register, R.id.repeat_password, "abcd");
		assertEquals(app().getString(R.string.error_password_too_short), toastOnClick(send));
		type(register, R.id.password, "abcde");
		assertEquals(app().getString(R.string.error_accept_terms), toastOnClick(send));
		// Clicking the box ticks it directly, without the pop-up fillIn goes through.
		register.findViewById(R.id.accept_terms_checkbox).performClick();
		assertEquals(app().getString(R.string.error_accept_privacy_policy), toastOnClick(send));
		register.findViewById(R.id.privacy_policy_checkbox).performClick();
		// The passwords differ here because only the first field was lengthened to abcde.
		assertEquals(app().getString(R.string.error_passwords_dont_match), toastOnClick(send));

		type(register, R.id.repeat_password, "abcde");
		// The name anna already exists on the server, so the last refusal comes from the backend,
		// not the form.
		type(register, R.id.username, "anna");
		assertEquals("This user name is already taken.", toastOnClick(send));
	}
}
