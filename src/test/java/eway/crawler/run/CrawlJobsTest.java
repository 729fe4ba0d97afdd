/*
 * Starts the crawler runners and the image and location workers against a fresh Mongo database per
 * test and the local HTTP pages, then checks what they wrote. Each job test seeds queued records
 * with status running and an old time, lets the job work on other threads, and polls until the
 * expected number of records reach done or error. Only then does it assert on fields, saved files
 * and the side records each job queues. The settings test needs no server: it loads a temporary
 * folder of config files.
 */
package eway.crawler.run;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static eway.crawler.run.Runners.startInBackground;
import static eway.crawler.run.Runners.waitForStatus;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import eway.crawler.TestEnv;
import eway.crawler.config.ConfigurationUtils;
import eway.crawler.core.ImageIndexer;
import eway.crawler.core.LocationIndexer;
import eway.crawler.model.ConfigCollection;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The crawling, extraction, image and location jobs, as their runners join them.
 */
public class CrawlJobsTest {
	/**
	 * Ten minutes back. LocationIndexer claims only running records whose time is older than now
	 * minus five minutes, so a record seeded with this time can be claimed at once.
	 */
	private static final long OLD = System.currentTimeMillis() - 10 * 60 * 1000;

	/**
	 * Each test gets its own empty directory, used as the settings folder and as the image save
	 * root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		// TestEnv.http creates the server on the first call and returns the same one after that,
		// so every test class can call it safely before fetching pages.
		TestEnv.http();
	}

	@Test
	public void runCrawlerFetchesAndExtractsItemsOfBothTypes() throws Exception {
		final RunCrawler crawler = new RunCrawler();
		crawler.SITE_NAME = "news";
		crawler.db = TestEnv.newDB();
		// The messages point at this category id, and the assertions expect its name "The thao" as
		// the-thao in every upload path.
		ObjectId category = new ObjectId();
		crawler.db.getCollection("category").insert(new BasicDBObject("_id", category).append("catename", "The thao"));
		DBCollection messages = crawler.db.getCollection("message");
		// Three queued links: two real items and a page that says it is not found, which must not
		// reach done.
		for (String page : new String[] { "1", "2", "gone" }) {
			messages.insert(new BasicDBObject("link", TestEnv.SITE + "item/" + page + ".html").append("site", "news")
					.append("status", "running").append("time", OLD).append("category", category));
		}
		startInBackground(crawler);
		// Two, not three, because the not-found page never reaches done.
		waitForStatus(messages, "done", 2);

		DBObject first = messages.findOne(new BasicDBObject("link", TestEnv.SITE + "item/1.html"));
		assertEquals("Bong da & doi tuyen", first.get("message_title"));
		assertEquals("bong da,the thao,", first.get("message_tag"));
		assertEquals("Minh", first.get("message_author"));
		assertEquals("uploads/the-thao/b/bong-da-doi-tuyen.jpg", first.get("message_thumnail"));
		String content = (String) first.get("message_content");
		// Content keeps its inner markup, has image sources rewritten under uploads/the-thao/a/,
		// and has the advertising and sharing blocks removed.
		assertTrue(content, content.startsWith("<p>Tran dau <strong>hay</strong></p>"));
		assertTrue(content, content.contains("<img alt=\"anh 1\" src=\"uploads/the-thao/a/anh-1.jpg\" />"));
		assertTrue(content, content.contains("<img alt=\"anh 2\" src=\"uploads/the-thao/a/anh-2.png\" />"));
		assertTrue(content, content.contains("<img alt=\"anh 3\" src=\"uploads/the-thao/a/anh-3.jpg\" />"));
		assertFalse(content, content.contains("Quang cao") || content.contains("Chia se"));
		DBObject second = messages.findOne(new BasicDBObject("link", TestEnv.SITE + "item/2.html"));
		assertEquals("<p>Noi dung hai</p>", second.get("message_content"));
		// The second page has no thumbnail, so the field is left out rather than set empty.
		assertNull(second.get("message_thumnail"));
		// the page that says it is not found is left as claimed
		assertEquals("crawling", messages.findOne(new BasicDBObject("link", TestEnv.SITE + "item/gone.html"))
				.get("status"));

		// a download not ending in an allowed archive takes the allowed extension
		assertEquals("roms/the-thao/b/bong-da-doi-tuyen.zip", first.get("message_downloadUrl"));
		// The download is also recorded in fileDownload under the rewritten archive name.
		assertEquals("bong-da-doi-tuyen.zip", crawler.db.getCollection("fileDownload").findOne().get("fileName"));

		DBCollection images = crawler.db.getCollection("image");
		// Four image records: anh 1, 2 and 3 from the first item's content plus its thumbnail; the
		// second item adds none.
		assertEquals(4, images.count());
		DBObject contentImage = images.findOne(new BasicDBObject("imageName", "anh-1.jpg"));
		assertEquals(TestEnv.SITE + "img/anh-1.jpg", contentImage.get("src"));
		assertEquals("yes", contentImage.get("thumnail"));
		// A content image links back to its message through product.
		assertEquals(first.get("_id"), contentImage.get("product"));
		assertEquals(TestEnv.SITE + "img/thumb-1.jpg",
				images.findOne(new BasicDBObject("imageName", "bong-da-doi-tuyen.jpg")).get("src"));
		// a protocol-relative image takes the page's protocol
		assertEquals("http://cdn.example/anh-3.jpg", images.findOne(new BasicDBObject("imageName", "anh-3.jpg")).get("src"));

		// A second run with collection_type 1 works on pliggcategory, pliggitems and pliggimage in
		// a database of its own. Its SITE_NAME is tintuc while the seeded items say vnexpress.
		RunCrawler pligg = new RunCrawler();
		pligg.SITE_NAME = "tintuc";
		pligg.collection_type = 1;
		pligg.db = TestEnv.newDB();
		pligg.db.getCollection("pliggcategory").insert(new BasicDBObject("_id", category).append("catename", "Xa hoi"));
		DBCollection pliggItems = pligg.db.getCollection("pliggitems");
		for (String page : new String[] { "1", "2" }) {
			pliggItems.insert(new BasicDBObject("link", TestEnv.SITE + "item/" + page + ".html").append("site", "vnexpress")
					.append("status", "running").append("time", OLD).append("category", category));
		}
		startInBackground(pligg);
		waitForStatus(pliggItems, "done", 2);
		assertEquals("Tin hai", pliggItems.findOne(new BasicDBObject("link", TestEnv.SITE + "item/2.html"))
				.get("message_title"));
		// The category name "Xa hoi" gives the folder uploads/xa-hoi/a/ for the three images of
		// the pligg items.
		assertEquals(3, pligg.db.getCollection("pliggimage").count(new BasicDBObject("folder", "uploads/xa-hoi/a/")));
	}

	@Test
	public void eachSettingFileKeepsItsOwnName() throws Exception {
		// setting files among folders: a folder, or a file without a name line, replaces no setting
		for (String name : new String[] { "a", "b", "c", "d", "e" }) {
			// Each named file sits next to a folder, so a loader that treated folders as files
			// would add entries.
			Files.write(folder.newFile(name + ".txt").toPath(), ("name=" + name + "\nitem=//" + name + "\n").getBytes("UTF-8"));
			folder.newFolder(name + "-dels");
		}
		// This file has no name line, so it must add no entry.
		Files.write(folder.newFile("noname.txt").toPath(), "item=//x\n".getBytes("UTF-8"));
		Map<String, ConfigCollection> configs = ConfigurationUtils.loadAllConfig(folder.getRoot().getPath());
		// Five: one per named file; the five folders and the nameless file add nothing.
		assertEquals(5, configs.size());
		for (String name : configs.keySet()) {
			// Each key maps to its own file's value, so key c gives //c and no file overwrote
			// another.
			assertEquals("//" + name, configs.get(name).getConfigItemByKey("item").getValue());
		}
	}

	@Test
	public void runMerchanCrawlerExtractsMerchantsAndQueuesBranches() throws Exception {
		RunMerchanCrawler crawler = new RunMerchanCrawler();
		crawler.SITE_NAME = "shop";
		// collection_type 2 makes the runner read merchant and write branches to merchantlocation.
		crawler.collection_type = 2;
		crawler.db = TestEnv.newDB();
		DBCollection merchants = crawler.db.getCollection("merchant");
		for (String id : new String[] { "1", "2" }) {
			merchants.insert(new BasicDBObject("link", TestEnv.SITE + "shop/m" + id + ".html").append("site", "shop")
					.append("merchantid", "M" + id).append("status", "running").append("time", OLD));
		}
		startInBackground(crawler);
		waitForStatus(merchants, "done", 2);

		DBObject one = merchants.findOne(new BasicDBObject("merchantid", "M1"));
		assertEquals("shop-one.example", one.get("merchant_domain"));
		assertEquals("Cua hang mot", one.get("merchant_intro"));
		// The page lists two branches, and the location summary reports their count.
		assertEquals("size: 2", one.get("merchant_location"));
		String logo = (String) one.get("merchant_image");
		// Only the prefix and the tail are fixed; the part between them is not checked.
		assertTrue(logo, logo.startsWith("uploads/ThumbImages/Store/images/") && logo.endsWith("/l000/logo-one.png"));
		DBObject image = crawler.db.getCollection("image").findOne();
		assertEquals(TestEnv.SITE + "img/logo-one.png", image.get("src"));
		// The queued logo image's folder plus name equals the path stored on the merchant.
		assertEquals(logo, (String) image.get("folder") + image.get("imageName"));
		// a page without logo or branches queues neither
		DBObject two = merchants.findOne(new BasicDBObject("merchantid", "M2"));
		assertEquals("shop-two.example", two.get("merchant_domain"));
		assertNull(two.get("merchant_image"));
		// Still one image in all: only M1's logo was queued.
		assertEquals(1, crawler.db.getCollection("image").count());

		DBCollection locations = crawler.db.getCollection("merchantlocation");
		assertEquals(2, locations.count(new BasicDBObject("merchantid", "M1")));
		DBObject branch = locations.findOne(new BasicDBObject("branchname", "Chi nhanh 2"));
		assertEquals("5 Le Loi, Quan 1, Ho Chi Minh", branch.get("branchaddress"));
		assertEquals("0900000002", branch.get("branchphone"));
		assertEquals("10.7,106.7", branch.get("branchmap"));
		// Branches are queued as running, the status LocationIndexer claims.
		assertEquals("running", branch.get("status"));
	}

	@Test
	public void imageIndexerSavesFilesAndMarksFailuresOnTheProduct() throws Exception {
		DB db = TestEnv.newDB();
		DBCollection images = db.getCollection("image");
		ObjectId product = new ObjectId();
		// The product is already exported, so the test can see the image failure change its
		// status.
		db.getCollection("message").insert(new BasicDBObject("_id", product).append("status", "exported"));
		images.insert(new BasicDBObject("site", "news").append("src", TestEnv.SITE + "img/anh-1.jpg")
				.append("folder", "the-thao/a").append("imageName", "anh-1.jpg").append("status", "running")
				.append("time", OLD));
		// No page exists for this source, so the server answers 404 and this image must end in
		// error.
		images.insert(new BasicDBObject("site", "news").append("src", TestEnv.SITE + "img/missing.jpg")
				.append("folder", "the-thao/m/").append("imageName", "missing.jpg").append("product", product)
				.append("status", "running").append("time", OLD));
		Properties properties = new Properties();
		// The image root for site news; the key is the site name plus .image.
		properties.setProperty("news.image", folder.getRoot().getPath() + "/");
		// Ten workers share one database, so each record must be claimed by one worker only.
		for (int i = 0; i < 10; i++) {
			ImageIndexer indexer = new ImageIndexer(db);
			indexer.setProperties(properties);
			new Thread(indexer).start();
		}
		waitForStatus(images, "done", 1);
		// Both outcomes are awaited so the file and the product status are checked after both
		// images are finished.
		waitForStatus(images, "error", 1);

		// The folder was stored as the-thao/a without a trailing slash, and the file still lands
		// inside it.
		File saved = new File(folder.getRoot(), "the-thao/a/anh-1.jpg");
		assertArrayEquals("PNG-ONE".getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));
		assertEquals("done", images.findOne(new BasicDBObject("imageName", "anh-1.jpg")).get("status"));
		// The failed image had product set, so the message it belongs to is marked error too.
		assertEquals("error", db.getCollection("message").findOne().get("status"));
	}

	@Test
	public void locationIndexerTakesProvinceAndDistrictFromTheAddress() throws Exception {
		DB db = TestEnv.newDB();
		DBCollection locations = db.getCollection("merchantlocation");
		locations.insert(new BasicDBObject("branchaddress", "12 Lang Ha, Ba Dinh, Ha Noi").append("status", "running")
				.append("time", OLD));
		// Splitting on commas gives "Quan 1 " and "Ho Chi Minh "; trimming gives district Quan 1
		// and province Ho Chi Minh.
		locations.insert(new BasicDBObject("branchaddress", "Quan 1 ,Ho Chi Minh ").append("status", "running")
				.append("time", OLD));
		// One part only, fewer than two, so this record ends in error.
		locations.insert(new BasicDBObject("branchaddress", "Da Nang").append("status", "running").append("time", OLD));
		for (int i = 0; i < 10; i++) {
			LocationIndexer locationIndexer = new LocationIndexer(db);
			// Zero removes the one-second pause after each record.
			locationIndexer.setTimeWaitting(0);
			// findAndModify stamps the claimed record's time with now, so the other nine workers'
			// queries, which need a time older than five minutes, pass over it.
			new Thread(locationIndexer).start();
		}
		waitForStatus(locations, "done", 2);
		waitForStatus(locations, "error", 1);

		DBObject hanoi = locations.findOne(new BasicDBObject("branchaddress", "12 Lang Ha, Ba Dinh, Ha Noi"));
		assertEquals("Ha Noi", hanoi.get("province"));
		assertEquals("Ba Dinh", hanoi.get("district"));
		DBObject saigon = locations.findOne(new BasicDBObject("branchaddress", "Quan 1 ,Ho Chi Minh "));
		assertEquals("Ho Chi Minh", saigon.get("province"));
		assertEquals("Quan 1", saigon.get("district"));
		// The error path sets only status and time, so no province is written.
		assertNull(locations.findOne(new BasicDBObject("status", "error")).get("province"));
	}
}
