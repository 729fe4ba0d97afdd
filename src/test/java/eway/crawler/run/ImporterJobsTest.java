/*
 * Runs the category importers against local copies of their sites and checks the category records,
 * image queue, link file and printed output they produce. A class-wide setup adds a handler that
 * answers Google web-cache requests from the local pages and points the JVM's HTTP proxy at the
 * local server. A class-wide teardown removes the proxy and the link file. Each test gets its own
 * database and sets the importer's site field to a local page before calling its indexing method
 * directly.
 */
package eway.crawler.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import eway.crawler.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The category importers, their site fields pointed at the local pages. Requests through Google's
 * web cache go to the local server as the JVM's HTTP proxy, which answers /search?q=cache:URL with
 * the page of URL's path.
 */
public class ImporterJobsTest {

	@BeforeClass
	public static void startServers() throws Exception {
		// The handler is added on the shared server, so it serves /search for every test in this
		// run.
		TestEnv.http().createContext("/search", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String cached = exchange.getRequestURI().getRawQuery().substring("q=cache:".length());
				TestEnv.respond(exchange, 200, Files.readAllBytes(new File("pages" + new URL(cached).getPath()).toPath()));
			}
		});
		// Java's default nonProxyHosts covers 127.*, so direct local page fetches still go
		// straight to the server; only requests for the web-cache host go through this proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(TestEnv.HTTP_PORT));
	}

	@AfterClass
	public static void clearProxy() {
		// Clears the proxy so later test classes in the same JVM connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// WebsosanhIndex writes this file in the working directory.
		new File("LINK.txt").delete();
	}

	@Test
	public void naungonImportsEachMenuLinkOnce() throws Exception {
		DB db = TestEnv.newDB();
		Naungon naungon = new Naungon(db);
		naungon.site = TestEnv.SITE + "naungon/index.html";
		naungon.indexMenu();

		DBCollection categories = db.getCollection("category");
		// Two categories, so a menu link appearing more than once is stored once.
		assertEquals(2, categories.count());
		DBObject soup = categories.findOne(new BasicDBObject("link", TestEnv.SITE + "naungon/mon-canh.html"));
		// The accented name survives, so the page is read as UTF-8.
		assertEquals("Món canh", soup.get("catename"));
		assertEquals("naungon", soup.get("config"));
		assertEquals("init", soup.get("status"));
		assertEquals("Món xào", categories.findOne(new BasicDBObject("link", TestEnv.SITE + "naungon/mon-xao.html"))
				.get("catename"));
	}

	@Test
	public void lamsaoImportsSubcategoriesOrTheNavigationName() throws Exception {
		DB db = TestEnv.newDB();
		LamsaoIndex lamsao = new LamsaoIndex(db);
		lamsao.site = TestEnv.SITE + "lamsao/index.html";
		lamsao.indexMenu();

		DBCollection categories = db.getCollection("category");
		// the heading without a link ends its page, so Banh is not read
		assertEquals(3, categories.count());
		DBObject porridge = categories.findOne(new BasicDBObject("subcatename", "Chao"));
		assertEquals(TestEnv.SITE + "lamsao/mon-chay/chao.html", porridge.get("link"));
		// A subcategory keeps both its parent heading and its category name.
		assertEquals("Nau an", porridge.get("parentname"));
		assertEquals("Mon chay", porridge.get("catename"));
		assertEquals(TestEnv.SITE + "lamsao/xoi.html",
				categories.findOne(new BasicDBObject("subcatename", "Xoi")).get("link"));
		DBObject salty = categories.findOne(new BasicDBObject("link", TestEnv.SITE + "lamsao/mon-man.html"));
		// A menu entry without subcategories uses its own navigation name as subcatename.
		assertEquals("Mon man", salty.get("subcatename"));
		assertEquals("lamsao", salty.get("site"));
	}

	@Test
	public void websosanhImportsThroughTheCacheAndWritesLinkFile() throws Exception {
		DB db = TestEnv.newDB();
		WebsosanhIndex websosanh = new WebsosanhIndex(db);
		websosanh.site = TestEnv.SITE + "ws/index.html";
		websosanh.useGoogleCache = true;
		// Deleted first so the lines read below come only from this run.
		new File("LINK.txt").delete();
		websosanh.indexMenu();

		DBCollection categories = db.getCollection("category");
		assertEquals(2, categories.count());
		DBObject phone = categories.findOne(new BasicDBObject("cateid", "1234"));
		assertEquals("Dien thoai", phone.get("catename"));
		assertEquals("Smartphone", phone.get("subcatename"));
		// The page count is read from the category page's paging; here it is 7.
		assertEquals("7", phone.get("pagetotal"));
		// Each category stores the importer's API address, used later for POSTed paging.
		assertEquals(WebsosanhIndex.API, phone.get("api"));
		// no next-page link reads as one page
		assertEquals("1", categories.findOne(new BasicDBObject("cateid", "56")).get("pagetotal"));

		// a text file of tab-separated lines, as RunRestFulIndex reads its categories
		List<String> lines = Files.readAllLines(new File("LINK.txt").toPath());
		assertEquals(2, lines.size());
		// The fields are name, name again, subcategory, API, category id, link and page total,
		// separated by tabs.
		assertEquals("Dien thoai\tDien thoai\tSmartphone\t" + WebsosanhIndex.API + "\t1234\t" + TestEnv.SITE
				+ "ws/smartphone-1234.htm\t7", lines.get(0));
		assertTrue(lines.get(1).startsWith("Dien thoai\tDien thoai\tTablet\t"));
	}

	@Test
	public void romsDownloadImportsConsolesAndEmulatorsWithTheirImages() throws Exception {
		DB db = TestEnv.newDB();
		romsDownloadIndex roms = new romsDownloadIndex(db);
		roms.romsLink = TestEnv.SITE + "roms/roms_list";
		roms.emulatorLink = TestEnv.SITE + "roms/emulators_list";
		// Consoles and emulators are imported by two calls that write to the same category
		// collection.
		roms.indexRoms();
		roms.indexEmulator();

		DBCollection categories = db.getCollection("category");
		assertEquals(2, categories.count(new BasicDBObject("type", "console")));
		DBObject nes = categories.findOne(new BasicDBObject("link", TestEnv.SITE + "roms/nes"));
		assertEquals("Nintendo", nes.get("catename"));
		assertEquals("120", nes.get("totalRoms"));
		assertEquals("1000", nes.get("totalDownloads"));
		assertEquals(TestEnv.SITE + "img/nes.png", nes.get("avatar"));
		assertEquals("NES Roms", nes.get("seo_title"));
		// Content keeps its markup and line break, with the image src rewritten under
		// uploads/nintendo/n/.
		assertEquals("<p>Play <b>NES</b> games</p>\r\n <img alt=\"\" src=\"uploads/nintendo/n/nintendo-1.jpg\" />",
				nes.get("content"));
		// a page without its text box gets empty content
		assertEquals("", categories.findOne(new BasicDBObject("catename", "Game Boy")).get("content"));

		DBObject fceux = categories.findOne(new BasicDBObject("type", "emulator"));
		assertEquals(TestEnv.SITE + "roms/emulators/fceux", fceux.get("link"));
		assertEquals("NES", fceux.get("catename"));
		assertEquals("Windows", fceux.get("platform"));
		assertEquals(TestEnv.SITE + "roms/emulators/fceux.png", fceux.get("avatar"));
		assertEquals("<p>A NES emulator</p>", fceux.get("content"));

		DBObject image = db.getCollection("image").findOne();
		// Only the console content image is queued; avatars are stored as links.
		assertEquals(1, db.getCollection("image").count());
		assertEquals(TestEnv.SITE + "img/mario.jpg", image.get("src"));
		assertEquals("uploads/nintendo/n/", image.get("folder"));
		// Queued as running, so the image workers can claim it.
		assertEquals("running", image.get("status"));
	}

	@Test
	public void bittrexPairsPrintsTheMenuNodesOfTheCachedPage() throws Exception {
		BittrexPairs bittrex = new BittrexPairs();
		bittrex.site = TestEnv.SITE + "bittrex/markets.html";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The importer prints to standard output, so output is captured in a buffer; it is
		// restored in finally even if indexMenu throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			bittrex.indexMenu();
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.contains("Bittrex markets"));
		// Two nodes matched the menu XPath on the page served through the cache.
		assertTrue(printed, printed.contains("Nodelist length: 2"));
	}
}
