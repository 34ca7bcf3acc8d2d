/*
 * Stand-in for the Wi-Fi sign-in service, which can't be had: a plain copy of its accounts service (token,
 * register, login checking the password, logout, password reset by security question or by mail),
 * its location id (plain text) and its hotspot directory (the list in the data file hotspots.json). Users are
 * kept in memory, starting with one sample account: anna@example.com, password "secret1", question 1, answer
 * "Berlin". Every call but the token and the location id needs an issued token in X-AccessToken. A refusal is a
 * non-2xx answer with the body {"Error":"CODE"}, CODE being what the app switches on (PASSWORD_INCORRECT...).
 * ContentServer serves it under /wifi-network, /wifi-center and /wifi-location (BuildConfig.WIFI_*).
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiBackend {

	public static final String LOCATION_ID = "1001";

	/** /users/{email}[/{call}[/{token}]]/ */
	private static final Pattern USER_CALL = Pattern.compile("/users/([^/]+)(?:/(\\w+)(?:/([^/]+))?)?/?");

	private final File dataDir;
	/** Users by email. */
	private final Map<String, JsonObject> users = new HashMap<>();
	private final Set<String> tokens = new HashSet<>();
	/** Password reset tokens, to the email they were given for. */
	private final Map<String, String> resetTokens = new HashMap<>();

	public WifiBackend(File dataDir) {
		this.dataDir = dataDir;
		JsonObject anna = new JsonObject();
		anna.addProperty("email", "anna@example.com");
		anna.addProperty("username", "anna");
		anna.addProperty("password", "secret1");
		anna.addProperty("question", 1);
		anna.addProperty("answer", "Berlin");
		anna.addProperty("ID", "1");
		users.put("anna@example.com", anna);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int slash = path.indexOf('/', 1);
		String service = slash < 0 ? path.substring(1) : path.substring(1, slash);
		String call = slash < 0 ? "" : path.substring(slash);
		JsonObject body = ex.getRequestMethod().equals("POST")
				? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
				: null;
		synchronized (this) {
			answer(ex, service, call, body);
		}
	}

	private void answer(HttpExchange ex, String service, String call, JsonObject body) throws IOException {
		if (service.equals("wifi-location")) {
			ContentServer.send(ex, 200, "text/plain", LOCATION_ID);
			return;
		}
		if (call.equals("/token/")) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			JsonObject answer = new JsonObject();
			answer.addProperty("accessToken", token);
			answer.addProperty("validUntil", Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
			json(ex, answer);
			return;
		}
		if (!tokens.contains(ex.getRequestHeaders().getFirst("X-AccessToken"))) {
			error(ex, 401, "TOKEN_INVALID");
			return;
		}
		if (service.equals("wifi-center") && call.equals("/locations")) {
			json(ex, JsonParser.parseString(Files.readString(new File(dataDir, "hotspots.json").toPath())));
			return;
		}
		if (call.equals("/users/")) {
			register(ex, body);
			return;
		}
		Matcher m = USER_CALL.matcher(call);
		JsonObject user = m.matches() ? users.get(m.group(1)) : null;
		if (user == null) {
			error(ex, 404, "USER_NOT_FOUND");
			return;
		}
		switch (m.group(2) == null ? "" : m.group(2)) {
			case "login":
				if (!user.get("password").equals(body.get("password"))) {
					error(ex, 401, "PASSWORD_INCORRECT");
				}
				else {
					json(ex, new JsonObject());
				}
				break;
			case "logout":
			case "passwordresetbymail":
				json(ex, new JsonObject());
				break;
			case "passwordresetbyqa":
				if (!user.get("question").equals(body.get("question")) || !user.get("answer").equals(body.get("answer"))) {
					error(ex, 400, "ANSWER_INCORRECT");
				}
				else {
					String token = UUID.randomUUID().toString();
					resetTokens.put(token, m.group(1));
					JsonObject answer = new JsonObject();
					answer.addProperty("resetToken", token);
					json(ex, answer);
				}
				break;
			case "passwordreset":
				if (!m.group(1).equals(resetTokens.remove(m.group(3)))) {
					error(ex, 400, "TOKEN_INVALID");
				}
				else {
					user.add("password", body.get("password"));
					json(ex, new JsonObject());
				}
				break;
			default:
				error(ex, 404, "NOT_FOUND");
		}
	}

	private void register(HttpExchange ex, JsonObject request) throws IOException {
		for (JsonObject user : users.values()) {
			if (user.get("username").equals(request.get("username"))) {
				error(ex, 409, "USERNAME_TAKEN");
				return;
			}
		}
		String email = request.get("email").getAsString();
		if (users.containsKey(email)) {
			error(ex, 409, "EMAIL_TAKEN");
			return;
		}
		JsonObject user = request.deepCopy();
		user.addProperty("ID", String.valueOf(users.size() + 1));
		users.put(email, user);
		JsonObject answer = new JsonObject();
		answer.add("ID", user.get("ID"));
		json(ex, answer);
	}

	private void error(HttpExchange ex, int code, String error) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("Error", error);
		ContentServer.send(ex, code, "application/json", body.toString());
	}

	private void json(HttpExchange ex, JsonElement e) throws IOException {
		ContentServer.send(ex, 200, "application/json", e.toString());
	}
}
