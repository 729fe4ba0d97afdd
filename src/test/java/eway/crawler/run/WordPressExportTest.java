package eway.crawler.run;

import static eway.crawler.TestEnv.value;
import static eway.crawler.run.Runners.export;
import static eway.crawler.run.Runners.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import eway.crawler.TestEnv;

import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Properties;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WordPress exports against the local MariaDB, each site's database made from
 * sql/wordpress.sql, with the pool and properties that the runners' main reads.
 */
public class WordPressExportTest {
	/**
	 * Ten minutes back, which is past the five-minute wait before a claimed item is claimed again.
	 */
	private static final long OLD = System.currentTimeMillis() - 10 * 60 * 1000;
	private static Properties properties = new Properties();

	@BeforeClass
	public static void readSettings() throws Exception {
		// config.cfg is read from the working directory, as the runners' main reads it.
		properties.load(new FileInputStream("config.cfg"));
	}

	@Test
	public void categoriesThenPostsOfEachWordPressSite() throws Exception {
		Connection lamsao = TestEnv.newMysql("test_lamsao", "wordpress.sql");
		Connection caythuoc = TestEnv.newMysql("test_caythuocdangian", "wordpress.sql");
		Connection naungon = TestEnv.newMysql("test_naungon", "wordpress.sql");
		Connection teeshope = TestEnv.newMysql("test_teeshope", "wordpress.sql");
		DB db = TestEnv.newDB();
		DBCollection categories = db.getCollection("category");
		ObjectId cooking = category(categories, "done", "lamsao", "Am thuc", "Mon an", "Mon chay");
		// This category is in status init, so it is not exported in the first round and posts
		// under it wait.
		ObjectId pending = category(categories, "init", "lamsao", "Khac", "Khac", null);
		ObjectId herbs = category(categories, "done", "caythuocdangian", "Cay thuoc", "La", "Thuoc nam");
		// With no parent or subcategory, only mon-canh is written, one term in all.
		ObjectId soups = category(categories, "done", "naungon", null, "Mon canh", null);
		ObjectId tees = category(categories, "done", "teeshope", "Ao", "Ao thun", "Nam");
		for (String site : new String[] { "lamsao", "caythuocdangian", "naungon", "teeshope" }) {
			export(db, site, 0, true, properties);
		}
		// Four are exported, not five, because the init category is not taken.
		waitForStatus(categories, "exported", 4);
		// a category whose export fails, here for a site with no database set, ends as error
		ObjectId travel = category(categories, "done", "dulichvietnam", "Du lich", "Mien Bac", null);
		export(db, "dulichvietnam", 0, true, properties);
		waitForStatus(categories, "error", 1);
		// The message names dbpool.cfg, the file the pool was configured from.
		assertEquals("No database set for dulichvietnam in dbpool.cfg", categories.findOne(new BasicDBObject("_id", travel))
				.get("message"));

		String mainTerm = value(lamsao, "SELECT term_id FROM wp_terms WHERE slug = 'am-thuc'");
		String dishTerm = value(lamsao, "SELECT t.term_id FROM wp_terms t JOIN wp_term_taxonomy tt USING (term_id)"
				+ " WHERE slug = 'mon-an' AND parent = ?", mainTerm);
		// subcatetermtaxonomyid holds the term_taxonomy_id, not the term_id, of the deepest name:
		// here mon-chay, under mon-an, under am-thuc.
		String vegetarian = value(lamsao, "SELECT term_taxonomy_id FROM wp_term_taxonomy t JOIN wp_terms USING (term_id)"
				+ " WHERE slug = 'mon-chay' AND parent = ? AND taxonomy = 'category'", dishTerm);
		DBObject cookingDone = categories.findOne(new BasicDBObject("_id", cooking));
		assertEquals(vegetarian, cookingDone.get("subcatetermtaxonomyid").toString());
		assertEquals("1", value(naungon, "SELECT COUNT(*) FROM wp_terms"));
		assertEquals(value(naungon, "SELECT term_taxonomy_id FROM wp_term_taxonomy JOIN wp_terms USING (term_id)"
				+ " WHERE slug = 'mon-canh' AND parent = 0"),
				categories.findOne(new BasicDBObject("_id", soups)).get("subcatetermtaxonomyid").toString());

		DBCollection messages = db.getCollection("message");
		BasicDBObject porridge = post(messages, "lamsao", cooking, "Cách nấu cháo", "http://lamsao.example/chao.html")
				.append("message_content", "<p>Ngon</p><img src=\"uploads/mon-chay/a/anh-1.jpg\"/>")
				.append("message_tag", "chay,de lam,").append("message_intro", "Mo dau")
				.append("message_thumnail", "uploads/mon-chay/c/cach-nau-chao.jpg");
		messages.insert(porridge);
		messages.insert(post(messages, "lamsao", pending, "Chua xuat", "http://lamsao.example/chua.html"));
		// For this site post_name is the link's last segment, la-bac-ha, not the title's slug.
		// With no thumbnail, the attachment is the content's image.
		messages.insert(post(messages, "caythuocdangian", herbs, "Lá bạc hà chữa ho",
				"http://caythuoc.example/cay-thuoc/la-bac-ha/").append("message_content",
				"<p>Bac ha</p><img src=\"uploads/thuoc-nam/b/bac-ha.jpg\"/>"));
		// its thumbnail's folder holds an image extension
		messages.insert(post(messages, "naungon", soups, "Canh chua", "http://naungon.example/canh-chua.html")
				.append("message_thumnail", "uploads/gifts/c/canh-chua.jpg"));
		ObjectId tee = new ObjectId();
		// The expected post_name is blue-tee (the link without -p.html) and the sku is 12-34 (the
		// "SKU: " prefix dropped). The thumbnail takes message_image's folder and name with -front
		// plus thumnail's .png, and message_image becomes the gallery.
		messages.insert(post(messages, "teeshope", tees, "Blue Tee", "http://shop.example/shop/blue-tee-p.html")
				.append("_id", tee).append("itemid", tee.toString()).append("thumnail", "http://img.example/blue.png")
				.append("message_image", "ao-thun/b/blue-tee-back.jpg").append("message_regularprice", "25.00")
				.append("message_saleprice", "19.99").append("message_sku", "SKU: 12-34"));
		// This product's image record is set to running, with the thumnail URL as src.
		db.getCollection("image").insert(new BasicDBObject("product", tee).append("status", "done"));
		// With no image record and no thumbnail, this post ends as failt and is written nowhere.
		messages.insert(post(messages, "teeshope", tees, "Red Tee", "http://shop.example/shop/red-tee.html"));
		for (String site : new String[] { "lamsao", "caythuocdangian", "naungon", "teeshope" }) {
			export(db, site, 0, false, properties);
		}
		// The counts are exact: each site's first post is exported and the Red Tee is failt.
		waitForStatus(messages, "exported", 4);
		waitForStatus(messages, "failt", 1);

		DBObject exported = messages.findOne(new BasicDBObject("_id", porridge.get("_id")));
		String postId = exported.get("postid").toString();
		assertEquals("cach-nau-chao", value(lamsao, "SELECT post_name FROM wp_posts WHERE ID = ?", postId));
		assertEquals("<p>Ngon</p><img src=\"http://localhost/lamsao/uploads/mon-chay/a/anh-1.jpg\"/><p>Nguon: lamsao</p>",
				value(lamsao, "SELECT post_content FROM wp_posts WHERE ID = ?", postId));
		assertEquals("Mo dau", value(lamsao, "SELECT post_excerpt FROM wp_posts WHERE ID = ?", postId));
		assertEquals("http://localhost/lamsao/?p=" + postId, value(lamsao, "SELECT guid FROM wp_posts WHERE ID = ?", postId));
		assertEquals(vegetarian, value(lamsao, "SELECT r.term_taxonomy_id FROM wp_term_relationships r JOIN"
				+ " wp_term_taxonomy USING (term_taxonomy_id) WHERE object_id = ? AND taxonomy = 'category'", postId));
		assertEquals("chay,de-lam", value(lamsao, "SELECT GROUP_CONCAT(slug ORDER BY slug) FROM wp_term_relationships"
				+ " JOIN wp_term_taxonomy USING (term_taxonomy_id) JOIN wp_terms USING (term_id)"
				+ " WHERE object_id = ? AND taxonomy = 'post_tag'", postId));
		assertEquals("uploads/mon-chay/c/cach-nau-chao.jpg", value(lamsao, "SELECT guid FROM wp_posts WHERE ID ="
				+ " (SELECT meta_value FROM wp_postmeta WHERE post_id = ? AND meta_key = '_thumbnail_id')", postId));
		// a second post of the same slug is not written again
		messages.insert(post(messages, "lamsao", cooking, "Cách nấu cháo", "http://lamsao.example/chao-2.html"));
		// The exporters are still running, so the insert above is claimed without another export
		// call. It ends as EXIST carrying the first post's id.
		waitForStatus(messages, "EXIST", 1);
		assertEquals(postId, messages.findOne(new BasicDBObject("status", "EXIST")).get("postid").toString());
		// the post whose category is not exported is written nowhere, and waits as done under its claim's time
		DBObject waiting = messages.findOne(new BasicDBObject("category", pending));
		assertEquals("done", waiting.get("status"));
		// The claim restamps time even though nothing is written.
		assertTrue(((Number) waiting.get("time")).longValue() > OLD);
		assertEquals("1", value(lamsao, "SELECT COUNT(*) FROM wp_posts WHERE post_type = 'post'"));
		// once its category is exported, it is exported when claimed again (five minutes on: here its time set back)
		categories.update(new BasicDBObject("_id", pending), new BasicDBObject("$set", new BasicDBObject("status", "done")));
		// The lamsao category export is still running, so the category is exported without a new
		// call.
		waitForStatus(categories, "exported", 5);
		// Time is set back to OLD so the next claim does not wait five minutes.
		messages.update(new BasicDBObject("_id", waiting.get("_id")), new BasicDBObject("$set", new BasicDBObject("time", OLD)));
		waitForStatus(messages, "exported", 5);

		assertEquals("Lá bạc hà chữa ho", value(caythuoc, "SELECT post_title FROM wp_posts WHERE post_name = 'la-bac-ha'"));
		assertEquals("uploads/thuoc-nam/b/bac-ha.jpg", value(caythuoc, "SELECT guid FROM wp_posts WHERE post_type = 'attachment'"));
		assertEquals("canh-chua", value(naungon, "SELECT post_name FROM wp_posts JOIN wp_term_relationships ON object_id = ID"
				+ " JOIN wp_term_taxonomy USING (term_taxonomy_id) JOIN wp_terms USING (term_id) WHERE slug = 'mon-canh'"));
		assertEquals("uploads/gifts/c/canh-chua.jpg", value(naungon, "SELECT guid FROM wp_posts WHERE post_type = 'attachment'"));

		DBObject product = messages.findOne(new BasicDBObject("_id", tee));
		assertEquals("exported", product.get("status"));
		assertEquals("yes", product.get("gallery"));
		String productId = product.get("postid").toString();
		assertEquals("blue-tee", value(teeshope, "SELECT post_name FROM wp_posts WHERE ID = ? AND post_type = 'product'", productId));
		assertEquals("19.99", meta(teeshope, productId, "_sale_price"));
		assertEquals("25.00", meta(teeshope, productId, "_regular_price"));
		assertEquals("12-34", meta(teeshope, productId, "_sku"));
		assertEquals("http://localhost/teeshope/wp-content/uploads/ao-thun/b/blue-tee-front.png",
				value(teeshope, "SELECT guid FROM wp_posts WHERE ID = ?", meta(teeshope, productId, "_thumbnail_id")));
		assertEquals("http://localhost/teeshope/wp-content/uploads/ao-thun/b/blue-tee-back.jpg",
				value(teeshope, "SELECT guid FROM wp_posts WHERE ID = ?", meta(teeshope, productId, "_product_image_gallery")));
		assertEquals("http://img.example/blue.png", db.getCollection("image").findOne(new BasicDBObject("status", "running"))
				.get("src"));
		DBObject noThumbnail = messages.findOne(new BasicDBObject("status", "failt"));
		assertEquals("Red Tee", noThumbnail.get("message_title"));
		assertEquals("1", value(teeshope, "SELECT COUNT(*) FROM wp_posts WHERE post_type = 'product'"));
	}

