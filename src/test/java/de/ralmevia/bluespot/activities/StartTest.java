/*
 * Tests the app's start under Robolectric. The splash loads the cities and hands over to the city
 * list, an uncaught exception is passed on to the handler that was set before, and with the server
 * stopped the splash shows a no-connection dialog whose OK button closes it. AppHost.launch starts
 * the splash, and AppHost.follow returns the activity that the splash started.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.ralmevia.bluespot.ContentServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void splashLoadsTheCitiesAndTheListShowsThemWithTheInfoPages() throws Exception {
		AppHost.launch();
		Activity list = AppHost.follow();

		assertTrue(list instanceof CityListActivity);
		// Datenschutz is awaited as the sign that the list has loaded; the other texts are then
		// checked on one snapshot.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("Datenschutz")));
		List<String> texts = AppHost.texts(list);
		assertTrue(texts.contains("Berlin"));
		assertTrue(texts.contains("Potsdam"));
		assertTrue(texts.contains("Impressum"));
		// the rows read the offline state with external storage removed, and release the storage watch
		assertFalse(shadowOf(AppHost.app()).hasReceiverForIntent(new Intent(Intent.ACTION_MEDIA_MOUNTED)));
	}

	@Test
	public void anUncaughtExceptionGoesOnToThePlatformsHandler() throws Exception {
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		// The static setupDone flag and the default handler are saved here and restored in
		// finally, so later tests in the same JVM see them unchanged.
		boolean setupDone = ReflectionHelpers.getStaticField(BluespotActivity.class, "setupDone");
		List<Throwable> ended = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
		// Clearing setupDone makes launch run its one-time setup again, which puts the app's
		// handler in front of the recording one.
		ReflectionHelpers.setStaticField(BluespotActivity.class, "setupDone", false);
		try {
			AppHost.launch();
			// An exception thrown on a new thread goes to the default handler; its message
			// arriving in ended shows the app's handler passed it on.
			Thread worker = new Thread(() -> { throw new IllegalStateException("lost"); });
			worker.start();
			// join ensures the handler has run before ended is read.
			worker.join();
			assertEquals("lost", ended.get(0).getMessage());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(platform);
			ReflectionHelpers.setStaticField(BluespotActivity.class, "setupDone", setupDone);
		}
	}

	@Test
	public void withoutTheServerTheSplashSaysNoConnectionAndOkClosesIt() throws Exception {
		// Stopping the server before launch makes the city load fail.
		server.stop();
		Activity splash = AppHost.launch();

		// The dialog appears only after the failed request, so the test waits for it instead of
		// checking at once.
		assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(splash::isFinishing));
	}
}
