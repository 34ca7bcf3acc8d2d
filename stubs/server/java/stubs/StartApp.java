/*
 * The start command: runs the app in Robolectric against the content stand-in, follows it from the
 * launcher to the city list, prints the texts the screen shows and writes target/start.png.
 */
package stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(80, new File("stubs/server/data"));
		server.start();
		try {
			Activity splash = AppHost.launch();
			System.out.println("Started " + splash.getClass().getSimpleName() + ": " + AppHost.texts(splash));
			Activity screen = AppHost.follow();
			if (screen == null) {
				System.out.println("The app opened no next screen: " + AppHost.texts(splash));
				return;
			}
			AppHost.idleUntil(() -> false);
			System.out.println("Now on " + screen.getClass().getSimpleName() + ":");
			for (String text : AppHost.texts(screen)) {
				System.out.println("  " + text);
			}
			File png = new File("target/start.png");
			AppHost.screenshot(screen, png);
			System.out.println("Screen drawn to " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