	@Test
	public void postsExportedAtOnceWriteEachTagAndSlugOnce() throws Exception {
		Connection dinhduong = TestEnv.newMysql("test_dinhduong", "wordpress.sql");
		// slow inserts keep each look-up and its insert apart, as a busy server does
		for (String table : new String[] { "wp_terms", "wp_posts" }) {
			dinhduong.createStatement().execute("CREATE TRIGGER slow_" + table + " BEFORE INSERT ON " + table
					+ " FOR EACH ROW SET @slow = SLEEP(0.3)");
		}
		DB db = TestEnv.newDB();
		// This category is inserted as already exported with term taxonomy id 1, so no category
		// export runs.
		BasicDBObject honey = new BasicDBObject("status", "exported").append("subcatetermtaxonomyid", 1);
		db.getCollection("category").insert(honey);
		DBCollection messages = db.getCollection("message");
		// seven posts for the seven exporter threads: four titles of their own and three of one title, all of one tag
		for (int i = 0; i < 7; i++) {
			messages.insert(post(messages, "dinhduong", honey.getObjectId("_id"), i < 4 ? "Mật ong " + i : "Trà gừng",
					"http://dinhduong.example/" + i).append("message_tag", "Mật ong"));
		}
		export(db, "dinhduong", 0, false, properties);
		// Five posts are written: the four with titles of their own and one "Trà gừng"; the other
		// two end as EXIST.
		waitForStatus(messages, "exported", 5);
		waitForStatus(messages, "EXIST", 2);
		assertEquals("1", value(dinhduong, "SELECT COUNT(*) FROM wp_terms WHERE slug = 'mat-ong'"));
		assertEquals("5", value(dinhduong, "SELECT COUNT(*) FROM wp_posts"));
	}

