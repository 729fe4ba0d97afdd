/*
 * Tests RunMerchantExporter (collection_type 0 reads merchantlocation, 1 reads merchant) and the
 * websosanh category and post exports against test_websosanh. Each test opens a connection through
 * newMysql with the same script, seeds Mongo with documents at status "done", runs an exporter
 * synchronously and waits for status counts. The order of steps matters. The merchant export reads
 * the provinceid and districtid that the location export writes. Products refer to the cateid or
 * subcateid written by the category export. Prices live in the "merchant" collection and are keyed
 * by the product's ObjectId.
 */
package eway.crawler.run;

import static eway.crawler.TestEnv.value;
import static eway.crawler.run.Runners.export;
import static eway.crawler.run.Runners.waitForStatus;
import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import eway.crawler.TestEnv;

import java.sql.Connection;
import java.util.Properties;

import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * The websosanh, merchant and province exports against the local MariaDB, the database made from
 * sql/websosanh.sql.
 */
public class WebsosanhExportTest {
	/**
	 * Ten minutes (600000 ms) before the class is loaded; the default "time" of the seeded
	 * documents.
	 */
	private static final long OLD = System.currentTimeMillis() - 10 * 60 * 1000;
	/**
	 * Four locations: "Ha Noi" and "Hà Nội " (with accents and a trailing space) must give one
	 * province, Ba Dinh appears twice, and Dong Da has an empty map.
	 */
	@Test
	public void provinceExporterSharesProvincesAndDistrictsBySlug() throws Exception {
		Connection mysql = TestEnv.newMysql("test_websosanh", "websosanh.sql");
		DB db = TestEnv.newDB();
		DBCollection locations = db.getCollection("merchantlocation");
		locations.insert(location("M1", "Ha Noi", "Ba Dinh", "21.03,105.81"), location("M1", "Hà Nội ", "Cau Giay", "21.03,105.79"),
				location("M2", "Ha Noi", "Ba Dinh", "21.04,105.82"), location("M2", "Ha Noi", "Dong Da", ""));
		// Type 0 selects the location export.
		startMerchantExporter(db, 0);
		// Three out of four: only the location with an empty branchmap is left out.
		waitForStatus(locations, "exported", 3);

		// The spelling variants of the province all fold to the slug 'ha-noi', so there is one
		// row.
		assertEquals("1", value(mysql, "SELECT COUNT(*) FROM gia_province"));
		String hanoi = value(mysql, "SELECT id FROM gia_province WHERE slug = 'ha-noi'");
		// Ba Dinh is stored once although it appears twice, and Dong Da is missing because its
		// location was not exported.
		assertEquals("Ba Dinh,Cau Giay", value(mysql, "SELECT GROUP_CONCAT(name ORDER BY name) FROM gia_districts"
				+ " WHERE province_id = ?", hanoi));
		String baDinh = value(mysql, "SELECT id FROM gia_districts WHERE slug = 'ba-dinh'");
		// Both Ba Dinh locations, from different merchants, receive the same province and district
		// ids.
		for (DBObject exported : locations.find(new BasicDBObject("district", "Ba Dinh"))) {
			assertEquals(hanoi, exported.get("provinceid").toString());
			assertEquals(baDinh, exported.get("districtid").toString());
		}
		// a branch without a map is not claimed
		assertEquals("done", locations.findOne(new BasicDBObject("district", "Dong Da")).get("status"));
	}

