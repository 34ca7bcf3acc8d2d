package de.ralmevia.bluespot;

import org.junit.rules.ExternalResource;

import java.io.File;

import stubs.ContentServer;

/**
 * Runs the content stand-in on port 80 of this machine (the app drops the port of its base URL)
 * with the sample data, fresh for each test.
 */
public class ContentServerRule extends ExternalResource {

	private ContentServer server;

	@Override
	protected void before() throws Throwable {
		server = new ContentServer(80, new File("stubs/server/data"));
		server.start();
	}

	@Override
	protected void after() {
		stop();
	}

	public void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
