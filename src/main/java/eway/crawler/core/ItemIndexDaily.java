/*
 * Periodically re-indexes categories whose status is exported, fetching a bounded number of
 * listing pages per category and inserting the items found. dequeueCategory claims the least
 * recently stamped exported category that is older than 30 minutes. indexItems walks its pages,
 * recording progress on the category before each fetch, and finally sets it back to exported, so
 * it comes due again half an hour later. For PLIGG_TYPE, configs come from the pligg folder,
 * categories of every site are eligible, and items are parsed by the local parseItemList.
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

public class ItemIndexDaily extends BaseIndexCrawler {

	private static final int DEFAULT_PAGE_NUM = 1;

	public ItemIndexDaily(String siteName, DB db) throws Exception {
		super(siteName, db);
	}

	public void loadAllConfigs() {
		// The config folder follows collection_type: pligg/<site>/config for PLIGG_TYPE and
		// sites/<site>/config otherwise. configs is then looked up by each category's config
		// field.
		switch (collection_type) {
		case CrawlerDataAccess.PLIGG_TYPE:
			configs = ConfigurationUtils.loadAllConfig("pligg/" + CrawlerDataAccess.siteName
					+ "/config");
			System.out.println("load pligg");
			break;

		default:
			configs = ConfigurationUtils.loadAllConfig("sites/" + CrawlerDataAccess.siteName
					+ "/config");
			break;
		}
	}

	@Override
	protected DBObject dequeueCategory() {
		
		
		BasicDBObject whereQuery;
		// PLIGG_TYPE matches exported categories of every site, while other types match only those
		// of CrawlerDataAccess.siteName.
		if(collection_type == CrawlerDataAccess.PLIGG_TYPE ){
			 whereQuery = new BasicDBObject("status",
						"exported").append("time",
								new BasicDBObject("$lt", getTargetTime()));
		}
		else
		{
		
		whereQuery = new BasicDBObject("status",
				"exported").append("site",CrawlerDataAccess.siteName).append("time",
				new BasicDBObject("$lt", getTargetTime()));
		}
		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		// Only time is refreshed, not status, so the claim hides the category for 30 minutes
		// rather than taking it out of the queue.
		BasicDBObject updateQuery = new BasicDBObject("$set",
				new BasicDBObject("time", System.currentTimeMillis()));

		DBObject category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(
				whereQuery, sortQuery, updateQuery);

		if (category != null) {
			return category;
		}

		/*
		 * Nếu không còn category nào để index item nữa thì sẽ set allDone = true
		 */
		allDone = true;
		return null;

	}

	@Override
	protected void indexItems(DBObject category) throws Exception {

		setIndexConfiguration(configs.get((String) category.get("config")));
		System.out.println("Set configs: " + category.get("config"));
		System.out.println("#INFO: [Begin Category]\t" + category.get("name") + "\t"
				+ category.get("_id") + "\t" + category.get("link"));
		ArrayList<Item> items = null;
		String last_link = null;

		// pagenumber bounds the loop below, since the break needs icount > pagenumber after a
		// page's items are stored. With the default of 1, page one gives icount 1 and the loop
		// continues, then page two gives icount 2 and it stops, so two pages are read.
		int pagenumber = DEFAULT_PAGE_NUM;
		if (category.get("pagenumber") != null) {
			pagenumber = ((Number) category.get("pagenumber")).intValue();
		}
		int icount = 0;
		String link = (String) category.get("page");

		if ("running".equals(category.get("status"))
				&& category.get("current_page") != null) {
			link = (String) category.get("current_page");
		}
		// Exported categories always restart from "link" at the first offset. This overrides any
		// page or current_page value chosen above.
		if ("exported".equals(category.get("status"))) {
			offset = 25;
			link = (String) category.get("link");

		}
		while (true) {
			icount++;
			if (isBannedIP(link)) {
				System.out.println("#ERROR : Your IP has been banned \t" + link);
				break;
			}
			// Before each fetch the category is stamped running, with current_page set to the page
			// about to be read.
			BasicDBObject newState = new BasicDBObject("time", System.currentTimeMillis());
			newState.put("current_page", link);
			newState.put("status", "running");

			crawlerDataAccess.getCategoryCollection(collection_type).update(
					new BasicDBObject("_id", category.get("_id")),
					new BasicDBObject("$set", newState), false, false);
			System.out.println("Parser  this link: " + link);
			Document document = browser.getDocument(link);
			// An invalid page ends the category, as a banned IP does.
			if (!isValidPage(document)) {
				System.out.println("#ERROR : The page is not Valid \t" + link);
				break;
			}
			// PLIGG_TYPE uses the local parser, which tags each item with the category's site;
			// other types use the inherited parser.
			if (collection_type == CrawlerDataAccess.PLIGG_TYPE) {
				items = parseItemList(document,(String) category.get("site"));
			} else {
				items = super.parseItemList(document);
			}

			// No items on the current page: mark the category empty and stop
			if (items.isEmpty()) {

				// count is set to the string empty. The loop then ends, and the final update below
				// still runs, so the category returns to exported.
				BasicDBObject empty = new BasicDBObject("time", System.currentTimeMillis());
				empty.put("count", "empty");
				crawlerDataAccess.getCategoryCollection(collection_type).update(
						new BasicDBObject("_id", category.get("_id")),
						new BasicDBObject("$set", empty), false, false);

				break;
			}

			// Keeps the last item's link from the most recent non-empty page. It stays null if the
			// first page is empty.
			last_link = (String) items.get(items.size() - 1).get("link");
			
			receivedItems(category, items);
			
			String nextPageLink = parseNextPageLink(browser, document, category);
			if (nextPageLink == null || icount > pagenumber) {
				break;
			}
			
			System.out.println("Next page:\t" + nextPageLink);
			link = nextPageLink;
		}
		
		// Sets status back to exported with the current time, so under getTargetTime the category
		// is due again 30 minutes later. last_link_daily may be null.
		BasicDBObject stateDone = new BasicDBObject("time", System.currentTimeMillis());
		stateDone.append("last_link_daily", last_link);
		stateDone.append("status", "exported");

		crawlerDataAccess.getCategoryCollection(collection_type).update(
				new BasicDBObject("_id", category.get("_id")),
				new BasicDBObject("$set", stateDone), false, false);

		System.out.println("#INFO: $[Finish Category]\t" + category.get("name"));
	}

	/**
	 * Categories untouched for the last 30 minutes are due again.
	 */
	@Override
	protected long getTargetTime() {
		// This is 1800000 ms, so a category stamped at time t becomes claimable once the current
		// time exceeds t + 1800000.
		return System.currentTimeMillis() - 30 * 60 * 1000;
	}

	@Override
	public void receivedItems(DBObject category, ArrayList<Item> items) {
		// Each item is tagged with the category's _id and inserted separately into the item
		// collection of collection_type.
		for (Item item : items) {
			item.append("category", category.get("_id"));
			crawlerDataAccess.getItemCollection(collection_type).insert(item);
			System.out.println("Insert link page:-- >" + item.getString("link"));
		}
	}

	/// pligg daily

	private ArrayList<Item> parseItemList(Node base,String site) throws Exception {
		ArrayList<Item> items = new ArrayList<Item>();

		// Builds one Item per node matched by the item XPath. Intro and title are read only when
		// their config keys exist, while item.link is read for every node.
		NodeList itemNodeList = DOMUtils.xpathList(base, configCollection
				.getConfigItemByKey("item").getValue());
		for (int i = 0; i < itemNodeList.getLength(); i++) {

			String title = "";

			Item item = new Item();

			if(configCollection.getConfigItemByKey("item.intro")!=null){
				
				Node node = DOMUtils.xpath(itemNodeList.item(i), (configCollection
						.getConfigItemByKey("item.intro")).getValue());
				item.put("message_intro",DOMUtils.xmlFromNode(node));
			}

			if ((configCollection.getConfigItemByKey("item.title")) != null) {
				Node node = DOMUtils.xpath(itemNodeList.item(i), (configCollection
						.getConfigItemByKey("item.title")).getValue());
				title = DOMUtils.xmlFromNode(node);
				item.put("message_title", title);
			}

			String link = "";
			Node node = DOMUtils.xpath(itemNodeList.item(i), configCollection
					.getConfigItemByKey("item.link").getValue());
			link = DOMUtils.xmlFromNode(node);
			item.put("link", normalizeItemLink(link));
			item.put("site",site);
			item.put("pliggsite",CrawlerDataAccess.siteName);
			// time is backdated five minutes and status is set to running, the status the message
			// crawlers dequeue. site is the category's site, and pliggsite is the shared static
			// siteName.
			item.append("time",System.currentTimeMillis() - 5 * 60 * 1000).append("status", "running");
			
			items.add(item);
		}
		return items;
	}

	// End pligg
}
