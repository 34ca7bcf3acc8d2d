/*
 * Stand-in for the beacon backend, which can't be had: answers the app's one call from the data file
 * beacons.json ({"version":..,"beacons":[{"major","minor","city","metadata":{"premieren":{"nearby":[..]}}}]}):
 * GET /beacon/{major}-{minor}/metadata gives the beacon with its metadata. It needs the app's
 * Constants.BEACON_AUTHORIZATION_HEADER in Authorization (else 401); an unknown beacon is 404. ContentServer serves it under /beacon-api (BuildConfig.BEACON_BACKEND).
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import de.ralmevia.bluespot.statics.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeaconBackend {

	/** /beacon/{major}-{minor}/metadata */
	private static final Pattern BEACON_CALL = Pattern.compile("/beacon/(\\d+)-(\\d+)/metadata/?");

	private final File dataFile;

	public BeaconBackend(File dataDir) {
		dataFile = new File(dataDir, "beacons.json");
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
		Matcher m = BEACON_CALL.matcher(path);
		if (!Constants.BEACON_AUTHORIZATION_HEADER.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ContentServer.send(ex, 401, "text/plain", "unauthorized");
		}
		else if (m.matches()) {
			JsonObject data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
			JsonElement beacon = null;
			for (JsonElement b : data.getAsJsonArray("beacons")) {
				JsonObject o = b.getAsJsonObject();
				if (o.get("major").getAsString().equals(m.group(1)) && o.get("minor").getAsString().equals(m.group(2))) {
					beacon = o;
				}
			}
			ContentServer.send(ex, beacon == null ? 404 : 200, "application/json; charset=utf-8", beacon == null ? "{}" : beacon.toString());
		}
		else {
			ContentServer.send(ex, 404, "text/plain", "not found");
		}
	}
}
