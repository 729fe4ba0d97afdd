/*
 * Drives the indexing jobs against the local pages and a fresh Mongo database per run, then checks
 * the category and item records they write. The runner tests call run(), which can return before
 * the work ends, so they poll for the expected category statuses or counts before asserting. The
 * REST tests add their own API handlers on the shared server to record each POSTed parameter
 * string and answer with JSON. The last test drives the workers directly and checks page order,
 * retries and the pause between requests.
 */
package eway.crawler.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static eway.crawler.run.Runners.waitForStatus;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import eway.crawler.TestEnv;
import eway.crawler.core.ItemIndexDaily;
import eway.crawler.core.ItemPliggIndexer;
import eway.crawler.core.RestFulItemIndexer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The indexing jobs, through their runners' run() on the Mongo stand-in and the local pages.
 */
public class IndexJobsTest {

	@BeforeClass
	public static void startServers() throws Exception {
		TestEnv.http();
	}

	@Test
	public void runIndexPagesCategoriesByOffsetUpToMaxPageAllow() throws Exception {
		RunIndex runIndex = new RunIndex();
		runIndex.SITE_NAME = "news";
		runIndex.db = TestEnv.newDB();
		// getDeclaredField finds the field only on RunIndex itself, and setAccessible lets the
		// test lower the page limit to 2.
		Field maxPage = RunIndex.class.getDeclaredField("MaxPageAllow");
		maxPage.setAccessible(true);
		maxPage.setInt(runIndex, 2);
		runIndex.run();

		DBCollection categories = runIndex.db.getCollection("category");
		DBCollection messages = runIndex.db.getCollection("message");
		// the line with too few fields is skipped
		assertEquals(2, categories.count());
		// Polls because run() starts the category work and the test does not rely on it having
		// finished.
		waitForStatus(categories, "done", 2);
		DBObject football = categories.findOne(new BasicDBObject("subcatename", "Bong da"));
		DBObject tennis = categories.findOne(new BasicDBObject("subcatename", "Tennis"));
		// A category whose pages yield no items gets count empty; one that yields items keeps no
		// count field.
		assertEquals("empty", tennis.get("count"));
		assertNull(football.get("count"));

		// pages offset=0 and offset=49; the third page is past MaxPageAllow
		assertEquals(3, messages.count(new BasicDBObject("category", football.get("_id"))));
		assertEquals(0, messages.count(new BasicDBObject("category", tennis.get("_id"))));
		DBObject first = messages.findOne(new BasicDBObject("link", TestEnv.SITE + "news/1.html"));
		assertEquals("http://cdn.example/1.jpg", first.get("thumnail"));
		assertEquals("running", first.get("status"));
		assertEquals("news", first.get("site"));
		// The title is stored as markup with the site-relative href.
		assertEquals("<a href=\"/news/1.html\">One</a>", first.get("title"));
		DBObject second = messages.findOne(new BasicDBObject("link", TestEnv.SITE + "news/2.html"));
		// A relative thumbnail is resolved against the page it came from.
		assertEquals(TestEnv.SITE + "news/img/2.jpg", second.get("thumnail"));
		// Exactly one record for this link.
		assertEquals(1, messages.count(new BasicDBObject("link", TestEnv.SITE + "news/3.html")));
		// This link is not among the items on the two pages read.
		assertEquals(0, messages.count(new BasicDBObject("link", TestEnv.SITE + "news/4.html")));
	}

