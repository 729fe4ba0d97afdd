/*
 * Fetches the page behind one queued item link and passes the page's markup on through a bounded
 * in-memory queue. processItem normalizes the link, downloads and serializes the document, and
 * drops missing, 404 or blocked pages. It marks each remaining record "done" or "inValid" and
 * hands it to receivedItems, which blocks on the queue until there is room. getQueue exposes that
 * queue, and setQueue replaces it. Subclasses adapt the crawl by overriding normalizeItemLink,
 * isValidPage and isBlockIP.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eway.crawler.extractor.ItemExtractor;
import eway.crawler.model.Item;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.util.concurrent.ArrayBlockingQueue;

import org.bson.types.ObjectId;
import org.w3c.dom.Document;

public abstract class BaseMessageCrawler extends DBCrawlerCollection {

    protected Browser browser = new Browser();
    public CrawlerDataAccess crawlerDataAccess;

    private long delayTime = 0;

    /**
     * Holds at most 500 entries; receivedItems blocks while it is full, so a slow reader holds
     * back crawling.
     */
    ArrayBlockingQueue<DBObject> cacheItemCrawledQueue = new ArrayBlockingQueue<DBObject>(500);

    protected ItemExtractor extractor;

    public ArrayBlockingQueue<DBObject> getQueue() {
        return cacheItemCrawledQueue;
    }

    public void setQueue(ArrayBlockingQueue<DBObject> queue) {
        this.cacheItemCrawledQueue = queue;
    }

    public Browser getBrowser() {
        return browser;
    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }

    public CrawlerDataAccess getCrawlerDataAccess() {
        return crawlerDataAccess;
    }

    public void setCrawlerDataAccess(CrawlerDataAccess crawlerDataAccess) {
        this.crawlerDataAccess = crawlerDataAccess;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * Do crawl message detail
     *
     * @param item
     * @throws Exception
     */
    public void processItem(DBObject item) throws Exception {

        if (item == null) {
            return;
        }

        // By default the link passes through unchanged, so an item with no "link" reaches the next
        // check as null and is skipped.
        String link = normalizeItemLink((String) item.get("link"));

        if (link == null) {
            return;
        }

        Document document = browser.getDocument(link);
        if (document == null) {
            return;
        }
        String html = DOMUtils.xmlFromNode(document.getDocumentElement());
        // A page whose serialized markup contains "Error 404 - Not Found" is dropped, and its
        // status in the database is not updated.
        if (html.contains("Error 404 - Not Found")) {
            System.out.println("Link not found ---------------------------------------");
            return;
        }
        // The block check runs only after the page has been fetched.
        if (isBlockIP()) {
            return;
        }
        String status = "done";
        if (!isValidPage()) {
            status = "inValid";
        }
        // The result reuses the source item's _id, rebuilt as an ObjectId from its string form, so
        // that string must be a valid ObjectId. site and category are copied, and merchantid is
        // copied only when present.
        Item result = new Item();
        result.append("time", System.currentTimeMillis())
                .append("html", html)
                .append("status", status)
                .append("_id", new ObjectId(item.get("_id").toString()))
                .append("link", link)
                .append("site", item.get("site"))
                .append("category", item.get("category"));
        if (item.get("merchantid") != null) {
            result.append("merchantid", item.get("merchantid"));
        }
        receivedItems(result);
    }

    /**
     * Normalize Link detail
     *
     * @param link
     * @return normalized link
     */
    protected String normalizeItemLink(String link) {
        return link;
    }

    /**
     * Check is Valid page?
     *
     * @return true/false
     */
    protected boolean isValidPage() {
        return true;
    }

    /**
     * Check is Blocked IP
     *
     * @return true/false
     */
    protected boolean isBlockIP() {
        return false;
    }

    /**
     * Put crawled message detail into the queue; on interruption mark it as error in DB
     *
     * @param item
     */
    public void receivedItems(Item item) {
        try {
            // put to queue
            System.out.println("#QUEUED : " + item.getString("link"));
            // put waits until the queue has room.
            cacheItemCrawledQueue.put(item);
        } catch (InterruptedException e) {
            // Only on interruption: the record with this _id in the item collection is set to
            // status "error" with the result's time.
            crawlerDataAccess.getItemCollection(collection_type).update(new BasicDBObject("_id",
                    new ObjectId(item.get("_id").toString())),
                    new BasicDBObject("$set", new BasicDBObject("time",
                                    item.get("time"))
                            .append("status", "error")));
            System.err.println("#Error : " + item.getString("link"));
            e.printStackTrace();
        }

    }

    /**
     * Target time: five minutes before now
     *
     * @return target time in milliseconds
     */
    protected long getTargetTime() {
        return System.currentTimeMillis() - 300000;
    }

}
