/*
 * Checks that the category and post exporters move Mongo documents into MariaDB schemas built from
 * SQL scripts, and that they write the new row ids back into Mongo. Each test first runs a
 * category export (categories = true) and waits for its status counts. It then inserts posts whose
 * "category" holds an exported category's _id and runs the post export, so the second run depends
 * on ids stored by the first. Rows are read back through TestEnv.value, a query with ? parameters
 * whose single result the assertions compare as a string.
 */
package eway.crawler.run;

import static eway.crawler.TestEnv.value;
import static eway.crawler.run.Runners.export;
import static eway.crawler.run.Runners.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import eway.crawler.TestEnv;

import java.sql.Connection;
import java.util.Properties;

import org.junit.Test;

/**
 * The Pligg and romsDownload exports against the local MariaDB, their databases made from sql/.
 */
public class PliggRomsExportTest {
	/**
	 * Ten minutes (600000 ms) before the class is loaded; used as the "time" of every seeded
	 * document.
	 */
	private static final long OLD = System.currentTimeMillis() - 10 * 60 * 1000;
	/**
	 * Two categories with the same parent name are exported, then three posts for one of them; the
	 * site is "tintuc" with collection_type 1.
	 */
	@Test
	public void pliggCategoriesThenLinks() throws Exception {
		// The count of 3 asserted below takes pligg_categories from this script as empty apart
		// from what the export adds.
		Connection pligg = TestEnv.newMysql("test_pligg", "pligg.sql");
		DB db = TestEnv.newDB();
		DBCollection categories = db.getCollection("pliggcategory");
		BasicDBObject society = pliggCategory("Xa hoi");
		categories.insert(society);
		categories.insert(pliggCategory("Phap luat"));
		export(db, "tintuc", 1, true, new Properties());
		// waitForStatus polls for up to 60 s until exactly this many documents carry the status.
		waitForStatus(categories, "exported", 2);

		// Both categories have parentname "Thoi su", so a single top-level row (category_parent =
		// 0) with the safe name 'thoi-su' is expected.
		String parent = value(pligg, "SELECT category_id FROM pligg_categories WHERE category_safe_name = 'thoi-su'"
				+ " AND category_parent = 0");
		// One shared parent plus two children gives 3, so the second category must reuse the
		// parent and not insert it again.
		assertEquals("3", value(pligg, "SELECT COUNT(*) FROM pligg_categories"));
		DBObject exported = categories.findOne(new BasicDBObject("_id", society.get("_id")));
		// The exporter stores parentid and subcatid on the Mongo document; subcatid must be the
		// 'xa-hoi' row that hangs under that parent.
		assertEquals(parent, exported.get("parentid").toString());
		String child = exported.get("subcatid").toString();
		assertEquals(parent, value(pligg, "SELECT category_parent FROM pligg_categories WHERE category_safe_name = 'xa-hoi'"
				+ " AND category_id = ?", child));

		DBCollection items = db.getCollection("pliggitems");
		// items.count() is read before each insert, so the links end "0.html", "1/" and "2.html"
		// and the thumbnails "0.jpg", "1.jpg" and "2.jpg"; the third post has an empty title.
		for (String title : new String[] { "Tin một", "Tin hai", "" }) {
			items.insert(new BasicDBObject("site", "vnexpress").append("pliggsite", "tintuc").append("status", "done")
					.append("time", OLD).append("category", society.get("_id"))
					.append("link", "http://vne.example/xa-hoi/" + items.count() + (title.equals("Tin hai") ? "/" : ".html"))
					.append("message_title", title)
					.append("message_intro", "<p>" + title + "</p>").append("message_tag", "xa hoi,")
					.append("message_thumnail", "uploads/xa-hoi/t/" + items.count() + ".jpg"));
		}
		// categories = false makes Runners.export start RunPostExporter.
		export(db, "tintuc", 1, false, new Properties());
		// Only two of the three posts are expected to reach "exported"; see the empty title below.
		waitForStatus(items, "exported", 2);

		DBObject first = items.findOne(new BasicDBObject("message_title", "Tin một"));
		String linkId = first.get("postid").toString();
		assertEquals(child, value(pligg, "SELECT link_category FROM pligg_links WHERE link_id = ?", linkId));
		// The title is made into a slug without diacritics: "Tin một" becomes "tin-mot".
		assertEquals("tin-mot", value(pligg, "SELECT link_title_url FROM pligg_links WHERE link_id = ?", linkId));
		assertEquals("0.html", value(pligg, "SELECT link_url_title FROM pligg_links WHERE link_id = ?", linkId));
		assertEquals("1", value(pligg, "SELECT link_url_title FROM pligg_links WHERE link_id = ?",
				items.findOne(new BasicDBObject("message_title", "Tin hai")).get("postid")));
		assertEquals("<p>Tin một</p>", value(pligg, "SELECT link_content FROM pligg_links WHERE link_id = ?", linkId));
		assertEquals("xa hoi,", value(pligg, "SELECT link_tags FROM pligg_links WHERE link_id = ?", linkId));
		assertEquals("uploads/xa-hoi/t/0.jpg", value(pligg, "SELECT link_thumb FROM pligg_links WHERE link_id = ?", linkId));
		// an empty title is written nowhere
		assertEquals("2", value(pligg, "SELECT COUNT(*) FROM pligg_links"));
		// The empty-title post is left at "exporting", so a wait for 3 exported posts at the
		// second export would time out.
		assertEquals("exporting", items.findOne(new BasicDBObject("message_title", "")).get("status"));
	}

