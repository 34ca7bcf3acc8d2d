package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import de.ralmevia.bluespot.ContentServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.AppHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void splashLoadsTheCitiesAndTheListShowsThemWithTheInfoPages() throws Exception {
		AppHost.launch();
		Activity list = AppHost.follow();

		assertTrue(list instanceof CityListActivity);
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("Datenschutz")));
		List<String> texts = AppHost.texts(list);
		assertTrue(texts.contains("Berlin"));
		assertTrue(texts.contains("Potsdam"));
		assertTrue(texts.contains("Impressum"));
	}

	@Test
	public void withoutTheServerTheSplashSaysNoConnectionAndOkClosesIt() throws Exception {
		server.stop();
		Activity splash = AppHost.launch();

		assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(splash::isFinishing));
	}
}
