package de.ralmevia.bluespot;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.Configuration;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.entities.City;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ContentServer;
import stubs.Device;

/**
 * The content stand-in on port 80 over a copy of the sample data that also serves a small offline
 * package (data.sqlite, assets, a category page and an info page) for cities 1 and 2 (packages 1001
 * and 1002); cities.json gives the zip's size.
 */
public class OfflinePackageServer extends ExternalResource {

	private final TemporaryFolder temp = new TemporaryFolder();
	private ContentServer server;
	public File dataDir;
	public File zip;

	@Override
	protected void before() throws Throwable {
		temp.create();
		dataDir = temp.newFolder("data");
		Path from = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : files.collect(Collectors.toList())) {
				Path to = dataDir.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				}
				else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		zip = new File(dataDir, "offline/1001.zip");
		zip.getParentFile().mkdirs();
		writeZip(zip);
		Files.copy(zip.toPath(), new File(dataDir, "offline/1002.zip").toPath());
		Path cities = new File(dataDir, "cities.json").toPath();
		String size = String.format(Locale.US, "%.1f KB", zip.length() / 1000.0);
		Files.writeString(cities, Files.readString(cities).replace("\"1 KB\"", "\"" + size + "\""));
		server = new ContentServer(80, dataDir);
		server.start();
	}

	@Override
	protected void after() {
		stop();
		temp.delete();
	}

	public void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Loads the city from the server and installs its package as the app does. */
	public static City install(Activity activity, long cityId) {
		Device.nameNetworks(activity);
		Configuration.setupDefaults(activity);
		DataHandlerOnlineBase handler = new DataHandlerOnlineBase(activity, new BluespotContext(activity));
		for (City city : handler.getCities(false)) {
			if (city.id == cityId && handler.installOfflinePackage(city)) {
				return city;
			}
		}
		throw new AssertionError("package of city " + cityId + " not installed");
	}

	private void writeZip(File file) throws IOException {
		String lang = DataHandlerOnlineBase.getLocale();
		byte[] image = Files.readAllBytes(new File("stubs/server/data/images/pois/101/1.png").toPath());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			for (String dir : new String[] { "assets/", "assets/501/", "categories/", "categories/html/",
					"categories/html/13/", "categories/html/13/" + lang + "/", "info_pages/", "info_pages/202/",
					"info_pages/202/" + lang + "/" }) {
				out.putNextEntry(new ZipEntry(dir));
			}
			put(out, "assets/501/320x320.jpg", image);
			put(out, "assets/501/420x270.jpg", image);
			put(out, "categories/html/13/" + lang + "/index.html", "<h1>Tickets offline</h1>".getBytes(StandardCharsets.UTF_8));
			put(out, "info_pages/202/" + lang + "/index.html", "<h1>Hilfe offline</h1>".getBytes(StandardCharsets.UTF_8));
			put(out, "data.sqlite", database());
		}
	}

	private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
	}

	/** The tables and columns the offline SQL reads: three spots, two guides, categories, tags, a magazine, info pages. */
	private byte[] database() throws IOException {
		File file = new File(temp.getRoot(), "data.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String sql : List.of(
				"CREATE TABLE pois (id INTEGER PRIMARY KEY, name TEXT, description TEXT, opening_times TEXT,"
						+ " property_accessibility_description TEXT, property_family_friendly_description TEXT, street TEXT,"
						+ " house_number TEXT, zipcode TEXT, phone TEXT, url TEXT, share_url TEXT, share_image_url TEXT,"
						+ " email TEXT, entry TEXT, payment_methods TEXT, price_category INTEGER, property_accessibility INTEGER,"
						+ " property_family_friendly INTEGER, properties TEXT NOT NULL DEFAULT '', tag_names TEXT NOT NULL DEFAULT '',"
						+ " asset_ids TEXT NOT NULL DEFAULT '', has_audio INTEGER, published_at TEXT, lat REAL, lng REAL,"
						+ " home INTEGER, district_id INTEGER)",
				"INSERT INTO pois (id, name, description, street, house_number, zipcode, property_accessibility,"
						+ " property_family_friendly, tag_names, asset_ids, lat, lng, home, district_id) VALUES"
						+ " (1, 'Offline Dom', 'Der Dom', 'Am Lustgarten', '1', '14467', 0, 1, 'Kunst,Frei', '501', 52.4, 13.05, 1, 21),"
						+ " (2, 'Offline Park', 'Der Park', 'Parkweg', '2', '14469', 1, 0, 'Kunst', '', 52.41, 13.04, 0, 21),"
						+ " (3, 'Offline Bad', 'Das Bad', 'Badstr.', '3', '14471', 1, 1, '', '', 52.39, 13.06, 0, 22)",
				"CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT, smart INTEGER, icon_file_name TEXT,"
						+ " has_custom_html INTEGER, is_bvgqr INTEGER, position INTEGER)",
				"INSERT INTO categories VALUES (11, 'Sehenswertes', 1, '', 0, 0, 1), (12, 'Essen', 0, '', 0, 0, 2),"
						+ " (13, 'Tickets', 1, '', 1, 0, 3)",
				"CREATE TABLE categories_pois (category_id INTEGER, poi_id INTEGER)",
				"INSERT INTO categories_pois VALUES (11, 1), (12, 1), (11, 2), (12, 3)",
				"CREATE TABLE tags (id INTEGER PRIMARY KEY, name TEXT, category_name TEXT)",
				"INSERT INTO tags VALUES (1, 'Kunst', 'Thema'), (2, 'Frei', 'Preis')",
				"CREATE TABLE taggings (poi_id INTEGER, tag_id INTEGER)",
				"INSERT INTO taggings VALUES (1, 1), (1, 2), (2, 1)",
				"CREATE TABLE guides (id INTEGER PRIMARY KEY, name TEXT, description TEXT, asset_ids TEXT NOT NULL DEFAULT '',"
						+ " published_at TEXT, url TEXT, has_audio INTEGER, share_url TEXT, share_image_url TEXT, home INTEGER)",
				"INSERT INTO guides (id, name, description, home) VALUES (1, 'Offline Tour', 'Eine Tour', 1), (2, 'Nachttour', 'Nachts', 0)",
				"CREATE TABLE guides_pois (guide_id INTEGER, poi_id INTEGER, position INTEGER)",
				"INSERT INTO guides_pois VALUES (1, 2, 1), (1, 1, 2)",
				"CREATE TABLE magazines (id INTEGER PRIMARY KEY, issue_number TEXT, highlight_color TEXT, topic TEXT,"
						+ " cover_image_path TEXT, content_path TEXT)",
				"INSERT INTO magazines VALUES (1, '7/2015', '#336699', 'Sommer', 'magazines/1/cover.jpg', 'magazines/1')",
				"CREATE TABLE magazine_layout_tiles (magazine_id INTEGER, x INTEGER, y INTEGER, width INTEGER, height INTEGER,"
						+ " article_id INTEGER, image_path TEXT)",
				"INSERT INTO magazine_layout_tiles VALUES (1, 0, 0, 2, 1, 11, 'magazines/1/tiles/11.jpg')",
				"CREATE TABLE articles (id INTEGER PRIMARY KEY, title TEXT, description TEXT)",
				"INSERT INTO articles VALUES (11, 'Offline Artikel', 'Ein Artikel')",
				"CREATE TABLE article_pages (content_path TEXT, article_id INTEGER)",
				"INSERT INTO article_pages VALUES ('magazines/1/articles/11/index.html', 11)",
				"CREATE TABLE info_pages (id INTEGER PRIMARY KEY, title TEXT, body TEXT, position INTEGER)",
				"INSERT INTO info_pages VALUES (201, 'Offline Impressum', '<p>Impressum offline</p>', 1),"
						+ " (202, 'Offline Hilfe', '<p>Hilfe</p>', 2)")) {
			db.execSQL(sql);
		}
		db.close();
		return Files.readAllBytes(file.toPath());
	}
}
