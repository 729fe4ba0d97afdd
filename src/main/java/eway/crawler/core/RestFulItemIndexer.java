/*
 * Indexes products from a JSON HTTP API category by category, with each category's state kept in
 * the crawler category collection. dequeueCategory claims a running, then init, then done category
 * of this site. indexItems builds the request parameter from the page.param template, fetches and
 * parses each page with parserJsonRespone, and passes the items to receivedItems. Paging relies on
 * the instance field pagecount: indexItems resets it to 1 for an init category, and
 * parseNextPageLink increments it. Each product's image is recorded in the image collection by
 * insertImageThum, and the product gets its target path as imageurl.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.model.Item;
import eway.crawler.model.PaginationItems;
import eway.crawler.utils.Browser;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.w3c.dom.Node;

@SuppressWarnings({ "unchecked", "deprecation" })
public class RestFulItemIndexer extends BaseIndexCrawler {

	// Wait in milliseconds (60000, one minute) before retrying the same parameter after empty
	// content or a failed fetch or parse.
	public long timeSleeping = 1000 * 60;
	// Folder prefix passed to makeImageFolder for every product image.
	private final static String BASE_DIR = "uploads/ThumbImages/Store/images/";

	public RestFulItemIndexer(String sitename, DB db) throws Exception {
		super(sitename, db);
		configs = ConfigurationUtils.loadAllConfig("sites/" + sitename + "/config");
		ArrayList<DBObject> categories = ConfigurationUtils.loadAllRestFulCategory("sites/" + sitename + "/data");
		// Assigned before importCategory, which takes it to pick the collection the imported
		// categories go to.
		collection_type = CrawlerDataAccess.CRAWLER_TYPE;
		crawlerDataAccess.importCategory(categories, collection_type);
	}

	/**
	 * Gets the next category object for indexing.
	 * 
	 * @return The next category to process.
	 */
	@Override
	public DBObject dequeueCategory() {
		// Running
		BasicDBObject whereQuery = new BasicDBObject("status", "running").append("site", CrawlerDataAccess.siteName)
				.append("time", new BasicDBObject("$lt", getTargetTime()));
		// Sorting by ascending time makes findAndModify return the matching category with the
		// oldest time, and it stamps now on it in the same operation.
		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
		DBObject category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(whereQuery,
				sortQuery, updateQuery);
		if (category != null)
			return category;

		// Init
		whereQuery = new BasicDBObject("status", "init").append("site", CrawlerDataAccess.siteName).append("time",
				new BasicDBObject("$lt", getTargetTime()));
		sortQuery = new BasicDBObject("time", 1);
		updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
		category = crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(whereQuery, sortQuery,
				updateQuery);
		if (category != null)
			return category;
		// Set once no running or init category is eligible, so the caller's loop can stop after
		// the category returned below.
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

	/**
	 * (non-Javadoc)
	 * 
	 * @see eway.crawler.core.BaseIndexCrawler#indexItems(com.mongodb.DBObject)
	 */

	@Override
	public void indexItems(DBObject category) throws Exception {
		setIndexConfiguration(configs.get((String) category.get("config")));
		System.out.println("#INFO: [Begin Category]\t" + category.get("name") + "\t" + category.get("_id") + "\t"
				+ category.get("link"));

		String content = null;
		PaginationItems page = null;
		String nextPageParam = null;
		String last_link = null;
		boolean isDone = false;
		String api = (String) category.get("api");
		// A running category resumes from its stored current_param; an init category restarts at
		// page 1 with the parameter rebuilt from the template.
		if ("running".equals(category.get("status")) && category.get("current_param") != null) {
			nextPageParam = (String) category.get("current_param");
		}
		if ("init".equals(category.get("status"))) {
			pagecount = 1;
			nextPageParam = null;
		}
		if ("done".equals(category.get("status"))) {
			isDone = true;
		}
		System.out.println(category.get("status") + "\t" + api + "\t " + category.get("current_param"));

		while (true) {
			if (isBannedIP(api)) {
				System.out.println("#ERROR : Your IP has been banned 	" + api);
				break;
			}
			BasicDBObject newState = new BasicDBObject("time", System.currentTimeMillis());
			if (isDone)
				break;
			// This saves the parameter as it was before the template fill below. For the first
			// page of an init category it is null, so a resume rebuilds the parameter from
			// pagecount.
			newState.put("current_param", nextPageParam);
			newState.put("status", "running");
			if (nextPageParam == null) {
				nextPageParam = configCollection.getConfigItemByKey("page.param").getValue();
				// The template is filled by regex replacement. For example, "c=cateid&p=pid" with
				// cateid "7" and pagecount 1 becomes "c=7&p=1".
				nextPageParam = nextPageParam.replaceAll("cateid", (String) category.get("cateid"));
				nextPageParam = nextPageParam.replaceAll("pid", pagecount + "");
			}
			crawlerDataAccess.getCategoryCollection(collection_type).update(new BasicDBObject("_id", category.get("_id")),
					new BasicDBObject("$set", newState), false, false);
			System.out.println("Parser this api: " + api + " Param: " + nextPageParam);

			try {
				content = browser.getHTTPResponse(api, nextPageParam);
				// Only null or empty content is rejected here. Text that is not JSON reaches
				// parserJsonRespone, and its JSONException is handled by the catch below.
				if (!isValidJson(content)) {
					System.out.println("#ERROR : The content is not Valid 	" + api + "	" + nextPageParam);
					// Empty or null content retries the same parameter after timeSleeping.
					waitTime(timeSleeping);
					continue;
				}
				page = parserJsonRespone(content);
			} catch (Exception e) {
				System.out.println("Get Content error#: " + e.getMessage());

				BasicDBObject timeSleep = new BasicDBObject("time", System.currentTimeMillis());
				crawlerDataAccess.getCategoryCollection(collection_type).update(
						new BasicDBObject("_id", category.get("_id")), new BasicDBObject("$set", timeSleep), false,
						false);
				System.out.println("Sleeping in loop wait for conectting network. ");
				waitTime(timeSleeping);
				continue;
			}

			// An empty page records count "empty" and ends the category as done.
			if (page.items.isEmpty()) {
				BasicDBObject empty = new BasicDBObject("time", System.currentTimeMillis());
				empty.put("count", "empty");
				crawlerDataAccess.getCategoryCollection(collection_type).update(
						new BasicDBObject("_id", category.get("_id")), new BasicDBObject("$set", empty), false, false);
				break;
			}

			last_link = (String) page.items.get(page.items.size() - 1).get("link");
			receivedItems(category, page.items);

			// hasNextPage comes from the page.next field of the response, as set in
			// parserJsonRespone.
			if (!page.hasNextPage) {
				break;
			}
			// Advances pagecount by one and fills the template again, so the next pass requests
			// the following page.
			nextPageParam = parseNextPageLink(browser, null, category);
		}

		// Every break ends here, including banned IP and done categories. The time is set to
		// getTargetTime(), and last_link is null if no page yielded items.
		BasicDBObject stateDone = new BasicDBObject("time", getTargetTime());
		stateDone.append("last_link", last_link);
		stateDone.append("status", "done");
		crawlerDataAccess.getCategoryCollection(collection_type).update(new BasicDBObject("_id", category.get("_id")),
				new BasicDBObject("$set", stateDone), false, false);
		System.out.println("#INFO: $[Finish Category]\t" + category.get("subcatename") + "\t" + category.get("link"));

	}

	/**
	 * Gets the request parameters for the next page if there is one.
	 * 
	 * @param browser
	 * @param base
	 * @param category
	 * @return parameters for the next page if there is one.
	 * @throws Exception
	 */
	@Override
	public String parseNextPageLink(Browser browser, Node base, DBObject category) throws Exception {
		String param = null;
		if (configCollection.getConfigItemByKey("page.param") != null) {
			// pagecount is an instance field; indexItems sets it back to 1 for an init category.
			pagecount++;
			param = configCollection.getConfigItemByKey("page.param").getValue();
			param = param.replaceAll("cateid", (String) category.get("cateid"));
			param = param.replaceAll("pid", pagecount + "");
		}
		return param;
	}

	/**
	 * Gets item list from a json string of jsonResonse.items.
	 * 
	 * @param strjson
	 * @return
	 * @throws JSONException
	 */
	private PaginationItems parserJsonRespone(String strjson) throws JSONException {
		PaginationItems page = new PaginationItems();
		JSONObject jsob = new JSONObject(strjson);
		// A next page is assumed when the page.next field exists and its string form contains
		// "next" anywhere.
		if (jsob.has(configCollection.getConfigItemByKey("page.next").getValue())) {
			String pagination = jsob.getString(configCollection.getConfigItemByKey("page.next").getValue());
			if (pagination.indexOf("next") > -1) {
				page.hasNextPage = true;
			}
		}

		// The item.data field is read as a string and parsed again as a JSON array of products.
		JSONArray jarray = new JSONArray(jsob.getString(configCollection.getConfigItemByKey("item.data").getValue()));

		for (int i = 0; i < jarray.length(); i++) {
			JSONObject jsonItem = jarray.getJSONObject(i);
			Enumeration keys = jsonItem.keys();
			Item product = new Item();
			if (jsonItem.has(configCollection.getConfigItemByKey("item.link").getValue())) {
				product.put("link", jsonItem.get(configCollection.getConfigItemByKey("item.link").getValue()));
			}

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// The ignore check is a substring test on the item.egnore config text, so a key is
				// skipped whenever it appears anywhere in that text.
				if (!configCollection.getConfigItemByKey("item.link").getValue().equals(key)
						&& !configCollection.getConfigItemByKey("item.egnore").getValue().contains(key)) {
					// Values whose text is "null" in any case are dropped. Kept values are stored
					// through JSONObject.quote, so they keep surrounding double quotes.
					if (!jsonItem.getString(key).equalsIgnoreCase("null")) {
						product.put(key, JSONObject.quote(jsonItem.getString(key)));
					}
				}
			}
			product.put("site", CrawlerDataAccess.siteName);
			// The time is set 300000 ms (five minutes) before now, as in the image record.
			product.append("time", System.currentTimeMillis() - 1000 * 60 * 5).append("status", "running");
			// Image and ProductName are read for every product, whatever item.egnore lists.
			String imageurl = insertImageThum(jsonItem.getString("Image"), jsonItem.getString("ProductName"));
			product.append("imageurl", imageurl);
			page.items.add(product);
		}
		return page;
	}

	private boolean isValidJson(String json) {

		// Returns true for any non-empty text; JSON syntax is not checked.
		if (json == null || json.equals(""))
			return false;
		else
			return true;
	}

	private String insertImageThum(String src, String producname) {
		String imageName = CommonStringutils.renameFile(producname);
		String currentDir = CommonStringutils.makeImageFolder(BASE_DIR, imageName);
		// An inline base64 image gets an empty imageurl and no image record.
		if (src.contains(";base64"))
			return "";

		String extension = CommonStringutils.getExtentionFile(src);

		Item item = new Item();
		item.append("site", CrawlerDataAccess.siteName);
		item.append("status", "running");
		item.append("time", System.currentTimeMillis() - 1000 * 60 * 5);
		item.append("folder", currentDir);
		item.append("imageName", imageName + extension);
		item.append("src", src);

		// Queues a running image document that holds the source URL and the destination folder and
		// file name.
		crawlerDataAccess.getImageCollection(collection_type).insert(item);

		StringBuilder strImage = new StringBuilder();
		// The returned path is the folder followed by the file name, with no separator added.
		strImage.append(item.getString("folder")).append(item.getString("imageName"));
		return strImage.toString();
	}

	// Standalone demo that is not used by the crawler: it prints 14, then leftPad("10", 4, "0"),
	// which gives "0010".
	public static void main(String[] param) {
		int miniseconds = 14;
		System.out.println("miniseconds: " + miniseconds);

		String syncInpro = StringUtils.leftPad("10", 4, "0");
		System.out.println("leftpad: " + syncInpro);
	}
}