	@Test
	public void runItemPliggIndexerReadsThreePagesIntoPliggItems() throws Exception {
		RunItemPliggIndexer runIndex = new RunItemPliggIndexer();
		runIndex.SITE_NAME = "tintuc";
		runIndex.db = TestEnv.newDB();
		runIndex.run();

		final DBCollection categories = runIndex.db.getCollection("pliggcategory");
		DBCollection items = runIndex.db.getCollection("pliggitems");
		assertEquals(2, categories.count());
		// Both pligg categories must reach done before items are counted.
		waitForStatus(categories, "done", 2);
		DBObject society = categories.findOne(new BasicDBObject("catename", "Xa hoi"));
		// The category keeps the runner's SITE_NAME as pliggsite and the source site as site.
		assertEquals("tintuc", society.get("pliggsite"));
		assertEquals("vnexpress", society.get("site"));
		assertEquals("empty", categories.findOne(new BasicDBObject("catename", "Phap luat")).get("count"));

		// offsets 0, 49 and 73; offset 97 is past the page limit
		assertEquals(4, items.count(new BasicDBObject("category", society.get("_id"))));
		assertEquals(0, items.count(new BasicDBObject("link", TestEnv.SITE + "vne/5.html")));
		DBObject first = items.findOne(new BasicDBObject("link", TestEnv.SITE + "vne/1.html"));
		assertEquals("Tin mot", first.get("message_title"));
		assertEquals("<p>Gioi thieu mot</p>", first.get("message_intro"));
		assertEquals("tintuc", first.get("pliggsite"));
		assertEquals("running", first.get("status"));
		// An item without intro text gets no message_intro field.
		assertNull(items.findOne(new BasicDBObject("link", TestEnv.SITE + "vne/2.html")).get("message_intro"));
	}

	@Test
	public void runIndexDailyRereadsExportedCategoriesOfBothTypes() throws Exception {
		// One hour back, so the exported categories count as due for a re-read.
		long old = System.currentTimeMillis() - 60 * 60 * 1000;
		RunIndexDaily daily = new RunIndexDaily();
		daily.SITE_NAME = "news";
		daily.db = TestEnv.newDB();
		DBCollection categories = daily.db.getCollection("category");
		categories.insert(new BasicDBObject("status", "exported").append("site", "news").append("config", "news")
				.append("link", TestEnv.SITE + "news/a.html?offset=0").append("time", old));
		categories.insert(new BasicDBObject("status", "exported").append("site", "news").append("config", "news")
				.append("link", TestEnv.SITE + "news/b.html?offset=0").append("time", old));
		// Same link as the first but site other, so a news run must leave it alone.
		categories.insert(new BasicDBObject("status", "exported").append("site", "other").append("config", "news")
				.append("link", TestEnv.SITE + "news/a.html?offset=0").append("time", old));
		daily.run();

		final DBCollection messages = daily.db.getCollection("message");
		// Three messages come from the first category's two pages, and both news categories must
		// get last_link_daily before the checks run.
		TestEnv.waitFor("news categories re-read", 30000, new Callable<Boolean>() {
			public Boolean call() {
				return messages.count() == 3 && daily.db.getCollection("category").count(
						new BasicDBObject("last_link_daily", new BasicDBObject("$exists", true))) == 2;
			}
		});
		// pages offset=0 and offset=49 of the first category only
		assertEquals(3, messages.count(new BasicDBObject("site", "news")));
		assertEquals("exported", categories.findOne(new BasicDBObject("link", TestEnv.SITE + "news/b.html?offset=0"))
				.get("status"));
		assertEquals("empty", categories.findOne(new BasicDBObject("link", TestEnv.SITE + "news/b.html?offset=0"))
				.get("count"));
		// The other site's category was never touched.
		assertNull(categories.findOne(new BasicDBObject("site", "other")).get("last_link_daily"));

		RunIndexDaily pliggDaily = new RunIndexDaily();
		pliggDaily.SITE_NAME = "tintuc";
		// Type 1 makes the daily run use pliggcategory and pliggitems.
		pliggDaily.collection_type = 1;
		pliggDaily.db = TestEnv.newDB();
		pliggDaily.db.getCollection("pliggcategory").insert(new BasicDBObject("status", "exported")
				.append("site", "vnexpress").append("config", "vnexpress").append("time", old)
				.append("link", TestEnv.SITE + "pligg/xahoi.html?offset=0"));
		pliggDaily.run();
		final DBCollection pliggItems = pliggDaily.db.getCollection("pliggitems");
		TestEnv.waitFor("pligg category re-read", 30000, new Callable<Boolean>() {
			public Boolean call() {
				return pliggItems.count() == 3;
			}
		});
		DBObject item = pliggItems.findOne(new BasicDBObject("link", TestEnv.SITE + "vne/3.html"));
		assertEquals("vnexpress", item.get("site"));
		// The item keeps the source site and the runner's SITE_NAME as pliggsite.
		assertEquals("tintuc", item.get("pliggsite"));
		assertEquals("Tin 3", item.get("message_title"));
		// After the re-read the category goes back to exported.
		waitForStatus(pliggDaily.db.getCollection("pliggcategory"), "exported", 1);
	}

