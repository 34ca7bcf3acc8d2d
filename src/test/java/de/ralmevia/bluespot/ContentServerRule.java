package de.ralmevia.bluespot;

import de.ralmevia.bluespot.helper.BackgroundThread;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.AppHost;
import stubs.ContentServer;

/**
 * Runs the content stand-in on port 80 of this machine (the app drops the port of its base URL)
 * with the sample data, fresh for each test.
 */
public class ContentServerRule extends ExternalResource {

	private final TemporaryFolder temp = new TemporaryFolder();
	private ContentServer server;

	@Override
	protected void before() throws Throwable {
		// Each test first serves the sample data directly; only copyOfData serves a changeable
		// copy.
		serve(new File("stubs/server/data"));
	}

	@Override
	protected void after() {
		// The app's background thread is one for the whole run: the test's tasks end here, and what
		// they post to the UI thread runs now, not in the next test.
		AtomicBoolean drained = new AtomicBoolean();
		// The marker task sets drained only after the tasks queued before it on the background
		// thread.
		BackgroundThread.runInBackground(BackgroundThread.createHandler(), () -> drained.set(true));
		try {
			// Waits for the marker, so the test's background work is over.
			AppHost.idleUntil(drained::get);
			// One more pass runs what those tasks posted to the UI thread.
			AppHost.idleUntil(() -> true);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag so the runner still sees it.
			Thread.currentThread().interrupt();
		}
		// The server is stopped before its data folder is deleted.
		stop();
		temp.delete();
	}

	public void stop() {
		if (server != null) {
			server.stop();
			// Cleared so a second stop, or stop before serve, does nothing.
			server = null;
		}
	}

	/** Serves a copy of the sample data from now on; the test changes it before the app asks again. */
	public File copyOfData() throws IOException {
		temp.create();
		File dataDir = temp.newFolder();
		Path from = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : files.collect(Collectors.toList())) {
				// The root maps to dataDir itself; createDirectories accepts that it already
				// exists.
				Path to = dataDir.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				}
				else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The old server has to free port 80 before the new one binds it.
		stop();
		serve(dataDir);
		return dataDir;
	}

	private void serve(File dataDir) throws IOException {
		server = new ContentServer(80, dataDir);
		server.start();
	}
}
