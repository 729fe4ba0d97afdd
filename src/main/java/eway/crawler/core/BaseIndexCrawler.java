/*
 * Base for threads that crawl category listing pages and turn them into item records. run keeps
 * taking categories from dequeueCategory and passing them to indexItems, both left to subclasses,
 * until allDone is true. parseItemList applies the "item" xpath and each "item."-prefixed xpath
 * from the config collection to a parsed page, and receivedItems stores the results in the item
 * collection chosen by collection_type. The constructor sets the static
 * CrawlerDataAccess.siteName, and setIndexConfiguration must be called before parseItemList reads
 * configCollection.
 */
package eway.crawler.core;

import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.model.ConfigCollection;
import eway.crawler.model.ConfigItem;
import eway.crawler.model.Item;
import eway.crawler.run.RunIndex;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseIndexCrawler extends DBCrawlerCollection implements Runnable {
    protected Browser browser = new Browser();
    protected ConfigCollection configCollection;
    public CrawlerDataAccess crawlerDataAccess;
    protected boolean allDone;

    protected Map<String, ConfigCollection> configs;

    /**
     * siteName is static, so building a second crawler changes the site name that every existing
     * crawler stamps on its items. initColletion runs here so the collections are ready before run
     * starts.
     */
    public BaseIndexCrawler(String siteName, DB db) throws Exception {
        CrawlerDataAccess.siteName = siteName;
        this.crawlerDataAccess = new CrawlerDataAccess(db);
        crawlerDataAccess.initColletion();
    }

    public void setIndexConfiguration(ConfigCollection indexConfiguration) throws Exception {
        this.configCollection = indexConfiguration;
    }

    public void setCrawlerDataAccess(CrawlerDataAccess crawlerDataAccess) {
        this.crawlerDataAccess = crawlerDataAccess;
    }

    @Override
    public void run() {

        // The loop ends only when allDone becomes true; nothing in this class sets it.
        while (!allDone) {

            /**
             * Get One category crawled
             */
            DBObject category = dequeueCategory();

            if (category == null) {
                // 180 * 100 is 18,000 ms, so an empty queue is checked again every 18 seconds.
                waitTime(180 * 100);
                continue;
            }

            // An exception from one category is printed and the loop moves on, so one failing
            // category does not stop the thread.
            try {
                indexItems(category);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Get a category from DB
     * 
     * @return category crawled
     */
    protected abstract DBObject dequeueCategory();

    /**
     * Index the items of a category
     * 
     * @param category
     * @throws Exception
     */
    protected abstract void indexItems(DBObject category) throws Exception;

    /**
     * Each node matched by the "item" xpath under base becomes one Item. Every config key starting
     * with "item." is then evaluated relative to that node, so configCollection must be set first
     * and must hold an "item" key.
     */
    protected ArrayList<Item> parseItemList(Node base) throws Exception {
        ArrayList<Item> items = new ArrayList<Item>();

        /*
         * Run one page in item list to collect items
         */
        NodeList itemNodeList = DOMUtils.xpathList(base, configCollection.getConfigItemByKey("item").getValue());
        for (int i = 0; i < itemNodeList.getLength(); i++) {
            Item item = new Item();
            Object obj = null;

            for (ConfigItem configItem : configCollection) {
                String key = configItem.getKey().trim();
                if (key.startsWith("item.")) {
                    // Cuts up to the first dot: "item.link" becomes "link", and "item.price.old"
                    // becomes "price.old".
                    key = key.substring(key.indexOf(".") + 1);
                    obj = DOMUtils.xpath(itemNodeList.item(i), configItem.getValue());
                    // A field whose xpath matches nothing is logged and left out of the item
                    // rather than stored as null.
                    if (obj == null) {
                        System.out.println(String.format("Key -> %s : %s", key, obj));
                        continue;
                    }
                    if (key.equalsIgnoreCase("link")) {
                        item.put(key, normalizeItemLink(DOMUtils.textFromNode((Node) obj)));
                    } else if (key.equalsIgnoreCase("thumnail")) {
                        String img = DOMUtils.textFromNode((Node) obj);
                        if (img.startsWith("//")) {
                            img = "http:" + img;
                        } else {
                            img = normalizeItemLink(img);
                        }
                        item.put(key, img);
                    } else {
                        // Any other field stores the XML of the node the xpath matched.
                        item.put(key, DOMUtils.xmlFromNode((Node) obj));
                    }
                }
            }
            item.put("site", CrawlerDataAccess.siteName);
            // time is set 300000 ms (five minutes) in the past, the same offset getTargetTime
            // uses, and status starts as "running".
            item.append("time", System.currentTimeMillis() - 300000).append("status", "running");
            items.add(item);
        }
        return items;
    }

    /**
     * Every item is tagged with the category's _id before storage. When RunIndex.isRun is false,
     * links are only printed and nothing is written.
     */
    public void receivedItems(DBObject category, ArrayList<Item> items) {
        for (Item item : items) {
            System.out.println("Insert link:-- >" + item.getString("link"));
            item.append("category", category.get("_id"));
            if (RunIndex.isRun) {
                crawlerDataAccess.getItemCollection(collection_type).insert(item);
            } else {
                System.out.println("Get link -- >" + item.getString("link"));
            }
        }
    }

    protected String normalizeItemLink(String link) {
        link = browser.getFulUrl(link);
        return link;
    }

    /**
     * Instance paging state, set back by indexItems when a category starts from its first page.
     */
    int pagecount = 1;
    int offset = 25;

    /**
     * The category link must contain "=": only the text after its last "=" is replaced, so
     * "p?a=1&start=25" keeps "p?a=1&start=". A link with no "=" gives lastIndexOf -1, and
     * substring throws.
     */
    protected String parseNextPageLink(Browser browser, Node base, DBObject category) throws Exception {
        String link = (String) category.get("link");
        link = normalizeNextPageLink(link);
        // Each call moves offset on by 24: from a category's first page the first call yields 49,
        // the next 73.
        offset += 24;
        link = link.substring(0, link.lastIndexOf("=")) + "=" + offset;
        return link;
    }

    /**
     * These hooks answer "not banned", "valid" and "continue" for every input; subclasses override
     * them to change that.
     */
    protected boolean isBannedIP(String link) {
        return false;
    }

    protected boolean isValidPage(Node root) {
        return true;
    }

    protected String normalizeNextPageLink(String link) {
        link = browser.getFulUrl(link);
        return link;
    }

    protected boolean isContinuePage(String link, int pageCount) {
        return true;
    }

    /**
     * An interrupt only ends the current sleep early: the exception is swallowed and the thread's
     * interrupted flag is not restored.
     */
    public void waitTime(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
        }
    }

    protected long getTargetTime() {
        return System.currentTimeMillis() - 300000;
    }

    /**
     * Returns the number in the text of the first node whose XML contains "current" or "selected",
     * or 0 when none does. Non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    private int getCurrentPage(NodeList nodelist) throws Exception {
        String xml = null;
        for (int i = 0; i < nodelist.getLength(); i++) {
            xml = DOMUtils.xmlFromNode(nodelist.item(i));
            if (xml.contains("current") || xml.contains("selected")) {
                return Integer.parseInt(DOMUtils.textFromNode(nodelist.item(i)));
            }
        }
        return 0;
    }

}