	@Test
	public void runRestFulIndexPostsPagesAndQueuesImages() throws Exception {
		final List<String> params = new ArrayList<String>();
		TestEnv.http().createContext("/api/products", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String param = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
				params.add(param);
				// Paging next on page 1 makes the indexer ask for page 2, and the empty paging on
				// page 2 ends the category.
				String body = param.endsWith("page=1")
						? "{\"paging\":\"next\",\"items\":[{\"Url\":\"" + TestEnv.SITE + "shop/p1\",\"ProductName\":\"Ao thun trang\","
								+ "\"Image\":\"" + TestEnv.SITE + "img/p1.png\",\"Price\":120000,\"Note\":null},"
								+ "{\"Url\":\"" + TestEnv.SITE + "shop/p2\",\"ProductName\":\"Ao den\",\"Image\":\"data:image/png;base64,AA\"}]}"
						: "{\"paging\":\"\",\"items\":[{\"Url\":\"" + TestEnv.SITE + "shop/p3\",\"ProductName\":\"Ao xanh\","
								+ "\"Image\":\"" + TestEnv.SITE + "img/p3.jpg\"}]}";
				TestEnv.respond(exchange, 200, body.getBytes("UTF-8"));
			}
		});
		RunRestFulIndex runIndex = new RunRestFulIndex();
		runIndex.SITE_NAME = "shop";
		runIndex.db = TestEnv.newDB();
		runIndex.run();

		DBCollection categories = runIndex.db.getCollection("category");
		assertEquals(1, categories.count());
		waitForStatus(categories, "done", 1);
		// Exactly two POSTs, in page order, with the category's parameters.
		assertEquals(Arrays.asList("cat=5&page=1", "cat=5&page=2"), params);
		DBCollection messages = runIndex.db.getCollection("message");
		assertEquals(3, messages.count());
		DBObject first = messages.findOne(new BasicDBObject("link", TestEnv.SITE + "shop/p1"));
		// Values are stored as their JSON text, quotes included, and the number 120000 becomes a
		// quoted string.
		assertEquals("\"Ao thun trang\"", first.get("ProductName"));
		assertEquals("\"120000\"", first.get("Price"));
		// The null Note and the Image field are left out; the image is kept as imageurl instead.
		assertNull(first.get("Note"));
		assertNull(first.get("Image"));
		String imageurl = (String) first.get("imageurl");
		// The file name comes from ProductName with spaces turned to underscores and the source's
		// extension; only the prefix and tail are fixed.
		assertTrue(imageurl, imageurl.startsWith("uploads/ThumbImages/Store/images/") && imageurl.endsWith("/A000/Ao_thun_trang.png"));
		// The base64 image gives an empty imageurl.
		assertEquals("", messages.findOne(new BasicDBObject("link", TestEnv.SITE + "shop/p2")).get("imageurl"));

		// the base64 image is not queued
		DBCollection images = runIndex.db.getCollection("image");
		// Two images: p1 and p3; the base64 one adds none.
		assertEquals(2, images.count());
		DBObject image = images.findOne(new BasicDBObject("src", TestEnv.SITE + "img/p1.png"));
		assertEquals("Ao_thun_trang.png", image.get("imageName"));
		assertEquals("running", image.get("status"));
		// Folder plus name equals the imageurl stored on the message.
		assertEquals(imageurl, (String) image.get("folder") + image.get("imageName"));
	}

	@Test
	public void oneWorkerStartsEachCategoryAtItsFirstPage() throws Exception {
		long old = System.currentTimeMillis() - 60 * 60 * 1000;
		// a second Xa hoi after the first: both read offsets 0, 49 and 73
		DB db = TestEnv.newDB();
		// The worker is built before the category is inserted.
		ItemPliggIndexer pligg = new ItemPliggIndexer("tintuc", db);
		db.getCollection("pliggcategory").insert(new BasicDBObject("status", "init").append("site", "vnexpress")
				.append("config", "vnexpress").append("time", 1292925318251L)
				.append("link", TestEnv.SITE + "pligg/xahoi.html?offset=0"));
		new Thread(pligg).start();
		waitForStatus(db.getCollection("pliggcategory"), "done", 3);
		// Three categories done and eight items: the inserted Xa hoi reads the same four items as
		// the first, 2 × 4.
		assertEquals(8, db.getCollection("pliggitems").count());

		// each exported category re-reads offsets 0 and 49
		final DB dailyDb = TestEnv.newDB();
		ItemIndexDaily daily = new ItemIndexDaily("news", dailyDb);
		// Configs are loaded before the thread starts.
		daily.loadAllConfigs();
		for (int i = 0; i < 2; i++) {
			dailyDb.getCollection("category").insert(new BasicDBObject("status", "exported").append("site", "news")
					.append("config", "news").append("link", TestEnv.SITE + "news/a.html?offset=0").append("time", old));
		}
		new Thread(daily).start();
		TestEnv.waitFor("both categories re-read", 30000, new Callable<Boolean>() {
			public Boolean call() {
				return dailyDb.getCollection("category").count(
						new BasicDBObject("last_link_daily", new BasicDBObject("$exists", true))) == 2;
			}
		});
		// Two identical categories each re-read offsets 0 and 49 for three items, 2 × 3 = 6, so
		// equal links from different categories are all stored.
		assertEquals(6, dailyDb.getCollection("message").count());

		// the API fails once, then answers an empty body; each time the worker waits timeSleeping before asking again
		final List<String> params = new ArrayList<String>();
		final List<Long> times = new ArrayList<Long>();
		TestEnv.http().createContext("/api/pages", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String param = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
				params.add(param);
				times.add(System.currentTimeMillis());
				// Each item's Url ends with the request parameters, so every answer gives a
				// distinct link.
				String body = "{\"paging\":\"" + (param.endsWith("page=1") ? "next" : "") + "\",\"items\":[{\"Url\":\""
						+ TestEnv.SITE + param + "\",\"ProductName\":\"Ao\",\"Image\":\"data:image/png;base64,AA\"}]}";
				// First call 404, second call 200 with an empty body, later calls the JSON body.
				TestEnv.respond(exchange, params.size() == 1 ? 404 : 200, params.size() == 2 ? new byte[0] : body.getBytes("UTF-8"));
			}
		});
		db = TestEnv.newDB();
		RestFulItemIndexer rest = new RestFulItemIndexer("shop", db);
		// One second between retries, so the timing checks below can measure it.
		rest.timeSleeping = 1000;
		DBCollection categories = db.getCollection("category");
		// Sets the test API on one category already present; an update with no multi flag changes
		// at most one document.
		categories.update(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("api", TestEnv.SITE + "api/pages")));
		categories.insert(new BasicDBObject("status", "init").append("site", "shop").append("config", "shop")
				.append("cateid", "7").append("api", TestEnv.SITE + "api/pages").append("time", 1292925318251L));
		// Called directly on this thread, so it returns only after both categories are read.
		rest.run();
		// cat=5 page 1 is asked three times, after the 404 and after the empty body, and then page
		// 2; cat=7 reads pages 1 and 2.
		assertEquals(Arrays.asList("cat=5&page=1", "cat=5&page=1", "cat=5&page=1", "cat=5&page=2", "cat=7&page=1",
				"cat=7&page=2"), params);
		// The gaps after the failure and after the empty answer are each at least timeSleeping.
		assertTrue(times.get(1) - times.get(0) >= 1000);
		assertTrue(times.get(2) - times.get(1) >= 1000);
		// Four messages, one per successful answer: two for cat=5 and two for cat=7.
		assertEquals(4, db.getCollection("message").count());
	}
}
