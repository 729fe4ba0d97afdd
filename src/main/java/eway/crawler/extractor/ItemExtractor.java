/*
 * Runs as a worker that takes items from the shared queue, extracts each with processItem, and
 * writes the result back onto the stored item. loadXpathConfigs must run before the thread starts
 * so that configs is filled; which path it loads depends on the inherited collection_type. The
 * isStop flag is only checked between items, so the loop ends after the next take returns.
 */
package eway.crawler.extractor;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.core.CrawlerDataAccess;

import org.bson.types.ObjectId;

public class ItemExtractor extends BaseItemExtractor implements Runnable {

    protected boolean isStop = false;
    protected CrawlerDataAccess crawlerDataAccess;
    String siteName;

    public ItemExtractor(String siteName, DB db) {
        super();
        crawlerDataAccess = new CrawlerDataAccess(db);
        crawlerDataAccess.initColletion();
        this.siteName = siteName;
    }

    /**
     * For a site named "x" this loads "pligg/x/xpathConfig" for Pligg, "xpathConfig/x/merchant"
     * for merchants, and "xpathConfig/x" otherwise.
     */
    public void loadXpathConfigs() {
        switch(collection_type){
            case CrawlerDataAccess.PLIGG_TYPE:
                this.configs = ConfigurationUtils.loadAllConfig("pligg/" + this.siteName + "/xpathConfig");
                break;
            case CrawlerDataAccess.MERCHANT_TYPE:                
                this.configs = ConfigurationUtils.loadAllConfig("xpathConfig/" + this.siteName + "/merchant");
                break;
            default:
                this.configs = ConfigurationUtils.loadAllConfig("xpathConfig/" + this.siteName);
                break;
        }
        
    }

    public void run() {
        try {
            while (!isStop) {
                // Blocks until an item is available.
                DBObject item = queue.take();
                try {
                    DBObject result = super.processItem(item);
                    // Match the stored item by its _id
                    BasicDBObject where = new BasicDBObject("_id", new ObjectId(item.get("_id").toString()));
                    BasicDBObject updateItem = new BasicDBObject("$set", result);
                    // Upsert is on and multi is off, so at most one document is updated, or one is
                    // created if none matches.
                    crawlerDataAccess.getItemCollection(collection_type).update(
                            where, updateItem, true, false);
                } catch (Exception ex) {
                    // A failure on one item is logged with its link and the loop moves on to the
                    // next item.
                    ex.printStackTrace();
                    System.out.println("Error: " + item.get("link"));
                    continue;
                }
            }
        } catch (InterruptedException ex) {
            // Interruption while waiting on the queue ends the thread.
            ex.printStackTrace();
        }
    }
}
