/*
 * Stand-in for the beacon backend, which can't be had: answers BackendRequests' calls from the data file
 * beacons.json ({"version":..,"beacons":[{"major","minor","city","metadata":{"premieren":{"nearby":[..]}}}]}).
 * GET /beacon/{major}-{minor}/metadata gives the beacon with its metadata, /beacon/{major}-{minor} and /beacons
 * without, / the version. Every call needs the app's Constants.BEACON_AUTHORIZATION_HEADER in Authorization
 * (else 401); an unknown beacon is 404. ContentServer serves it under /beacon-api (BuildConfig.BEACON_BACKEND).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import de.ralmevia.bluespot.statics.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeaconBackend {

	/** /beacon/{major}-{minor}[/metadata] */
	private static final Pattern BEACON_CALL = Pattern.compile("/beacon/(\\d+)-(\\d+)(/metadata)?/?");

	private final File dataFile;

	public BeaconBackend(File dataDir) {
		dataFile = new File(dataDir, "beacons.json");
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
			JsonObject data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
			Matcher m = BEACON_CALL.matcher(path);
			if (!Constants.BEACON_AUTHORIZATION_HEADER.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, "text/plain", "unauthorized");
			}
			else if (path.isEmpty() || path.equals("/")) {
				send(ex, 200, "text/plain", data.get("version").getAsString());
			}
			else if (path.equals("/beacons")) {
				JsonArray list = new JsonArray();
				data.getAsJsonArray("beacons").forEach(b -> list.add(withoutMetadata(b)));
				send(ex, 200, "application/json; charset=utf-8", list.toString());
			}
			else if (m.matches()) {
				JsonElement beacon = null;
				for (JsonElement b : data.getAsJsonArray("beacons")) {
					JsonObject o = b.getAsJsonObject();
					if (o.get("major").getAsString().equals(m.group(1)) && o.get("minor").getAsString().equals(m.group(2))) {
						beacon = m.group(3) != null ? o : withoutMetadata(o);
					}
				}
				send(ex, beacon == null ? 404 : 200, "application/json; charset=utf-8", beacon == null ? "{}" : beacon.toString());
			}
			else {
				send(ex, 404, "text/plain", "not found");
			}
		}
		catch (Exception e) {
			send(ex, 500, "text/plain", e.toString());
		}
		finally {
			ex.close();
		}
	}

	private static JsonObject withoutMetadata(JsonElement beacon) {
		JsonObject copy = beacon.getAsJsonObject().deepCopy();
		copy.remove("metadata");
		return copy;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