	/**
	 * The locations already carry the status and ids the location export writes. CN3 is still
	 * "done", M3 shares its domain with M1, and M2 has no location.
	 */
	@Test
	public void merchantExporterWritesStoresWithTheirBranches() throws Exception {
		Connection mysql = TestEnv.newMysql("test_websosanh", "websosanh.sql");
		DB db = TestEnv.newDB();
		DBCollection locations = db.getCollection("merchantlocation");
		locations.insert(location("M1", "Ha Noi", "Ba Dinh", "21.03,105.81").append("status", "exported")
				.append("provinceid", 1).append("districtid", 11).append("branchname", "CN1"));
		locations.insert(location("M1", "Ha Noi", "Dong Da", "21.01,105.82").append("status", "exported")
				.append("provinceid", 1).append("districtid", 12).append("branchname", "CN2"));
		locations.insert(location("M1", "Ha Noi", "Tay Ho", "21.06,105.83").append("branchname", "CN3"));
		locations.insert(location("M3", "Ha Noi", "Ba Dinh", "21.03,105.81").append("status", "exported")
				.append("provinceid", 1).append("districtid", 11));
		DBCollection merchants = db.getCollection("merchant");
		// M1 (twice) and M3 share shop-one.example, so all three map to one store; M2 has no
		// location.
		merchants.insert(merchant("M1", "shop-one.example", OLD), merchant("M1", "shop-one.example", OLD + 1),
				merchant("M2", "shop-two.example", OLD + 2), merchant("M3", "shop-one.example", OLD + 3));
		startMerchantExporter(db, 1);
		waitForStatus(merchants, "exported", 3);
		// Three exported plus one "empty" accounts for all four merchants.
		waitForStatus(merchants, "empty", 1);

		String store = value(mysql, "SELECT id FROM gia_store WHERE company_name = 'shop-one.example'");
		// One store per domain: M2 still gets a store row although it ends at "empty".
		assertEquals("2", value(mysql, "SELECT COUNT(*) FROM gia_store"));
		// website is taken from merchant_domain and logo from merchant_image.
		assertEquals("http://shop-one.example", value(mysql, "SELECT website FROM gia_store WHERE id = ?", store));
		assertEquals("uploads/logo/shop-one.example.png", value(mysql, "SELECT logo FROM gia_store WHERE id = ?", store));
		// istrusted "True" is stored as reputation 1.
		assertEquals("1", value(mysql, "SELECT reputation FROM gia_store WHERE id = ?", store));
		for (DBObject exported : merchants.find(new BasicDBObject("domain", "shop-one.example"))) {
			assertEquals(store, exported.get("storeid").toString());
		}
		// the third merchant shares the store and its district, so no branch is added for it
		assertEquals("CN1 11,CN2 12", value(mysql, "SELECT GROUP_CONCAT(CONCAT(title, ' ', districts_id) ORDER BY title)"
				+ " FROM gia_store_location WHERE store_id = ?", store));
		// Across the whole table only two branches exist, so CN3, which is still "done", and M2
		// add none.
		assertEquals("2", value(mysql, "SELECT COUNT(*) FROM gia_store_location"));
		assertEquals("empty", merchants.findOne(new BasicDBObject("merchantid", "M2")).get("status"));
	}

	/**
	 * The row inserted first takes the slug 'dien-thoai-cu', so "Điện thoại cũ" collides with it.
	 * Two categories are exported, then products with their prices.
	 */
	@Test
	public void websosanhCategoriesThenProductsWithMediaAndPrices() throws Exception {
		Connection mysql = TestEnv.newMysql("test_websosanh", "websosanh.sql");
		mysql.createStatement().execute("INSERT INTO gia_product (name, slug, cate_id) VALUES ('Cu', 'dien-thoai-cu', 1)");
		DB db = TestEnv.newDB();
		DBCollection categories = db.getCollection("category");
		BasicDBObject phones = new BasicDBObject("site", "websosanh").append("status", "done").append("time", OLD)
				.append("catename", "Điện thoại").append("subcatename", "Smartphone");
		// a category without a subcategory files its products under itself
		BasicDBObject cameras = new BasicDBObject("site", "websosanh").append("status", "done").append("time", OLD)
				.append("catename", "May anh");
		categories.insert(phones, cameras);
		// The site is "websosanh" with collection_type 0.
		export(db, "websosanh", 0, true, new Properties());
		waitForStatus(categories, "exported", 2);
		String parent = value(mysql, "SELECT id FROM gia_category WHERE slug = 'dien-thoai' AND parentid = 0");
		String child = value(mysql, "SELECT id FROM gia_category WHERE slug = 'smartphone' AND parentid = ?", parent);
		DBObject exportedCategory = categories.findOne(new BasicDBObject("_id", phones.get("_id")));
		assertEquals(parent, exportedCategory.get("cateid").toString());
		assertEquals(child, exportedCategory.get("subcateid").toString());
		// keywords is the category title without diacritics.
		assertEquals("Dien thoai", value(mysql, "SELECT keywords FROM gia_category WHERE id = ?", parent));

		DBCollection messages = db.getCollection("message");
		// Fixed ids let the price documents refer to products before they are exported.
		ObjectId phone = new ObjectId();
		messages.insert(product(phones.get("_id"), "Điện thoại A1").append("_id", phone),
				product(phones.get("_id"), "Điện thoại cũ"));
		DBCollection merchants = db.getCollection("merchant");
		// Only the two prices with status "exported" are expected in gia_product_price; the "done"
		// one for store 9 is skipped.
		merchants.insert(price(phone, "exported", 7, "1000000"), price(phone, "exported", 8, "990000"),
				price(phone, "done", 9, "900000"));
		// a camera with its shop, and one with none: it fails and leaves no product behind
		ObjectId camera = new ObjectId();
		messages.insert(product(cameras.get("_id"), "May anh M1").append("_id", camera),
				product(cameras.get("_id"), "May anh M2"));
		// Only M1 gets a price; M2 has none.
		merchants.insert(price(camera, "exported", 7, "3000000"));
		// the same tablet listed by four shops, exported at once; a slow insert keeps each look-up and its insert apart
		mysql.createStatement().execute("CREATE TRIGGER slow BEFORE INSERT ON gia_product FOR EACH ROW SET @slow = SLEEP(0.3)");
		// Four products with the same title and one store each: only one may be written, and the
		// other three must fail on the taken slug.
		for (int store = 1; store <= 4; store++) {
			ObjectId tablet = new ObjectId();
			messages.insert(product(phones.get("_id"), "Máy tính bảng T1").append("_id", tablet));
			merchants.insert(price(tablet, "exported", store, "5000000"));
		}
		export(db, "websosanh", 0, false, new Properties());
		// Exported: A1, camera M1 and one tablet. Errors: the "cũ" slug clash, M2 with no
		// merchant, and three duplicate tablets, which makes 5.
		waitForStatus(messages, "exported", 3);
		waitForStatus(messages, "error", 5);

		String productId = messages.findOne(new BasicDBObject("_id", phone)).get("product_id").toString();
		assertEquals("dien-thoai-a1", value(mysql, "SELECT slug FROM gia_product WHERE id = ?", productId));
		assertEquals(child, value(mysql, "SELECT cate_id FROM gia_product WHERE id = ?", productId));
		// image is copied from imageurl.
		assertEquals("uploads/a1.jpg", value(mysql, "SELECT image FROM gia_product WHERE id = ?", productId));
		// message_images is split on ";"; the empty piece after the last ";" adds no row, leaving
		// m/1.jpg and m/2.jpg.
		assertEquals("m/1.jpg,m/2.jpg", value(mysql, "SELECT GROUP_CONCAT(filename ORDER BY filename) FROM gia_media"
				+ " WHERE product_id = ?", productId));
		assertEquals("7 1000000,8 990000", value(mysql, "SELECT GROUP_CONCAT(CONCAT(store_id, ' ', price) ORDER BY store_id)"
				+ " FROM gia_product_price WHERE product_id = ?", productId));
		// a product whose slug is taken is not written again
		assertEquals(4, messages.count(new BasicDBObject("status", "error").append("message", "Product has already exist!")));
		// The pre-inserted row, A1, camera M1 and one tablet give 4.
		assertEquals("4", value(mysql, "SELECT COUNT(*) FROM gia_product"));
		String cameraId = messages.findOne(new BasicDBObject("_id", camera)).get("product_id").toString();
		// The camera category has no subcategory, so its product uses the category's own cateid.
		assertEquals(categories.findOne(new BasicDBObject("_id", cameras.get("_id"))).get("cateid").toString(),
				value(mysql, "SELECT cate_id FROM gia_product WHERE id = ?", cameraId));
		// A failed product leaves no gia_product or gia_media row behind.
		assertEquals("Cannot find Merchant!", messages.findOne(new BasicDBObject("message_title", "May anh M2")).get("message"));
		assertEquals("0", value(mysql, "SELECT COUNT(*) FROM gia_product WHERE slug = 'may-anh-m2'"));
		assertEquals("0", value(mysql, "SELECT COUNT(*) FROM gia_media WHERE title = 'May anh M2'"));
	}