	/**
	 * Categories typed "console" become consoles rows, categories typed "emulator" become
	 * console_emulators rows, and the untyped one ends at "error". Then two identical game posts
	 * and one emulator post are exported.
	 */
	@Test
	public void romsDownloadCategoriesThenGamesAndEmulators() throws Exception {
		Connection roms = TestEnv.newMysql("test_romsdownload", "romsdownload.sql");
		DB db = TestEnv.newDB();
		DBCollection categories = db.getCollection("category");
		// totalRoms is a string and is stored as given; the avatar URL becomes a local image path.
		BasicDBObject nes = romsCategory("Nintendo").append("type", "console").append("totalRoms", "120")
				.append("avatar", "http://roms.example/img/nes.png").append("content", "<p>NES</p>");
		BasicDBObject emulators = romsCategory("NES").append("type", "emulator").append("avatar", "");
		BasicDBObject untyped = romsCategory("Khac");
		categories.insert(nes, emulators, untyped);
		// The site is "romsDownload" with collection_type 0.
		export(db, "romsDownload", 0, true, new Properties());
		waitForStatus(categories, "exported", 2);
		waitForStatus(categories, "error", 1);

		String consoleId = value(roms, "SELECT id FROM consoles WHERE slug = 'nintendo'");
		DBObject exportedNes = categories.findOne(new BasicDBObject("_id", nes.get("_id")));
		assertEquals(consoleId, exportedNes.get("consoleId").toString());
		// The path is uploads/<slug>/<first letter>/<slug> plus the avatar's extension: "nintendo"
		// and ".png" give uploads/nintendo/n/nintendo.png.
		assertEquals("uploads/nintendo/n/nintendo.png", exportedNes.get("image"));
		assertEquals("uploads/nintendo/n/nintendo.png", value(roms, "SELECT image FROM consoles WHERE id = ?", consoleId));
		assertEquals("120", value(roms, "SELECT total_roms FROM consoles WHERE id = ?", consoleId));
		// The remote avatar is queued in the "image" collection with status "running".
		DBObject avatar = db.getCollection("image").findOne();
		assertEquals("http://roms.example/img/nes.png", avatar.get("src"));
		assertEquals("running", avatar.get("status"));
		// For an emulator category, the consoleId written back holds the console_emulators id and
		// not a consoles id.
		String emulatorCategory = value(roms, "SELECT id FROM console_emulators WHERE slug = 'nes'");
		assertEquals(emulatorCategory, categories.findOne(new BasicDBObject("_id", emulators.get("_id"))).get("consoleId")
				.toString());
		assertEquals("error", categories.findOne(new BasicDBObject("_id", untyped.get("_id"))).get("status"));

		DBCollection messages = db.getCollection("message");
		// The two game posts differ only in time (OLD and OLD + 1), so the second one meets the
		// row made by the first.
		for (int i = 0; i < 2; i++) {
			messages.insert(new BasicDBObject("site", "romsDownload").append("status", "done").append("time", OLD + i)
					.append("category", nes.get("_id")).append("name", "Super Mario").append("message_region", "USA")
					.append("message_title", "Super Mario (USA) ROM").append("downloads", "1,234 downloads")
					.append("message_downloadUrl", "roms/nintendo/s/super-mario-usa.zip")
					.append("message_downloadUrlOriginal", "http://roms.example/dl/mario.zip"));
		}
		messages.insert(new BasicDBObject("site", "romsDownload").append("status", "done").append("time", OLD)
				.append("category", emulators.get("_id")).append("name", "FCEUX")
				.append("link", "http://roms.example/emulators/fceux").append("message_platform", "Windows")
				.append("message_emulatorUrl", "emulatofiles/nes/f/fceux-windows.zip"));
		export(db, "romsDownload", 0, false, new Properties());
		waitForStatus(messages, "exported", 2);
		// One Mario post ends at "EXIST" instead of adding a second games row.
		waitForStatus(messages, "EXIST", 1);

		String gameId = value(roms, "SELECT id FROM games WHERE console_id = ? AND slug = 'super-mario-usa'", consoleId);
		// Only the digits of "1,234 downloads" are kept.
		assertEquals("1234", value(roms, "SELECT downloads FROM games WHERE id = ?", gameId));
		assertEquals("http://roms.example/dl/mario.zip", value(roms, "SELECT original_link FROM games WHERE id = ?", gameId));
		assertEquals("1", value(roms, "SELECT COUNT(*) FROM games"));
		// The post marked EXIST still gets the gameId of the row that already exists.
		for (String status : new String[] { "exported", "EXIST" }) {
			assertEquals(gameId, messages.findOne(new BasicDBObject("status", status).append("name", "Super Mario"))
					.get("gameId").toString());
		}
		// The emulator slug comes from the name "FCEUX", and its console_id is the
		// console_emulators id from the category export.
		String emulatorId = messages.findOne(new BasicDBObject("name", "FCEUX")).get("emulatorId").toString();
		assertEquals("fceux", value(roms, "SELECT slug FROM emulators WHERE id = ? AND console_id = ?", emulatorId,
				emulatorCategory));
		// Only the end of the stored link is checked, against the file name in
		// message_emulatorUrl.
		assertTrue(value(roms, "SELECT link FROM emulators WHERE id = ?", emulatorId).endsWith("fceux-windows.zip"));
	}

	/**
	 * parentname is fixed, so every Pligg category built here shares the parent "Thoi su".
	 */
	private static BasicDBObject pliggCategory(String name) {
		return new BasicDBObject("site", "vnexpress").append("pliggsite", "tintuc").append("status", "done")
				.append("time", OLD).append("parentname", "Thoi su").append("catename", name);
	}

	/**
	 * The parent, category and subcategory names are all the same; callers append "type" where the
	 * export needs it.
	 */
	private static BasicDBObject romsCategory(String name) {
		return new BasicDBObject("site", "romsDownload").append("status", "done").append("time", OLD)
				.append("parentname", name).append("catename", name).append("subcatename", name);
	}
}
