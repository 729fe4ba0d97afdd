/*
 * Crawls the list pages of a site's categories and stores the items found, with each category's
 * progress kept in a MongoDB category collection. The constructor loads the XPath configs and
 * imports the categories. run then alternates dequeueCategory, which claims one category document,
 * with indexItems, which walks that category's pages. Before each page fetch, indexItems writes
 * current_page and status running, so a later claim can resume from that page. At the end it marks
 * the category done; parseItemList turns each page into Item documents for receivedItems.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.model.Item;
import eway.crawler.utils.DOMUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemPliggIndexer extends BaseIndexCrawler {
	public ItemPliggIndexer(String siteName, DB db) throws Exception {
		super(siteName, db);
		// Set before importCategory and every getCategoryCollection call, because each of them
		// takes collection_type to pick the collection.
		collection_type = CrawlerDataAccess.PLIGG_TYPE;
		configs = ConfigurationUtils.loadAllConfig("pligg/" + siteName + "/config");
		ArrayList<DBObject> categories = ConfigurationUtils.loadAllPliggCategory("pligg/" + siteName + "/data");
		crawlerDataAccess.importCategory(categories, collection_type);
	}

	@Override
	public DBObject dequeueCategory() {
		// findAndModify matches, sorts and updates in one step: the running category with the
		// lowest time below getTargetTime() is returned, and its time is stamped with now in the
		// same operation.
		BasicDBObject whereQuery = new BasicDBObject("status", "running").append("time",
				new BasicDBObject("$lt", getTargetTime()));
		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
		DBObject category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(whereQuery,
				sortQuery, updateQuery);
		if (category != null)
			return category;

		// Init
		whereQuery = new BasicDBObject("status", "init").append("time", new BasicDBObject("$lt", getTargetTime()));
		sortQuery = new BasicDBObject("time", 1);
		updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
		category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(whereQuery, sortQuery,
				updateQuery);
		if (category != null)
			return category;
		// Set once neither running nor init matched, so run leaves its loop after handling
		// whatever this call returns.
		allDone = true;

		// Done
		whereQuery = new BasicDBObject("status", "done").append("site", CrawlerDataAccess.siteName);
		sortQuery = new BasicDBObject("time", 1);
		updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
		category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(whereQuery, sortQuery,
				updateQuery);
		if (category != null)
			return category;
		return null;
	}

	@Override
	public void run() {
		while (!allDone) {
			DBObject category = dequeueCategory();
			// dequeueCategory returns null only after setting allDone, so this waits 18000 ms (18
			// s) and then the loop ends.
			if (category == null) {
				waitTime(18000L);
				continue;
			}
			try {
				// An exception is printed and the loop goes on to the next category; the failed
				// one keeps whatever state was last written.
				indexItems(category);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void indexItems(DBObject category) throws Exception {
		setIndexConfiguration(configs.get((String) category.get("config")));
		System.out.println("#INFO: [Begin Pliig Category]\t" + category.get("_id") + "\t" + category.get("link"));
		ArrayList<Item> items = null;
		String last_link = null;
		boolean isDone = false;
		String link = (String) category.get("page");
		// The start link is chosen by status: a running category with a stored current_page
		// resumes there, otherwise the page field is used, and an init category starts from link.
		if ("running".equals(category.get("status")) && category.get("current_page") != null) {
			link = (String) category.get("current_page");
		}
		if ("init".equals(category.get("status"))) {
			offset = 25;
			link = (String) category.get("link");
		}
		if ("done".equals(category.get("status"))) {
			// For a done category the page loop exits at once, but the final update below still
			// runs and writes last_link as null.
			isDone = true;
		}
		System.out.println(category.get("status") + "\t" + category.get("current_page"));

		int icount = 0;
		while (true) {
			// icount counts pages fetched in this call; it is checked against MAXT_PAGE after the
			// page's items are stored.
			icount++;
			if (isBannedIP(link)) {
				System.out.println("#ERROR : Your IP has been banned 	" + link);
				break;
			}
			BasicDBObject newState = new BasicDBObject("time", System.currentTimeMillis());
			if (isDone)
				break;
			// Stored before the fetch, so a crash or exception during this page leaves the
			// category running at this link.
			newState.put("current_page", link);
			newState.put("status", "running");
			crawlerDataAccess.getCategoryCollection(collection_type).update(new BasicDBObject("_id", category.get("_id")),
					new BasicDBObject("$set", newState), false, false);
			System.out.println("Parser this pligg link: " + link);
			Document document = browser.getDocument(link);
			if (!isValidPage(document)) {
				System.out.println("#ERROR : The page is not Valid 	" + link);
				// An invalid page ends the category, as a banned IP does.
				break;
			}
			items = parseItemList(document, (String) category.get("site"));
			// A page with no items records count "empty" and ends the category.
			if (items.isEmpty()) {
				BasicDBObject empty = new BasicDBObject("time", System.currentTimeMillis());
				empty.put("count", "empty");
				crawlerDataAccess.getCategoryCollection(collection_type).update(
						new BasicDBObject("_id", category.get("_id")), new BasicDBObject("$set", empty), false, false);
				break;
			}
			// Only the last item of the most recently parsed page is kept, so last_link stays null
			// if no page produced items.
			last_link = (String) items.get(items.size() - 1).get("link");
			receivedItems(category, items);
			String nextPageLink = parseNextPageLink(browser, document, category);
			System.out.println("Next page:	" + nextPageLink);
			if (nextPageLink == null) {
				break;
			}
			// With MAXT_PAGE 2: icount 1 and 2 go on, and icount 3 stops, so at most three pages
			// are read per call.
			if (icount > MAXT_PAGE) {
				break;
			}
			link = nextPageLink;
		}

		// Every break above ends here, including banned IP and invalid page. The time is set to
		// getTargetTime() instead of now.
		BasicDBObject stateDone = new BasicDBObject("time", getTargetTime());
		stateDone.append("last_link", last_link);
		stateDone.append("status", "done");
		crawlerDataAccess.getCategoryCollection(collection_type).update(new BasicDBObject("_id", category.get("_id")),
				new BasicDBObject("$set", stateDone), false, false);
		System.out.println("#INFO: $[Finish pligg Category]\t" + category.get("name"));
	}

	/**
	 * Page cap that indexItems checks with icount > MAXT_PAGE; the value 2 allows three pages.
	 */
	private static int MAXT_PAGE = 2;

	/**
	 * Gets item list from a given page.
	 */
	private ArrayList<Item> parseItemList(Node base, String site) throws Exception {
		ArrayList<Item> items = new ArrayList<Item>();
		// The "item" XPath selects one node per listing entry; the other item.* expressions are
		// evaluated relative to that node.
		NodeList itemNodeList = DOMUtils.xpathList(base, configCollection.getConfigItemByKey("item").getValue());
		for (int i = 0; i < itemNodeList.getLength(); i++) {
			String title = "";
			Item item = new Item();
			// Parser Intro Post
			if (configCollection.getConfigItemByKey("item.intro") != null) {
				Node node = DOMUtils.xpath(itemNodeList.item(i),
						configCollection.getConfigItemByKey("item.intro").getValue());
				if (node != null) {
					item.put("message_intro", DOMUtils.xmlFromNode(node));
				}
			}

			// Parser Title Post
			if (configCollection.getConfigItemByKey("item.title") != null) {
				Node node = DOMUtils.xpath(itemNodeList.item(i),
						configCollection.getConfigItemByKey("item.title").getValue());
				if (node != null) {
					title = DOMUtils.xmlFromNode(node);
				}
				// When item.title is configured but matches nothing, message_title is still stored
				// as an empty string.
				item.put("message_title", title);
			}

			// Parser Link Post
			String link = "";
			Node node = DOMUtils.xpath(itemNodeList.item(i), configCollection.getConfigItemByKey("item.link").getValue());
			// An entry with no node matching item.link is dropped, even if its intro and title
			// were parsed.
			if (node != null) {
				link = DOMUtils.xmlFromNode(node);
				item.put("link", normalizeItemLink(link));
				item.put("site", site);
				item.put("pliggsite", CrawlerDataAccess.siteName);
				// The time is set 1000*60*5 = 300000 ms (five minutes) before now.
				item.append("time", System.currentTimeMillis() - 1000 * 60 * 5).append("status", "running");
				items.add(item);
			}

		}
		return items;
	}
}