	/**
	 * Runs the merchant export synchronously, set up the same way Runners.export sets up the other
	 * runners; type picks the collection.
	 */
	private static void startMerchantExporter(DB db, int type) throws Exception {
		RunMerchantExporter exporter = new RunMerchantExporter(Runners.dBPool(), new Properties());
		exporter.SITE_NAME = "websosanh";
		exporter.collection_type = type;
		exporter.db = db;
		exporter.run();
	}

	/**
	 * branchaddress is built from the district and the province; branchmap holds "lat,lng" or is
	 * empty.
	 */
	private static BasicDBObject location(String merchant, String province, String district, String map) {
		return new BasicDBObject("site", "websosanh").append("status", "done").append("time", OLD)
				.append("merchantid", merchant).append("province", province).append("district", district)
				.append("branchmap", map).append("branchaddress", "1 Pho, " + district + ", " + province)
				.append("branchphone", "0900000000");
	}

	/**
	 * website and logo are both derived from the domain; istrusted "True" becomes reputation 1.
	 */
	private static BasicDBObject merchant(String id, String domain, long time) {
		return new BasicDBObject("site", "websosanh").append("status", "done").append("time", time)
				.append("merchantid", id).append("domain", domain).append("merchant_domain", "http://" + domain)
				.append("merchant_image", "uploads/logo/" + domain + ".png").append("istrusted", "True");
	}

	/**
	 * Every product shares the same image and the two gallery files "m/1.jpg;m/2.jpg;".
	 */
	private static BasicDBObject product(Object category, String title) {
		return new BasicDBObject("site", "websosanh").append("status", "done").append("time", OLD)
				.append("category", category).append("message_title", title).append("imageurl", "uploads/a1.jpg")
				.append("message_content", "<p>" + title + "</p>").append("message_images", "m/1.jpg;m/2.jpg;");
	}

	/**
	 * A price links to its product through "product"; the price and the VAT price are given the
	 * same value.
	 */
	private static BasicDBObject price(ObjectId product, String status, int store, String price) {
		return new BasicDBObject("product", product).append("status", status).append("storeid", store)
				.append("product_price", price).append("product_pricevat", price)
				.append("product_productname", "Shop " + store).append("product_detailurlmerchant", "http://shop/" + store);
	}
}