	@Test
	public void fixUpsOfExportedPosts() throws Exception {
		Connection meonuoicon = TestEnv.newMysql("test_meonuoicon", "wordpress.sql");
		Connection lamsao = TestEnv.newMysql("test_lamsao", "wordpress.sql");
		for (Connection conn : new Connection[] { meonuoicon, lamsao }) {
			conn.createStatement().execute("INSERT INTO wp_posts (ID, post_name) VALUES (1, 'mot'), (2, 'hai')");
		}
		DB db = TestEnv.newDB();
		DBCollection messages = db.getCollection("message");
		messages.insert(new BasicDBObject("site", "meonuoicon").append("status", "done").append("postid", 1));
		messages.insert(new BasicDBObject("site", "meonuoicon").append("status", "done").append("postid", 2));
		messages.insert(new BasicDBObject("site", "meonuoicon").append("status", "exporting").append("postid", 3));
		// The two done items become exported; the item still exporting does not.
		new UpdateState(db).run();
		assertEquals(2, messages.count(new BasicDBObject("status", "exported")));

		FixErrorLamsao fix = new FixErrorLamsao(db);
		fix.setdBPool(Runners.dBPool());
		Thread.sleep(5);
		fix.run();
		assertEquals(2, messages.count(new BasicDBObject("status", "fixdone")));
		// Both meonuoicon posts are set to post_status Future and their items to fixdone.
		assertEquals("Future,Future", value(meonuoicon, "SELECT GROUP_CONCAT(post_status) FROM wp_posts"));

		messages.insert(new BasicDBObject("site", "lamsao").append("status", "exported").append("postid", 2)
				.append("message_intro", "Tom tat").append("time", OLD));
		messages.insert(new BasicDBObject("site", "lamsao").append("status", "exported").append("postid", 1)
				.append("time", OLD));
		InsertExpert insertExpert = new InsertExpert(db);
		insertExpert.dBPool = Runners.dBPool();
		insertExpert.sitename = "lamsao";
		// Only lamsao is touched, so meonuoicon's excerpts stay empty.
		insertExpert.run();
		assertEquals("Tom tat", value(lamsao, "SELECT post_excerpt FROM wp_posts WHERE ID = 2"));
		// With no intro, the excerpt is left empty.
		assertEquals("", value(lamsao, "SELECT post_excerpt FROM wp_posts WHERE ID = 1"));
		// an item without an intro stays exported
		assertEquals("exported", messages.findOne(new BasicDBObject("site", "lamsao").append("postid", 1)).get("status"));
		assertEquals("fixdone", messages.findOne(new BasicDBObject("site", "lamsao").append("postid", 2)).get("status"));
		assertNull(value(meonuoicon, "SELECT post_excerpt FROM wp_posts WHERE post_excerpt <> ''"));
	}

	/**
	 * A null parent or sub leaves the field out rather than storing null.
	 */
	private static ObjectId category(DBCollection categories, String status, String site, String parent, String name,
			String sub) {
		BasicDBObject category = new BasicDBObject("status", status).append("site", site).append("time", OLD)
				.append("catename", name);
		if (parent != null) {
			category.append("parentname", parent);
		}
		if (sub != null) {
			category.append("subcatename", sub);
		}
		categories.insert(category);
		return category.getObjectId("_id");
	}

	private static BasicDBObject post(DBCollection messages, String site, ObjectId category, String title, String link) {
		return new BasicDBObject("status", "done").append("site", site).append("time", OLD).append("category", category)
				.append("message_title", title).append("link", link).append("message_content", "<p>" + title + "</p>");
	}

	private static String meta(Connection conn, String postId, String key) throws Exception {
		return value(conn, "SELECT meta_value FROM wp_postmeta WHERE post_id = ? AND meta_key = ?", postId, key);
	}
}
