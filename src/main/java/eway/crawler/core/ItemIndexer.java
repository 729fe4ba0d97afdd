/*
 * Performs the full index of one site's categories. The constructor loads site configs and
 * category definitions from disk and imports the categories into the CRAWLER_TYPE category
 * collection. dequeueCategory hands out categories in priority order: running, then init, then
 * done. indexItems pages through a category's listing, inserting items and recording current_page,
 * totalPage and maxPageAllow as it goes, and then marks the category done.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.model.Item;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class ItemIndexer extends BaseIndexCrawler {
	/**
	 * 0 means no page limit. A positive value stops a category after that many non-empty pages.
	 */
	public int MaxPageAllow = 0;

	public ItemIndexer(String siteName, DB db) throws Exception {
		super(siteName, db);
		configs = ConfigurationUtils.loadAllConfig("sites/" + siteName + "/config");
		ArrayList<DBObject> categories = ConfigurationUtils.loadAllCategory("sites/" + siteName
				+ "/data");
		// Set before importCategory so the categories land in the CRAWLER_TYPE collection.
		collection_type = CrawlerDataAccess.CRAWLER_TYPE;
		crawlerDataAccess.importCategory(categories, collection_type);
	}

	@Override
	public DBObject dequeueCategory() {
		// First choice is a running category of this site whose time is older than
		// getTargetTime().
		BasicDBObject whereQuery = new BasicDBObject("status", "running").append(
				"site", CrawlerDataAccess.siteName).append("time",
				new BasicDBObject("$lt", getTargetTime()));
		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set",
				new BasicDBObject("time", System.currentTimeMillis()));

		DBObject category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(
				whereQuery, sortQuery, updateQuery);
		if (category != null) {
			return category;
		}

		// Next choice is an init category, under the same site and age rule.
		whereQuery = new BasicDBObject("status", "init").append("site",
				CrawlerDataAccess.siteName).append("time",
				new BasicDBObject("$lt", getTargetTime()));
		sortQuery = new BasicDBObject("time", 1);
		updateQuery = new BasicDBObject("$set",
				new BasicDBObject("time", System.currentTimeMillis()));

		category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(
				whereQuery, sortQuery, updateQuery);
		if (category != null) {
			return category;
		}

		/*
		 * Nếu không còn category nào để index item nữa thì sẽ set allDone = true
		 * rồi lấy lại category đã done
		 */
		allDone = true;
		// With no running or init category found, allDone is already set, and a done category is
		// taken with no age limit, least recently stamped first. null comes back only when none of
		// the three queries matches.
		whereQuery = new BasicDBObject("status", "done").append("site",
				CrawlerDataAccess.siteName);
		sortQuery = new BasicDBObject("time", 1);
		updateQuery = new BasicDBObject("$set",
				new BasicDBObject("time", System.currentTimeMillis()));

		category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(
				whereQuery, sortQuery, updateQuery);
		if (category != null) {
			return category;
		}

		return null;
	}

	@Override
	public void indexItems(DBObject category) throws Exception {

		setIndexConfiguration(configs.get((String) category.get("config")));
		System.out.println("#INFO: [Begin Category]\t" + category.get("name") + "\t"
				+ category.get("_id") + "\t" + category.get("link"));
		ArrayList<Item> items = null;
		String last_link = null;
		boolean isDone = false;
		String link = (String) category.get("page");

		if ("running".equals(category.get("status"))
				&& category.get("current_page") != null) {
			link = (String) category.get("current_page");
			// Restores the offset when "offset" appears after position 0, by parsing everything
			// after the last '='. For example, ...?offset=75 gives 75. A non-numeric tail throws
			// NumberFormatException out of indexItems.
			if (link.indexOf("offset") > 0) {
				int index = link.lastIndexOf('=') + 1;
				offset = Integer.parseInt(link.substring(index));
			}
		}
		// An init category starts from link with offset 25, overriding page.
		if ("init".equals(category.get("status"))) {
			offset = 25;
			link = (String) category.get("link");
		}
		// A done category is not crawled. The loop exits on its first pass after the ban check,
		// and the final update re-stamps it with totalPage 0 and a null last_link.
		if ("done".equals(category.get("status"))) {
			isDone = true;
		}
		System.out.println(category.get("status") + "\t" + category.get("current_page"));
		int total = 0;
		while (true) {
			if (isBannedIP(link)) {
				System.out.println("#ERROR : Your IP has been banned \t" + link);
				break;
			}

			BasicDBObject newState = new BasicDBObject("time", System.currentTimeMillis());

			if (isDone) {
				break;
			}
			// current_page and running status are stored before fetching, and the running branch
			// above reads this current_page back.
			newState.put("current_page", link);
			newState.put("status", "running");

			crawlerDataAccess.getCategoryCollection(collection_type).update(
					new BasicDBObject("_id", category.get("_id")),
					new BasicDBObject("$set", newState), false, false);
			System.out.println("Parser this link: " + link);
			Document document = browser.getDocument(link);

			if (!isValidPage(document)) {
				System.out.println("#ERROR : The page is not Valid \t" + link);
				break;
			}
			items = super.parseItemList(document);
			// No items on the current page: mark the category empty and stop
			if (items.isEmpty()) {

				BasicDBObject empty = new BasicDBObject("time", System.currentTimeMillis());
				empty.put("count", "empty");
				crawlerDataAccess.getCategoryCollection(collection_type).update(
						new BasicDBObject("_id", category.get("_id")),
						new BasicDBObject("$set", empty), false, false);

				break;
			}

			last_link = (String) items.get(items.size() - 1).get("link");
			receivedItems(category, items);

			// totalPage is written before the increment, so during the walk it holds the number of
			// pages finished before this one.
			crawlerDataAccess.getCategoryCollection(collection_type).update(
					new BasicDBObject("_id", category.get("_id")),
					new BasicDBObject("$set",
							new BasicDBObject("time", System.currentTimeMillis()).append(
									"totalPage", total).append("maxPageAllow", MaxPageAllow)),
					false, false);

			total++;
			// With MaxPageAllow set to 3, the third non-empty page makes total 3 and ends the walk
			// before the next link is parsed.
			if (MaxPageAllow > 0 && total >= MaxPageAllow) {
				System.out.println("MaxPageAllow --------------------> " + MaxPageAllow
						+ " totalPage: " + total);
				break;
			}

			System.out.println("Wait for a while -> 5s");
			// A 5-second pause between pages, skipped once the limit or an empty page has ended
			// the walk.
			waitTime(5 * 1000);
			String nextPageLink = parseNextPageLink(browser, document, category);

			System.out.println("Next page:\t" + nextPageLink);
			if (nextPageLink == null) {
				break;
			}
			link = nextPageLink;
		}
		// time is set to getTargetTime() rather than the current time, which places the category
		// earlier in the time-ascending order dequeueCategory uses.
		BasicDBObject stateDone = new BasicDBObject("time", getTargetTime());
		stateDone.append("last_link", last_link);
		stateDone.append("status", "done");
		stateDone.append("totalPage", total);
		stateDone.append("maxPageAllow", MaxPageAllow);
		crawlerDataAccess.getCategoryCollection(collection_type).update(
				new BasicDBObject("_id", category.get("_id")),
				new BasicDBObject("$set", stateDone), false, false);

		System.out.println("#INFO: $[Finish Category]\t" + category.get("name"));
	}
}
