/*
 * Stand-in for the app's content server, for tests and manual runs. A small HTTP server on the JDK's
 * com.sun.net.httpserver: paths under /api/ are the calls of DataHandlerOnlineBase/DataHandlerOnlineFull,
 * answered from the JSON files of a data folder (lists filtered and ordered here, ids of spots and guides
 * resolved to full objects, likes kept in memory); /wifi-* and /beacon-api go to WifiBackend and
 * BeaconBackend; every other path is a file of that folder (images, HTML pages, offline zips). An image path segment such as "320x320" or "original" (the app's "{size}")
 * is skipped when no file has it.
 * Start by hand: java -cp gson-2.10.1.jar:<app and stub classes> stubs.ContentServer [port (80)] [dataDir (stubs/server/data)]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

	/** cities/{cid}/{collection}[/{id}[/{method}]].{json|html} */
	private static final Pattern CITY_CALL = Pattern.compile("cities/(\\d+)/(\\w+)(?:/(\\d+)(?:/(\\w+))?)?\\.(json|html)");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File dataDir;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/** Data files read so far, by path in the data folder; likes change these copies. */
	private final Map<String, JsonElement> store = new HashMap<>();

	public ContentServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", ex -> respond(ex, this::handle));
		WifiBackend wifi = new WifiBackend(dataDir);
		server.createContext("/wifi-network", ex -> respond(ex, wifi::handle));
		server.createContext("/wifi-center", ex -> respond(ex, wifi::handle));
		server.createContext("/wifi-location", ex -> respond(ex, wifi::handle));
		BeaconBackend beacons = new BeaconBackend(dataDir);
		server.createContext("/beacon-api", ex -> respond(ex, beacons::handle));
		server.setExecutor(executor);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		new ContentServer(port, dir).start();
		System.out.println("Content server on port " + port + " serving " + dir.getAbsolutePath());
	}

	/** Answers with the handler; a failure is a 500 with its text; the exchange is closed either way. */
	private static void respond(HttpExchange ex, HttpHandler handler) throws IOException {
		try {
			handler.handle(ex);
		}
		catch (Exception e) {
			send(ex, 500, "text/plain", e.toString());
		}
		finally {
			ex.close();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		if (path.startsWith("/api/")) {
			synchronized (store) {
				api(ex, path.substring(5), query(ex.getRequestURI().getRawQuery()));
			}
		}
		else {
			file(ex, path.substring(1));
		}
	}

	/** Query strings may hold "&&" and empty parts; tag values come encoded twice (URLEncoder, then URI). */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int i = part.indexOf('=');
			if (!part.isEmpty()) {
				q.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
			}
		}
		if (q.containsKey("tags") && q.get("tags").contains("%")) {
			q.put("tags", decode(q.get("tags")));
		}
		return q;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private void api(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String method = ex.getRequestMethod();
		if (path.equals("cities.json") || path.equals("info_pages.json") || path.equals("apps.json")) {
			json(ex, load(path));
			return;
		}
		if (path.equals("download_offline_version")) {
			file(ex, "offline/" + q.get("id") + ".zip");
			return;
		}
		Matcher m = CITY_CALL.matcher(path);
		if (!m.matches()) {
			notFound(ex);
			return;
		}
		String cid = m.group(1), coll = m.group(2), id = m.group(3), call = m.group(4);
		String dir = "cities/" + cid + "/";
		if (id == null && coll.equals("pois")) {
			json(ex, spotList(cid, null, q));
		}
		else if (id == null && Arrays.asList("splash", "guides", "info_pages", "magazines").contains(coll)) {
			json(ex, resolve(load(dir + coll + ".json"), cid));
		}
		else if (coll.equals("categories") && "pois".equals(call)) {
			json(ex, spotList(cid, Long.valueOf(id), q));
		}
		else if (id != null && call == null && (coll.equals("pois") || coll.equals("guides"))) {
			json(ex, resolve(find(load(dir + coll + ".json"), Long.parseLong(id)), cid));
		}
		else if (id != null && ("like".equals(call) || "unlike".equals(call))) {
			like(ex, item(cid, coll, Long.parseLong(id)), call.equals("like"), method);
		}
		else if (coll.equals("pois") && "public_transportation".equals(call) && m.group(5).equals("html")) {
			transport(ex, (JsonObject) find(load(dir + "pois.json"), Long.parseLong(id)), q);
		}
		else {
			notFound(ex);
		}
	}

	/** Spots of the city (or of one category), filtered as the app's query asks, nearest first when lat/lng is given. */
	private JsonArray spotList(String cid, Long categoryId, Map<String, String> q) {
		JsonElement all = load("cities/" + cid + "/pois.json");
		List<JsonObject> spots = new ArrayList<>();
		List<String> tags = q.containsKey("tags") ? Arrays.asList(q.get("tags").split(",")) : List.of();
		for (JsonElement e : all == null ? new JsonArray() : all.getAsJsonArray()) {
			JsonObject s = e.getAsJsonObject();
			if ((categoryId == null || strings(s, "category_ids").contains(categoryId.toString()))
					&& (!"1".equals(q.get("familiy_friendly")) || strings(s, "properties").contains("family_friendly"))
					&& (!"1".equals(q.get("accessibility")) || strings(s, "properties").contains("accessibility"))
					&& (q.get("district_id") == null || q.get("district_id").equals(str(s, "district_id")))
					&& strings(s, "tag_names").containsAll(tags)) {
				spots.add(s);
			}
		}
		if (q.get("lat") != null && q.get("lng") != null) {
			double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
			spots.sort(Comparator.comparingDouble(s -> distance(s, lat, lng)));
		}
		JsonArray result = new JsonArray();
		spots.forEach(result::add);
		return result;
	}

	/** Metres from lat/lng to the spot (equirectangular, enough for a city). */
	private static double distance(JsonObject spot, double lat, double lng) {
		double dLat = Math.toRadians(spot.get("lat").getAsDouble() - lat);
		double dLng = Math.toRadians(spot.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
		return 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
	}

	private JsonObject item(String cid, String coll, long id) {
		if (coll.equals("articles")) {
			JsonElement magazines = load("cities/" + cid + "/magazines.json");
			for (JsonElement mag : magazines == null ? new JsonArray() : magazines.getAsJsonArray()) {
				JsonElement a = find(mag.getAsJsonObject().get("articles"), id);
				if (a != null) {
					return a.getAsJsonObject();
				}
			}
			return null;
		}
		JsonElement found = find(load("cities/" + cid + "/" + coll + ".json"), id);
		return found == null ? null : found.getAsJsonObject();
	}

	/** Like is POST, unlike DELETE (DataHandlerOnlineFull.handleLikes); the item's liked and likes_count follow. */
	private void like(HttpExchange ex, JsonObject item, boolean like, String method) throws IOException {
		if (item == null) {
			notFound(ex);
			return;
		}
		if (!method.equals(like ? "POST" : "DELETE")) {
			send(ex, 405, "text/plain", "method not allowed");
			return;
		}
		if ((item.has("liked") && item.get("liked").getAsBoolean()) != like) {
			item.addProperty("liked", like);
			item.addProperty("likes_count", (item.has("likes_count") ? item.get("likes_count").getAsInt() : 0) + (like ? 1 : -1));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "ok");
		answer.addProperty("liked", like);
		json(ex, answer);
	}

	private void transport(HttpExchange ex, JsonObject spot, Map<String, String> q) throws IOException {
		if (spot == null) {
			notFound(ex);
			return;
		}
		String way = "";
		try {
			double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
			way = "<p>Von " + lat + ", " + lng + ": ca. " + Math.round(distance(spot, lat, lng)) + " m</p>";
		}
		catch (RuntimeException e) {
			// no usable position: the page shows the spot only
		}
		send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Anfahrt</title></head><body>"
				+ "<h1>Anfahrt: " + html(str(spot, "name")) + "</h1><p>" + html(str(spot, "address_formatted")).replace("\n", "<br>")
				+ "</p><p>Ziel: " + str(spot, "lat") + ", " + str(spot, "lng") + "</p>" + way + "</body></html>");
	}

	/** A copy in which "pois" and "guides" given as id lists are replaced by the city's spots and guides. */
	private JsonElement resolve(JsonElement e, String cid) {
		if (e == null || !(e.isJsonObject() || e.isJsonArray())) {
			return e;
		}
		if (e.isJsonArray()) {
			JsonArray copy = new JsonArray();
			e.getAsJsonArray().forEach(x -> copy.add(resolve(x, cid)));
			return copy;
		}
		JsonObject copy = e.getAsJsonObject().deepCopy();
		for (String key : new String[] { "pois", "guides" }) {
			if (copy.has(key) && copy.get(key).isJsonArray()) {
				JsonArray full = new JsonArray();
				for (JsonElement x : copy.getAsJsonArray(key)) {
					JsonElement item = x.isJsonPrimitive() ? find(load("cities/" + cid + "/" + key + ".json"), x.getAsLong()) : x;
					if (item != null) {
						full.add(key.equals("guides") ? resolve(item, cid) : item);
					}
				}
				copy.add(key, full);
			}
		}
		return copy;
	}

	private static JsonElement find(JsonElement list, long id) {
		for (JsonElement e : list == null ? new JsonArray() : list.getAsJsonArray()) {
			if (e.getAsJsonObject().has("id") && e.getAsJsonObject().get("id").getAsLong() == id) {
				return e;
			}
		}
		return null;
	}

	private static List<String> strings(JsonObject o, String key) {
		List<String> l = new ArrayList<>();
		if (o.has(key)) {
			o.getAsJsonArray(key).forEach(x -> l.add(x.getAsString()));
		}
		return l;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private JsonElement load(String rel) {
		if (!store.containsKey(rel)) {
			File f = new File(dataDir, rel);
			if (!f.isFile()) {
				return null;
			}
			try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
				store.put(rel, JsonParser.parseReader(r));
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return store.get(rel);
	}

	private void json(HttpExchange ex, JsonElement e) throws IOException {
		if (e == null) {
			notFound(ex);
		}
		else {
			send(ex, 200, "application/json; charset=utf-8", gson.toJson(e));
		}
	}

	private void file(HttpExchange ex, String rel) throws IOException {
		File f = new File(dataDir, rel);
		if (!f.isFile()) {
			f = new File(dataDir, rel.replaceAll("(^|/)(\\d+x\\d+|original)(?=/)", "").replaceAll("^/", ""));
		}
		if (!f.isFile()) {
			notFound(ex);
			return;
		}
		String name = f.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".html")
				? "text/html; charset=utf-8" : name.endsWith(".json") ? "application/json; charset=utf-8" : name.endsWith(".zip")
				? "application/zip" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found");
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
